/*
 * Drives the notification listener service as Android would: each test stores rules through
 * NotificationRuleDAO, connects the service, posts notifications and classifies what became of
 * each one. connect builds and binds the service and swaps its mNoMan field for a proxy that
 * records snooze requests in the snoozed map. It then calls onListenerConnected and runs the main
 * looper, so the rules a test wants loaded must be inserted before connect. post adds each
 * notification to the shadow's active list before it calls onNotificationPosted. fate then reads
 * the snoozed map, the notifications table and that list.
 */
package de.dfki.appdetox.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.AppDetoxDatabase;
import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationControlServiceTest {
    /**
     * Milliseconds in one minute, used for the snooze bounds below.
     */
    private static final long MINUTE = 60_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Maps a notification key to the Long the service passed with its snooze request; the timing
     * test reads that value as milliseconds. Only the proxy in connect fills it.
     */
    private final Map<String, Long> snoozed = new HashMap<>();
    private NotificationControlService service;
    /**
     * Serves as each notification's id and goes into its default text, so each post differs from
     * the one before.
     */
    private int posted;

    private static DetoxRule addRule(DetoxRule rule, String packageName) {
        rule.packageName = packageName;
        // Returns the inserted rule, whose _id lets a test read back its counters.
        return NotificationRuleDAO.insert(rule);
    }

    /** Creates and binds the service, with a system side that records snoozes, and connects it. */
    private void connect() {
        service = Robolectric.buildService(NotificationControlService.class).create().bind().get();
        // Every call on this system side returns null, so only snooze requests leave a trace:
        // args[1] is stored as the key and args[2] as the value.
        ReflectionHelpers.setField(service, "mNoMan", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("snoozeNotificationUntilFromListener"))
                        snoozed.put((String) args[1], (Long) args[2]);
                    return null;
                }));
        service.onListenerConnected();
        // Runs the work that connecting posted to the main looper before the first notification is
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void disconnect() {
        // Guarded because a test may fail before connect has set the field.
        if (service != null) service.onListenerDisconnected();
    }

    private StatusBarNotification post(String packageName, int flags, String text) {
        Notification n = new Notification.Builder(app, "c").setContentTitle("title").setContentText(text).build();
        // OR-ing keeps the flags the builder set and adds the requested ones, such as ongoing.
        n.flags |= flags;
        // The package also serves as the op package, and ++posted gives a fresh id, so each post
        // has its own key.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, ++posted, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // Made active before the listener hears of it; fate reads absence from this list as a
        // cancel.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn, new RankingMap(new Ranking[0]));
        return sbn;
    }

    private StatusBarNotification post(String packageName) {
        return post(packageName, 0, "text " + posted);
    }

    private boolean logged(StatusBarNotification sbn) {
        Cursor c = app.getContentResolver().query(AppDetoxContract.Notifications.CONTENT_URI,
                new String[]{"_id"}, "notification_key = ?", new String[]{sbn.getKey()}, null);
        // Any row with this key counts, so repeated logging is not told apart from a single entry.
        boolean logged = c.getCount() > 0;
        c.close();
        return logged;
    }

    /** "cancelled", "snoozed", "logged" or "left" (still shown, nothing recorded). */
    private String fate(StatusBarNotification sbn) {
        // The lookup uses the same StatusBarNotification instance that post returned.
        boolean active = Arrays.asList(service.getActiveNotifications()).contains(sbn);
        // Snooze is checked first, so a snoozed notification reports snoozed whether it was also
        // logged or is still active.
        if (snoozed.containsKey(sbn.getKey())) return "snoozed";
        // The log is checked before activity, which gives a fifth outcome, logged and cancelled,
        // beyond the four the comment above lists.
        if (logged(sbn)) return active ? "logged" : "logged and cancelled";
        return active ? "left" : "cancelled";
    }

    @Test
    public void eternalAndSpentLaunchRulesCancel_otherNotificationsAreLogged() {
        addRule(new ForbidEternally(), "a.eternal");
        // Allows a.launches one launch per day.
        DetoxRule launches = addRule(new AllowLaunchesPerTime(1, DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY), "a.launches");
        connect();

        assertEquals("cancelled", fate(post("a.eternal")));
        // No rule covers this package, so it is only logged.
        assertEquals("logged", fate(post("a.free")));
        // The first post spends the one allowed launch and is logged; the second exceeds it and is
        // cancelled, which leaves launchesSoFar at 2.
        assertEquals("logged", fate(post("a.launches")));
        assertEquals("cancelled", fate(post("a.launches")));
        // the launches are counted in notification_rules
        assertEquals(2, ((AllowLaunchesPerTime) NotificationRuleDAO.getRule(launches._id)).launchesSoFar);
    }

    @Test
    public void timeRulesSnoozeForTheirRemainingTime() {
        // Forbidden until ten minutes from now, so the snooze must come out just under ten minutes
        // by the time of the post.
        addRule(new ForbidMillisFromNow(System.currentTimeMillis() + 10 * MINUTE), "a.fromnow");
        Calendar now = Calendar.getInstance();
        // The current minute of the day; for example, 14:20 gives 860.
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // A window from an hour ago to 90 minutes ahead, wrapped into 0 to 1439. At 860 the start
        // is (860 + 1380) % 1440 = 800 (13:20) and the end is 950 (15:50). At 00:30 the start
        // wraps to 1410, which is 23:30.
        int start = (minuteOfDay + 1440 - 60) % 1440, end = (minuteOfDay + 90) % 1440;
        // All seven days are switched on, so the rule applies whatever day today is.
        addRule(new ForbidAtHoursOnDays(start / 60, start % 60, end / 60, end % 60,
                true, true, true, true, true, true, true), "a.hours");
        connect();

        long fromNow = snoozedFor(post("a.fromnow"));
        // The lower bound allows for the time that passes between building the rule and posting.
        assertTrue("snoozed " + fromNow, fromNow > 9 * MINUTE && fromNow <= 10 * MINUTE);
        long hours = snoozedFor(post("a.hours"));
        // The window ends 90 minutes after the minute read above. The seconds already past in that
        // minute, plus the run time, shorten the snooze, hence the two-minute margin.
        assertTrue("snoozed " + hours, hours > 88 * MINUTE && hours <= 90 * MINUTE);
    }

    private long snoozedFor(StatusBarNotification sbn) {
        assertEquals("snoozed", fate(sbn));
        return snoozed.get(sbn.getKey());
    }

    @Test
    public void exemptOngoingSpamAndQuickDuplicatesAreLeftAlone() {
        // All three packages are forbidden forever; the assertions below show which conditions
        // outweigh that rule.
        for (String p : new String[]{"com.spotify.music", "a.blocked", "a.spam"}) addRule(new ForbidEternally(), p);
        // Writes straight to the database, without the provider, to seed a.spam's history.
        SQLiteDatabase db = new AppDetoxDatabase(app).getWritableDatabase();
        // One transaction turns the 20000 inserts into one commit instead of one commit per row.
        db.beginTransaction();
        ContentValues row = new ContentValues();
        row.put("notification_packagename", "a.spam");
        row.put("notification_key", "k");
        row.put("notification_timestamp", System.currentTimeMillis());
        // Stores 20000 rows for a.spam, all with the same key and the current time.
        for (int i = 0; i < 20000; i++) db.insert("notifications", null, row);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        connect();

        // Left shown despite its rule; the test name calls this package exempt.
        assertEquals("left", fate(post("com.spotify.music")));
        // An ongoing notification is left even for a forbidden package.
        assertEquals("left", fate(post("a.blocked", Notification.FLAG_ONGOING_EVENT, "ongoing")));
        // With the seeded history, a.spam's notification is left rather than cancelled.
        assertEquals("left", fate(post("a.spam")));
        // The first post with this text is cancelled; the same text posted again right after is
        // left, as a quick duplicate.
        assertEquals("cancelled", fate(post("a.blocked", 0, "same")));
        assertEquals("left", fate(post("a.blocked", 0, "same")));
    }

    @Test
    public void ruleAddedThroughProviderTakesEffectWithoutRestart() {
        connect();
        // No rule exists yet, so the first post is only logged.
        assertEquals("logged", fate(post("a.later")));

        addRule(new ForbidEternally(), "a.later");
        // Runs the change notification that the insert queued; the next assertion needs the rule
        // to reach the service without a reconnect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", fate(post("a.later")));
    }
}
