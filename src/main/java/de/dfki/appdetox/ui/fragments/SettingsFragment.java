/*
 * Shows the app's settings screen from an XML resource, stored under its own shared-preferences
 * name, and keeps three passcode entries in step with AppLockManager from the passcode lock
 * library. List entries show their chosen value as summary, set once at creation and again when a
 * stored value changes while the screen is resumed; changes to four settings are also reported to
 * Tracker. Clicks on the passcode entries either switch fingerprint unlock directly or start
 * PasscodeManagePasswordActivity. After toggles, on resume and on every activity result, the
 * passcode entries are rebuilt from the lock's actual state.
 */
package de.dfki.appdetox.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import de.dfki.appdetox.R;
import de.dfki.appdetox.logging.Tracker;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;

/**
 * Serves as its own listener both for stored-value changes and for clicks on the passcode entries.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These three are looked up once in onCreate; any of them is null if the XML has no entry with
     * that key, and refreshPreferenceState then does nothing.
     */
    private Preference mChangePasscodePreference;
    private SwitchPreference mTogglePasscodePreference;
    private SwitchPreference mTogglePasscodeFingerprintPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PreferenceManager prefMgr = getPreferenceManager();
        // Set before addPreferencesFromResource so the inflated entries read and write this file
        // rather than the default shared preferences.
        prefMgr.setSharedPreferencesName("de.dfki.appdetox_settings");
        addPreferencesFromResource(R.xml.settings);

        final PreferenceScreen screen = getPreferenceScreen();
        // Fills list summaries for the whole tree once, since the change listener only covers
        // later edits.
        initSummary(screen);

        mTogglePasscodePreference = (SwitchPreference) findPreference(getString(R.string.pref_key_passcode_toggle));
        mTogglePasscodeFingerprintPreference = (SwitchPreference)findPreference(getString(R.string.pref_key_passcode_fingerprint));
        mChangePasscodePreference = findPreference(getString(R.string.pref_key_change_passcode));

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A key-less preference becomes the empty string so the equals calls below cannot fail on
        // null; it then matches none of the three keys and the method returns false.
        final String key = preference.getKey() != null ? preference.getKey() : "";
        final String pref_fingerprint_toggle = getString(R.string.pref_key_passcode_fingerprint);
        final String pref_passcode_toggle = getString(R.string.pref_key_passcode_toggle);
        final String change_passcode = getString(R.string.pref_key_change_passcode);

        if (key.equals(pref_fingerprint_toggle)) {
            handlePasscodeFingerprintToggleClick();
            return true;
        }
        else if (key.equals(pref_passcode_toggle)) {
            handlePasscodeToggleClick();
            return true;
        }
        else if (key.equals(change_passcode)) {
            handleChangePasscodeClick();
            return true;
        }
        // false leaves the click to the framework's default handling for any entry other than the
        // three passcode ones.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause, so changes made while the screen
        // is hidden cause no summary update or tracking.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The lock may have changed while the screen was away, so the passcode entries are rebuilt
        // on each resume.
        refreshPreferenceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference gives null for a key not on this screen; updatePrefSummary ignores
        // anything that is not a ListPreference, null included.
        updatePrefSummary(findPreference(key));

        // Each branch reads the new value with its own default: true for the three switches and
        // null for the expired action.
        if (key.equals("show_pause_button")) {
            Tracker.settingShowRulePauseChanged(sharedPreferences.getBoolean("show_pause_button", true));
        }
        else if (key.equals("usage_time_expired_action")) {
            Tracker.settingUsageTimeExpiredActionChanged(sharedPreferences.getString("usage_time_expired_action", null));
        }
        else if (key.equals("notify_remaining_usage_time")) {
            Tracker.settingNotifyRemainingUsageTimeChanged(sharedPreferences.getBoolean("notify_remaining_usage_time", true));
        }
        else if (key.equals("notify_remaining_launches")) {
            Tracker.settingNotifyRemainingLaunchesChanged(sharedPreferences.getBoolean("notify_remaining_launches", true));
        }
    }

    /**
     * Recurses through groups so entries nested at any depth get a summary; only leaves reach
     * updatePrefSummary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup)p;
            for (int i=0; i<pGrp.getPreferenceCount(); ++i) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        if(p instanceof ListPreference) {
            final ListPreference listPref = (ListPreference)p;
            // getEntry is the display text for the stored value, e.g. with values a, b and entries
            // Block, Warn the summary reads Warn once b is stored; it is null when no value
            // matches.
            p.setSummary(listPref.getEntry());
        }
    }

    private void handlePasscodeToggleClick() {
        // 1 when a passcode is set, else 0; the same number is sent as the type extra and used as
        // the request code, so the activity can tell which case it was opened for.
        final int isPasswordLocked = AppLockManager.getInstance().getAppLock().isPasswordLocked() ? 1 : 0;
        final Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra("type", isPasswordLocked);
        startActivityForResult(intent, isPasswordLocked);
        // Runs right after the activity starts, before any result; onActivityResult refreshes
        // again once it returns.
        refreshPreferenceState();
    }

    private void handlePasscodeFingerprintToggleClick() {
        // Android flips a SwitchPreference before calling its click listener, so isChecked is the
        // state the user just picked; the refresh then resets the switch from the lock's real
        // fingerprint state.
        if (mTogglePasscodeFingerprintPreference.isChecked()) {
            AppLockManager.getInstance().getAppLock().enableFingerprint();
            refreshPreferenceState();
        } else {
            AppLockManager.getInstance().getAppLock().disableFingerprint();
            refreshPreferenceState();
        }
    }

    private void handleChangePasscodeClick() {
        // 2 serves as both type extra and request code, next to the 0 and 1 used by
        // handlePasscodeToggleClick, so the three cases have distinct request codes.
        final int TYPE_CHANGE = 2;
        Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
        intent.putExtra("type", TYPE_CHANGE);
        intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
        startActivityForResult(intent, TYPE_CHANGE);
    }

    /**
     * Can be called any number of times: it re-sets the same click listeners and takes every
     * title, checked state and enabled flag from AppLockManager; change passcode and fingerprint
     * are enabled only while a passcode is set.
     */
    private void refreshPreferenceState() {
        if (mTogglePasscodePreference != null && mChangePasscodePreference != null &&
                mTogglePasscodeFingerprintPreference != null) {

            //Set up a listener that handles clicks on the "Turn on passcode" item
            mTogglePasscodePreference.setOnPreferenceClickListener(this);
            //Set up a listener that handles clicks on the "Change passcode" item
            mChangePasscodePreference.setOnPreferenceClickListener(this);
            //Set up a listener that handles clicks on the "Fingerprint enable/disable" item
            mTogglePasscodeFingerprintPreference.setOnPreferenceClickListener(this);

            //Set up title and state based on whether a passcode is set
            if (AppLockManager.getInstance().getAppLock().isPasswordLocked()) {
                mTogglePasscodePreference.setTitle(R.string.passcode_turn_off);
                mTogglePasscodePreference.setChecked(true);
                mChangePasscodePreference.setEnabled(true);
                mTogglePasscodeFingerprintPreference.setEnabled(true);
            } else {
                mTogglePasscodePreference.setTitle(R.string.passcode_turn_on);
                mTogglePasscodePreference.setChecked(false);
                mChangePasscodePreference.setEnabled(false);
                mTogglePasscodeFingerprintPreference.setEnabled(false);
            }
            //Set up title and state based on whether fingerprint unlock is enabled
            if (AppLockManager.getInstance().getAppLock().isFingerprintEnabled()) {
                mTogglePasscodeFingerprintPreference.setTitle(R.string.passcode_fingerprint_disable);
                mTogglePasscodeFingerprintPreference.setChecked(true);
            } else {
                mTogglePasscodeFingerprintPreference.setTitle(R.string.passcode_fingerprint_enable);
                mTogglePasscodeFingerprintPreference.setChecked(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes for any request code and result, a cancelled one included, so the switches
        // show the lock's state after the activity closes.
        refreshPreferenceState();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
