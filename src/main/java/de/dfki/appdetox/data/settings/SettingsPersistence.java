/*
 * Declares read access to the app's user settings, together with the file name and key names under
 * which they are stored, a one-time migration step, and a listener that receives the key of each
 * changed setting.
 */
package de.dfki.appdetox.data.settings;

public interface SettingsPersistence {

    String SHARED_PREFERENCES_FILENAME = "de.dfki.appdetox_settings";
    String KEY_NOTIFY_REMAINING_USAGE_TIME = "notify_remaining_usage_time";
    String KEY_NOTIFY_REMAINING_LAUNCHES = "notify_remaining_launches";
    String KEY_SHOW_PAUSE_BUTTON = "show_pause_button";
    String KEY_USAGE_TIME_EXPIRED_ACTION = "usage_time_expired_action";

    void migrateVersion();

    void setChangeListener(SettingsPersistence.ChangeListener listener);

    boolean shouldNotifyRemainingUsageTime();

    boolean shouldNotifyRemainingLaunches();

    boolean shouldShowPauseButton();

    String getUsageTimeExpiredAction();


    interface ChangeListener {
        void onSettingsValueChanged(String key);
    }
}
