/*
 * Static helpers that write and read notification rules through the content resolver, reusing the
 * RulesDAO conversions between DetoxRule objects and ContentValues or cursors. Deletion is soft:
 * it stamps rule_deleted with the current time instead of removing the row. Changing the active
 * state reloads the rule afterwards so the Tracker logs its updated state.
 */
package de.dfki.appdetox.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.dfki.appdetox.logging.Tracker;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.Utils;

public class NotificationRuleDAO {

	/**
	 * Sets the row id parsed from the returned URI on the same rule object it was given, and
	 * returns that object.
	 */
	public static DetoxRule insert(DetoxRule rule) {
		ContentValues v = RulesDAO.obj2cv(rule);
		Uri uri = AppDetoxApplication.getStaticContentResolver().insert(AppDetoxContract.NotificationRules.CONTENT_URI, v);
		long id = AppDetoxContract.Rules.getRuleId(uri);
		rule._id = id;
		return rule;
	}

	public static DetoxRule getRule(long ruleId) {
		Uri ruleUri = AppDetoxContract.NotificationRules.buildRuleUri(ruleId);
		Cursor c = AppDetoxApplication.getStaticContentResolver().query(ruleUri, null, null, null, null);
		// A null cursor gives null; otherwise the conversion is left to RulesDAO.
		return c == null ? null : RulesDAO.cursor2DetoxRule(c, true);
	}

	/**
	 * Marks many rules at once: the id list is built into the where clause itself, so no selection
	 * arguments are passed.
	 */
	public static void setDeleted(long[] ruleIds) {
		ContentValues values = new ContentValues();
		values.put("rule_deleted", Long.valueOf(Utils.getCurrentTime()));
		String where = AppDetoxContract.NotificationRules.buildSelectionRuleIdsIn(ruleIds);
		AppDetoxApplication.getStaticContentResolver().update(AppDetoxContract.NotificationRules.CONTENT_URI, values, where, null);
	}

	public static void setDeleted(long ruleId) {
		ContentValues values = new ContentValues();
		values.put("rule_deleted", Long.valueOf(Utils.getCurrentTime()));
		Uri toDeleteRuleUri = AppDetoxContract.NotificationRules.buildRuleUri(ruleId);
		AppDetoxApplication.getStaticContentResolver().update(toDeleteRuleUri, values, null, null);
	}

	public static void setActive(long ruleId, boolean isActive) {
		ContentValues values = new ContentValues();
		values.put("rule_active", isActive ? 1 : 0);
		Uri toUpdateRuleUri = AppDetoxContract.NotificationRules.buildRuleUri(ruleId);
		// The row is written before it is read back, so the Tracker receives the rule with its new
		// active value.
		AppDetoxApplication.getStaticContentResolver().update(toUpdateRuleUri, values, null, null);
		if (isActive) {
			Tracker.ruleResumed(getRule(ruleId));
		} else {
			Tracker.rulePaused(getRule(ruleId));
		}
	}
}
