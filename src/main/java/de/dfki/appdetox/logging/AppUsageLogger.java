package de.dfki.appdetox.logging;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.dfki.appdetox.utils.AppChangeEventBus;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

import java.util.List;

/**
 * with this thread we can observe which app is currently in use
 */
public class AppUsageLogger extends HandlerThread implements HardwareBroadcastReceiver.HardwareBroadcastReceiverCallback {

    /**
     * The first three are message codes. LAST_BEFORE_STANDBY is a marker stored in
     * AppUsageEvent.taskID when the screen goes off, so that event's runtime stays frozen.
     */
    private static final int DO_OBSERVE = 0, DO_PAUSE = 1, DO_START = 2, LAST_BEFORE_STANDBY = -1;
    private static final long TIME_IMMEDIATELY = 5;
    /**
     * Polling period in milliseconds for both the keyguard wait and the foreground-app check.
     */
    private static long TIME_APPCHECKINTERVAL = 500;
    private static final Object PHONEPACKAGENAME = "com.android.phone";
    private final Object mLastAppUsageMutex = new Object();
    private KeyguardManager mKeyguardManager;
    private AppUsageEvent mLastAppUsageEvent; // always contains the app that is currently running
    private ActivityManager activityManager;
    private Handler mHandler = null;
    private HardwareBroadcastReceiver mHardwareBroadcastReceiver;


    private void fireAppChange(String oldApp, String newApp, long timeInOldApp) {
        AppChangeEventBus.fireAppChangeEvent(oldApp, newApp, timeInOldApp);
    }

    /**
     * Create a new AppUsageLogger that reports the changes in apps and
     * their usages to the AppChangeEventBus.
     * <p/>
     * The logger starts logging immediately.
     */
    public AppUsageLogger() {
        super("AppSensorThread");
        Utils.d(this, "created new instance");
        mKeyguardManager = (KeyguardManager) AppDetoxApplication.getStaticSystemService(Context.KEYGUARD_SERVICE);
        activityManager = (ActivityManager) AppDetoxApplication.getStaticSystemService(Context.ACTIVITY_SERVICE);
        mLastAppUsageEvent = null;

        mHardwareBroadcastReceiver = new HardwareBroadcastReceiver(this);
        mHardwareBroadcastReceiver.registerSelf();

        // start() must come before startLogging(). getLooper() only returns a looper once the
        // thread is alive, and the Handler is built from that looper.
        this.start();
        this.startLogging(); // start the service immediately because we don't
        // know when the user turns the screen off
    }

    public void destroyLogger() {
        // The receiver is unregistered first, so no further screen event can queue DO_START after
        // the final DO_PAUSE.
        mHardwareBroadcastReceiver.unregisterSelf();
        this.pauseLogging();
        this.quit();
        mHardwareBroadcastReceiver = null;
    }

    /**
     * Logs the current application used and sets the last application used.
     *
     * @param isStandbyMode true if we want to indicate that the screen goes off or the user puts the phone to
     *                      "sleep"
     */
    private void observeCurrentApp(boolean isStandbyMode) {
        synchronized (mLastAppUsageMutex) {
            ActivityManager.RunningTaskInfo currentApp;

            // Asks for at most one task, the one in the foreground. Only this method is guarded by
            // mLastAppUsageMutex.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            if (tasks == null) {
                Utils.e(this, "ups, we cannot look which apps are running; API ERROR");
            } else {

                // get current (main) application usage info
                currentApp = tasks.get(0);

                // did we already have used an application before?
                if (mLastAppUsageEvent != null) {
                    AppUsageEvent lastApp = mLastAppUsageEvent;

                    // still the same app?
                    if (currentApp.id == lastApp.taskID) {
                        // The runtime is recomputed on every poll. Example: a start at 10000 with
                        // now at 12500 gives 2500 ms. When entering standby, the task id is
                        // replaced by the marker.
                        lastApp.runtime = Utils.getCurrentTime() - lastApp.startTime;
                        if (isStandbyMode) {
                            lastApp.taskID = LAST_BEFORE_STANDBY;
                        }
                    }
                    // we launched a new app!
                    else {
                        // A marked event keeps the runtime measured at pause time, so the time the
                        // screen was off is not added to the old app.
                        if (lastApp.taskID != LAST_BEFORE_STANDBY) {
                            lastApp.runtime = Utils.getCurrentTime() - lastApp.startTime;
                        }
                        Utils.d(this, lastApp.packageName
                                + "(taskID:" + lastApp.taskID + ")  was running "
                                + lastApp.runtime);
                        Utils.d(this, lastApp.packageName + " ran "
                                + Math.round(lastApp.runtime/1000) + " s");

                        String newAppPackageName = currentApp.baseActivity.getPackageName();

                        this.fireAppChange(lastApp.packageName, newAppPackageName, lastApp.runtime);

                        // update the app that was just observed
                        if (!isStandbyMode) {
                            mLastAppUsageEvent = new AppUsageEvent(currentApp.id,
                                    newAppPackageName,
                                    Utils.getCurrentTime());
                            Utils.d(this, "Last opened app is: " + mLastAppUsageEvent.packageName);
                        }
                    }
                }
                // this is the first app we log since starting the logger
                else {
                    mLastAppUsageEvent = new AppUsageEvent(currentApp.id,
                            currentApp.baseActivity.getPackageName(), Utils.getCurrentTime());
                    Utils.d(this, "Last opened app is: " + mLastAppUsageEvent.packageName);

                    String newAppPackageName = currentApp.baseActivity.getPackageName();
                    // The first observation reports a null old app and a time of 0.
                    this.fireAppChange(null, newAppPackageName, 0);
                }
            }
        }
    }

    /**
     * Observes if the user brings an app into the foreground
     * <p/>
     * checks on background jobs of this class if we have observed a state
     * changed app already
     */
    private Handler.Callback mHandlerMessageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case DO_OBSERVE:
                    boolean isInRestrictedInputMode = mKeyguardManager.inKeyguardRestrictedInputMode();
                    boolean isPhoneActivated = isUserOnThePhone();
                    String lastPackage = mLastAppUsageEvent == null ? null : mLastAppUsageEvent.packageName;

                    // This moves back to the DO_START wait instead of observing while the keyguard
                    // is up (unless the phone app is in front), or while the screen state is SCREEN_OFF
                    // (unless the last app was the phone package).
                    if ((isInRestrictedInputMode && !isPhoneActivated)
                            || (mHardwareBroadcastReceiver.getScreenState() == HardwareBroadcastReceiver.SCREEN_OFF
                                    && !PHONEPACKAGENAME.equals(lastPackage))) {
                        // depending on the key guard state, the screen state and if the user used the phone app we have to wait
                        mHandler.sendEmptyMessageDelayed(DO_START, TIME_APPCHECKINTERVAL);
                    } else {
                        observeCurrentApp(false);
                        // Each DO_OBSERVE schedules the next one, so polling continues until
                        // DO_PAUSE removes the pending messages.
                        mHandler.sendEmptyMessageDelayed(DO_OBSERVE, TIME_APPCHECKINTERVAL);
                    }
                    break;

                case DO_PAUSE:
                    // The current app is recorded once more with the standby flag before the
                    // pending polls are dropped.
                    observeCurrentApp(true);
                    if (mHandler != null) {
                        mHandler.removeMessages(DO_START);
                        mHandler.removeMessages(DO_OBSERVE);
                    }
                    break;

                case DO_START:
                    boolean isKeyguardmanagerActive = mKeyguardManager.inKeyguardRestrictedInputMode();
                    boolean isPhoneOn = isUserOnThePhone();
                    Utils.d(AppUsageLogger.this, "in restricted mode" + isKeyguardmanagerActive);
                    Utils.d(AppUsageLogger.this, "in phone mode" + isPhoneOn);
                    // wait as long as the keyguard is active and the user is not on the phone
                    if (isKeyguardmanagerActive && !isPhoneOn) {
                        Utils.d(AppUsageLogger.this, "device is in restricted mode");
                        mHandler.sendEmptyMessageDelayed(DO_START, TIME_APPCHECKINTERVAL);
                    } else {
                        Utils.d(AppUsageLogger.this, "device is not in restricted mode anymore");
                        // Observing starts after TIME_IMMEDIATELY (5 ms) once the device is
                        // usable.
                        mHandler.sendEmptyMessageDelayed(DO_OBSERVE, TIME_IMMEDIATELY);
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which the plain
            // Handler leaves empty.
            return false;
        }
    };


    /**
     * called to initialize the handler in the background thread
     */
    private synchronized void initLooperIfNecessary() {
        Utils.d(this, "initLooperIfNecessary: waiting...");
        if (mHandler == null) {
            mHandler = new Handler(this.getLooper(), mHandlerMessageCallback);
        }
        Utils.d(this, "initLooperIfNecessary: got it!");
    }

    /**
     * records the current app one last time and stops logging
     */
    private synchronized void pauseLogging() {
        Utils.d(this, "pause logging");
        this.initLooperIfNecessary();
        Utils.d(this, "send DO_PAUSE");
        mHandler.sendEmptyMessageDelayed(DO_PAUSE, TIME_IMMEDIATELY);
    }

    /**
     * this method can be used to wake up the paused logger
     */
    private synchronized void startLogging() {
        Utils.d(this, "start logging");
        this.initLooperIfNecessary();
        Utils.d(this, "send DO_START");
        mHandler.sendEmptyMessageDelayed(DO_START, TIME_IMMEDIATELY);
    }

    @Override
    public void onScreenOn() {
        this.startLogging();
    }

    @Override
    public void onScreenOff() {
        // During a call the screen may turn off while the call continues; logging keeps running in
        // that case.
        if (!this.isUserOnThePhone()) {
            this.pauseLogging();
        }
    }

    @Override
    public void onDeviceShutdown() {
        this.pauseLogging();
    }

    /**
     * Checks if the user is on the phone (to spare ourselves some logging
     * during a phonecall)
     *
     * @return true if the phone app is in the foreground
     */
    private boolean isUserOnThePhone() {
        boolean isPhone = false;
        List<ActivityManager.RunningTaskInfo> current = activityManager.getRunningTasks(1);
        if (current.size() > 0) {
            ActivityManager.RunningTaskInfo rti = current.get(0);
            isPhone = rti.baseActivity.getPackageName().equals(
                    PHONEPACKAGENAME);
        }

        return isPhone;
    }

    /**
     * private class that acts as a struct
     */
    private static class AppUsageEvent {
        final String packageName;
        final long startTime;
        int taskID;
        long runtime;

        public AppUsageEvent(int theTaskID, String thePackageName,
                             long theStartTime) {
            this.taskID = theTaskID;
            this.packageName = thePackageName;
            this.startTime = theStartTime;
            this.runtime = 0;
        }

        @Override
        public String toString() {
            return "AppUsageEvent [" + "packageName=" + this.packageName
                    + ", taskID=" + this.taskID + ", runtime=" + this.runtime
                    + ", starttime=" + this.startTime + "]";
        }
    }

}
