/*
 * Routes content URIs for rules, rule breaks, app usages, notifications, notification rules and
 * the notification cache to SQLite tables held by one open helper. The matcher codes drive each
 * operation: inserts go straight to a table, while queries, updates and deletes build a
 * SelectionBuilder from the URI and then add the caller's selection. Queries with a non-empty
 * projection may switch to joins or aggregates for counts, sums and per-weekday averages. After a
 * write, observers of the URI are notified unless the URI carries the do-not-notify parameter.
 * Deleting the base URI removes the database file and reopens a fresh helper.
 */
package de.dfki.appdetox.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * AppDetox data provider.
 * 
 */
public class AppDetoxProvider extends ContentProvider {

	private static final int RULES = 100;
	private static final int RULES_ID = 102;
	private static final int RULE_BREAKS = 201;
	private static final int RULE_BREAKS_ID = 202;
	private static final int RULE_BREAKS_RULE_ID = 203;
	private static final int APP_USAGES = 300;
	private static final int APP_USAGES_ID = 301;
	private static final int APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK = 302;
	private static final int APP_USAGES_APP_USAGE_TOTAL = 303;
	private static final int NOTIFICATION = 304;
	private static final int NOTIFICATION_COUNT = 305;
	private static final int NOTIFICATION_RULES = 306;
	private static final int NOTIFICATION_RULES_ID = 307;
	private static final int NOTIFICATION_CACHE = 308;

	/**
	 * Built once when the class loads and shared by every call, since the mapping from URI pattern
	 * to code never changes.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Replaced by deleteDatabase. Each operation fetches its database from this field on every
	 * call, so later calls use the new helper.
	 */
	private AppDetoxDatabase mOpenHelper;

	/**
	 * Each code is paired with one path under the authority; "#" matches a numeric id segment.
	 * Unmatched URIs give NO_MATCH, and that falls to the throwing default branches.
	 */
	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI("de.dfki.appdetox", "rules", RULES);
		matcher.addURI("de.dfki.appdetox", "rules/#", RULES_ID);

		matcher.addURI("de.dfki.appdetox", "rule_breaks", RULE_BREAKS);
		matcher.addURI("de.dfki.appdetox", "rule_breaks/#", RULE_BREAKS_ID);
		matcher.addURI("de.dfki.appdetox", "rule_breaks/rule/#", RULE_BREAKS_RULE_ID);

		matcher.addURI("de.dfki.appdetox", "app_launches", APP_USAGES);
		matcher.addURI("de.dfki.appdetox", "app_launches/#", APP_USAGES_ID);
		matcher.addURI("de.dfki.appdetox", "app_launches/app/usage_per_day_of_week", APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK);
		matcher.addURI("de.dfki.appdetox", "app_launches/app/usage_total", APP_USAGES_APP_USAGE_TOTAL);

		matcher.addURI("de.dfki.appdetox", "notifications", NOTIFICATION);
		matcher.addURI("de.dfki.appdetox", "notifications/total", NOTIFICATION_COUNT);
		
		matcher.addURI("de.dfki.appdetox", "notification_rules", NOTIFICATION_RULES);
		matcher.addURI("de.dfki.appdetox", "notification_rules/#", NOTIFICATION_RULES_ID);
		
		matcher.addURI("de.dfki.appdetox", "notification_cache", NOTIFICATION_CACHE);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new AppDetoxDatabase(getContext());
		return true;
	}

	private void deleteDatabase() {
		// We need to close the database, else it cannot be deleted
		mOpenHelper.close();
		AppDetoxDatabase.deleteDatabase(getContext());
		// A new helper is created so that later calls do not use the closed one.
		mOpenHelper = new AppDetoxDatabase(getContext());
	}

	@Override
	public String getType(Uri uri) {
		// Single-row URIs get the item MIME type and collection or aggregate URIs get the dir
		// type. Codes with no case here fall through to the exception.
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case RULES_ID:
			return "vnd.android.cursor.item/vnd.appdetox.rule";
		case RULES:
			return "vnd.android.cursor.dir/vnd.appdetox.rule";
		case RULE_BREAKS_ID:
			return "vnd.android.cursor.item/vnd.appdetox.rule_break";
		case RULE_BREAKS_RULE_ID:
		case RULE_BREAKS:
			return "vnd.android.cursor.dir/vnd.appdetox.rule_break";
		case APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK:
		case APP_USAGES_APP_USAGE_TOTAL:
		case APP_USAGES:
			return "vnd.android.cursor.dir/vnd.appdetox.app_usage";
		case APP_USAGES_ID:
			return "vnd.android.cursor.item/vnd.appdetox.app_usage";
		case NOTIFICATION:
			return "vnd.android.cursor.dir/vnd.appdetox.notification";
		case NOTIFICATION_RULES:
			return "vnd.android.cursor.dir/vnd.appdetox.notification_rule";
		case NOTIFICATION_CACHE:
			return "vnd.android.cursor.dir/vnd.appdetox.notification_cache";
		}
		throw new UnsupportedOperationException("Unknown uri: " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		// Read once and applied to every notification this insert sends, including the extra one
		// for rules.
		final boolean notify = !AppDetoxContract.hasDoNotNotifyUriParameter(uri);
		Uri returnUri = null;
		long rowId;

		switch (match) {
		case RULES: {
			rowId = db.insertOrThrow("rules", null, values);
			returnUri = AppDetoxContract.Rules.buildRuleUri(rowId);
			break;
		}
		case RULE_BREAKS: {
			rowId = db.insertOrThrow("rule_breaks", null, values);
			returnUri = AppDetoxContract.RuleBreaks.buildRuleBreakUri(rowId);
			// A rules query can count violations by joining rule_breaks, so a new break also
			// signals observers of the rules URI.
			if (rowId >= 0 && notify) {
				Uri rulesUri = AppDetoxContract.Rules.CONTENT_URI;
				getContext().getContentResolver().notifyChange(rulesUri, null);
			}
			break;
		}
		case APP_USAGES: {
			rowId = db.insertOrThrow("app_usages", null, values);
			returnUri = AppDetoxContract.AppUsages.buildAppUsageUri(rowId);
			break;
		}
		case NOTIFICATION: {
			rowId = db.insertOrThrow("notifications", null, values);
			returnUri = AppDetoxContract.Notifications.buildNotificationUri(rowId);
			break;
		} 
		case NOTIFICATION_RULES: {
			rowId = db.insertOrThrow("notification_rules", null, values);
			returnUri = AppDetoxContract.NotificationRules.buildRuleUri(rowId);
			break;
		}
		case NOTIFICATION_CACHE: {
			rowId = db.insertOrThrow("notification_cache", null, values);
			returnUri = AppDetoxContract.NotificationCache.buildNotificationUri(rowId);
			break;
		}
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		// Runs after the switch, so every table that is handled gets a notification on its own
		// insert URI.
		if (rowId >= 0 && notify) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return returnUri;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		final boolean notify = !AppDetoxContract.hasDoNotNotifyUriParameter(uri);
		switch (match) {
		case RULE_BREAKS: {
			// A null URI tells the helper to skip notifying. When notifying, only the table's own
			// content URI is signalled, once for the whole batch.
			Uri ruleBreaksUri = notify ? AppDetoxContract.RuleBreaks.CONTENT_URI : null;
			return bulkInsertInTransation(db, ruleBreaksUri, "rule_breaks", values);
		}
		case RULES: {
			Uri rulesUri = notify ? AppDetoxContract.Rules.CONTENT_URI : null;
			return bulkInsertInTransation(db, rulesUri, "rules", values);
		}
		case APP_USAGES: {
			Uri appUsagesUri = notify ? AppDetoxContract.AppUsages.CONTENT_URI : null;
			return bulkInsertInTransation(db, appUsagesUri, "app_usages", values);
		}
		default:
			throw new UnsupportedOperationException("uri not known: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The URI and projection choose the table, joins and id filter; the caller's selection is
		// then added, and sortOrder goes to the final query.
		return buildExpandedSelection(uri, projection).where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Only the simple selection is used, so updates never go through the aggregate joins.
		// Codes it does not handle, such as notifications/total, throw
		// UnsupportedOperationException.
		int rowsUpdated = buildSimpleSelection(uri).where(selection, selectionArgs).update(db, values);
		if (rowsUpdated > 0 && !AppDetoxContract.hasDoNotNotifyUriParameter(uri)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only an exact match with the base URI wipes everything; any other URI deletes rows
		// through the simple selection.
		if (AppDetoxContract.BASE_CONTENT_URI.equals(uri)) {
			// Clear data
			deleteDatabase();
			getContext().getContentResolver().notifyChange(uri, null, false);
			// Returns 1 as a fixed value, because the file is dropped rather than counted row by
			// row.
			return 1;
		} else {
			final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int rowsDeleted = buildSimpleSelection(uri).where(selection, selectionArgs).delete(db);
			if (rowsDeleted > 0 && !AppDetoxContract.hasDoNotNotifyUriParameter(uri)) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
			return rowsDeleted;
		}
	}

	/**
	 * All rows go in one transaction: if one insert throws SQLException, the transaction ends
	 * without being marked successful, so none of the batch is kept, and the error is rethrown. An
	 * empty array commits nothing and returns 0, but still notifies when a URI is given.
	 */
	private int bulkInsertInTransation(SQLiteDatabase db, Uri notifyUri, String tableName, ContentValues[] values) {
		int rowsInserted = 0;
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				long rowId = db.insertOrThrow(tableName, null, value);
				if (rowId >= 0) {
					rowsInserted++;
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			db.endTransaction();
			throw e;
		}
		// The notification is sent only after the transaction has ended, so observers never
		// requery while the batch is half written.
		if (notifyUri != null) {
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}
		return rowsInserted;
	}

	/**
	 * Maps each code to its table and, for id URIs, adds an "_id=?" or "rule_id=?" filter using
	 * the id parsed from the path. For example, rules/7 becomes table rules with where _id='7'.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri) {
		final SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case RULES: {
			return builder.table("rules");
		}
		case RULES_ID: {
			final long ruleId = AppDetoxContract.Rules.getRuleId(uri);
			return builder.table("rules").where("_id=?", String.valueOf(ruleId));
		}
		case RULE_BREAKS: {
			return builder.table("rule_breaks");
		}
		case RULE_BREAKS_ID: {
			final long ruleBreakId = AppDetoxContract.RuleBreaks.getRuleBreakId(uri);
			return builder.table("rule_breaks").where("_id=?",
					String.valueOf(ruleBreakId));
		}
		case RULE_BREAKS_RULE_ID: {
			final long ruleBreakRuleId = AppDetoxContract.RuleBreaks.getRuleBreakRuleId(uri);
			return builder.table("rule_breaks").where("rule_id=?",
					String.valueOf(ruleBreakRuleId));
		}
		case APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK:
		case APP_USAGES: {
			return builder.table("app_usages");
		}
		case APP_USAGES_ID: {
			final long appUsageId = AppDetoxContract.AppUsages.getAppUsageId(uri);
			return builder.table("app_usages").where("_id=?", String.valueOf(appUsageId));
		}
		case NOTIFICATION: {
			// Grouping by package name means a query on this URI returns one row per package, not
			// one per notification.
			return builder.table("notifications").groupBy(
					"notification_packagename");
		}
		case NOTIFICATION_RULES: {
			return builder.table("notification_rules");
		}
		case NOTIFICATION_RULES_ID:
			final long ruleId = AppDetoxContract.NotificationRules.getRuleId(uri);
			return builder.table("notification_rules").where("_id=?",
					String.valueOf(ruleId));
		case NOTIFICATION_CACHE: {
			return builder.table("notification_cache");
		}
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Any extra joins or aggregates are used only when a projection is given, because they exist
	 * to supply computed columns. A null or empty projection, and any code without a case below,
	 * falls back to the simple table selection.
	 */
	private SelectionBuilder buildExpandedSelection(Uri uri, String[] projection) {
		if (projection == null) {
			return buildSimpleSelection(uri);
		} else if (projection.length <= 0) {
			return buildSimpleSelection(uri);
		} else {
			final int match = sUriMatcher.match(uri);
			switch (match) {
			// special case, where join is needed to count values
			// if violations_count is requested
			case RULES: {
				boolean projectionContainsViolationCount = false;
				for (String string : projection) {
					// This is a substring test, so a projection entry that contains the name
					// anywhere, such as a qualified or aliased column, also turns on the join.
					if (string.contains("violations_count")) {
						projectionContainsViolationCount = true;
						break;
					}
				}
				if (projectionContainsViolationCount) {
					// The LEFT OUTER JOIN keeps rules that have no breaks. Grouping by rules._id
					// gives one row per rule. _id is mapped to rules because both joined tables
					// have an _id column.
					return new SelectionBuilder()
							.table("rules LEFT OUTER JOIN rule_breaks ON rules._id=rule_breaks.rule_id")
							.mapToTable("_id", "rules")
							.mapToCount("violations_count", "rule_id",
									"rule_breaks").groupBy("rules._id");
				} else {
					return buildSimpleSelection(uri);
				}
			}
			// these two aggregate the app usages
			case APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK:
			case APP_USAGES_APP_USAGE_TOTAL : {
				SelectionBuilder b = new SelectionBuilder().table("app_usages");

				// Both aggregate URIs read app_usages. The per-weekday one maps the average of the
				// summed usage time and groups by launch day of week. The total one sums duration
				// and counts launches per package.
				if (match == APP_USAGES_APP_USAGE_PER_DAY_OF_WEEK) {
					b = b.mapToAverageUsageTimeSumPerWeekday("app_usage_average_time_sum_per_weekday",
							"app_usage_usage_duration", "app_usage_launch_timestamp",
							"app_usages")
							.groupBy("app_usage_launch_dayofweek");
				} else {
					b = b.mapToSum("app_usage_time_sum", "app_usage_usage_duration",
							"app_usages")
							.mapToCount("app_usage_launches_count", "app_usage_launch_timestamp",
									"app_usages")
							.groupBy("app_usage_packagename");
				}
				return b;
			}

			case NOTIFICATION_COUNT: {
				// Counts rows per package name, so a package with three stored notifications gives
				// notification_count 3.
				return new SelectionBuilder().table("notifications")
						.mapToCount("notification_count", "notification_packagename",
								"notifications")
						.groupBy("notification_packagename");
			}

			case RULE_BREAKS: {
				// The INNER JOIN drops breaks whose rule row no longer exists. These columns are
				// tied to rule_breaks so they resolve to that table in the join.
				return new SelectionBuilder().table("rule_breaks INNER JOIN rules ON rule_breaks.rule_id=rules._id")
						.mapToTable("_id", "rule_breaks")
						.mapToTable("rule_id", "rule_breaks")
						.mapToTable("rule_break_timestamp", "rule_breaks");
			}
			case RULE_BREAKS_ID: {
				final long ruleBreakId = AppDetoxContract.RuleBreaks.getRuleBreakId(uri);
				// Same join as the collection case, narrowed to one break by its qualified id from
				// the path.
				return new SelectionBuilder().table("rule_breaks INNER JOIN rules ON rule_breaks.rule_id=rules._id")
						.mapToTable("_id", "rule_breaks")
						.mapToTable("rule_id", "rule_breaks")
						.mapToTable("rule_break_timestamp", "rule_breaks")
						.where("rule_breaks._id=?", String.valueOf(ruleBreakId));
			}
			case RULE_BREAKS_RULE_ID: {
				final long ruleBreakRuleId = AppDetoxContract.RuleBreaks.getRuleBreakRuleId(uri);
				// Same join, narrowed to the breaks of the rule whose id ends the path.
				return new SelectionBuilder().table("rule_breaks INNER JOIN rules ON rule_breaks.rule_id=rules._id")
						.mapToTable("_id", "rule_breaks")
						.mapToTable("rule_id", "rule_breaks")
						.mapToTable("rule_break_timestamp", "rule_breaks")
						.where("rule_id=?", String.valueOf(ruleBreakRuleId));
			}

			default:
				return buildSimpleSelection(uri);
			}
		}
	}
}
