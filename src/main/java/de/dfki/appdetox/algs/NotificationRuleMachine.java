/*
 * Keeps an in-memory set of active notification rules read from the notification-rules content
 * provider, and decides for each posted notification whether it is blocked. getInstance builds the
 * single instance, registers a content observer and loads the rules, and any change under the
 * rules URI rebuilds the set. isNotificationAllowed folds every firing rule into one result code,
 * and logNotification writes one row per notification to the notifications provider.
 * destroyInstance unregisters the observer and drops the instance, so the next getInstance starts
 * over with a fresh load.
 */
package de.dfki.appdetox.algs;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class NotificationRuleMachine {

    /**
     * Created lazily by getInstance and cleared by destroyInstance.
     */
    private static NotificationRuleMachine sInstance;

    private NotificationRulesContentObserver notificationRulesContentObserver;

    /**
     * Read by isNotificationAllowed and rebuilt completely by reloadRulesFromDBintoMemory whenever
     * the observer reports a change.
     */
    private Set<DetoxRule> detoxRules = new HashSet<>();

    private final SettingsPersistence mSettingsPersistence;

    private NotificationRuleMachine() {
        mSettingsPersistence = new SettingsPersistenceImpl(AppDetoxApplication.getAppContext());
        Utils.allAppPackageNamesInLauncher();
    }

    public static NotificationRuleMachine getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationRuleMachine();
            // The observer is registered before the first load, so a change that arrives after
            // registration also triggers a reload.
            sInstance.registerRulesObserver();
            sInstance.reloadRulesFromDBintoMemory();
        }
        return sInstance;
    }

    public static void destroyInstance() {
        if (sInstance != null) {
            sInstance.unregisterRulesObserver();
            // Clearing the field makes the next getInstance build a new instance with its own
            // observer and rule set.
            sInstance = null;
        }
    }

    public void cleanup() {
        // simply destroy the singleton
        destroyInstance();
    }

    private void registerRulesObserver() {
        if (notificationRulesContentObserver == null) {
            // A Handler created with no arguments binds to the calling thread's Looper, so
            // onChange runs on that thread, and the first getInstance call must come from a thread
            // that has one.
            Handler handler = new Handler();
            notificationRulesContentObserver = new NotificationRulesContentObserver(handler);
            // The second argument is true, so changes to URIs below CONTENT_URI, such as single
            // rule rows, also trigger a reload.
            AppDetoxApplication.getStaticContentResolver().registerContentObserver(AppDetoxContract.NotificationRules.CONTENT_URI, true,
                    notificationRulesContentObserver);
        }
    }

    private void unregisterRulesObserver() {
        if (notificationRulesContentObserver != null) {
            AppDetoxApplication.getStaticContentResolver().unregisterContentObserver(notificationRulesContentObserver);
            notificationRulesContentObserver = null;
        }
    }


    // Main Entry Point
    /**
     * checks if this notification should be forbidden or allowed to be heard/seen by the user;
     * returns -1 if forbidden by an eternal rule, -2 if forbidden by a rate rule,
     * otherwise the remaining forbidden time in ms (0 if allowed)
     */
    public long isNotificationAllowed(StatusBarNotification notification) {
        // Zero in each of these means that no rule of that kind fired.
        long forbiddenByEternalRule = 0L;
        long remainedTimeForbiddenByTimeRangeRule = 0L;
        long remainedTimeForbiddenByFromNowRule = 0L;
        long remainedTimeForbiddenByRateRule = 0L;

        // Each firing rule overwrites the variable for its kind, so when two rules of the same
        // kind fire, the value from the one visited last in set order is kept.
        for (DetoxRule rule : detoxRules) {
            if (rule.fire(notification.getPackageName())) {
                if(rule.getTypeIdResource() == ForbidAtHoursOnDays.getRuleTypeIdResource()) {
                    remainedTimeForbiddenByTimeRangeRule = ((ForbidAtHoursOnDays) rule).getRemainingTimeInMs();
                } else if(rule.getTypeIdResource() == ForbidEternally.getRuleTypeIdResource()) {
                    forbiddenByEternalRule = -1L;
                } else if(rule.getTypeIdResource() == AllowLaunchesPerTime.getRuleTypeIdResource()) {
                    remainedTimeForbiddenByRateRule = -2L;
                } else if(rule.getTypeIdResource() == ForbidMillisFromNow.getRuleTypeIdResource()) {
                    remainedTimeForbiddenByFromNowRule = ((ForbidMillisFromNow) rule).getRemainingTimeInMs();
                }
            }
        }

        // Priority is eternal, then rate, then timed; for example, an eternal rule and a from-now
        // rule with 5000 ms left both firing gives -1.
        if(forbiddenByEternalRule == -1L) {
            return -1L;
        } else if(remainedTimeForbiddenByRateRule == -2L) {
            return -2L;
        } else {
            // For example, from-now 30000 ms and time range 120000 ms gives 120000, and if neither
            // fired the result is 0, meaning allowed.
            return Math.max(remainedTimeForbiddenByFromNowRule, remainedTimeForbiddenByTimeRangeRule);
        }
    }

    public void logNotification(StatusBarNotification notification) {
        long tstamp = notification.getNotification().when;
        // A notification without a posting time gets the current time instead.
        if (tstamp == 0) {
            tstamp = Utils.getCurrentTime();
        }

        ContentValues cv = new ContentValues();

        cv.put("notification_packagename", notification.getPackageName());
        cv.put("notification_key", notification.getKey());
        cv.put("notification_timestamp", tstamp);

        // One row is inserted per call, with no check for a key that was logged earlier.
        AppDetoxApplication.getStaticContentResolver().insert(AppDetoxContract.Notifications.CONTENT_URI, cv);
    }


    // Internal Methods
    private void reloadRulesFromDBintoMemory() {
        // load all rules from the database into memory
        SelectionBuilder sb = new SelectionBuilder()
                .where("rule_deleted = 0")
                .where("rule_app_gone = 0")
                .where("rule_active > 0");

        // The selection keeps only rows that are not deleted, whose app is still present and that
        // are active; the null projection asks for all columns.
        Cursor cur = AppDetoxApplication.getStaticContentResolver().query(AppDetoxContract.NotificationRules.CONTENT_URI, null,
                sb.getSelection(),
                sb.getSelectionArgs(),
                null
        );
        // The set is cleared only after the query returns, and rules removed or deactivated in the
        // database drop out here.
        detoxRules.clear();

        if(cur.moveToFirst()){
            do{
                DetoxRule rule = RulesDAO.cursor2DetoxRule(cur, false);
                // Rows that cursor2DetoxRule returns null for are skipped.
                if(rule!=null){
                    // launch rate rules are evaluated in mode 2 for notifications
                    if(rule.getTypeIdResource() == AllowLaunchesPerTime.getRuleTypeIdResource()) {
                        AllowLaunchesPerTime al = (AllowLaunchesPerTime) rule;
                        // The mode is set before the rule is stored, so every later fire call on
                        // it runs in notification mode.
                        al.setMode(AllowLaunchesPerTime.NOTIFICATION_MODE);
                        detoxRules.add(al);
                        Log.d(getClass().getName(), al.packageName + " added");
                    } else {
                        detoxRules.add(rule);
                        Log.d(getClass().getName(), rule.packageName + " added");
                    }
                }
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Both onChange overloads lead to a full reload, whichever URI changed.
     */
    private class NotificationRulesContentObserver extends ContentObserver {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadRulesFromDBintoMemory();
        }

        public NotificationRulesContentObserver(Handler handler) {
            super(handler);
        }
    }

}
