/*
 * Applies app-usage rules as the foreground app changes: it updates usage counters in the rules,
 * blocks the new app by launching the home screen when any rule fires, and logs rule breaks and
 * app usage to content providers. The rules mirror the rules provider through a content observer.
 * Each reload also starts or stops step counting, depending on whether a steps rule is loaded, and
 * resets the usage timer when its rule is gone. onAppChange schedules a RuleTimer for usage-time
 * rules, and the timer reports back through onTimerAlarm; onStepsMade passes step counts into
 * steps rules. getInstance wires subscription, observer and load in that order, and
 * destroyInstance undoes them.
 */
package de.dfki.appdetox.algs;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.logging.StepsCountEventListener;
import de.dfki.appdetox.logging.Tracker;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.utils.AppChangeEvent;
import de.dfki.appdetox.utils.AppChangeEventState;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.HomeLauncherProvider;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The Rule Machine encapsulates all Logic for processing the detox rules
 */
public class RuleMachine implements RuleTimer.RuleTimerCallback,
        StepsCountEventListener.StepsCountEventListenerCallbackListener {

    private static RuleMachine sInstance;

    private RulesContentObserver rulesContentObserver;

    /**
     * Shared by onAppChange, which schedules and resets it, reloadRulesFromDBintoMemory, which
     * resets it, and onTimerAlarm, which receives its alarms with a rule id.
     */
    private final RuleTimer mUsageTimeRuleTimer = new RuleTimer(this);

    /**
     * The package name of the current app in foreground
     */
    private String mCurrentPackageName;

    private Set<DetoxRule> detoxRules = new HashSet<>();

    /**
     * True when the app shown before the current one was blocked; its runtime is then left out of
     * the usage log at the next app change.
     */
    private boolean mHasPreventedPreviousAppUsage = false;

    private final SettingsPersistence mSettingsPersistence;

    private StepsCountEventListener stepsCountEventListener;

    private RuleMachine() {
        mSettingsPersistence = new SettingsPersistenceImpl(AppDetoxApplication.getAppContext());
    }

    private Disposable appChangesDisposable;

    /**
     * The main entry point of the Rule machine. Creates the instance on first call, subscribes it to app changes
     * and loads the rules from the database.
     */
    public static RuleMachine getInstance() {
        if (sInstance == null) {
            sInstance = new RuleMachine();
            // The app-change subscription is made first, then the observer, then the initial rule
            // load.
            sInstance.subscribeForAppChangeEvents();
            sInstance.registerRulesObserver();
            sInstance.reloadRulesFromDBintoMemory();
        }
        return sInstance;
    }

    /**
     * destroys and cleans up the rule machine
     */
    public static void destroyInstance() {
        // Teardown stops app events first, then the rules observer, then the timer and the steps
        // listener, so no callback reaches a half-destroyed instance.
        if (sInstance != null) {
            sInstance.unsibscribeFromAppChangeEvents();
            sInstance.unregisterRulesObserver();
            sInstance.mUsageTimeRuleTimer.destroy();
            sInstance.stopStepsCountListener();
            sInstance = null;
        }
    }

    private void subscribeForAppChangeEvents() {
        // Disposing any earlier subscription first prevents two subscriptions from both delivering
        // events to onAppChange.
        unsibscribeFromAppChangeEvents();
        appChangesDisposable = AppChangeEventState.INSTANCE.getAppChangeEventsFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AppChangeEvent>() {
                    @Override
                    public void accept(AppChangeEvent appChangeEvent) throws Exception {
                        RuleMachine.this.onAppChange(appChangeEvent);
                    }
                });

    }

    private void unsibscribeFromAppChangeEvents() {
        if(appChangesDisposable != null) {
            // The field keeps the disposed object, and calling dispose again on it has no further
            // effect in RxJava.
            appChangesDisposable.dispose();
        }
    }

    private void onAppChange(AppChangeEvent appChangeEvent) {
        // Kept for onTimerAlarm, which only acts while this package is still in front.
        mCurrentPackageName = appChangeEvent.getCurrentPackageName();

        // reset/stop the running timer if there was one
        mUsageTimeRuleTimer.resetTimer();

        boolean preventCurrentAppUsage = false;

        // check if rules are broken by the current app
        for (DetoxRule rule : detoxRules) {
            if (rule.getTypeIdResource() == AllowUsagePerTime.getRuleTypeIdResource()) {
                // update the usage time of allow duration per time rules with runtime of last apps
                AllowUsagePerTime aupRule = (AllowUsagePerTime) rule;
                // Counters are updated before fire is checked, so the time just spent in the
                // previous app already counts toward the decision for the current one.
                aupRule.addUsageTime(appChangeEvent.getPreviousPackageName(), appChangeEvent.getRuntime());
            } else if (rule.getTypeIdResource() == AllowUsagePerSteps.getRuleTypeIdResource()) {
                ((AllowUsagePerSteps) rule).addUsageTime(appChangeEvent.getPreviousPackageName(), appChangeEvent.getRuntime());
            }

            if (rule.fire(appChangeEvent.getCurrentPackageName())) {
                RuleMachine.this.showRuleBreakMessage(rule);
                RuleMachine.this.logRuleBroken(rule);
                // The loop continues after a firing rule, so all rules still update their
                // counters, and each firing rule shows its own message and logs its own break.
                preventCurrentAppUsage = true;
            } else {
                // handle application usage time
                if (rule.packageName.equals(appChangeEvent.getCurrentPackageName())) {
                    if (rule.getTypeIdResource() == AllowUsagePerTime.getRuleTypeIdResource()) {
                        AllowUsagePerTime aupRule = (AllowUsagePerTime) rule;

                        // this app is allowed a certain amount of time but also still in the allowed period of time
                        mUsageTimeRuleTimer.scheduleAlarmAfterMillis(rule._id,
                                aupRule.allowedUsageTime - aupRule.consumedUsageTime);
                    }
                    // user opened the app, show the remaining rule units
                    new NotifyRemainingRuleUnitsAsyncTask(mSettingsPersistence).execute(rule);
                }
            }
        }

        // log app usage if there was no prevention
        if (!mHasPreventedPreviousAppUsage) {
            // The runtime belongs to the previous app, so a blocked app's brief time before the
            // home screen appears is not logged as usage.
            logAppUsage(appChangeEvent.getPreviousPackageName(), appChangeEvent.getRuntime());
        }

        // prevent app usage if a rule was violated
        if (preventCurrentAppUsage) {
            mHasPreventedPreviousAppUsage = true;
            preventUsageOfCurrentApp();
        } else {
            mHasPreventedPreviousAppUsage = false;
        }
    }

    @Override
    public void onTimerAlarm(long ruleID) {
        // The setting is compared with string resources; the do-nothing value ends here, before
        // any rule lookup.
        String action = mSettingsPersistence.getUsageTimeExpiredAction();
        if (action.equals(AppDetoxApplication.getStaticStringResource(
                R.string.usage_time_expired_action_do_nothing))) {
            return;
        }

        // get the currently open app
        if (mCurrentPackageName != null) {
            // find the corresponding rule for the timer to the current app
            for (DetoxRule r : detoxRules) {
                if (r._id == ruleID) {
                    // The action is taken only if the user is still in that rule's app and the
                    // rule is a usage-time rule.
                    if (r.packageName.equals(mCurrentPackageName) && r.getTypeIdResource() == AllowUsagePerTime.getRuleTypeIdResource()) {
                        if (action.equals(AppDetoxApplication.getStaticStringResource(
                                R.string.usage_time_expired_action_show_notification))) {
                            showTimeIsUpNotification((AllowUsagePerTime) r);
                        } else if (action.equals(AppDetoxApplication.getStaticStringResource(
                                R.string.usage_time_expired_action_close_app))) {
                            RuleMachine.this.showRuleBreakMessage(r);
                            RuleMachine.this.logRuleBroken(r);
                            RuleMachine.this.preventUsageOfCurrentApp();
                        }
                    }
                    // The search stops at the first rule with this id, whether or not it matched
                    // the current app.
                    break;
                }
            }
        }
    }


    // Internal Methods
    private void reloadRulesFromDBintoMemory() {
        SelectionBuilder sb = new SelectionBuilder()
                .where("rule_deleted = 0")
                .where("rule_app_gone = 0")
                .where("rule_active > 0");

        // The same filter is used as for notification rules, but against the app rules URI.
        Cursor cur = AppDetoxApplication.getStaticContentResolver().query(AppDetoxContract.Rules.CONTENT_URI, null,
                sb.getSelection(),
                sb.getSelectionArgs(),
                null
        );
        // Cleared after the query, so the set is rebuilt completely from the returned rows.
        detoxRules.clear();

        // The >= 0 checks below treat a negative id as no timer running.
        long currentTimerRuleId = mUsageTimeRuleTimer.getActiveTimerRuleId();
        boolean isCurrentTimerRuleIdPresent = false;
        boolean needsToEnableService = false;

        if(cur.moveToFirst()){
            do{
                DetoxRule rule = RulesDAO.cursor2DetoxRule(cur, false);
                if(rule!=null){
                    detoxRules.add(rule);

                    // check if we need to restart the timer
                    if(currentTimerRuleId >= 0 && rule._id == currentTimerRuleId){
                        isCurrentTimerRuleIdPresent = true;
                    }

                    // check if we need to enable the sensors and timers for steps counting
                    if(needsToEnableService || rule.getTypeIdResource() == AllowUsagePerSteps.getRuleTypeIdResource()) {
                        needsToEnableService = true;
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();

        // This is run on every reload, so removing the last steps rule from the database stops
        // step counting.
        if(needsToEnableService) {
            startStepsCountListener();
        } else {
            stopStepsCountListener();
        }

        // check if the timer that was running should still be running
        if (currentTimerRuleId >= 0 && !isCurrentTimerRuleIdPresent) {
            // if not, reset it
            mUsageTimeRuleTimer.resetTimer();
        }
    }

    /**
     * Both onChange overloads lead to a full reload, whichever rule URI changed.
     */
    private class RulesContentObserver extends ContentObserver {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadRulesFromDBintoMemory();
        }

        public RulesContentObserver(Handler handler) {
            super(handler);
        }
    }

    private void registerRulesObserver() {
        if (rulesContentObserver == null) {
            // The Handler binds to the calling thread's Looper, so onChange runs on that thread.
            Handler handler = new Handler();
            rulesContentObserver = new RulesContentObserver(handler);
            AppDetoxApplication.getStaticContentResolver().registerContentObserver(AppDetoxContract.Rules.CONTENT_URI, true,
                    rulesContentObserver);
        }
    }

    private void unregisterRulesObserver() {
        if (rulesContentObserver != null) {
            AppDetoxApplication.getStaticContentResolver().unregisterContentObserver(rulesContentObserver);
            rulesContentObserver = null;
        }
    }

    /**
     * Being a static class, it holds no reference to RuleMachine, only to the settings it is
     * given.
     */
    private static class NotifyRemainingRuleUnitsAsyncTask extends AsyncTask<DetoxRule, Void, String> {

        private final SettingsPersistence mSettingsPersistence;

        public NotifyRemainingRuleUnitsAsyncTask(SettingsPersistence settingsPersistence) {
            mSettingsPersistence = settingsPersistence;
        }

        @Override
        protected String doInBackground(DetoxRule... rules) {
            // Only the first rule passed to execute is used.
            DetoxRule rule = rules[0];

            if (rule.getTypeIdResource() == AllowUsagePerTime.getRuleTypeIdResource()) {
                if (mSettingsPersistence.shouldNotifyRemainingUsageTime()) {
                    return UIUtils.getNameOfApp(rule.packageName) + ": " + AllowUsagePerTime.getRemainingTimeString((AllowUsagePerTime) rule);
                }
            } else if (rule.getTypeIdResource() == AllowLaunchesPerTime.getRuleTypeIdResource()) {
                if (mSettingsPersistence.shouldNotifyRemainingLaunches()) {
                    return UIUtils.getNameOfApp(rule.packageName) + ": " + AllowLaunchesPerTime.getRemainingLaunchesString((AllowLaunchesPerTime) rule);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            // The message is null when the matching notify setting is off or the rule is of
            // another type, and then no toast is shown.
            if (message != null) {
                UIUtils.shortToast(message);
            }
        }
    }

    private void showRuleBreakMessage(DetoxRule rule) {
        String[] msgs = AppDetoxApplication.getStaticStringArrayResource(R.array.rules_break_messages);
        Random ran = new Random();
        // One message is picked at random, and its [appname] placeholder is replaced with the
        // app's display name.
        String message = msgs[ran.nextInt(msgs.length)].replace("[appname]", UIUtils.getNameOfApp(rule.packageName));
        UIUtils.longToast(message);
    }

    /**
     * shows the time is up message for the app of the given rule
     *
     * @param rule
     */
    private void showTimeIsUpNotification(AllowUsagePerTime rule) {
        String message = UIUtils.getNameOfApp(rule.packageName) + ": "
                + AllowUsagePerTime.getRemainingTimeString(0L, rule.timeslotType);
        UIUtils.longToast(message);
    }

    private void logRuleBroken(DetoxRule rule) {
        // write the rule break information in the db
        ContentValues cv = new ContentValues();
        cv.put("rule_break_timestamp", Utils.getCurrentTime());
        cv.put("rule_id", rule._id);
        AppDetoxApplication.getStaticContentResolver().insert(AppDetoxContract.RuleBreaks.CONTENT_URI, cv);

        // Besides the database row, the break is also reported to Tracker.
        Tracker.ruleBreak(rule);
    }

    private void logAppUsage(String packageName, long runtime) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // only log apps that are present in the all apps launcher
        if (!Utils.allAppPackageNamesInLauncher().contains(packageName)) {
            return;
        }

        // The launch time is derived by subtracting the runtime from now; for example, now 1000000
        // and runtime 60000 gives 940000.
        long lastTimeUsed = System.currentTimeMillis();

        // Day and hour come from the time of this call, not the launch, so a session from 9:58 to
        // 10:03 is recorded under hour 10.
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

        ContentValues cv = new ContentValues();
        cv.put("app_usage_launch_timestamp", lastTimeUsed - runtime);
        cv.put("app_usage_packagename", packageName);
        cv.put("app_usage_launch_dayofweek", dayOfWeek);
        cv.put("app_usage_launch_hourofday", hourOfDay);
        cv.put("app_usage_usage_duration", runtime);

        AppDetoxApplication.getStaticContentResolver().insert(AppDetoxContract.AppUsages.CONTENT_URI, cv);
    }

    private void preventUsageOfCurrentApp() {
        HomeLauncherProvider.INSTANCE.launchHomeLauncher();
    }

    @Override
    public void onStepsMade(int steps) {
        // Every loaded steps rule receives the same step count.
        for (DetoxRule r : detoxRules) {
            if (r.getTypeIdResource() == AllowUsagePerSteps.getRuleTypeIdResource()) {
                AllowUsagePerSteps rule = (AllowUsagePerSteps) r;
                rule.addStepsMade(steps);
            }
        }
    }

    private void startStepsCountListener() {
        // Below KitKat no listener is created, so steps rules never receive steps there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (stepsCountEventListener == null) {
                stepsCountEventListener = new StepsCountEventListener(this);
            }
            // start is called on every reload that finds a steps rule, including when the listener
            // is already running.
            stepsCountEventListener.start();
        }
    }

    private void stopStepsCountListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (stepsCountEventListener != null) {
                stepsCountEventListener.stop();
            }
        }
    }
}
