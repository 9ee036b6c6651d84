package de.dfki.appdetox.algs;

import android.os.Handler;

import de.dfki.appdetox.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements managing a single timer to jump into action for rules requiring a timed
 * followup check. Setting the same alarm again is prevented: if the new alarm is later than the
 * currently active alarm, it will not be updated.
 *
 * This class does not start or stop the app usage service.
 */
public class RuleTimer {

    /* HELPER CLASSES */

    private static class RuleTimerTask extends TimerTask {

        final long mRuleId;
        final Handler mHandler;
        final RuleTimerCallback mCallback;

        public RuleTimerTask(final long ruleId, final Handler handler, final RuleTimerCallback callback) {
            mRuleId = ruleId;
            mHandler = handler;
            mCallback = callback;
        }

        @Override
        public void run() {

            // With a null callback, an alarm still fires but does nothing.
            if (mCallback != null) {
                // make sure that the actual callback will be executed in the UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onTimerAlarm(mRuleId);
                    }
                });
            }
        }
    }


    public interface RuleTimerCallback {
        /**
         * Alarm callback for a specific rule ID.
         *
         * This method is called from within the UI (main) thread.
         */
        public void onTimerAlarm(final long ruleId);
    }


    /* PRIVATE MEMBERS */

    private final Handler mHandler = new Handler();
    /**
     * The timer runs tasks on its own background thread, so they go through mHandler. The
     * no-argument Handler binds to the looper of the thread that builds this object, so construct
     * it on the main thread for callbacks to run there.
     */
    private final Timer mTimer = new Timer();

    private final RuleTimerCallback mCallback;
    private RuleTimerTask mCurrentTask;


    /* PUBLIC API */

    /**
     * If the given callback is set, it will be executed in the main thread.
     */
    public RuleTimer(final RuleTimerCallback callback) {
        mCallback = callback;

        // initialize timer
        resetTimer();
    }

    /**
     * Removes any active timer.
     */
    public void resetTimer() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
            mCurrentTask = null;
            // The cancelled task would otherwise stay in the timer's queue until its time came.
            mTimer.purge();
        }
    }

    /**
     * Cleanup for timer, only needed when application ends.
     */
    public void destroy() {
        // After this, any further schedule call throws IllegalStateException.
        mTimer.cancel();
    }

    /**
     * Sets an timer alarm in `timeInMillis` for `ruleId`. If there is already any other tick set
     * in the future, then this timer alarm will only be set if `timeInMillis` is not after the
     * currently scheduled alarms tick.
     *
     * @param ruleId: To keep track which rule this alarm was set for
     * @param timeInMillis: Time from now in milliseconds at which the alarm should trigger.
     *
     * @return If it was possible to set the alarm just now, true is returned. False means no
     *         alarm was set because there is an earlier alarm set.
     *
     */
    public boolean scheduleAlarmAfterMillis(long ruleId, long timeInMillis) {
        // Given timeInMillis as time from now cannot be handled directly by TimerTask. Calculate
        // current time + timeInMillis to be able to compare with any already set alarm.
        long expectedAlarmTimeInMillisFromEpoch = Utils.getCurrentTime() + timeInMillis;

        if (mCurrentTask != null) {
            // On equal times the current task is replaced, so the newer ruleId wins the tie. A task
            // whose time has passed has fired and holds no alarm back.
            if (mCurrentTask.scheduledExecutionTime() > Utils.getCurrentTime()
                    && mCurrentTask.scheduledExecutionTime() < expectedAlarmTimeInMillisFromEpoch) {
                // cannot/must not schedule this alarm
                return false;
            } else {
                // clean up current timer
                resetTimer();
            }
        }

        // schedule alarm
        mCurrentTask = new RuleTimerTask(ruleId, mHandler, mCallback);
        // Timer.schedule takes the relative delay, not the epoch time computed above. A negative
        // delay throws IllegalArgumentException.
        mTimer.schedule(mCurrentTask, timeInMillis);

        return true;
    }

    /**
     * Returns the ID of the rule for which an alarm is scheduled or -1 if no alarm is currently
     * scheduled.
     */
    public long getActiveTimerRuleId() {
        // The task is kept after it fires, so the time check is what makes a past alarm report -1.
        if (mCurrentTask != null && mCurrentTask.scheduledExecutionTime() > Utils.getCurrentTime()) {
            return mCurrentTask.mRuleId;
        } else {
            return -1;
        }
    }

}
