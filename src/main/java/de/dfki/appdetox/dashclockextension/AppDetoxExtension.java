/*
 * Feeds a DashClock widget with today's number of recorded rule breaks and the number of distinct
 * apps whose live rules currently fire. On the first connection onInitialize asks for updates on
 * screen-on and on changes to the rules and rule-breaks content URIs, and each such update runs
 * onUpdateData. That method makes two content-provider queries, evaluates every returned rule, and
 * hands the resulting counts to three string helpers that build the status, title and body it
 * publishes.
 */
package de.dfki.appdetox.dashclockextension;

import android.content.Intent;
import android.database.Cursor;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.utils.CalendarUtils;

import java.util.Calendar;
import java.util.HashSet;

public class AppDetoxExtension extends DashClockExtension {

    @Override
    protected void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);

        if (!isReconnect) {
            // Reload on any rule or rule breaks changes
            setUpdateWhenScreenOn(true);
            addWatchContentUris(new String[]{
                    AppDetoxContract.Rules.CONTENT_URI.toString(),
                    AppDetoxContract.RuleBreaks.CONTENT_URI.toString(),
            });

        }
    }

    private String getViolationsTitle(int count) {
        if (count == 0) {
            return getResources().getString(R.string.dcw_extension_violations_none);
        } else if (count == 1) {
            return getResources().getString(R.string.dcw_extension_violations_1);
        } else {
            // Any count of two or more goes through the plural format string, which receives the
            // count itself.
            return String.format(getResources().getString(R.string.dcw_extension_violations_more), count);
        }
    }

    private String getActiveRulesBody(String appName, int count) {
        if (count == 0) {
            return getResources().getString(R.string.dcw_extension_no_active_rules);
        } else if (count == 1) {
            return String.format(getResources().getString(R.string.dcw_extension_active_rule_1), appName);
        } else if (count == 2) {
            return String.format(getResources().getString(R.string.dcw_extension_active_rule_2), appName);
        } else {
            // Three or more apps pass appName and count - 1, the number of other apps: for
            // example, 4 firing apps gives the first app's name and 3.
            return String.format(getResources().getString(R.string.dcw_extension_active_rule_more), appName, count - 1);
        }
    }

    /**
     * Both counts come from row or set sizes, so they are never negative. For example, rules = 2
     * and violations = 0 gives " ! 2", while rules = 1 and violations = 3 gives ":( 3" and " ! 1"
     * on two lines.
     */
    private String getStatus(int rules, int violations) {
        if (rules == 0 && violations == 0) {
            return ":)";
        } else if (rules > 0 && violations == 0) {
            return " ! " + rules;
        } else if (rules == 0 && violations > 0){
            return ":( " + violations;
        } else {
            return ":( " + violations + "\n ! " + rules;
        }
    }

    @Override
    protected void onUpdateData(int reason) {
        // Query all violations today.
        Calendar day = Calendar.getInstance();
        day = CalendarUtils.setZeroTime(day);
        // The window covers the device's local day: from is inclusive and to is exclusive, one
        // DAY_OF_YEAR later.
        long from = day.getTimeInMillis();
        // Adding a calendar day instead of a fixed number of milliseconds keeps `to` at the next
        // local midnight even when daylight saving shifts that day's length.
        day.add(Calendar.DAY_OF_YEAR, 1);
        long to = day.getTimeInMillis();

        final String[] projection = new String[] {
                "rule_packagename"
        };

        SelectionBuilder builder = new SelectionBuilder();
        // The bounds are passed as decimal strings because selection arguments are strings.
        builder.where(AppDetoxContract.RuleBreaks.SELECTION_AFTER_TIMESTAMP_INCLUSIVE, from + "").where(AppDetoxContract.RuleBreaks.SELECTION_BEFORE_TIMESTAMP_EXCLUSIVE, to + "");
        Cursor cursor = getContentResolver().query(AppDetoxContract.RuleBreaks.CONTENT_URI, projection, builder.getSelection(), builder.getSelectionArgs(), AppDetoxContract.RuleBreaks.ORDER_BY_TIMESTAMP_DESC);

        // Only the row count is used here, so the projection asks for a single column.
        int todayViolationsNum = cursor.getCount();
        cursor.close();

        // Query all rules that are not deleted and whose app is still present
        builder.reset().where("rule_deleted = 0").where("rule_app_gone = 0");
        cursor = getContentResolver().query(AppDetoxContract.Rules.CONTENT_URI, null, builder.getSelection(), builder.getSelectionArgs(), null);
        HashSet<String> violatingApps = new HashSet<>();
        // This holds the app name of the first firing rule in cursor order; the query gives no
        // sort order.
        String firstViolatingApp = null;

        // Check each rule if firing
        if (cursor.moveToFirst()) {
            do {
                DetoxRule rule = RulesDAO.cursor2DetoxRule(cursor, false);

                // Each rule is checked against its own package name.
                if (rule.fire(rule.packageName)) {
                    // Remember the first firing app's name and add its package name to set, if not already added
                    if (firstViolatingApp == null)
                        firstViolatingApp = rule.appName;
                    if (!violatingApps.contains(rule.packageName))
                        violatingApps.add(rule.packageName);
                }
            } while (cursor.moveToNext());
        }

        // This counts distinct packages, not rules: two firing rules for the same app add one.
        // Because of that, firstViolatingApp is non-null whenever this count is above zero.
        int firingRulesNum = violatingApps.size();
        cursor.close();

        // Publish status
        publishUpdate(new ExtensionData()
                .visible(true)
                .status(getStatus(firingRulesNum, todayViolationsNum))
                .icon(R.drawable.dcw_ic_extension)
                .expandedTitle(getViolationsTitle(todayViolationsNum))
                .expandedBody(getActiveRulesBody(firstViolatingApp, firingRulesNum))
                .clickIntent(new Intent(Intent.ACTION_MAIN)
                        .setClassName("de.dfki.appdetox", "de.dfki.appdetox.ui.activities.MainActivity")
                        .addCategory(Intent.CATEGORY_LAUNCHER)));
    }

}
