/*
 * Removes stored app usage rows for one package through the content resolver.
 */
package de.dfki.appdetox.data;

import de.dfki.appdetox.utils.AppDetoxApplication;

public class AppUsagesDAO {

	/**
	 * Returns the number of rows the provider deleted. With a null package name, the value sent to
	 * the selection argument is not checked here.
	 */
	public static int removeAppUsages(String packagename) {
		SelectionBuilder where = new SelectionBuilder();
		where.where("app_usage_packagename = ?", packagename);
		return AppDetoxApplication.getStaticContentResolver().delete(AppDetoxContract.AppUsages.CONTENT_URI, where.getSelection(), where.getSelectionArgs());
	}
}
