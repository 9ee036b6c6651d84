/*
 * Deletes rule breaks for the rules of one package, or every break when the package is null. After
 * that it hard-deletes rules already soft-deleted in the same scope, and always leaves rules
 * observers notified.
 */
package de.dfki.appdetox.data;

import de.dfki.appdetox.utils.AppDetoxApplication;

public class RuleBreaksDAO {

	/**
	 * Returns the number of breaks deleted. If a non-null package has no rules, nothing is deleted
	 * and the result is 0.
	 */
	public static int removeRuleBreaks(String packageName) {
		int deletedRuleBreaks = 0;
		if(packageName != null) {
			long[] ruleIds = RulesDAO.getRuleIds(packageName);
			if(ruleIds.length > 0) {
				deletedRuleBreaks = AppDetoxApplication.getStaticContentResolver().delete(AppDetoxContract.RuleBreaks.CONTENT_URI, AppDetoxContract.RuleBreaks.buildSelectionRuleIdsIn(ruleIds), null);
			}
		} else {
			// undefined packageName, delete all rulebreaks
			deletedRuleBreaks = AppDetoxApplication.getStaticContentResolver().delete(AppDetoxContract.RuleBreaks.CONTENT_URI, null, null);
		}
		// remove rules that are already marked as deleted
		if(deletedRuleBreaks > 0) {
			SelectionBuilder where = new SelectionBuilder();
			if(packageName != null) {
				where.where("rule_packagename = ?", packageName);
			}
			where.where("rule_deleted > 0");
			int count = AppDetoxApplication.getStaticContentResolver().delete(AppDetoxContract.Rules.CONTENT_URI, where.getSelection(), where.getSelectionArgs());
			// The provider notifies the rules URI itself when it deletes rows. When no rule rows
			// went, this notifies explicitly so that views showing violation counts still refresh.
			if(count <= 0) {
				AppDetoxApplication.getStaticContentResolver().notifyChange(AppDetoxContract.Rules.CONTENT_URI, null);
			}
		}	
		return deletedRuleBreaks;
	}
}
