package de.dfki.appdetox.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.dfki.appdetox.logging.CloudLogging;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

/**
 * Data Access Object (DAO) for {@link de.dfki.appdetox.rules.DetoxRule}s. The rule attributes and the
 * configuration of the different kinds of rules are read from and written to the same rows.
 */
public class DetoxRuleDAO
{
	//
	// Storing & creating
	//

	/**
	 * Persists the given {@link de.dfki.appdetox.rules.DetoxRule} in the persisted rules. Note that a unique
	 * primary key (_id) is generated and assigned to the given rule.
	 *
	 * @param r The rule which to persist
	 * @return The same rule with its newly assigned _id
	 */
	public static DetoxRule insert(DetoxRule r)
	{
		// Rows for every kind of rule share one table, so the values hold the common columns plus
		// only this rule kind's own columns.
		ContentValues cv = obj2cv(r);

		Uri u = AppDetoxApplication.getStaticContentResolver().
				insert(AppDetoxContract.Rules.CONTENT_URI, cv);

		// The given object is mutated: the provider picks the _id, and it is read back from the
		// returned row URI.
		r._id = AppDetoxContract.Rules.getRuleId(u);

		return r;
	}

	//
	// Getters
	//

	/**
	 * Builds a {@link de.dfki.appdetox.rules.DetoxRule} from an internal rule ID.
	 *
	 * @param ruleId the ID of the rule which to fetch
	 * @return the rule with the given ID, or <code>null</code> if there is none
	 */
	public static DetoxRule getRule(long ruleId)
	{
		Cursor c = AppDetoxApplication.getStaticContentResolver().
				query(AppDetoxContract.Rules.buildRuleUri(ruleId),
						null, null, null, null);

		// Passing true makes an empty result, such as an unknown ID, return null rather than read
		// a missing row.
		DetoxRule rule = cursor2DetoxRule(c, true);
		c.close();
		return rule;
	}

	/**
	 * Returns the number of recorded breaks of a rule.
	 *
	 * @param ruleId the ID of the rule to ask the breaks of
	 * @return the number of breaks
	 */
	public static int getRuleViolationsCount(long ruleId)
	{
		Cursor c = AppDetoxApplication.getStaticContentResolver().
				query(AppDetoxContract.RuleBreaks.buildRuleBreakRuleUri(ruleId),
						null, null, null, null);
		// Each row under this URI is one recorded break, so the row count is the break count.
		int ret = c.getCount();
		c.close();
		return ret;
	}

	//
	// Updaters
	//

	/**
	 * Logically delete rules with the given rule IDs.
	 *
	 * @param ruleIds the rule IDs to delete
	 */
	public static void setDeleted(final long[] ruleIds)
	{
		ContentValues values = new ContentValues();
		// Deletion is logical: a nonzero timestamp marks a rule deleted, and 0 means live (see the
		// filter in setDeleted(String)).
		values.put("rule_deleted", Utils.getCurrentTime());

		final int changesCount = AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.Rules.CONTENT_URI, values, AppDetoxContract.Rules.buildSelectionRuleIdsIn(ruleIds), null);

		if (changesCount > 0) {
			AppDetoxApplication.getStaticContentResolver()
					.notifyChange(AppDetoxContract.RuleBreaks.CONTENT_URI,
							null);

			// Logging
			int i = 0;
			// This runs after the update, so each rule read back already carries its deletion
			// timestamp. Every given ID is logged, not only the ones that changed.
			for (; i < ruleIds.length; i++) {
				CloudLogging.ruleDeleted(getRule(ruleIds[i]));
			}
		}
	}

	/**
	 * Logically delete rules of the app with the given package name.
	 *
	 * @param packageName the package name of the rules to delete
	 */
	public static void setDeleted(String packageName)
	{
		ContentValues values = new ContentValues();
		values.put("rule_deleted", Utils.getCurrentTime());

		SelectionBuilder sb = new SelectionBuilder().
				where("rule_packagename = ?", packageName).
				where("rule_deleted = 0");

		final int changesCount = AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.Rules.CONTENT_URI, values, sb.getSelection(), sb.getSelectionArgs());

		if (changesCount > 0) {
			AppDetoxApplication.getStaticContentResolver()
					.notifyChange(AppDetoxContract.RuleBreaks.CONTENT_URI,
							null);
		}
	}

	/**
	 * Logically delete a rule with the given rule ID.
	 *
	 * @param ruleId the rule ID which to delete
	 */
	public static void setDeleted(final long ruleId)
	{
		ContentValues values = new ContentValues();
		values.put("rule_deleted", Utils.getCurrentTime());

		final int changesCount = AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.Rules.buildRuleUri(ruleId), values, null, null); // need no selection
		if (changesCount > 0) {
			AppDetoxApplication.getStaticContentResolver()
					.notifyChange(AppDetoxContract.RuleBreaks.CONTENT_URI,
							null);

			// Logging
			CloudLogging.ruleDeleted(getRule(ruleId));
		}
	}

	/**
	 * Activate or deactivate a rule.
	 *
	 * @param ruleId   the ID of the rule to change
	 * @param isActive <code>true</code> to activate and <code>false</code> to deactivate a rule ID
	 */
	public static void setActive(final long ruleId, final boolean isActive)
	{
		ContentValues values = new ContentValues();
		values.put("rule_active", isActive ? 1 : 0);

		final int changesCount = AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.Rules.buildRuleUri(ruleId), values, null, null); // need no selection
		if (changesCount > 0) {
			AppDetoxApplication.getStaticContentResolver()
					.notifyChange(AppDetoxContract.RuleBreaks.CONTENT_URI,
							null);
		}

		// Logging
		if (isActive) {
			// Logging runs whether or not a row changed, so an ID with no row reaches the logger
			// as a null rule.
			CloudLogging.ruleResumed(getRule(ruleId));
		}
		else {
			CloudLogging.rulePaused(getRule(ruleId));
		}
	}

	/**
	 * Updates the AppDetox {@link de.dfki.appdetox.rules.DetoxRule}s of an application with whether
	 * or not the application has been uninstalled.
	 *
	 * @param packageName the package name of the affected application
	 * @param isAppGone   <code>true</code> to mark the app as uninstalled and <code>false</code> to mark the opposite
	 */
	public static void setAppGone(String packageName, boolean isAppGone)
	{
		ContentValues values = new ContentValues();
		values.put("rule_app_gone", isAppGone ? 1 : 0);

		// This has no rule_deleted filter, so logically deleted rules of the package are marked
		// too.
		final int changesCount = AppDetoxApplication.getStaticContentResolver().update(
				AppDetoxContract.Rules.CONTENT_URI, values, "rule_packagename = ?",
				new String[]{packageName}
		);

		if (changesCount > 0) {
			AppDetoxApplication.getStaticContentResolver()
					.notifyChange(AppDetoxContract.RuleBreaks.CONTENT_URI,
							null);
		}
	}

	/**
	 * Turns a {@link Cursor} row into a {@link de.dfki.appdetox.rules.DetoxRule}.
	 *
	 * @param c                 cursor which to parse
	 * @param checkMoveToFirst  <code>true</code> to move the cursor to the first entity before parsing it,
	 *                          <code>false</code> to skip this internal step so you can handle this yourself
	 * @return <code>null</code> if there is no row or the rule type is unknown;
	 * a valid {@link de.dfki.appdetox.rules.DetoxRule} on success
	 */
	public static DetoxRule cursor2DetoxRule(Cursor c, boolean checkMoveToFirst)
	{
		// With checkMoveToFirst false, the caller must already have positioned the cursor on a
		// row, e.g. while iterating.
		if (checkMoveToFirst && !c.moveToFirst()) {
			return null;
		} else {
			DetoxRule r = null;

			// Fetch attributes that every kind of rule has
			long _id = c.getLong(c.getColumnIndex("_id"));
			String rule_type = c.getString(c.getColumnIndex("rule_type"));
			String packageName = c.getString(c.getColumnIndex("rule_packagename"));
			String appName = c.getString(c.getColumnIndex("rule_appname"));
			long deleted = c.getLong(c.getColumnIndex("rule_deleted"));
			int appGone = c.getInt(c.getColumnIndex("rule_app_gone"));
			int active = c.getInt(c.getColumnIndex("rule_active"));
			long created = c.getLong(c.getColumnIndex("rule_created"));

			// Build the proper type of rule depending on the given configuration.
			int ruleTypeResourcesIndex = DetoxRule.getRuleTypeResourcesIndexFromRuleType(rule_type);

			// Each branch reads only its own kind's columns. The columns of other kinds in the
			// same row are ignored.
			if (ruleTypeResourcesIndex == ForbidEternally.getRuleTypeResourcesIndex()) {
				r = new ForbidEternally();
			}
			else if (ruleTypeResourcesIndex == ForbidMillisFromNow.getRuleTypeResourcesIndex()) {
				r = new ForbidMillisFromNow(c.getLong(c.getColumnIndex("rule_forbidmillisfromnow_timestampend")));
			}
			else if (ruleTypeResourcesIndex == ForbidAtHoursOnDays.getRuleTypeResourcesIndex()) {
				r = new ForbidAtHoursOnDays(
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_hh1")),
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_mm1")),
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_hh2")),
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_mm2")),
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_mo")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_tu")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_we")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_th")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_fr")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_sa")) == 1,
						c.getInt(c.getColumnIndex("rule_forbidathoursondays_su")) == 1
				);
			}
			else if (ruleTypeResourcesIndex == AllowLaunchesPerTime.getRuleTypeResourcesIndex()) {
				r = new AllowLaunchesPerTime(
						c.getInt(c.getColumnIndex("rule_allowlaunchespertime_allowed")),
						c.getInt(c.getColumnIndex("rule_allowlaunchespertime_type")),
						c.getInt(c.getColumnIndex("rule_allowlaunchespertime_timeslotid")),
						c.getInt(c.getColumnIndex("rule_allowlaunchespertime_launchessofar"))
				);
			}
			else if (ruleTypeResourcesIndex == AllowUsagePerTime.getRuleTypeResourcesIndex()) {
				r = new AllowUsagePerTime(
						c.getInt(c.getColumnIndex("rule_allowusagepertime_allowedtime")),
						c.getInt(c.getColumnIndex("rule_allowusagepertime_type")),
						c.getInt(c.getColumnIndex("rule_allowusagepertime_timeslotid")),
						c.getInt(c.getColumnIndex("rule_allowusagepertime_consumedtime"))
				);
			}

			// For an unknown rule_type, r stays null. The common fields are then dropped and null
			// is returned.
			if (r != null) {
				r.deleted = deleted;
				r.appGone = appGone;
				r.active = active;
				r.created = created;
				r.packageName = packageName;
				r.appName = appName;
				r._id = _id;
			}

			return r;
		}
	}

	/**
	 * Translates a {@link de.dfki.appdetox.rules.DetoxRule} into its data model on database level,
	 * i.e. the common rule columns plus the configuration columns of its kind of rule.
	 *
	 * @see #cursor2DetoxRule(Cursor, boolean)
	 */
	public static ContentValues obj2cv(DetoxRule r)
	{
		ContentValues cv = new ContentValues();
		// The stored type is the class's simple name, which cursor2DetoxRule maps back to a rule
		// kind. Renaming a rule class changes the value written to new rows.
		cv.put("rule_type", r.getClass().getSimpleName());
		cv.put("rule_packagename", r.packageName);
		cv.put("rule_appname", r.appName);
		cv.put("rule_created", r.created);
		cv.put("rule_deleted", r.deleted);
		cv.put("rule_app_gone", r.appGone);
		cv.put("rule_active", r.active);

		// _id is null for a new rule
		if (r._id != null) {
			cv.put("_id", r._id);
		}

		int ruleTypeResourcesIndex = DetoxRule.getRuleTypeResourcesIndexFromRule(r);

		// This chain must stay in step with the one in cursor2DetoxRule. A kind written here but
		// not read there comes back as null.
		if (ruleTypeResourcesIndex == ForbidEternally.getRuleTypeResourcesIndex()) {
			// Everything already set above
		}
		else if (ruleTypeResourcesIndex == ForbidMillisFromNow.getRuleTypeResourcesIndex()) {
			cv.put("rule_forbidmillisfromnow_timestampend", ((ForbidMillisFromNow) r).timestampEnd);
		}
		else if (ruleTypeResourcesIndex == ForbidAtHoursOnDays.getRuleTypeResourcesIndex()) {
			ForbidAtHoursOnDays rc = (ForbidAtHoursOnDays) r;
			cv.put("rule_forbidathoursondays_hh1", rc.hh1);
			cv.put("rule_forbidathoursondays_mm1", rc.mm1);
			cv.put("rule_forbidathoursondays_hh2", rc.hh2);
			cv.put("rule_forbidathoursondays_mm2", rc.mm2);
			cv.put("rule_forbidathoursondays_mo", rc.mo);
			cv.put("rule_forbidathoursondays_tu", rc.tu);
			cv.put("rule_forbidathoursondays_we", rc.we);
			cv.put("rule_forbidathoursondays_th", rc.th);
			cv.put("rule_forbidathoursondays_fr", rc.fr);
			cv.put("rule_forbidathoursondays_sa", rc.sa);
			cv.put("rule_forbidathoursondays_su", rc.su);
		}
		else if (ruleTypeResourcesIndex == AllowLaunchesPerTime.getRuleTypeResourcesIndex()) {
			AllowLaunchesPerTime rc = (AllowLaunchesPerTime) r;
			cv.put("rule_allowlaunchespertime_allowed", rc.allowedNumberOfLaunches);
			cv.put("rule_allowlaunchespertime_launchessofar", rc.launchesSoFar);
			cv.put("rule_allowlaunchespertime_timeslotid", rc.timeslotID);
			cv.put("rule_allowlaunchespertime_type", rc.timeslotType);
		}
		else if (ruleTypeResourcesIndex == AllowUsagePerTime.getRuleTypeResourcesIndex()) {
			AllowUsagePerTime rc = (AllowUsagePerTime) r;
			cv.put("rule_allowusagepertime_allowedtime", Long.valueOf(rc.allowedUsageTime));
			cv.put("rule_allowusagepertime_consumedtime", Long.valueOf(rc.consumedUsageTime));
			cv.put("rule_allowusagepertime_timeslotid", rc.timeslotID);
			cv.put("rule_allowusagepertime_type", rc.timeslotType);
		}

		return cv;
	}
}
