/*
 * Exercises the app's content provider through the application's ContentResolver: inserts,
 * queries, updates and deletes on rule, usage and rule-break URIs, and which of these calls notify
 * observers. setUp registers one observer on the base URI and counts each onChange into a shared
 * counter. settledChanges runs the main looper so that queued onChange calls arrive, then reads
 * and zeroes that counter, so each check sees only the changes since the previous call. insertRule
 * returns the new rule's id, which is used to build that rule's item URI.
 */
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

import de.dfki.appdetox.rules.AllowUsagePerSteps;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxProviderTest {
    private ContentResolver resolver;
    /**
     * Shared between the observer and settledChanges; getAndSet reads it and zeroes it in one
     * step.
     */
    private final AtomicInteger changes = new AtomicInteger();

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Passing true makes the observer also hear changes on URIs beneath the base URI, such as
        // rule item URIs. The handler posts onChange to the main looper, so nothing is counted
        // until that looper runs.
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
        // The provider returns the new row's URI; getRuleId takes the id from it so that later
        // calls can build that rule's item URI.
        return AppDetoxContract.Rules.getRuleId(resolver.insert(AppDetoxContract.Rules.CONTENT_URI, values));
    }

    private int settledChanges() {
        // Delivers the onChange calls queued on the main looper; without it the counter would
        // still read zero after a write that notifies.
        shadowOf(Looper.getMainLooper()).idle();
        return changes.getAndSet(0);
    }

    @Test
    public void updateAndDeleteNotifyUnlessAskedNotTo() {
        long id = insertRule("com.example.a");
        insertRule("com.example.b");
        // Discards the notifications from the two inserts so that the counts below start from
        // zero.
        settledChanges();

        ContentValues paused = new ContentValues();
        paused.put("rule_active", 0);
        // This is the same item URI with the do-not-notify parameter appended: the update must
        // still change one row but must produce no observer call.
        Uri quietRuleUri = AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.buildRuleUri(id));
        assertEquals(1, resolver.update(quietRuleUri, paused, null, null));
        assertEquals(0, settledChanges());
        assertEquals(1, resolver.update(AppDetoxContract.Rules.buildRuleUri(id), paused, null, null));
        assertTrue(settledChanges() > 0);

        // Only rule a was paused, once quietly and once with notification, so exactly one row
        // matches.
        Cursor cursor = resolver.query(AppDetoxContract.Rules.CONTENT_URI, null, "rule_active = 0", null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // A selection on the collection URI: only rule b matches, and again no notification may
        // follow.
        assertEquals(1, resolver.delete(AppDetoxContract.appendDoNotNotifyUriParameter(AppDetoxContract.Rules.CONTENT_URI),
                "rule_packagename = ?", new String[] {"com.example.b"}));
        assertEquals(0, settledChanges());
        assertEquals(1, resolver.delete(AppDetoxContract.Rules.buildRuleUri(id), null, null));
        assertTrue(settledChanges() > 0);
    }

    @Test
    public void itemUrisReachTheirRowAndTheBaseUriClearsTheDatabase() {
        ContentValues usage = new ContentValues();
        usage.put("app_usage_packagename", "com.example.a");
        usage.put("app_usage_launch_timestamp", 1000);
        usage.put("app_usage_launch_dayofweek", 1);
        usage.put("app_usage_launch_hourofday", 10);
        // Inserting twice gives two rows with equal values; deleting by the first item URI must
        // remove only one, so the id in the URI narrows the delete.
        Uri firstUsage = resolver.insert(AppDetoxContract.AppUsages.CONTENT_URI, usage);
        resolver.insert(AppDetoxContract.AppUsages.CONTENT_URI, usage);
        assertEquals(1, resolver.delete(firstUsage, null, null));

        ContentValues ruleBreak = new ContentValues();
        ruleBreak.put("rule_id", insertRule("com.example.a"));
        ruleBreak.put("rule_break_timestamp", 1000L);
        // Queries the rule-break item URI that insert returned, so the row is found by its id
        // alone.
        Cursor cursor = resolver.query(resolver.insert(AppDetoxContract.RuleBreaks.CONTENT_URI, ruleBreak),
                new String[] {"rule_break_timestamp"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();

        // a steps rule comes back with the day its counts belong to
        AllowUsagePerSteps steps = new AllowUsagePerSteps(1000, 100, 0, 0, 123);
        steps.packageName = steps.appName = "com.example.a";
        // A round trip through RulesDAO: the constructor's last argument, 123, must come back as
        // timeslotID after insert and getRule.
        assertEquals(123, ((AllowUsagePerSteps) RulesDAO.getRule(RulesDAO.insert(steps)._id)).timeslotID);

        // The bare authority URI reports 1 although this test stored rows in several tables;
        // afterwards the rules table must be empty.
        assertEquals(1, resolver.delete(Uri.parse("content://de.dfki.appdetox"), null, null));
        cursor = resolver.query(AppDetoxContract.Rules.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
