/*
 * Each test stores rules through RulesDAO, starts the accessibility service or the background
 * service with Robolectric, and feeds it the events Android would send. These are window changes,
 * screen broadcasts, sensor readings, usage events and package broadcasts. The tests then check
 * what followed: activities started, rule violations counted, usage rows written, toasts shown.
 * setUp resets static state that outlives a single test and installs two launcher apps. connect
 * must run before open, which hands events to the controller that connect created. idle runs the
 * main looper after each event; tests that wait on timers use MainLooper.idleUntil with a
 * condition instead.
 */
package de.dfki.appdetox.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import de.dfki.appdetox.LauncherApps;
import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.algs.RuleTimer;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.DetoxRule.TimeslotType;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.utils.AppChangeEvent;
import de.dfki.appdetox.utils.AppChangeEventState;
import de.dfki.appdetox.utils.HomeLauncherProvider;
import de.dfki.appdetox.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Enforcement as Android drives it: the bound accessibility service and the background service. */
@RunWith(RobolectricTestRunner.class)
public class RuleEnforcementTest {
    /**
     * GAME is the app that gets the rules; MAIL is the unrestricted app switched to in between.
     */
    private static final String GAME = "com.example.game";
    private static final String MAIL = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connect; tearDown unbinds and destroys it only when a test created it.
     */
    private ServiceController<AppUsageAccessibilityService> accessibility;
    private ServiceController<BackgroundService> background;

    /** The system's end of the accessibility binding. */
    private static class Connection extends IAccessibilityServiceConnection.Default {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        @Override public AccessibilityServiceInfo getServiceInfo() { return info; }
        /**
         * Keeps whatever the service sets, so a test can compare it with the XML declaration.
         */
        @Override public void setServiceInfo(AccessibilityServiceInfo info) { this.info = info; }
    }

    /**
     * Handed to the service's client stub by connect.
     */
    private final Connection connection = new Connection();

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive Robolectric's application of one test: reset them as a new process would.
        Field context = HomeLauncherProvider.class.getDeclaredField("mApplicationContext");
        context.setAccessible(true);
        // Otherwise HomeLauncherProvider.INSTANCE would keep the context of an earlier test; it
        // gets this test's application.
        context.set(HomeLauncherProvider.INSTANCE, app);
        Field apps = Utils.class.getDeclaredField("mAppsCache");
        apps.setAccessible(true);
        // Clears the static apps cache so that the apps installed below are seen.
        apps.set(null, null);
        // Posts a fresh app change event through the singleton, so state left by an earlier test
        // is replaced.
        AppChangeEventState.INSTANCE.notifyAppChange(new AppChangeEvent(app.getPackageName()));
        // Installs both apps with these labels; the first test looks for the label Game in its
        // toast.
        LauncherApps.install(GAME, "Game");
        LauncherApps.install(MAIL, "Mail");
    }

    @After
    public void tearDown() {
        if (accessibility != null) accessibility.unbind().destroy();
        if (background != null) background.destroy();
    }

    private static long insert(DetoxRule rule, String packageName) {
        rule.setApp(packageName);
        // Returns the stored row id, which the tests pass to getRuleViolationsCount.
        return RulesDAO.insert(rule)._id;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the service and hands it its connection, as Android does once the user enabled it. */
    private void connect() throws Exception {
        accessibility = Robolectric.buildService(AppUsageAccessibilityService.class).create();
        // Calls onBind directly and inits the returned stub with the fake connection and id 1, as
        // Android does once the service is enabled; idle then runs what that init posted.
        IAccessibilityServiceClient.Stub.asInterface(accessibility.get()
                .onBind(new Intent(AccessibilityService.SERVICE_INTERFACE))).init(connection, 1, null);
        idle();
    }

    private void open(String packageName) {
        // A full-screen window-state change is how these tests report that packageName came to the
        // front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setFullScreen(true);
        accessibility.get().onAccessibilityEvent(event);
        idle();
    }

    private void broadcast(String action, Uri data) {
        // The broadcast reaches registered receivers only when the main looper runs, hence the
        // idle.
        app.sendBroadcast(new Intent(action, data));
        idle();
    }

    private Intent nextStarted() {
        // Takes the oldest started activity not yet read, so each call consumes one intent.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean sentHome() {
        Intent next = nextStarted();
        // Sending the user home shows up as a started activity with the HOME category.
        return next != null && next.hasCategory(Intent.CATEGORY_HOME);
    }

    @Test
    public void aForbiddenAppIsSentHomeWithABreakMessageAndARuleBreak() throws Exception {
        // Records that the user just came from the settings, which leads connecting to start
        // MainActivity, as asserted below.
        new UserNavigatedToSettingsTracker(app).setUserNavigatedToSettingsNow();
        long ruleId = insert(new ForbidEternally(), GAME);
        connect();

        // Resolves this app's declared accessibility service with its metadata, so the XML config
        // can be compared with what the service set on its connection.
        ResolveInfo declared = app.getPackageManager().resolveService(new Intent(
                AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // The service may only be bound by holders of this permission.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        AccessibilityServiceInfo xml = new AccessibilityServiceInfo(declared, app);
        // Each of these fields, as the service set them at connection, must match the XML
        // declaration.
        assertEquals(xml.eventTypes, connection.info.eventTypes);
        assertEquals(xml.feedbackType, connection.info.feedbackType);
        assertEquals(xml.flags, connection.info.flags);
        assertEquals(xml.notificationTimeout, connection.info.notificationTimeout);
        // the user came from the settings: the app comes back
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        open(MAIL);
        // Opening the free app starts nothing.
        assertNull(nextStarted());
        open(GAME);
        assertTrue(sentHome());
        // One violation is recorded for the rule, and the toast names the app's label.
        assertEquals(1, RulesDAO.getRuleViolationsCount(ruleId));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Game"));
    }

    @Test
    public void allowedLaunchesPassAndTheNextIsBlocked() throws Exception {
        connect();
        // Inserted after connect, so the rule can only reach the service through the provider's
        // change notification.
        long ruleId = insert(new AllowLaunchesPerTime(2, TimeslotType.TIMESLOT_TYPE_DAY), GAME);
        idle(); // the provider's change reloads the rules
        // Each pass opens GAME, a counted launch, then MAIL, so that the next GAME is a new
        // launch; two passes use up the allowance.
        for (int launch = 0; launch < 2; launch++) {
            open(GAME);
            open(MAIL);
        }
        assertNull(nextStarted());
        assertEquals(0, RulesDAO.getRuleViolationsCount(ruleId));
        // The third launch exceeds the limit of 2 and is the first violation counted.
        open(GAME);
        assertTrue(sentHome());
        assertEquals(1, RulesDAO.getRuleViolationsCount(ruleId));
    }

    @Test
    public void thePreviousAppsUsageIsLoggedWithoutTheScreenOffTime() throws Exception {
        connect();
        // each moment lies between the clock readings around the call that makes it
        long[] opened = {System.currentTimeMillis(), 0}, off = new long[2], on = new long[2], left = new long[2];
        open(GAME);
        opened[1] = System.currentTimeMillis();
        // The sleeps make the intervals long compared with the time the calls take, so the bounds
        // below stay apart.
        Thread.sleep(50);
        off[0] = System.currentTimeMillis();
        broadcast(Intent.ACTION_SCREEN_OFF, null);
        off[1] = System.currentTimeMillis();
        // These 300 ms with the screen off must not count toward GAME.
        Thread.sleep(300);
        open(MAIL); // not counted while the screen is off
        on[0] = System.currentTimeMillis();
        broadcast(Intent.ACTION_SCREEN_ON, null);
        on[1] = System.currentTimeMillis();
        Thread.sleep(50);
        left[0] = System.currentTimeMillis();
        // Opening MAIL again ends GAME's usage, which gives the single row asserted below.
        open(MAIL);
        left[1] = System.currentTimeMillis();

        Cursor usages = app.getContentResolver().query(AppDetoxContract.AppUsages.CONTENT_URI,
                new String[] {"app_usage_packagename", "app_usage_usage_duration"}, null, null, null);
        assertEquals(1, usages.getCount());
        usages.moveToFirst();
        assertEquals(GAME, usages.getString(0));
        long runtime = usages.getLong(1);
        usages.close();
        // GAME's usage is opening to screen-off plus screen-on to leaving. The lower bound pairs
        // the latest possible starts with the earliest ends, the upper bound the reverse. With
        // about 50 ms on each side the runtime is about 100 ms; including the 300 ms off would
        // break the upper bound.
        assertTrue(String.valueOf(runtime), runtime >= off[0] - opened[1] + left[0] - on[1]
                && runtime <= off[1] - opened[0] + left[1] - on[0]);
    }

    @Test
    public void aUsageTimeRulesTimerClosesTheAppWhenTheSettingSaysSo() throws Exception {
        // Sets the expired-time action to the close-app string; commit writes it before the
        // service reads it.
        app.getSharedPreferences(SettingsPersistence.SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit()
                .putString(SettingsPersistence.KEY_USAGE_TIME_EXPIRED_ACTION,
                        app.getString(R.string.usage_time_expired_action_close_app)).commit();
        // Allows GAME 1500 ms of use per day.
        long ruleId = insert(new AllowUsagePerTime(1500, TimeslotType.TIMESLOT_TYPE_DAY), GAME);
        connect();
        open(GAME);
        // Time remains, so the first opening is allowed.
        assertNull(nextStarted());
        // Runs the main looper until the timer has fired and recorded one violation; only then
        // must the app have been sent home.
        MainLooper.idleUntil(() -> RulesDAO.getRuleViolationsCount(ruleId) == 1);
        assertTrue(sentHome());
    }

    @Test
    public void aTimerThatFiredLetsTheNextAlarmBeSet() {
        List<Long> alarms = new ArrayList<>();
        // Each alarm delivers its id to this list.
        RuleTimer timer = new RuleTimer(alarms::add);
        // The second alarm is scheduled only after the first fired, which checks that a fired
        // timer accepts a new one; true means the alarm was scheduled.
        assertTrue(timer.scheduleAlarmAfterMillis(1, 10));
        MainLooper.idleUntil(() -> alarms.size() == 1);
        assertTrue(timer.scheduleAlarmAfterMillis(2, 10));
        MainLooper.idleUntil(() -> alarms.size() == 2);
        // The ids arrive in order, once each.
        assertEquals(Arrays.asList(1L, 2L), alarms);
        timer.destroy();
    }

    @Test
    public void stepsEarnUsageTimeForAStepsRule() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A step counter registered with the shadow sensor manager, so the service finds one when
        // it connects.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        connect();
        long ruleId = insert(new AllowUsagePerSteps(1000, 100), GAME); // 1 s per 100 steps
        idle();
        open(GAME); // no steps, no time
        // No steps have been counted yet, so this first opening is a violation.
        assertTrue(sentHome());
        open(MAIL);
        for (float total : new float[] {5000, 5100}) { // the first reading is the baseline
            // 5000 and then 5100 make 100 steps over the baseline, which earns 1000 ms.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(counter, new float[] {total}).build());
        }
        open(GAME);
        assertNull(nextStarted());
        // Sleeps past the earned second while GAME is in front.
        Thread.sleep(1100);
        open(MAIL);
        open(GAME); // the earned time is used up
        assertTrue(sentHome());
        // The first opening and this one are the two violations.
        assertEquals(2, RulesDAO.getRuleViolationsCount(ruleId));

        accessibility.unbind().destroy();
        accessibility = null;
        // Destroying the service must leave no sensor listener registered.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void theBackgroundServiceNotifiesAndEnforcesWhatUsageStatsReport() throws Exception {
        long ruleId = insert(new ForbidEternally(), GAME);
        background = Robolectric.buildService(BackgroundService.class).create();
        // Creating the service must show a foreground notification with the logging text.
        Notification notification = shadowOf(background.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.logging_notification_content),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Adds a resume event for GAME to usage stats; idleUntil then waits for the violation that
        // the background service records from it.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        MainLooper.idleUntil(() -> RulesDAO.getRuleViolationsCount(ruleId) == 1);
        assertTrue(sentHome());

        // its restart broadcast and the boot reach their receivers
        PackageManager pm = app.getPackageManager();
        // Each action must resolve to the named receiver in this app; get(0) takes the first
        // match.
        assertEquals(RestartServiceReceiver.class.getName(), pm.queryBroadcastReceivers(new Intent(
                "de.dfki.appdetox.action.RESTART_SERVICE").setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        assertEquals(BootCompleteReceiver.class.getName(), pm.queryBroadcastReceivers(new Intent(
                Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
    }

    @Test
    public void removingAPackageMarksItsRulesAndDropsItsUsages() throws Exception {
        long ruleId = insert(new ForbidEternally(), GAME);
        ContentValues usage = new ContentValues();
        usage.put("app_usage_packagename", GAME);
        usage.put("app_usage_launch_timestamp", 1000);
        usage.put("app_usage_launch_dayofweek", 1);
        usage.put("app_usage_launch_hourofday", 10);
        usage.put("app_usage_usage_duration", 1000);
        app.getContentResolver().insert(AppDetoxContract.AppUsages.CONTENT_URI, usage);
        background = Robolectric.buildService(BackgroundService.class).create();

        // The removal broadcast carries the package URI; afterwards the rule is marked gone and
        // deleted, and GAME's usage rows are removed.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME));
        DetoxRule rule = RulesDAO.getRule(ruleId);
        assertEquals(1, rule.appGone);
        assertTrue(rule.deleted > 0);
        Cursor usages = app.getContentResolver().query(AppDetoxContract.AppUsages.CONTENT_URI, null, null, null, null);
        assertEquals(0, usages.getCount());
        usages.close();

        // Reinstalling clears appGone; deleted is not checked here.
        broadcast(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME));
        assertEquals(0, RulesDAO.getRule(ruleId).appGone);
    }
}
