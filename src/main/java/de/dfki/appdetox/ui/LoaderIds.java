/*
 * Fixed integer ids, one per loader, so the loaders can be told apart; the values 1 to 7 are all
 * distinct.
 */
package de.dfki.appdetox.ui;

/**
 * All the ids for the different loaders
 */
public class LoaderIds {

	public static final int RULE_BREAKS_LOADER = 1;
	public static final int MOST_USED_APPS_LOADER = 2;
	public static final int RULES_LOADER = 3;
	public static final int APP_LAUNCHES_LOADER = 4;
	public static final int APP_STATS_LOADER = 5;
	public static final int NOTIFICATIONS_LOADER = 6;
	public static final int NOTIFICATIONS_RULES_LOADER = 7;
}
