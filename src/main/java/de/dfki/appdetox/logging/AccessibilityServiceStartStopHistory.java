package de.dfki.appdetox.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import de.dfki.appdetox.utils.Utils;

/**
 * Keeps track of the starts and stops of the AppUsageAccessibilityService, so that a restart happening in a too
 * quick interval after a stop can be detected.
 */
public class AccessibilityServiceStartStopHistory {

    private static final String KEY_LAST_STOP_TIMESTAMP = "last_stop_timestamp";
    private static final String SHARED_PREFERENCES_FILENAME = "de.dfki.appdetox_accessibility_service_start_stop_history";
    private static final String KEY_LAST_START_TIMESTAMP = "last_start_timestamp";
    private final SharedPreferences mSharedPreferences;

    public AccessibilityServiceStartStopHistory(Context context) {
        this.mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets up the start or stop timestamp with an initial value if it does not exist yet.
     *
     * @param serviceIsRunning true if the System says the AppUsageAccessibilityService is running
     */
    public void setInitialStateOnce(boolean serviceIsRunning) {
        // Only the key for the state the system reports is seeded, and an existing key is never
        // overwritten, so repeated calls change nothing. The value 0 only makes contains() true;
        // the next hasStarted() or hasStopped() replaces it.
        if (serviceIsRunning) {
            if (!mSharedPreferences.contains(KEY_LAST_START_TIMESTAMP)) {
                mSharedPreferences.edit().putLong(KEY_LAST_START_TIMESTAMP, 0).commit();
            }
        } else {
            if (!mSharedPreferences.contains(KEY_LAST_STOP_TIMESTAMP)) {
                mSharedPreferences.edit().putLong(KEY_LAST_STOP_TIMESTAMP, 0).commit();
            }
        }
    }

    /**
     * Checks whether the last start happened too quickly after the last stop.
     *
     * @return true if the last start happened less than a minute after the last stop
     */
    public boolean isRestartIntervalTooShort() {
        // Stays false while either key is absent, so a start or stop that was never recorded
        // cannot count as a quick restart.
        boolean isTooShort = false;

        // Can only be too quick if both were set up
        if (mSharedPreferences.contains(KEY_LAST_START_TIMESTAMP)
                && mSharedPreferences.contains(KEY_LAST_STOP_TIMESTAMP)) {
            long lastStopTimestamp = mSharedPreferences.getLong(KEY_LAST_STOP_TIMESTAMP, 0);
            long lastStartTimestamp = mSharedPreferences.getLong(KEY_LAST_START_TIMESTAMP, 0);

            // A negative difference means the last stop is newer than the last start, and that
            // also counts as too short. Example: stop at 100000 and start at 130000 gives 30000,
            // which is below 60000, so the result is true.
            isTooShort = lastStartTimestamp - lastStopTimestamp < DateUtils.MINUTE_IN_MILLIS;
        }

        return isTooShort;
    }

    /**
     * Sets the timestamp to the current time, indicating the service just started.
     */
    public void hasStarted() {
        mSharedPreferences.edit().putLong(KEY_LAST_START_TIMESTAMP, Utils.getCurrentTime()).commit();
    }

    /**
     * Sets the timestamp to the current time, indicating the service just stopped.
     */
    public void hasStopped() {
        mSharedPreferences.edit().putLong(KEY_LAST_STOP_TIMESTAMP, Utils.getCurrentTime()).commit();
    }
}
