/*
 * Reads the user settings from a private SharedPreferences file and returns fixed defaults for
 * keys never written. It forwards preference changes to a single ChangeListener. migrateVersion
 * compares a stored version number with VERSION and, when they differ, writes explicit values and
 * the new version in one apply, so later calls do nothing.
 */
package de.dfki.appdetox.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;

public class SettingsPersistenceImpl implements SettingsPersistence {
    private final SharedPreferences mSharedPreferences;
    private static final String KEY_VERSION = "version";
    private ChangeListener mChangeListener;
    private static final int VERSION = 1; // increase this to run the migration again when the app is updated

    public SettingsPersistenceImpl(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences keeps only a weak reference to registered listeners, so this field holds
     * the strong one. If an event arrives after the listener was cleared, the adapter unregisters
     * itself.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (mChangeListener != null) {
                mChangeListener.onSettingsValueChanged(key);
            } else {
                mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    };


    @Override
    public void setChangeListener(ChangeListener listener) {
        mChangeListener = listener;

        if (listener != null) {
            mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        } else {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        }
    }

    public boolean shouldNotifyRemainingUsageTime() {
        return mSharedPreferences.getBoolean(KEY_NOTIFY_REMAINING_USAGE_TIME, true); // default value is true
    }

    public boolean shouldNotifyRemainingLaunches() {
        return mSharedPreferences.getBoolean(KEY_NOTIFY_REMAINING_LAUNCHES, true); // default value is true
    }

    public boolean shouldShowPauseButton() {
        return mSharedPreferences.getBoolean(KEY_SHOW_PAUSE_BUTTON, true); // default value is true
    }

    public String getUsageTimeExpiredAction() {
        // The default is looked up in app resources on every call, even when a value is stored,
        // because Java evaluates the argument before getString runs.
        return mSharedPreferences.getString(KEY_USAGE_TIME_EXPIRED_ACTION, AppDetoxApplication.getStaticStringResource(R.string.usage_time_expired_action_close_app)); // close app action is default value
    }


    public void migrateVersion() {
        // A store that was never migrated has no version key and reads as -1, so both a fresh
        // store and one from an older release enter the branch below.
        int currentVersion = mSharedPreferences.getInt(KEY_VERSION, -1);
        if (currentVersion == VERSION) { // if version already migrated, do nothing
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();


        // write explicit values for users of previous app versions, independent of the defaults used when reading
        if (currentVersion < VERSION) {
            // These writes replace whatever the user had stored, and the expiry action written is
            // do-nothing, not the close-app value used as the read default.
            editor.putBoolean(KEY_NOTIFY_REMAINING_USAGE_TIME, true);
            editor.putBoolean(KEY_NOTIFY_REMAINING_LAUNCHES, true);
            editor.putBoolean(KEY_SHOW_PAUSE_BUTTON, true);
            editor.putString(KEY_USAGE_TIME_EXPIRED_ACTION, AppDetoxApplication.getStaticStringResource(R.string.usage_time_expired_action_do_nothing));
        }

        // A stored version above VERSION skips the value writes but is still set to VERSION here.
        editor.putInt(KEY_VERSION, VERSION).apply();
    }
}
