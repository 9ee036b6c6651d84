package de.dfki.appdetox.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxDatabaseUpgradeTest {

    @Test
    public void aVersion12DatabaseKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Version 12's schema is today's, less the notification timestamp that case 12 adds.
        SQLiteDatabase current = SQLiteDatabase.create(null);
        new AppDetoxDatabase(context).onCreate(current);
        context.getDatabasePath("appdetox.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("appdetox.db"), null);
        Cursor tables = current.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name NOT IN ('sqlite_sequence', 'android_metadata')", null);
        while (tables.moveToNext()) {
            old.execSQL(tables.getString(0).replaceAll(",\\s*notification_timestamp LONG", ""));
        }
        tables.close();
        old.execSQL("INSERT INTO rules (rule_type, rule_packagename) VALUES (?, ?)",
                new Object[] {"ForbidEternally", "com.example.a"});
        old.execSQL("INSERT INTO app_usages (app_usage_packagename, app_usage_launch_timestamp, app_usage_launch_dayofweek, app_usage_launch_hourofday) VALUES (?, ?, ?, ?)",
                new Object[] {"com.example.a", 1, 2, 3});
        old.execSQL("INSERT INTO notifications (notification_packagename, notification_key) VALUES (?, ?)",
                new Object[] {"com.example.a", "k"});
        old.setVersion(12);
        old.close();

        SQLiteDatabase upgraded = new AppDetoxDatabase(context).getWritableDatabase();
        assertEquals(17, upgraded.getVersion());
        for (String table : new String[] {"rules", "app_usages", "notifications"}) {
            Cursor cursor = upgraded.rawQuery("SELECT * FROM " + table, null);
            assertEquals(table, 1, cursor.getCount());
            cursor.close();
        }
        Cursor cursor = upgraded.rawQuery("SELECT notification_timestamp FROM notifications", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
