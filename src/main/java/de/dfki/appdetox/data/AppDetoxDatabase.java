/*
 * Manages the app's SQLite schema through SQLiteOpenHelper. onCreate builds tables for rules, rule
 * breaks, app usages, notifications, notification rules and a notification cache, and onUpgrade
 * brings older databases forward one version step at a time. The Tables interface publishes table
 * names and join expressions so that queries elsewhere refer to them the same way. The framework
 * calls onCreate when the file is missing and onUpgrade when the stored version is below
 * DATABASE_VERSION. onUpgrade depends on switch fall-through so that each step runs after the
 * earlier ones, and it drops tables and calls onCreate when no step path exists.
 */
package de.dfki.appdetox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.Set;

public class AppDetoxDatabase extends SQLiteOpenHelper {

    /**
     * The null CursorFactory selects the default cursor type. The file is opened only on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public AppDetoxDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Holds a column-constraint fragment that is appended to rule_breaks.rule_id, so that each
     * break points at the _id of a row in rules.
     */
    private interface References {

        String RULE_ID = "REFERENCES " + Tables.RULES + "(_id)";
    }

    /**
     * These names are shared with callers that build queries, so renaming a value here changes the
     * SQL everywhere it is used.
     */
    public interface Tables {
        String RULES = "rules";
        String RULE_BREAKS = "rule_breaks";
        /**
         * The LEFT OUTER join keeps rules that have no breaks, with their rule_breaks columns
         * returned as NULL.
         */
        String RULES_JOIN_RULE_BREAKS = RULES + " LEFT OUTER JOIN "
                + RULE_BREAKS + " ON rules._id=rule_breaks.rule_id";
        /**
         * The INNER join returns only breaks whose rule_id matches an existing rule.
         */
        String RULE_BREAKS_JOIN_RULES = RULE_BREAKS + " INNER JOIN "
                + RULES + " ON rule_breaks.rule_id=rules._id";
        String APP_USAGES = "app_usages";
        String NOTIFICATIONS = "notifications";
        String NOTIFICATION_RULES = "notification_rules";
        String NOTIFICATION_CACHE = "notification_cache";
    }

    /**
     * deleteDatabase uses this name too, so changing it moves both the helper and the delete call
     * to a new file.
     */
    private static final String DATABASE_NAME = "appdetox.db";
    /**
     * onUpgrade compares against this value, so raising it also means adding a case for the
     * previous version.
     */
    private static final int DATABASE_VERSION = 17;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The rule_created default is a literal time read when this string is built. A table
        // created at time T therefore gives every later row inserted without rule_created the
        // value T, not its own insert time. The typed column groups are nullable, so each rule
        // type fills only its own fields.
        db.execSQL("CREATE TABLE " + Tables.RULES + " ("
                + "rule_type STRING NOT NULL DEFAULT '', "
                + "rule_packagename STRING NOT NULL DEFAULT '', "
                + "rule_appname STRING NOT NULL DEFAULT '', "
                + "rule_deleted INTEGER NOT NULL DEFAULT 0, "
                + "rule_app_gone INTEGER NOT NULL DEFAULT 0, "
                + "rule_active INTEGER NOT NULL DEFAULT 1, "
                + "rule_created INTEGER NOT NULL DEFAULT " + Utils.getCurrentTime() + ", "
                + "rule_forbidmillisfromnow_timestampend INTEGER, "
                + "rule_forbidathoursondays_hh1 INTEGER, "
                + "rule_forbidathoursondays_mm1 INTEGER, "
                + "rule_forbidathoursondays_hh2 INTEGER, "
                + "rule_forbidathoursondays_mm2 INTEGER, "
                + "rule_forbidathoursondays_mo INTEGER, "
                + "rule_forbidathoursondays_tu INTEGER, "
                + "rule_forbidathoursondays_we INTEGER, "
                + "rule_forbidathoursondays_th INTEGER, "
                + "rule_forbidathoursondays_fr INTEGER, "
                + "rule_forbidathoursondays_sa INTEGER, "
                + "rule_forbidathoursondays_su INTEGER, "
                + "rule_allowlaunchespertime_type INTEGER, "
                + "rule_allowlaunchespertime_allowed INTEGER, "
                + "rule_allowlaunchespertime_timeslotid INTEGER, "
                + "rule_allowlaunchespertime_launchessofar INTEGER, "
                + "rule_allowusagepertime_type INTEGER, "
                + "rule_allowusagepertime_allowedtime INTEGER, "
                + "rule_allowusagepertime_timeslotid INTEGER, "
                + "rule_allowusagepertime_consumedtime INTEGER, "
                + "rule_allowusagepersteps_allowedtime INTEGER, "
                + "rule_allowusagepersteps_requiredUserSteps INTEGER, "
                + "rule_allowusagepersteps_consumedtime INTEGER, "
                + "rule_allowusagepertime_steps INTEGER, "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT  "
                + ")");
        // Each row records one break of the rule named by rule_id. A timestamp of 0 is the default
        // when none is supplied.
        db.execSQL("CREATE TABLE " + Tables.RULE_BREAKS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "rule_id INTEGER " + References.RULE_ID + ", "
                + "rule_break_timestamp INTEGER NOT NULL DEFAULT 0 "
                + ") ");
        // Records one launch per row. Day of week and hour of day are stored separately from the
        // timestamp, so they can be filtered or grouped without converting the timestamp.
        db.execSQL("CREATE TABLE " + Tables.APP_USAGES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "app_usage_packagename STRING NOT NULL, "
                + "app_usage_launch_timestamp LONG NOT NULL, "
                + "app_usage_usage_duration INTEGER NOT NULL DEFAULT 0,"
                + "app_usage_launch_dayofweek INTEGER NOT NULL,"
                + "app_usage_launch_hourofday INTEGER NOT NULL "
                + ") ");
        // Because of IF NOT EXISTS, this statement does not fail if the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.NOTIFICATIONS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "notification_packagename STRING NOT NULL, "
                + "notification_key STRING NOT NULL "
                + ") ");

        // Uses the same column set as rules. IF NOT EXISTS matters when onUpgrade calls onCreate,
        // because this table is not among those it drops beforehand.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.NOTIFICATION_RULES + " ("
                + "rule_type STRING NOT NULL DEFAULT '', "
                + "rule_packagename STRING NOT NULL DEFAULT '', "
                + "rule_appname STRING NOT NULL DEFAULT '', "
                + "rule_deleted INTEGER NOT NULL DEFAULT 0, "
                + "rule_app_gone INTEGER NOT NULL DEFAULT 0, "
                + "rule_active INTEGER NOT NULL DEFAULT 1, "
                + "rule_created INTEGER NOT NULL DEFAULT " + Utils.getCurrentTime() + ", "
                + "rule_forbidmillisfromnow_timestampend INTEGER, "
                + "rule_forbidathoursondays_hh1 INTEGER, "
                + "rule_forbidathoursondays_mm1 INTEGER, "
                + "rule_forbidathoursondays_hh2 INTEGER, "
                + "rule_forbidathoursondays_mm2 INTEGER, "
                + "rule_forbidathoursondays_mo INTEGER, "
                + "rule_forbidathoursondays_tu INTEGER, "
                + "rule_forbidathoursondays_we INTEGER, "
                + "rule_forbidathoursondays_th INTEGER, "
                + "rule_forbidathoursondays_fr INTEGER, "
                + "rule_forbidathoursondays_sa INTEGER, "
                + "rule_forbidathoursondays_su INTEGER, "
                + "rule_allowlaunchespertime_type INTEGER, "
                + "rule_allowlaunchespertime_allowed INTEGER, "
                + "rule_allowlaunchespertime_timeslotid INTEGER, "
                + "rule_allowlaunchespertime_launchessofar INTEGER, "
                + "rule_allowusagepertime_type INTEGER, "
                + "rule_allowusagepertime_allowedtime INTEGER, "
                + "rule_allowusagepertime_timeslotid INTEGER, "
                + "rule_allowusagepertime_consumedtime INTEGER, "
                + "rule_allowusagepersteps_allowedtime INTEGER, "
                + "rule_allowusagepersteps_requiredUserSteps INTEGER, "
                + "rule_allowusagepersteps_consumedtime INTEGER, "
                + "rule_allowusagepertime_steps INTEGER, "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT  "
                + ")");
        // Every text and time field is NOT NULL, so inserts must supply the title, post time and
        // content.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATION_CACHE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "notification_packagename STRING NOT NULL, "
                + "notification_key STRING NOT NULL,"
                + "notification_title STRING NOT NULL,"
                + "notification_post_time LONG NOT NULL,"
                + "notification_content STRING NOT NULL "
                + ")");
        // notification_timestamp is added by ALTER after the CREATE, just as in case 12, so fresh
        // and upgraded databases end up with the same notifications columns.
        db.execSQL("ALTER TABLE " + Tables.NOTIFICATIONS + " ADD COLUMN "
                + "notification_timestamp LONG");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // No case ends in a break until case 12, so entering at any version runs that step and
        // every later one. For example, a stored version of 7 runs cases 7, 8, 9, 10, 11 and 12
        // and then sets oldVersion to DATABASE_VERSION.
        switch (oldVersion) {
            case 3:
                // Rule table: add rule_created column, and reset the deletion time of deleted rules
                String[] projection = {"rule_break_timestamp"};

                // get the earliest rule break timestamp of any rule break
                // set the time the rule was created to this timestamp
                // if no rule break exists, set it to the current time
                long timeRuleBreakCreated = Utils.getCurrentTime();
                // This time overwrites rule_deleted for every rule already marked deleted.
                long timeDeleted = Utils.getCurrentTime();

                // Ascending order with a limit of "1" returns only the earliest rule break.
                Cursor c = db.query(Tables.RULE_BREAKS, projection, null, null, null, null,
                        "rule_break_timestamp ASC", "1");
                // When rule_breaks is empty, the cursor has no first row and the current time is
                // kept.
                if (c.moveToFirst())
                    timeRuleBreakCreated = c.getLong(c.getColumnIndex("rule_break_timestamp"));
                c.close();
                // SQLite refuses to add a NOT NULL column without a non-null default, so the found
                // timestamp is written into the DEFAULT clause and fills every existing row.
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_created INTEGER NOT NULL DEFAULT " + timeRuleBreakCreated);

                ContentValues cvs = new ContentValues();
                cvs.put("rule_deleted", timeDeleted);
                // Rows with rule_deleted of 0 stay undeleted. Every positive value becomes
                // timeDeleted.
                db.update(Tables.RULES, cvs, "rule_deleted > 0", null);

                // add app name
                String appName = "";
                // Existing rows start with the empty app name, which the loop below then replaces.
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_appname STRING NOT NULL DEFAULT '" + appName + "'");
                // update existing
                Cursor cursor = db.query(Tables.RULES, new String[]{"rule_packagename"}, null, null, "rule_packagename", null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        cvs.clear();
                        String packageName = cursor.getString(cursor.getColumnIndex("rule_packagename"));
                        // The looked-up name is written to every rule that shares this package
                        // name.
                        cvs.put("rule_appname", UIUtils.getNameOfApp(packageName));
                        db.update(Tables.RULES, cvs, "rule_packagename = ?", new String[]{packageName});

                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            // The rule_app_gone column must exist before the loop below writes to it.
            case 4:
                // Rule table: add rule_app_gone column
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_app_gone INTEGER NOT NULL DEFAULT 0");

                // get app packages that are in the launcher
                Set<String> appPackageNames = Utils.allAppPackageNamesInLauncher();

                // check the rules table for the apps that are not in the set
                // set the is gone flag to 1
                Cursor cursorRules = db.query(Tables.RULES, new String[]{"_id", "rule_packagename"}, null, null, null, null, null);
                if (cursorRules.moveToFirst()) {
                    // cvs is reassigned here because a run that enters the switch at case 4 skips
                    // the assignment in case 3, and Java would otherwise treat it as unassigned.
                    cvs = new ContentValues();
                    cvs.put("rule_app_gone", 1);
                    do {
                        long ruleID = cursorRules.getLong(cursorRules.getColumnIndex("_id"));
                        String packageName = cursorRules.getString(cursorRules.getColumnIndex("rule_packagename"));
                        // Rules whose package is not in the launcher set are flagged with 1. All
                        // others keep the default of 0.
                        if (!appPackageNames.contains(packageName)) {
                            db.update(Tables.RULES, cvs, "_id = ?", new String[]{String.valueOf(ruleID)});
                        }
                    }
                    while (cursorRules.moveToNext());
                }
                cursorRules.close();
                // Rule table: add allowlaunchespertime and allowusagepertime columns
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowlaunchespertime_type INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowlaunchespertime_allowed INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowlaunchespertime_timeslotid INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowlaunchespertime_launchessofar INTEGER ");

                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepertime_type INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepertime_allowedtime INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepertime_timeslotid INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepertime_consumedtime INTEGER ");
            // The default of 1 leaves every existing rule active after the upgrade.
            case 5:
                // Rule table: add rule_active column
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_active INTEGER NOT NULL DEFAULT 1");
            case 6:
                // This matches the app_usages definition in onCreate, so upgraded and fresh
                // databases agree.
                db.execSQL("CREATE TABLE " + Tables.APP_USAGES + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "app_usage_packagename STRING NOT NULL, "
                        + "app_usage_launch_timestamp LONG NOT NULL, "
                        + "app_usage_usage_duration INTEGER NOT NULL DEFAULT 0,"
                        + "app_usage_launch_dayofweek INTEGER NOT NULL,"
                        + "app_usage_launch_hourofday INTEGER NOT NULL "
                        + ") ");
            // These columns are nullable with no default, so existing rules get NULL for the
            // step-based fields.
            case 7:
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepersteps_allowedtime INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepersteps_requiredUserSteps INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepersteps_consumedtime INTEGER ");
                db.execSQL("ALTER TABLE " + Tables.RULES + " ADD COLUMN "
                        + "rule_allowusagepertime_steps INTEGER ");
            case 8:
                // notification_timestamp is not added here. Case 12 adds it later in the same run.
                db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "notification_packagename STRING NOT NULL, "
                        + "notification_key STRING NOT NULL "
                        + ") ");
            case 9:
                // As in onCreate, the rule_created default is fixed to the time this upgrade ran.
                db.execSQL("CREATE TABLE " + Tables.NOTIFICATION_RULES + " ("
                        + "rule_type STRING NOT NULL DEFAULT '', "
                        + "rule_packagename STRING NOT NULL DEFAULT '', "
                        + "rule_appname STRING NOT NULL DEFAULT '', "
                        + "rule_deleted INTEGER NOT NULL DEFAULT 0, "
                        + "rule_app_gone INTEGER NOT NULL DEFAULT 0, "
                        + "rule_active INTEGER NOT NULL DEFAULT 1, "
                        + "rule_created INTEGER NOT NULL DEFAULT " + Utils.getCurrentTime() + ", "
                        + "rule_forbidmillisfromnow_timestampend INTEGER, "
                        + "rule_forbidathoursondays_hh1 INTEGER, "
                        + "rule_forbidathoursondays_mm1 INTEGER, "
                        + "rule_forbidathoursondays_hh2 INTEGER, "
                        + "rule_forbidathoursondays_mm2 INTEGER, "
                        + "rule_forbidathoursondays_mo INTEGER, "
                        + "rule_forbidathoursondays_tu INTEGER, "
                        + "rule_forbidathoursondays_we INTEGER, "
                        + "rule_forbidathoursondays_th INTEGER, "
                        + "rule_forbidathoursondays_fr INTEGER, "
                        + "rule_forbidathoursondays_sa INTEGER, "
                        + "rule_forbidathoursondays_su INTEGER, "
                        + "rule_allowlaunchespertime_type INTEGER, "
                        + "rule_allowlaunchespertime_allowed INTEGER, "
                        + "rule_allowlaunchespertime_timeslotid INTEGER, "
                        + "rule_allowlaunchespertime_launchessofar INTEGER, "
                        + "rule_allowusagepertime_type INTEGER, "
                        + "rule_allowusagepertime_allowedtime INTEGER, "
                        + "rule_allowusagepertime_timeslotid INTEGER, "
                        + "rule_allowusagepertime_consumedtime INTEGER, "
                        + "rule_allowusagepersteps_allowedtime INTEGER, "
                        + "rule_allowusagepersteps_requiredUserSteps INTEGER, "
                        + "rule_allowusagepersteps_consumedtime INTEGER, "
                        + "rule_allowusagepertime_steps INTEGER, "
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT  "
                        + ")");
            // Version 10 has no step of its own and falls straight into the version 11 step.
            case 10:
            case 11:
                db.execSQL("CREATE TABLE " + Tables.NOTIFICATION_CACHE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "notification_packagename STRING NOT NULL, "
                        + "notification_key STRING NOT NULL,"
                        + "notification_title STRING NOT NULL,"
                        + "notification_post_time LONG NOT NULL,"
                        + "notification_content STRING NOT NULL "
                        + ")");
            case 12:
                // This is the last step, and every earlier case reaches it through fall-through.
                db.execSQL("ALTER TABLE " + Tables.NOTIFICATIONS + " ADD COLUMN "
                        + "notification_timestamp LONG");
                // This assignment is the only one that sets oldVersion to the target. It marks the
                // step chain as complete, so the reset below is skipped.
                oldVersion = DATABASE_VERSION;
                break;
            // A stored version with no case, such as 2 or 13 through 16, keeps its number, which
            // triggers the drop-and-recreate block.
            default:
                break;

        }
        // At this point the value is DATABASE_VERSION after a completed step chain; otherwise it
        // is still the stored version.
        Utils.d(this, "after upgrade logic, at version " + oldVersion);

        // versions without an upgrade path start over with fresh tables
        if (oldVersion != DATABASE_VERSION) {
            // Rules, their breaks, recorded app usages and notifications are lost here and onCreate
            // rebuilds the schema.
            Utils.d(this, "Destroying old data during upgrade");
            db.execSQL("DROP TABLE IF EXISTS " + Tables.RULES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.RULE_BREAKS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.APP_USAGES);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATION_CACHE);
            // The rebuild runs on the same handle inside the helper's upgrade transaction, so the
            // new schema is recorded at DATABASE_VERSION when it commits.
            onCreate(db);
        }
    }

    /**
     * Removes the file named DATABASE_NAME through the Context, so the next helper that opens the
     * database runs onCreate again.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

}
