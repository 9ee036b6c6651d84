package de.dfki.appdetox.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxProviderTest {
    private ContentResolver resolver;
    private final AtomicInteger changes = new AtomicInteger();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.registerContentObserver(AppDetoxContract.BASE_CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override public void onChange(boolean selfChange) {
                        changes.incrementAndGet();
                    }
                });
    }

    private long insertRule(String packageName) {
        ContentValues values = new ContentValues();
        values.put("rule_type", "ForbidEternally");
        values.put("rule_packagename", packageName);
        return AppDetoxContract.Rules.getRuleId(resolver.insert(AppDetoxContract.Rules.CONTENT_URI, values));
    }

    private void insertUsage(String packageName, int year, int month, int day, long duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 10, 0, 0);
        ContentValues values = new ContentValues();
        values.put("app_usage_packagename", packageName);
        values.put("app_usage_launch_timestamp", calendar.getTimeInMillis());
        values.put("app_usage_usage_duration", duration);
        values.put("app_usage_launch_dayofweek", calendar.get(Calendar.DAY_OF_WEEK));
        values.put("app_usage_launch_hourofday", 10);
        resolver.insert(AppDetoxContract.AppUsages.CONTENT_URI, values);
    }

    private int settledChanges() {
        shadowOf(Looper.getMainLooper()).idle();
        return changes.getAndSet(0);
    }

    @Test
    public void rulesAreCountedWithTheirBreaks() {
        long broken = insertRule("com.example.a");
        insertRule("com.example.b");
        ContentValues ruleBreak = new ContentValues();
        ruleBreak.put("rule_id", broken);
        ruleBreak.put("rule_break_timestamp", 1000L);
        resolver.insert(AppDetoxContract.RuleBreaks.CONTENT_URI, ruleBreak);
        resolver.insert(AppDetoxContract.RuleBreaks.CONTENT_URI, ruleBreak);

        Cursor cursor = resolver.query(AppDetoxContract.Rules.CONTENT_URI,
                new String[] {"_id", "rule_packagename", "violations_count"}, null, null, "rule_packagename");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("com.example.a", cursor.getString(1));
        assertEquals(2, cursor.getInt(2));
        cursor.moveToNext();
        assertEquals(0, cursor.getInt(2));
        cursor.close();
    }

    @Test
    public void usageTotalsAndWeekdayAveragesAreAggregated() {
        // Two Mondays: 1000 + 3000 ms on the first, 2000 ms on the second; one Tuesday of 500 ms.
        insertUsage("com.example.a", 2026, Calendar.DECEMBER, 7, 1000);
        insertUsage("com.example.a", 2026, Calendar.DECEMBER, 7, 3000);
        insertUsage("com.example.a", 2026, Calendar.DECEMBER, 14, 2000);
        insertUsage("com.example.a", 2026, Calendar.DECEMBER, 15, 500);
        insertUsage("com.example.b", 2026, Calendar.DECEMBER, 15, 700);

        Cursor totals = resolver.query(AppDetoxContract.AppUsages.APP_USAGE_TOTAL_CONTENT_URI,
                new String[] {"app_usage_packagename", "app_usage_time_sum", "app_usage_launches_count"},
                null, null, "app_usage_time_sum DESC");
        assertEquals(2, totals.getCount());
        totals.moveToFirst();
        assertEquals("com.example.a", totals.getString(0));
        assertEquals(6500, totals.getLong(1));
        assertEquals(4, totals.getInt(2));
        totals.close();

        Cursor weekdays = resolver.query(AppDetoxContract.AppUsages.APP_USAGE_PER_DAY_OF_WEEK_CONTENT_URI,
                new String[] {"app_usage_launch_dayofweek", "app_usage_average_time_sum_per_weekday"},
                "app_usage_packagename = ?", new String[] {"com.example.a"}, "app_usage_launch_dayofweek ASC");
        assertEquals(2, weekdays.getCount());
        weekdays.moveToFirst();
        assertEquals(Calendar.MONDAY, weekdays.getInt(0));
        assertEquals(3000, weekdays.getLong(1));
        weekdays.moveToNext();
        assertEquals(500, weekdays.getLong(1));
        weekdays.close();
    }

    @Test
    public void notificationsAreCountedPerApp() {
        for (String packageName : new String[] {"com.example.a", "com.example.a", "com.example.b"}) {
            ContentValues values = new ContentValues();
            values.put("notification_packagename", packageName);
            values.put("notification_key", "key");
            resolver.insert(AppDetoxContract.Notifications.CONTENT_URI, values);
        }
        Cursor cursor = resolver.query(AppDetoxContract.Notifications.NOTIFICATION_COUNT_CONTENT_URI,
                new String[] {"notification_packagename", "notification_count"}, null, null, "notification_packagename");
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(1));
        cursor.moveToNext();
        assertEquals(1, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void updateAndDeleteNotifyUnlessAskedNotTo() {
        long id = insertRule("com.example.a");
        insertRule("com.example.b");
        settledChanges();

        ContentValues paused = new ContentValues();
        paused.put("rule_active", 0);
        Uri quietRuleUri = AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.buildRuleUri(id));
        assertEquals(1, resolver.update(quietRuleUri, paused, null, null));
        assertEquals(0, settledChanges());
        assertEquals(1, resolver.update(AppDetoxContract.Rules.buildRuleUri(id), paused, null, null));
        assertTrue(settledChanges() > 0);

        Cursor cursor = resolver.query(AppDetoxContract.Rules.CONTENT_URI, null, "rule_active = 0", null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        assertEquals(1, resolver.delete(AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.CONTENT_URI),
                "rule_packagename = ?", new String[] {"com.example.b"}));
        assertEquals(0, settledChanges());
        assertEquals(1, resolver.delete(AppDetoxContract.Rules.buildRuleUri(id), null, null));
        assertTrue(settledChanges() > 0);
    }
}
