/*
 * Defines the contract for the content provider at authority CONTENT_AUTHORITY: the base URI, one
 * URI per table or aggregate view, MIME types, column names, and ready-made SQL selection and
 * order fragments. Each public nested class combines a column interface with BaseColumns, so a
 * single class name gives access to its columns, to _ID, and to its URIs. Item URIs are built by
 * appending a numeric id to a collection URI, and the matching getters parse that id back from a
 * fixed path segment index. Selections that contain "?" need one bind value per placeholder in the
 * selectionArgs passed alongside them.
 */
package de.dfki.appdetox.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppDetoxContract {
    public static final String CONTENT_AUTHORITY = "de.dfki.appdetox";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * These path segments stay private, so callers use only the public URIs built from them;
     * "rule" is only ever used as a sub-segment under "rule_breaks", while "rules" is the rules
     * table itself.
     */
    private static final String PATH_APPLAUNCHES = "app_launches";
    private static final String PATH_APP = "app";
    private static final String PATH_RULE = "rule";
    private static final String PATH_RULES = "rules";
    private static final String PATH_TOTAL = "total";
    private static final String PATH_NOTIFICATIONS = "notifications";
    private static final String PATH_NOTIFICATION_CACHE = "notification_cache";
    private static final String PATH_NOTIFICATION_RULES = "notification_rules";
    private static final String PATH_DAY_OF_WEEK_USAGE = "usage_per_day_of_week";
    private static final String PATH_TOTAL_USAGE = "usage_total";
    private static final String PATH_RULE_BREAKS = "rule_breaks";

    /**
     * Query parameter that marks a URI whose changes should not trigger notifications.
     */
    public static final String DO_NOT_NOTIFY_URI = "do_not_notify_uri";

    /**
     * Returns the given URI with the do-not-notify parameter set.
     */
    public static Uri appendDoNotNotifyUriParameter(Uri uri) {
        // The expression "" + 1 yields the string "1", which Uri.getBooleanQueryParameter reads as
        // true. Only "false" and "0" (ignoring case) read as false.
        return uri.buildUpon().appendQueryParameter(DO_NOT_NOTIFY_URI, "" + 1).build();
    }

    /**
     * Returns false when the parameter is absent. Any value other than "false" or "0" counts as
     * true, so it pairs with the appender above.
     */
    public static boolean hasDoNotNotifyUriParameter(Uri uri) {
        return uri.getBooleanQueryParameter(DO_NOT_NOTIFY_URI, false);
    }

    /**
     * A single rules table holds every rule type. Each type's settings sit in its own group of
     * columns, and the group's prefix names the type.
     */
    interface RulesColumns {
        String RULE_TYPE = "rule_type";
        String RULE_APPNAME = "rule_appname";
        String RULE_PACKAGENAME = "rule_packagename";

        /** Whether this rule is active or not. */
        String RULE_ACTIVE = "rule_active";
        String RULE_CREATED = "rule_created";
        /** Whether the app of this rule is gone. */
        String RULE_APP_GONE = "rule_app_gone";

        /** Indicates whether the rule has been deleted or not. */
        String RULE_DELETED = "rule_deleted";

        String RULE_ALLOWLAUNCHESPERTIME_TIMESLOTTYPE = "rule_allowlaunchespertime_type";
        String RULE_ALLOWLAUNCHESPERTIME_TIMESLOTID = "rule_allowlaunchespertime_timeslotid";
        String RULE_ALLOWLAUNCHESPERTIME_ALLOWEDNUMBEROFLAUNCHES = "rule_allowlaunchespertime_allowed";
        String RULE_ALLOWLAUNCHESPERTIME_LAUNCHESSOFAR = "rule_allowlaunchespertime_launchessofar";

        String RULE_ALLOWUSAGEPERTIME_TIMESLOTTYPE = "rule_allowusagepertime_type";
        String RULE_ALLOWUSAGEPERTIME_TIMESLOTID = "rule_allowusagepertime_timeslotid";
        String RULE_ALLOWUSAGEPERTIME_ALLOWEDUSAGETIME = "rule_allowusagepertime_allowedtime";
        String RULE_ALLOWUSAGEPERTIME_CONSUMEDUSAGETIME = "rule_allowusagepertime_consumedtime";

        String RULE_ALLOWUSAGEPERSTEPS_TIMESLOTID = "rule_allowusagepertime_timeslotid";
        String RULE_ALLOWUSAGEPERSTEPS_STEPS = "rule_allowusagepertime_steps";
        String RULE_ALLOWUSAGEPERSTEPS_ALLOWEDUSAGETIME = "rule_allowusagepersteps_allowedtime";
        String RULE_ALLOWUSAGEPERSTEPS_CONSUMEDUSAGETIME = "rule_allowusagepersteps_consumedtime";
        String RULE_ALLOWUSAGEPERSTEPS_REQUIREDUSERSTEPS = "rule_allowusagepersteps_requiredUserSteps";

        String RULE_FORBIDATHOURSONDAYS_HH1 = "rule_forbidathoursondays_hh1";
        String RULE_FORBIDATHOURSONDAYS_MM1 = "rule_forbidathoursondays_mm1";
        String RULE_FORBIDATHOURSONDAYS_HH2 = "rule_forbidathoursondays_hh2";
        String RULE_FORBIDATHOURSONDAYS_MM2 = "rule_forbidathoursondays_mm2";
        String RULE_FORBIDATHOURSONDAYS_MO = "rule_forbidathoursondays_mo";
        String RULE_FORBIDATHOURSONDAYS_TU = "rule_forbidathoursondays_tu";
        String RULE_FORBIDATHOURSONDAYS_WE = "rule_forbidathoursondays_we";
        String RULE_FORBIDATHOURSONDAYS_TH = "rule_forbidathoursondays_th";
        String RULE_FORBIDATHOURSONDAYS_FR = "rule_forbidathoursondays_fr";
        String RULE_FORBIDATHOURSONDAYS_SA = "rule_forbidathoursondays_sa";
        String RULE_FORBIDATHOURSONDAYS_SU = "rule_forbidathoursondays_su";

        String RULE_FORBIDMILLISFROMNOW_TIMESTAMPEND = "rule_forbidmillisfromnow_timestampend";

        /**
         * This string has no "rule_" prefix, unlike the other rule columns;
         * NotificationRulesColumns declares the same string.
         */
        String RULE_VIOLATIONS_COUNT = "violations_count";
    }

    /**
     * Shares its strings with RulesColumns for every name both declare, so one column literal
     * addresses the same field in either table. It has no RULE_TYPE column.
     */
    interface NotificationRulesColumns {
        String RULE_PACKAGENAME = "rule_packagename";
        String RULE_APPNAME = "rule_appname";
        String RULE_CREATED = "rule_created";
        String RULE_DELETED = "rule_deleted";

        /** Whether this rule is active or not. */
        String RULE_ACTIVE = "rule_active";
        /** Whether the app of this rule is gone. */
        String RULE_APP_GONE = "rule_app_gone";

        String RULE_ALLOWLAUNCHESPERTIME_TIMESLOTTYPE = "rule_allowlaunchespertime_type";
        String RULE_ALLOWLAUNCHESPERTIME_TIMESLOTID = "rule_allowlaunchespertime_timeslotid";
        String RULE_ALLOWLAUNCHESPERTIME_ALLOWEDNUMBEROFLAUNCHES = "rule_allowlaunchespertime_allowed";
        String RULE_ALLOWLAUNCHESPERTIME_LAUNCHESSOFAR = "rule_allowlaunchespertime_launchessofar";

        String RULE_ALLOWUSAGEPERTIME_TIMESLOTTYPE = "rule_allowusagepertime_type";
        String RULE_ALLOWUSAGEPERTIME_TIMESLOTID = "rule_allowusagepertime_timeslotid";
        String RULE_ALLOWUSAGEPERTIME_ALLOWEDUSAGETIME = "rule_allowusagepertime_allowedtime";
        String RULE_ALLOWUSAGEPERTIME_CONSUMEDUSAGETIME = "rule_allowusagepertime_consumedtime";

        String RULE_ALLOWUSAGEPERSTEPS_TIMESLOTID = "rule_allowusagepertime_timeslotid";
        String RULE_ALLOWUSAGEPERSTEPS_STEPS = "rule_allowusagepertime_steps";
        String RULE_ALLOWUSAGEPERSTEPS_ALLOWEDUSAGETIME = "rule_allowusagepersteps_allowedtime";
        String RULE_ALLOWUSAGEPERSTEPS_CONSUMEDUSAGETIME = "rule_allowusagepersteps_consumedtime";
        String RULE_ALLOWUSAGEPERSTEPS_REQUIREDUSERSTEPS = "rule_allowusagepersteps_requiredUserSteps";

        String RULE_FORBIDATHOURSONDAYS_HH1 = "rule_forbidathoursondays_hh1";
        String RULE_FORBIDATHOURSONDAYS_MM1 = "rule_forbidathoursondays_mm1";
        String RULE_FORBIDATHOURSONDAYS_HH2 = "rule_forbidathoursondays_hh2";
        String RULE_FORBIDATHOURSONDAYS_MM2 = "rule_forbidathoursondays_mm2";
        String RULE_FORBIDATHOURSONDAYS_MO = "rule_forbidathoursondays_mo";
        String RULE_FORBIDATHOURSONDAYS_TU = "rule_forbidathoursondays_tu";
        String RULE_FORBIDATHOURSONDAYS_WE = "rule_forbidathoursondays_we";
        String RULE_FORBIDATHOURSONDAYS_TH = "rule_forbidathoursondays_th";
        String RULE_FORBIDATHOURSONDAYS_FR = "rule_forbidathoursondays_fr";
        String RULE_FORBIDATHOURSONDAYS_SA = "rule_forbidathoursondays_sa";
        String RULE_FORBIDATHOURSONDAYS_SU = "rule_forbidathoursondays_su";

        String RULE_FORBIDMILLISFROMNOW_TIMESTAMPEND = "rule_forbidmillisfromnow_timestampend";

        String RULE_VIOLATIONS_COUNT = "violations_count";
    }

    /**
     * The per-launch columns (package, duration, timestamp, day of week, hour) sit beside the
     * names TIME_SUM, AVERAGE_TIME_SUM_PER_WEEKDAY and LAUNCHES_COUNT. The order strings in
     * AppUsages sort by TIME_SUM and LAUNCHES_COUNT.
     */
    interface AppUsageColumns {
        String APP_USAGE_PACKAGENAME = "app_usage_packagename";
        String APP_USAGE_USAGE_DURATION = "app_usage_usage_duration";
        String APP_USAGE_LAUNCH_TIMESTAMP = "app_usage_launch_timestamp";
        String APP_USAGE_LAUNCH_DAYOFWEEK = "app_usage_launch_dayofweek";
        String APP_USAGE_LAUNCH_HOUROFDAY = "app_usage_launch_hourofday";
        String APP_USAGE_TIME_SUM = "app_usage_time_sum";
        String APP_USAGE_AVERAGE_TIME_SUM_PER_WEEKDAY = "app_usage_average_time_sum_per_weekday";
        String APP_USAGE_LAUNCHES_COUNT = "app_usage_launches_count";
    }

    interface NotificationColumns {
        String NOTIFICATION_PACKAGENAME = "notification_packagename";
        String NOTIFICATION_TIMESTAMP = "notification_timestamp";
        String NOTIFICATION_KEY = "notification_key";
        /** Count of notifications. */
        String NOTIFICATION_COUNT = "notification_count";
    }

    /**
     * NOTIFICATION_KEY and NOTIFICATION_PACKAGENAME hold the same strings as in
     * NotificationColumns. Only the title, content and post-time columns are unique to the cache.
     */
    interface NotificationCacheColumns {
        String NOTIFICATION_KEY = "notification_key";
        String NOTIFICATION_PACKAGENAME = "notification_packagename";
        String NOTIFICATION_TITLE = "notification_title";
        String NOTIFICATION_CONTENT = "notification_content";
        String NOTIFICATION_POST_TIME = "notification_post_time";
    }

    interface RuleBreaksColumns {
        String RULE_BREAKS_TIMESTAMP = "rule_break_timestamp";
    }

    private static class Helper {
        /**
         * Builds an SQL IN clause with the values inlined as decimal literals, not as bound
         * arguments. For example, ("_id", {3, 7}) gives "_id IN (3, 7 )", and an empty array gives
         * "_id IN ( )". A null array throws NullPointerException at values.length.
         */
        public static String buildSelectionInValues(String columnName, long[] values) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(columnName + " IN (");
            // The first value is written without a separator and every later one is preceded by ",
            // ", so the list carries no leading or trailing comma.
            if( values.length > 0 ) {
                selectionBuilder.append(values[0]);
                for (int i = 1; i < values.length; i++) {
                    selectionBuilder.append(", ");
                    selectionBuilder.append(values[i]);
                }
            }
            selectionBuilder.append(" )");
            return selectionBuilder.toString();
        }
    }

    /**
     * Describes the notification rules table: its collection URI, its MIME types, flag selections,
     * and id URI helpers.
     */
    public static class NotificationRules implements NotificationRulesColumns, BaseColumns {


        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION_RULES).build();
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.notification_rule";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.appdetox.notification_rule";

        /**
         * The flag selections treat any positive value as set and exactly 0 as unset. They carry
         * no placeholders, so they can be joined with AND to other fragments without adding
         * selectionArgs.
         */
        public static final String SELECTION_ACTIVE = RULE_ACTIVE + " > 0";
        public static final String SELECTION_APP_GONE = RULE_APP_GONE + " > 0";
        public static final String SELECTION_NOT_APP_GONE = RULE_APP_GONE + " = 0";
        public static final String SELECTION_DELETED = RULE_DELETED + " > 0";
        public static final String SELECTION_NOT_DELETED = RULE_DELETED + " = 0";
        /**
         * Needs exactly one selectionArgs entry, the package name.
         */
        public static final String SELECTION_PACKAGE_NAME = RULE_PACKAGENAME + " = ?";

        public static Uri buildRuleUri(long rule_id) {
            return ContentUris.withAppendedId(CONTENT_URI, rule_id);
        }

        public static long getRuleId(Uri uri) {
            // For a URI built by buildRuleUri, segment 0 is "notification_rules" and segment 1 is
            // the id. A URI without a second segment throws IndexOutOfBoundsException, and a
            // non-numeric one throws NumberFormatException.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static String buildSelectionRuleIdsIn(long[] rule_ids) {
            // Matches rows whose _ID is any of the given ids, using the inlined-literal form from
            // Helper.
            return Helper.buildSelectionInValues(BaseColumns._ID, rule_ids);
        }
    }

    /**
     * Describes the notification cache table: a collection URI, its directory MIME type, a time
     * filter and an id URI helper.
     */
    public static class NotificationCache implements NotificationCacheColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION_CACHE).build();
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.notification_cache";

        /**
         * Despite the "LAUNCH_TIMESTAMP" name, this compares NOTIFICATION_POST_TIME. Its one
         * placeholder takes the lower bound, inclusive.
         */
        public static final String SELECTION_LAUNCH_TIMESTAMP_GREATER_EQUAL =
                NOTIFICATION_POST_TIME + " >= ?";

        public static Uri buildNotificationUri(long notification_id) {
            return ContentUris.withAppendedId(CONTENT_URI, notification_id);
        }
    }

    public static class Notifications implements NotificationColumns, BaseColumns {

        public static final Uri NOTIFICATION_COUNT_CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).appendPath(PATH_TOTAL).build();
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).build();
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.notification";

        /**
         * Filters on NOTIFICATION_TIMESTAMP, inclusive, with one bind value.
         */
        public static final String SELECTION_LAUNCH_TIMESTAMP_GREATER_EQUAL =
                NOTIFICATION_TIMESTAMP + " >= ?";

        public static Uri buildNotificationUri(long notification_id) {
            return ContentUris.withAppendedId(CONTENT_URI, notification_id);
        }

    }

    /**
     * Describes the rules table. Its selection constants match those in NotificationRules
     * character for character, because both column interfaces use the same strings.
     */
    public static class Rules implements RulesColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RULES).build();
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.rule";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.appdetox.rule";

        public static final String SELECTION_ACTIVE = RULE_ACTIVE + " > 0";
        public static final String SELECTION_APP_GONE = RULE_APP_GONE + " > 0";
        public static final String SELECTION_NOT_APP_GONE = RULE_APP_GONE + " = 0";
        public static final String SELECTION_DELETED = RULE_DELETED + " > 0";
        public static final String SELECTION_NOT_DELETED = RULE_DELETED + " = 0";
        public static final String SELECTION_PACKAGE_NAME = RULE_PACKAGENAME + " = ?";

        public static Uri buildRuleUri(long rule_id) {
            return ContentUris.withAppendedId(CONTENT_URI, rule_id);
        }

        public static long getRuleId(Uri uri) {
            // Reads path segment 1, so it expects the rules/<id> shape that buildRuleUri produces.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static String buildSelectionRuleIdsIn(long[] rule_ids) {
            return Helper.buildSelectionInValues(BaseColumns._ID, rule_ids);
        }

        /**
         * Sorts by app name ignoring case; the string itself ends in a semicolon. ORDER_BY_RULE
         * places the rule type first, giving "rule_type ASC ,rule_appname COLLATE NOCASE ASC;".
         */
        public static String ORDER_BY_APP = RULE_APPNAME + " COLLATE NOCASE ASC;";
        public static String ORDER_BY_RULE = RULE_TYPE + " ASC ," + ORDER_BY_APP;


    }

    /**
     * Describes app launch rows, plus two aggregate URIs under app_launches/app.
     */
    public static class AppUsages implements AppUsageColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPLAUNCHES).build();
        public static final Uri APP_USAGE_PER_DAY_OF_WEEK_CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPLAUNCHES).appendPath(PATH_APP)
                        .appendPath(PATH_DAY_OF_WEEK_USAGE).build();
        public static final Uri APP_USAGE_TOTAL_CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_APPLAUNCHES).appendPath(PATH_APP)
                        .appendPath(PATH_TOTAL_USAGE).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.appdetox.app_usage";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.app_usage";

        /**
         * Excludes rows whose package name equals the same literal as CONTENT_AUTHORITY. The
         * literal is written into the SQL, so this fragment needs no selectionArgs.
         */
        public static final String SELECTION_NOT_APPDETOX = "app_usage_packagename != 'de.dfki.appdetox'";
        public static final String SELECTION_PACKAGE_NAME = APP_USAGE_PACKAGENAME + " = ?";
        public static final String SELECTION_LAUNCH_TIMESTAMP_GREATER_EQUAL =
                APP_USAGE_LAUNCH_TIMESTAMP + " >= ?";

        public static Uri buildAppUsageUri(long app_usage_id) {
            return ContentUris.withAppendedId(CONTENT_URI, app_usage_id);
        }

        public static long getAppUsageId(Uri uri) {
            // Reads segment 1 of app_launches/<id>. On an aggregate URI, segment 1 is "app" and
            // parsing throws NumberFormatException.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static String ORDER_BY_APP_USAGE_TIME_SUM_DESC = APP_USAGE_TIME_SUM + " DESC";
        public static String ORDER_BY_APP_USAGE_LAUNCHES_COUNT_DESC =
                APP_USAGE_LAUNCHES_COUNT + " DESC";
        // latest timestamp first
        public static String ORDER_BY_TIMESTAMP = APP_USAGE_LAUNCH_TIMESTAMP + " DESC";
        /**
         * The LIMIT clause is carried inside the order string, so it takes effect only while this
         * string ends the generated query. It yields at most the 50 newest rows.
         */
        public static String ORDER_BY_TIMESTAMP_DESC_TOP50 =
                APP_USAGE_LAUNCH_TIMESTAMP + " DESC LIMIT 0,50";
        public static String ORDER_BY_DAY_OF_WEEK_ASC = APP_USAGE_LAUNCH_DAYOFWEEK + " ASC";
    }

    /**
     * Describes rule break records. They can be addressed by their own id, or grouped by the rule
     * they belong to through RULE_CONTENT_URI.
     */
    public static class RuleBreaks implements RuleBreaksColumns, BaseColumns {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RULE_BREAKS).build();
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.appdetox.rule_break";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.appdetox.rule_break";

        /**
         * Column that links a break to a rule id. It is declared here rather than in
         * RuleBreaksColumns, and buildSelectionRuleIdsIn filters on it.
         */
        public static final String RULE_ID = "rule_id";

        public static final Uri RULE_CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RULE_BREAKS).appendPath(PATH_RULE).build();

        public static Uri buildRuleBreakUri(long rule_break_id) {
            return ContentUris.withAppendedId(CONTENT_URI, rule_break_id);
        }

        public static long getRuleBreakId(Uri uri) {
            // Expects rule_breaks/<id>. Given a rule URI instead, segment 1 is "rule" and parsing
            // fails.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static Uri buildRuleBreakRuleUri(long rule_id) {
            // For rule 5 this returns .../rule_breaks/rule/5. The path segments are then
            // [rule_breaks, rule, 5], which is why getRuleBreakRuleId reads index 2.
            return ContentUris.withAppendedId(RULE_CONTENT_URI, rule_id);
        }

        public static long getRuleBreakRuleId(Uri uri) {
            return Long.parseLong(uri.getPathSegments().get(2));
        }

        public static String buildSelectionRuleIdsIn(long[] rule_ids) {
            // Unlike the other buildSelectionRuleIdsIn methods, this one matches on RULE_ID rather
            // than _ID, selecting all breaks of the listed rules.
            return Helper.buildSelectionInValues(RULE_ID, rule_ids);
        }


        /**
         * Joined with AND, these two give the half-open range [start, end) and need two
         * selectionArgs in that order. A break exactly at end falls into the next range.
         */
        public static String SELECTION_AFTER_TIMESTAMP_INCLUSIVE = (RULE_BREAKS_TIMESTAMP + " >= ?");
        public static String SELECTION_BEFORE_TIMESTAMP_EXCLUSIVE = (RULE_BREAKS_TIMESTAMP + " < ?");
        public static String ORDER_BY_TIMESTAMP_DESC = RULE_BREAKS_TIMESTAMP + " DESC";
    }
}
