package de.dfki.appdetox.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxDatabaseUpgradeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores a database of the given version with a rule, an app usage and a notification: today's
     * schema, less the tables named and, unless the version has it, the notification timestamp.
     */
    private void storeOldDatabase(int version, boolean withTimestamp, String... tablesLeftOut) {
        SQLiteDatabase current = SQLiteDatabase.create(null);
        new AppDetoxDatabase(context).onCreate(current);
        context.deleteDatabase("appdetox.db");
        context.getDatabasePath("appdetox.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("appdetox.db"), null);
        Cursor tables = current.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata')", null);
        while (tables.moveToNext()) {
            if (!Arrays.asList(tablesLeftOut).contains(tables.getString(0))) {
                String sql = tables.getString(1);
                old.execSQL(withTimestamp ? sql : sql.replaceAll(",\\s*notification_timestamp LONG", ""));
            }
        }
        tables.close();
        old.execSQL("INSERT INTO rules (rule_type, rule_packagename) VALUES (?, ?)",
                new Object[] {"ForbidEternally", "com.example.a"});
        old.execSQL("INSERT INTO app_usages (app_usage_packagename, app_usage_launch_timestamp, app_usage_launch_dayofweek, app_usage_launch_hourofday) VALUES (?, ?, ?, ?)",
                new Object[] {"com.example.a", 1, 2, 3});
        old.execSQL("INSERT INTO notifications (notification_packagename, notification_key) VALUES (?, ?)",
                new Object[] {"com.example.a", "k"});
        old.setVersion(version);
        old.close();
    }

    /** Opens the stored database as the app does and counts the rows that its tables kept. */
    private void assertUpgradedWithRows(int rows) {
        SQLiteDatabase upgraded = new AppDetoxDatabase(context).getWritableDatabase();
        assertEquals(17, upgraded.getVersion());
        for (String query : new String[] {"SELECT * FROM rules", "SELECT * FROM app_usages",
                "SELECT notification_timestamp FROM notifications", "SELECT * FROM notification_cache"}) {
            Cursor cursor = upgraded.rawQuery(query, null);
            assertEquals(query, query.endsWith("cache") ? 0 : rows, cursor.getCount());
            cursor.close();
        }
        upgraded.close();
    }

    @Test
    public void versions10And12KeepTheirRows() {
        // Version 12's schema is today's, less the notification timestamp that case 12 adds;
        // version 10 also lacks the notification cache that case 11 adds.
        storeOldDatabase(12, false);
        assertUpgradedWithRows(1);
        storeOldDatabase(10, false, "notification_cache");
        assertUpgradedWithRows(1);
    }

    @Test
    public void aVersionWithoutUpgradePathStartsOver() {
        storeOldDatabase(13, true);
        assertUpgradedWithRows(0);
    }
}
