package de.dfki.appdetox.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import de.dfki.appdetox.utils.Utils;

/**
 * This class keeps track whether the user has navigated to the accessibility settings and when.
 * The {@link AppUsageAccessibilityService} uses this to decide whether to bring the app back to the foreground
 * after it has been enabled.
 */
public class UserNavigatedToSettingsTracker {

    private static final String KEY_USER_NAVIGATED_TO_SETTINGS = "user_navigated_to_settings";
    private static final String SHARED_PREFERENCES_FILENAME = "de.dfki.appdetoxuser_navigated_to_settings_tracker";
    private static final String KEY_USER_NAVIGATED_TO_SETTINGS_TIMESTAMP = "user_navigated_to_settings_timestamp";
    private final SharedPreferences mSharedPreferences;

    public UserNavigatedToSettingsTracker(Context context) {
        this.mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Resets the tracker to the default state where the user is not considered to have entered the settings.
     */
    public void reset() {
        // The timestamp is removed rather than zeroed; the check then reads the default of 0, and
        // the false flag rejects it anyway.
        mSharedPreferences.edit()
                .putBoolean(KEY_USER_NAVIGATED_TO_SETTINGS, false)
                .remove(KEY_USER_NAVIGATED_TO_SETTINGS_TIMESTAMP)
                .commit();
    }

    public void setUserNavigatedToSettingsNow() {
        mSharedPreferences.edit()
                .putBoolean(KEY_USER_NAVIGATED_TO_SETTINGS, true)
                .putLong(KEY_USER_NAVIGATED_TO_SETTINGS_TIMESTAMP, Utils.getCurrentTime())
                .commit();
    }

    /**
     * @return true if the user navigated into the settings within the last ten minutes
     */
    public boolean hasUserNavigatedToSettingsNotLongAgo() {
        long currentTime = Utils.getCurrentTime();
        // Defaults to 0 when never set. The difference then equals the current time and exceeds
        // the margin.
        long longTimeAgo = mSharedPreferences.getLong(KEY_USER_NAVIGATED_TO_SETTINGS_TIMESTAMP, 0);

        // we introduce a margin
        long marginTime = 10 * DateUtils.MINUTE_IN_MILLIS;

        // it still counts if we are below the margin
        boolean notTooLongAgo = (currentTime - longTimeAgo) < marginTime;

        // Both the flag and a recent timestamp are required.
        return mSharedPreferences.getBoolean(KEY_USER_NAVIGATED_TO_SETTINGS, false) && notTooLongAgo;
    }
}
