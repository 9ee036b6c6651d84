/*
 * Turns a stream of foreground package names into app-switch events and measures how long the
 * previous app was used while the screen was on. The constructor registers a
 * HardwareBroadcastReceiver, whose screen callbacks pause the count and move its start point.
 * appUsed then emits an AppChangeEvent through AppChangeEventState.INSTANCE whenever the package
 * differs from the last one. Blacklisted input-method packages are ignored unless they are also
 * home launchers. destroyHelper unregisters the receiver, after which appUsed does nothing.
 */
package de.dfki.appdetox.logging;

import de.dfki.appdetox.utils.AppChangeEvent;
import de.dfki.appdetox.utils.AppChangeEventState;
import de.dfki.appdetox.utils.HomeLauncherProvider;
import de.dfki.appdetox.utils.InputMethodsBlacklist;
import de.dfki.appdetox.utils.Utils;

public class AppChangesHelper implements HardwareBroadcastReceiver.HardwareBroadcastReceiverCallback {
    private String mLastAppPackageName;
    private String mLastBlacklistedPackageName;
    private long mLastScreenOnTimestamp;
    private long mLastAppStartTime;
    /**
     * Screen-on time already counted for the current app in earlier screen sessions; the open
     * session is added only at a switch or at screen-off.
     */
    private long mLastAppUsageDuration;
    private boolean mIsScreenOn = false;
    private HardwareBroadcastReceiver mHardwareBroadcastReceiver;

    public AppChangesHelper() {
        mHardwareBroadcastReceiver = new HardwareBroadcastReceiver(this);
        mHardwareBroadcastReceiver.registerSelf();
        resetCachedData();
    }

    public void destroyHelper() {
        mHardwareBroadcastReceiver.unregisterSelf();
        mHardwareBroadcastReceiver = null;
        resetCachedData();
    }

    private void resetCachedData() {
        mLastScreenOnTimestamp = 0;
        mLastAppStartTime = 0;
        mLastAppUsageDuration = 0;
        mLastAppPackageName = null;
        // Tracking starts as screen-on regardless of the field initializer, since no screen
        // broadcast has arrived yet.
        mIsScreenOn = true;
    }

    /**
     * packageName must not be null, since isBlacklisted dereferences it. Repeated calls with the
     * same package change nothing.
     */
    public void appUsed(String packageName) {
        if (isBlacklisted(packageName)) {
            return;
        }

        if (mHardwareBroadcastReceiver == null) {
            return;
        }

        if (!mIsScreenOn) { // Do not track while screen is off
            return;
        }

        if (mLastAppPackageName != null) {
            if (!mLastAppPackageName.equals(packageName)) { // different package

                // Counts from the later of app start and last screen-on. Example: the app starts
                // at 1000 and the screen goes off at 5000, adding 4000. The screen comes on at
                // 9000, and a switch at 12000 adds 12000 - 9000 = 3000, for 7000 ms in total.
                mLastAppUsageDuration += Utils.getCurrentTime() - Math.max(mLastAppStartTime, mLastScreenOnTimestamp);
                fireAppChange(
                        new AppChangeEvent(
                                mLastAppPackageName,
                                packageName,
                                mLastAppUsageDuration
                        )
                );
                mLastAppUsageDuration = 0;
                mLastAppPackageName = packageName;
                mLastAppStartTime = Utils.getCurrentTime();
            }
        } else { // first app open over the whole usage

            // Any duration added by a screen-off before the first app is dropped here.
            mLastAppUsageDuration = 0;
            mLastAppPackageName = packageName;
            mLastAppStartTime = Utils.getCurrentTime();
            Utils.d(this, "Last opened app is: " + packageName);
            fireAppChange(new AppChangeEvent(packageName));
        }
    }

    private void fireAppChange(AppChangeEvent ev) {
        Utils.d(this, "==== App changed: " +
                ev.getPreviousPackageName() + " ( " + ev.getRuntime() +
                " ms) -> " + ev.getCurrentPackageName() + " ====");
        AppChangeEventState.INSTANCE.notifyAppChange(ev);
    }


    @Override
    public void onScreenOn() {
        mLastScreenOnTimestamp = Utils.getCurrentTime();
        mIsScreenOn = true;
    }

    @Override
    public void onScreenOff() {
        mIsScreenOn = false;
        mLastAppUsageDuration += Utils.getCurrentTime() - Math.max(mLastAppStartTime, mLastScreenOnTimestamp);
    }

    @Override
    public void onDeviceShutdown() {
        mIsScreenOn = false;
    }

    private boolean isBlacklisted(String packageName) {
        // It may be blacklisted as Input Method but in fact is a Home Launcher as well
        if (HomeLauncherProvider.INSTANCE.getHomeLanchers().contains(packageName)) {
            return false;
        }

        // Consecutive calls for the same blacklisted package return early here, so the lookup and
        // the Tracker report happen once per run of that package.
        if (packageName.equals(mLastBlacklistedPackageName)) {
            return true;
        }

        mLastBlacklistedPackageName = null;
        boolean isBlacklisted = InputMethodsBlacklist.getInstance().getBlacklistedInputMethods().contains(packageName);
        if (isBlacklisted) {
            Utils.d(this, "App is a blacklisted Input Method: " + packageName);
            mLastBlacklistedPackageName = packageName;
            Tracker.detectBlacklistedInputMethod(packageName);
            return true;
        }

        return false;
    }
}
