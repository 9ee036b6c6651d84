/*
 * Follows the foreground app on Lollipop and newer by passing the package name of each accepted
 * accessibility event to an AppChangesHelper. On connect it creates the rule and most-used-app
 * singletons, narrows the events it receives and records a start; on unbind it records a stop and
 * tears them down. A start at least a minute after the last stop is logged, and it brings the main
 * activity back if the user opened the settings within the last ten minutes.
 */
package de.dfki.appdetox.logging;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import de.dfki.appdetox.algs.MostUsedApps;
import de.dfki.appdetox.algs.RuleMachine;

@SuppressLint("NewApi")
public class AppUsageAccessibilityService extends AccessibilityService {

    /**
     * Set once initialize has run; events that arrive before that, or on older platforms, are
     * dropped.
     */
    private boolean mIsInitialized = false;
    private AppChangesHelper mAppChangesHelper;
    private AccessibilityServiceStartStopHistory mStartStopHistory;
    private UserNavigatedToSettingsTracker mUserNavigatedToSettingsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both trackers are created here because initialize and shutdown read and write them.
        mStartStopHistory = new AccessibilityServiceStartStopHistory(this);
        mUserNavigatedToSettingsTracker = new UserNavigatedToSettingsTracker(this);
    }

    @Override
    public void onServiceConnected() {
        // only initialize on devices that depend on the accessibility service
        if (AppUsageAccessibilityServiceHelper.isAccessibilityServiceNeeded()) {
            this.initialize();
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // we process events only when the service is needed and initialized
        if (AppUsageAccessibilityServiceHelper.isAccessibilityServiceNeeded()
                && event.getPackageName() != null
                && mIsInitialized) {

            if (!isAppDetoxToast(event)) {
                mAppChangesHelper.appUsed(event.getPackageName().toString());
            }
        }
    }

    /**
     * Window-state events of non-fullscreen windows from the app's own package are not reported as
     * app use; below Android N every event counts.
     */
    private static boolean isAppDetoxToast(AccessibilityEvent event) {

        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT < android.os.Build.VERSION_CODES.N) {
            return false;
        }

        return event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && !event.isFullScreen()
                && event.getPackageName().equals("de.dfki.appdetox");
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // only shut down on devices that depend on the accessibility service
        if (AppUsageAccessibilityServiceHelper.isAccessibilityServiceNeeded()) {
            this.shutdown();
        }
        // Returning false tells the system not to call onRebind when clients bind again.
        return false;
    }

    private void initialize() {
        if (!mIsInitialized) {
            RuleMachine.getInstance();
            MostUsedApps.getInstance();

            mAppChangesHelper = new AppChangesHelper();

            AccessibilityServiceInfo info = getServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.flags = AccessibilityServiceInfo.DEFAULT;
            // Events of the same type are delivered at most once every 100 ms.
            info.notificationTimeout = 100;
            this.setServiceInfo(info);
            mIsInitialized = true;

            // The start must be stored before the check, because the check compares this new start
            // with the last stop. A stop at t and a start at t+30 s gives 30000 ms, which is under
            // a minute, so nothing is logged and the app is not brought back.
            mStartStopHistory.hasStarted();
            if(!mStartStopHistory.isRestartIntervalTooShort()) {
                CloudLogging.accessibiltyServiceStarted();

                // only bring the app back if the user recently navigated to the settings himself
                if(mUserNavigatedToSettingsTracker.hasUserNavigatedToSettingsNotLongAgo()) {
                    CloudLogging.userStartedAccessibiltyService();
                    AppUsageAccessibilityServiceHelper.launchBackTheMainActivity(this);
                }
            }
        }
    }

    private void shutdown() {
        if (mIsInitialized) {
            // The next start is compared against the stop time stored here.
            mStartStopHistory.hasStopped();
            RuleMachine.destroyInstance();
            MostUsedApps.destroyInstance();

            mAppChangesHelper.destroyHelper();
            mAppChangesHelper = null;
        }
    }

}
