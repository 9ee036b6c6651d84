/*
 * Maps detox rules to and from rows of the rules table behind a content provider, reached through
 * the application's static ContentResolver. insert and the update helpers build ContentValues, and
 * reads go through cursor2DetoxRule, which chooses a DetoxRule subclass from the stored rule_type
 * and restores its type-specific columns; obj2cv is the inverse for writing. Deletion is soft:
 * rule_deleted holds the deletion time instead of removing the row, so getRule can still load
 * deleted rules. After an update that changes rows, the update helpers notify observers of the
 * rule-breaks URI, and some of them report the change to Tracker.
 */
package de.dfki.appdetox.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.dfki.appdetox.logging.Tracker;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.rules.SnoozeUntilNextAppUsage;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

public class RulesDAO {

    /**
     * Inserts a DetoxRule into the DB and sets its id. Returns the given DetoxRule.
     */
    public static DetoxRule insert(DetoxRule rule) {
        // The rule's _id is written only when non-null, so a fresh rule with a null _id gets its
        // id assigned by the provider.
        ContentValues values = RulesDAO.obj2cv(rule);
        Uri uri = AppDetoxApplication.getStaticContentResolver().insert(
                AppDetoxContract.Rules.CONTENT_URI, values);
        // The new id is parsed from the URI the provider returns and stored back on the same
        // object, so the caller's reference becomes the persisted rule.
        rule._id = AppDetoxContract.Rules.getRuleId(uri);
        return rule;
    }

    public static DetoxRule getRule(long ruleID) {

        // No filter on rule_deleted, so soft-deleted rules are returned too; the setDeleted
        // methods rely on this to pass the just-deleted rule to Tracker.
        String where = null; // no deleted / non-deleted discrimination
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor c = AppDetoxApplication.getStaticContentResolver().query(
                AppDetoxContract.Rules.buildRuleUri(ruleID), null, where, selectionArgs,
                sortOrder);
        if (c == null)
            return null;

        // Passing true makes cursor2DetoxRule move to the first row itself, so an id with no
        // matching row yields null rather than an exception.
        DetoxRule rule = cursor2DetoxRule(c, true);
        c.close();
        return rule;
    }

    /**
     * @return Returns the number of violations caused by the rule with the given id
     */
    public static int getRuleViolationsCount(long ruleId) {

        String where = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        // Every rule-break row of the rule is loaded and only the row count is used; the count is
        // the number of violations.
        Cursor c = AppDetoxApplication.getStaticContentResolver().query(
                AppDetoxContract.RuleBreaks.buildRuleBreakRuleUri(ruleId), null, where, selectionArgs,
                sortOrder);
        // A null cursor is reported as zero violations rather than as an error.
        if (c == null)
            return 0;

        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Marks the rules with the given ruleIDs "deleted" in the DB.
     */
    public static void setDeleted(long[] ruleIDs) {
        /**
         * About deleted flag : rule_deleted==0 means rule not deleted, rule_deleted != 0
         * means rule was deleted at that timestamp.
         */
        ContentValues cv = new ContentValues();
        // The same current timestamp marks every rule in the batch, and rules already deleted get
        // their timestamp overwritten, since the selection only matches the given ids.
        cv.put("rule_deleted", Utils.getCurrentTime());
        int noOfRowsUpdated = AppDetoxApplication.getStaticContentResolver().update(
                AppDetoxContract.Rules.CONTENT_URI, cv,
                AppDetoxContract.Rules.buildSelectionRuleIdsIn(ruleIDs), null);

        // Notification and tracking happen only when at least one row changed, so an empty array
        // or unknown ids produce no side effects.
        if (noOfRowsUpdated > 0) {
            AppDetoxApplication.getStaticContentResolver().notifyChange(
                    AppDetoxContract.RuleBreaks.CONTENT_URI, null);
            // Each rule is reloaded after the update, so Tracker receives it with the new deleted
            // timestamp; an id with no row gives Tracker a null rule.
            for (long ruleID : ruleIDs)
                Tracker.ruleDeleted(getRule(ruleID));
        }
    }

    /**
     * Soft-deletes every rule of a package that is still live, stamping them with the current
     * time; unlike the id-based variants it sends nothing to Tracker.
     */
    public static void setDeleted(String packageName) {
        ContentValues cv = new ContentValues();
        cv.put("rule_deleted", Utils.getCurrentTime());
        // The rule_deleted = 0 clause keeps the original timestamp of rules deleted earlier; two
        // where calls are combined by SelectionBuilder, with the package name bound as an
        // argument.
        SelectionBuilder b = new SelectionBuilder().where(
                "rule_packagename = ?", packageName).where(
                "rule_deleted = 0");
        int noOfRowsUpdated = AppDetoxApplication.getStaticContentResolver().update(
                AppDetoxContract.Rules.CONTENT_URI, cv, b.getSelection(),
                b.getSelectionArgs());

        if (noOfRowsUpdated > 0)
            AppDetoxApplication.getStaticContentResolver().notifyChange(
                    AppDetoxContract.RuleBreaks.CONTENT_URI, null);
    }

    /**
     * Returns an array with the IDs of the rules associated to the given package
     * (deleted ones included)
     *
     * @return Array with the IDs of the rules associated to this package
     */
    public static long[] getRuleIds(String packageName) {

        SelectionBuilder b = new SelectionBuilder().where(
                "rule_packagename = ?", packageName);
        String[] projection = {"_id"};
        String sortOrder = null;

        // Only the _id column is projected because nothing else is read from the rows.
        Cursor c = AppDetoxApplication.getStaticContentResolver().query(
                AppDetoxContract.Rules.CONTENT_URI, projection, b.getSelection(),
                b.getSelectionArgs(), sortOrder);
        // A null cursor gives an empty array, so callers can loop over the result without a null
        // check.
        if (c == null)
            return new long[0];
        // The array is sized from the cursor count up front, so the do-while fills it exactly;
        // moveToFirst guards the empty case, leaving a zero-length array.
        long[] ruleIDs = new long[c.getCount()];
        int counter = 0;
        if (c.moveToFirst()) {
            do {
                ruleIDs[counter++] = c.getInt(c.getColumnIndex("_id"));
            } while (c.moveToNext());
        }
        c.close();
        return ruleIDs;
    }

    /**
     * Marks the rule with given ruleID "deleted" in the DB.
     */
    public static void setDeleted(long ruleId) {
        /**
         * About deleted flag : rule_deleted==0 means rule not deleted, rule_deleted != 0
         * means rule was deleted at that timestamp.
         */
        ContentValues cv = new ContentValues();
        cv.put("rule_deleted", Utils.getCurrentTime());
        // The rule URI already names the row, so no selection is passed; an id with no row updates
        // nothing and skips the notification and tracking below.
        int noOfRowsUpdated = AppDetoxApplication.getStaticContentResolver().update(
                AppDetoxContract.Rules.buildRuleUri(ruleId), cv, null, null);

        if (noOfRowsUpdated > 0) {
            AppDetoxApplication.getStaticContentResolver().notifyChange(
                    AppDetoxContract.RuleBreaks.CONTENT_URI, null);
            // getRule runs after the update, so the tracked rule already carries the deletion
            // timestamp.
            Tracker.ruleDeleted(getRule(ruleId));
        }
    }

    /**
     * Marks the rule with given ruleID "active" or "not active" in the DB and
     * tracks it as resumed or paused.
     */
    public static void setActive(long ruleId, boolean active) {

        ContentValues cv = new ContentValues();
        // Stored as 1 or 0; cursor2DetoxRule reads it back into the int field rule.active.
        cv.put("rule_active", active ? 1 : 0);
        int noOfRowsUpdated = AppDetoxApplication.getStaticContentResolver().update(
                AppDetoxContract.Rules.buildRuleUri(ruleId), cv, null, null);

        if (noOfRowsUpdated > 0)
            AppDetoxApplication.getStaticContentResolver().notifyChange(
                    AppDetoxContract.RuleBreaks.CONTENT_URI, null);
        // The rule is reloaded to report its new state, and this branch runs even when the update
        // matched no row.
        if (active)
            Tracker.ruleResumed(getRule(ruleId));
        else
            Tracker.rulePaused(getRule(ruleId));
    }

    /**
     * Marks the appGone flag on all rules that belong to the given packageName
     */
    public static void setAppGone(String packageName, boolean appGone) {
        /*
         * about "app gone" flag: if rule_app_gone != 0 then the app associated
         * with that rule is gone from the phone
         */
        ContentValues cv = new ContentValues();
        // The selection matches by package only, so deleted and live rules of the package are all
        // flagged.
        cv.put("rule_app_gone", appGone ? 1 : 0);
        int noOfRowsUpdated = AppDetoxApplication.getStaticContentResolver().update(
                AppDetoxContract.Rules.CONTENT_URI, cv,
                "rule_packagename = ?",
                new String[]{packageName});

        if (noOfRowsUpdated > 0)
            AppDetoxApplication.getStaticContentResolver().notifyChange(
                    AppDetoxContract.RuleBreaks.CONTENT_URI, null);
    }

    /**
     * Builds one DetoxRule from the cursor's current row. With moveFirst true it positions on the
     * first row and returns null for an empty cursor; with false the caller must already have the
     * cursor on a valid row, as when iterating. A rule_type that matches no known type also yields
     * null, and then none of the common fields below are applied.
     */
    public static DetoxRule cursor2DetoxRule(Cursor c, boolean moveFirst) {
        if (moveFirst && !c.moveToFirst())
            return null;

        // The common columns are read before the type dispatch because every rule type carries
        // them.
        long _id = c.getLong(c
                .getColumnIndex("_id"));
        String ruletypestring = c.getString(c
                .getColumnIndex("rule_type"));
        String packageName = c.getString(c
                .getColumnIndex("rule_packagename"));
        String appName = c.getString(c
                .getColumnIndex("rule_appname"));
        long deleted = c.getLong(c
                .getColumnIndex("rule_deleted"));
        int appGone = c.getInt(c
                .getColumnIndex("rule_app_gone"));
        int active = c.getInt(c
                .getColumnIndex("rule_active"));
        long created = c.getLong(c
                .getColumnIndex("rule_created"));

        DetoxRule rule = null;

        // The stored rule_type string is turned into a type id resource and compared against each
        // subclass's id, in the same order of types that obj2cv uses.
        int ruleTypeIdResource = DetoxRule
                .getRuleTypeIdResourceFromRuleTypeName(ruletypestring);
        if (ruleTypeIdResource == ForbidEternally
                .getRuleTypeIdResource())
            rule = new ForbidEternally();
        else if (ruleTypeIdResource == ForbidMillisFromNow
                .getRuleTypeIdResource()) {
            // A forbid-for-a-span rule only needs its end timestamp; its start is not stored.
            long timestampEnd = c
                    .getLong(c
                            .getColumnIndex("rule_forbidmillisfromnow_timestampend"));
            rule = new ForbidMillisFromNow(timestampEnd);
        } else if (ruleTypeIdResource == ForbidAtHoursOnDays
                .getRuleTypeIdResource()) {
            // Hour and minute of both bounds of the forbidden window are read as separate int
            // columns.
            int hh1 = c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_hh1"));
            int mm1 = c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_mm1"));
            int hh2 = c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_hh2"));
            int mm2 = c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_mm2"));
            // A day flag is true only when the stored value equals exactly 1; any other value,
            // including other nonzero numbers, reads as false.
            boolean mo = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_mo")));
            boolean tu = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_tu")));
            boolean we = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_we")));
            boolean th = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_th")));
            boolean fr = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_fr")));
            boolean sa = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_sa")));
            boolean su = (1 == c
                    .getInt(c
                            .getColumnIndex("rule_forbidathoursondays_su")));
            rule = new ForbidAtHoursOnDays(hh1, mm1, hh2, mm2, mo, tu, we, th, fr, sa, su);
        } else if (ruleTypeIdResource == AllowLaunchesPerTime
                .getRuleTypeIdResource()) {
            // The launch counter is restored together with the timeslot id and type so a partly
            // used slot keeps counting from where it was saved.
            int allowedNumberOfLaunches = c
                    .getInt(c
                            .getColumnIndex("rule_allowlaunchespertime_allowed"));
            int launchesSoFar = c
                    .getInt(c
                            .getColumnIndex("rule_allowlaunchespertime_launchessofar"));
            int timeslotID = c
                    .getInt(c
                            .getColumnIndex("rule_allowlaunchespertime_timeslotid"));
            int timeslotType = c
                    .getInt(c
                            .getColumnIndex("rule_allowlaunchespertime_type"));
            rule = new AllowLaunchesPerTime(allowedNumberOfLaunches,
                    timeslotType, timeslotID, launchesSoFar);
        } else if (ruleTypeIdResource == AllowUsagePerTime
                .getRuleTypeIdResource()) {
            // Usage so far is read from the consumedtime column, the same column obj2cv fills from
            // consumedUsageTime.
            int allowedUsageTime = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepertime_allowedtime"));
            int usageSoFar = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepertime_consumedtime"));
            int timeslotID = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepertime_timeslotid"));
            int timeslotType = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepertime_type"));
            rule = new AllowUsagePerTime(allowedUsageTime,
                    timeslotType, timeslotID, usageSoFar);
        } else if (ruleTypeIdResource == AllowUsagePerSteps
                .getRuleTypeIdResource()) {
            // This type reads allowed time, required steps and consumed time from its own
            // allowusagepersteps columns, but takes steps and timeslot id from columns under the
            // allowusagepertime prefix, matching the names obj2cv writes.
            int allowedUsageTime = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepersteps_allowedtime"));
            int requiredUserSteps = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepersteps_requiredUserSteps"));
            long consumedTime = c
                    .getLong(c
                            .getColumnIndex("rule_allowusagepersteps_consumedtime"));
            long steps = c
                    .getLong(c
                            .getColumnIndex("rule_allowusagepertime_steps"));
            int timeslotID = c
                    .getInt(c
                            .getColumnIndex("rule_allowusagepertime_timeslotid"));
            // No timeslot type is read for this rule, and the constructor takes only the timeslot
            // id.
            rule = new AllowUsagePerSteps(allowedUsageTime, requiredUserSteps, consumedTime, steps,
                    timeslotID);
        } else if (ruleTypeIdResource == SnoozeUntilNextAppUsage
                .getRuleTypeIdRessource()) {
            rule = new SnoozeUntilNextAppUsage();
        }

        // Common fields are copied after construction because the subclass constructors only take
        // type-specific values.
        if (rule != null) {
            rule.deleted = deleted;
            rule.appGone = appGone;
            rule.active = active;
            rule.created = created;
            rule.packageName = packageName;
            rule.appName = appName;
            rule._id = _id;
        }

        return rule;
    }

    /**
     * Flattens a rule into ContentValues for insert or update: the common columns first, then the
     * columns of its concrete type. A type without a branch below, such as
     * SnoozeUntilNextAppUsage, gets only the common columns.
     */
    public static ContentValues obj2cv(DetoxRule rule) {
        ContentValues values = new ContentValues();
        // The simple class name is stored as the type tag that cursor2DetoxRule later turns back
        // into a type id.
        values.put("rule_type", rule.getClass().getSimpleName());
        values.put("rule_packagename", rule.packageName);
        values.put("rule_appname", rule.appName);
        values.put("rule_created", rule.created);
        values.put("rule_deleted", rule.deleted);
        values.put("rule_app_gone", rule.appGone);
        values.put("rule_active", rule.active);
        // Leaving _id out when null lets the provider assign it on insert; when set, the row keeps
        // its existing id.
        if (rule._id != null)
            values.put("_id", rule._id);

        // Dispatch uses the rule's own type id resource rather than instanceof, and each branch
        // casts to the matching subclass.
        int ruleTypeIdResource = rule.getTypeIdResource();
        if (ruleTypeIdResource == ForbidEternally
                .getRuleTypeIdResource()) {
            // no type-specific columns
        } else if (ruleTypeIdResource == ForbidMillisFromNow
                .getRuleTypeIdResource()) {
            values.put(
                    "rule_forbidmillisfromnow_timestampend",
                    ((ForbidMillisFromNow) rule).timestampEnd);
        } else if (ruleTypeIdResource == ForbidAtHoursOnDays
                .getRuleTypeIdResource()) {
            // The weekday flags are put as Java booleans, and cursor2DetoxRule reads each back as
            // true only when the column holds 1.
            values.put("rule_forbidathoursondays_hh1",
                    ((ForbidAtHoursOnDays) rule).hh1);
            values.put("rule_forbidathoursondays_mm1",
                    ((ForbidAtHoursOnDays) rule).mm1);
            values.put("rule_forbidathoursondays_hh2",
                    ((ForbidAtHoursOnDays) rule).hh2);
            values.put("rule_forbidathoursondays_mm2",
                    ((ForbidAtHoursOnDays) rule).mm2);
            values.put("rule_forbidathoursondays_mo",
                    ((ForbidAtHoursOnDays) rule).mo);
            values.put("rule_forbidathoursondays_tu",
                    ((ForbidAtHoursOnDays) rule).tu);
            values.put("rule_forbidathoursondays_we",
                    ((ForbidAtHoursOnDays) rule).we);
            values.put("rule_forbidathoursondays_th",
                    ((ForbidAtHoursOnDays) rule).th);
            values.put("rule_forbidathoursondays_fr",
                    ((ForbidAtHoursOnDays) rule).fr);
            values.put("rule_forbidathoursondays_sa",
                    ((ForbidAtHoursOnDays) rule).sa);
            values.put("rule_forbidathoursondays_su",
                    ((ForbidAtHoursOnDays) rule).su);
        } else if (ruleTypeIdResource == AllowLaunchesPerTime
                .getRuleTypeIdResource()) {
            // The launch count so far is saved along with the limit, so a rule reloaded later
            // keeps its progress within the current timeslot.
            AllowLaunchesPerTime allowLaunchesPerTime = (AllowLaunchesPerTime) rule;
            values.put(
                    "rule_allowlaunchespertime_allowed",
                    allowLaunchesPerTime.allowedNumberOfLaunches);
            values.put(
                    "rule_allowlaunchespertime_launchessofar",
                    allowLaunchesPerTime.launchesSoFar);
            values.put(
                    "rule_allowlaunchespertime_timeslotid",
                    allowLaunchesPerTime.timeslotID);
            values.put(
                    "rule_allowlaunchespertime_type",
                    allowLaunchesPerTime.timeslotType);
        } else if (ruleTypeIdResource == AllowUsagePerTime
                .getRuleTypeIdResource()) {
            // consumedUsageTime is written to the consumedtime column, which cursor2DetoxRule
            // reads into the usageSoFar constructor argument.
            AllowUsagePerTime allowUsagePerTime = (AllowUsagePerTime) rule;
            values.put(
                    "rule_allowusagepertime_allowedtime",
                    allowUsagePerTime.allowedUsageTime);
            values.put(
                    "rule_allowusagepertime_consumedtime",
                    allowUsagePerTime.consumedUsageTime);
            values.put(
                    "rule_allowusagepertime_timeslotid",
                    allowUsagePerTime.timeslotID);
            values.put(
                    "rule_allowusagepertime_type",
                    allowUsagePerTime.timeslotType);
        } else if (ruleTypeIdResource == AllowUsagePerSteps
                .getRuleTypeIdResource()) {
            // No timeslot type is written for this rule, matching cursor2DetoxRule, which reads
            // none.
            AllowUsagePerSteps allowUsagePerSteps = (AllowUsagePerSteps) rule;
            values.put(
                    "rule_allowusagepersteps_allowedtime",
                    allowUsagePerSteps.allowedUsageTime);
            values.put(
                    "rule_allowusagepersteps_requiredUserSteps",
                    allowUsagePerSteps.requiredUserSteps);
            values.put(
                    "rule_allowusagepersteps_consumedtime",
                    allowUsagePerSteps.consumedUsageTime);
            // Steps and timeslot id go to columns named with the allowusagepertime prefix, the
            // same names cursor2DetoxRule reads them from.
            values.put(
                    "rule_allowusagepertime_steps",
                    allowUsagePerSteps.steps);
            values.put(
                    "rule_allowusagepertime_timeslotid",
                    allowUsagePerSteps.timeslotID);
        }

        return values;
    }

}
