package de.dfki.appdetox.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import de.dfki.appdetox.LauncherApps;
import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentsTest {
    private static final String A = "com.example.a", B = "com.example.b", C = "com.example.c";
    private static final long MIN = 60000;
    private final long now = System.currentTimeMillis();
    private final long today = CalendarUtils.todayDate().getTimeInMillis();
    private StatsHostActivity host;

    @Before
    public void setUp() throws Exception {
        LauncherApps.install(A, "Zebra");
        LauncherApps.install(B, "Mole");
        LauncherApps.install(C, "Ant");
        Field appsCache = Utils.class.getDeclaredField("mAppsCache"); // kept across tests otherwise
        appsCache.setAccessible(true);
        appsCache.set(null, null);
        host = Robolectric.buildActivity(StatsHostActivity.class).setup().get();
    }

    private void usage(String packageName, long timestamp, long duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        ContentValues values = new ContentValues();
        values.put("app_usage_packagename", packageName);
        values.put("app_usage_launch_timestamp", timestamp);
        values.put("app_usage_usage_duration", duration);
        values.put("app_usage_launch_dayofweek", calendar.get(Calendar.DAY_OF_WEEK));
        values.put("app_usage_launch_hourofday", calendar.get(Calendar.HOUR_OF_DAY));
        host.getContentResolver().insert(AppDetoxContract.AppUsages.CONTENT_URI, values);
    }

    private void notification(String packageName, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("notification_packagename", packageName);
        values.put("notification_key", "key");
        values.put("notification_timestamp", timestamp);
        host.getContentResolver().insert(AppDetoxContract.Notifications.CONTENT_URI, values);
    }

    /** Loaders run on a background thread and deliver on the (paused) main looper. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Shows the list fragment (menuItem 0) or picks one of its menu items, and waits for the new list. */
    private ListFragment load(ListFragment fragment, int menuItem) throws InterruptedException {
        if (menuItem == 0) {
            host.show(fragment);
        } else {
            await(() -> host.toolbar.getMenu().findItem(menuItem) != null);
            host.toolbar.getMenu().performIdentifierAction(menuItem, 0);
        }
        Cursor before = ((CursorAdapter) fragment.getListAdapter()).getCursor();
        await(() -> ((CursorAdapter) fragment.getListAdapter()).getCursor() != before);
        return fragment;
    }

    /** The list's rows, each as its texts joined by "|". */
    private static List<String> rows(ListFragment fragment, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            View row = fragment.getListAdapter().getView(i, null, fragment.getListView());
            StringBuilder texts = new StringBuilder();
            for (int id : textIds) {
                texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(texts.toString());
        }
        return rows;
    }

    private View row(ListFragment fragment, int position) {
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    private void click(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(row(fragment, position), position, fragment.getListAdapter().getItemId(position));
    }

    private void assertWizardStarted(String packageName, int mode) {
        Intent wizard = shadowOf(host).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(packageName, wizard.getStringExtra("app_name"));
        assertEquals(mode, wizard.getIntExtra("mode", 0));
    }

    @Test
    public void mostUsedAppsListsEveryLauncherAppByTheChosenSortAndTime() throws Exception {
        for (int i = 0; i < 3; i++) {
            usage(A, today + 1000, 40000);
            usage(B, now - 10 * 24 * 60 * MIN, 10 * MIN);
        }
        usage(B, today + 1000, 5 * MIN);
        usage("com.example.notinlauncher", today + 1000, 60 * MIN);
        MostUsedAppsFragment fragment = new MostUsedAppsFragment();
        int[] texts = {R.id.list_item_app_name, R.id.list_item_app_total_usage, R.id.list_item_app_total_launches};

        load(fragment, 0);
        // SDK 35 shows the Android 11 notice over the list; the list data stays behind it.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.android11UnavailableContainer).getVisibility());
        assertEquals(Arrays.asList("Mole|Usage: 5 minutes|Launches: 1", "Zebra|Usage: 2 minutes|Launches: 3",
                "Ant|Usage: 0 minutes|Launches: 0"), rows(fragment, texts));
        load(fragment, R.id.menu_sort_app_usages_per_launches);
        assertEquals(Arrays.asList("Zebra", "Mole", "Ant"), rows(fragment, R.id.list_item_app_name));
        load(fragment, R.id.menu_appusages_filter_last_30days);
        assertEquals(Arrays.asList("Mole|Usage: 35 minutes|Launches: 4", "Zebra|Usage: 2 minutes|Launches: 3",
                "Ant|Usage: 0 minutes|Launches: 0"), rows(fragment, texts));
        load(fragment, R.id.menu_sort_app_usages_per_app);
        assertEquals(Arrays.asList("Ant", "Mole", "Zebra"), rows(fragment, R.id.list_item_app_name));

        click(fragment, 1);
        assertEquals("stats " + B, host.lastCall);
        row(fragment, 2).findViewById(R.id.list_item_app_addrule_btn).performClick();
        assertWizardStarted(A, 1);
        host.toolbar.getMenu().performIdentifierAction(R.id.menu_recent_apps, 0);
        assertEquals("recent", host.lastCall);
    }

    @Test
    public void appLaunchesListsTheLaunchesOfTheChosenTimeAndApp() throws Exception {
        usage(A, now - 5 * MIN, 65000);
        usage(B, now - 30 * MIN, 1000);
        usage(A, now - 2 * 24 * 60 * MIN, 1000);
        AppLaunchesFragment fragment = new AppLaunchesFragment();

        load(fragment, 0);
        assertEquals(Arrays.asList("Zebra|used for 1 minute 5 seconds", "Mole|used for 1 second"),
                rows(fragment, R.id.list_item_applaunch_appname, R.id.list_item_applaunch_duration));
        load(fragment, R.id.menu_applaunches_limit_last_15min);
        assertEquals(Collections.singletonList("Zebra"), rows(fragment, R.id.list_item_applaunch_appname));
        load(fragment, R.id.menu_applaunches_limit_today);
        List<String> launchedToday = new ArrayList<>();
        if (now - 5 * MIN >= today) launchedToday.add("Zebra");
        if (now - 30 * MIN >= today) launchedToday.add("Mole");
        assertEquals(launchedToday, rows(fragment, R.id.list_item_applaunch_appname));
        load(fragment, R.id.menu_applaunches_limit_last_hour);
        click(fragment, 1);
        assertEquals("launch " + B, host.lastCall);

        AppLaunchesFragment oneApp = (AppLaunchesFragment) load(AppLaunchesFragment.getInstance(A), 0);
        assertEquals(Collections.singletonList("Zebra"), rows(oneApp, R.id.list_item_applaunch_appname));
    }

    @Test
    public void appStatsChartsTheAverageDailyUsagePerWeekday() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.DECEMBER, 7, 10, 0); // a Monday: 4 s in all
        usage(A, day.getTimeInMillis(), 1000);
        usage(A, day.getTimeInMillis(), 3000);
        usage(B, day.getTimeInMillis(), 9000);
        day.add(Calendar.DAY_OF_YEAR, 7); // the next Monday: 2 s
        usage(A, day.getTimeInMillis(), 2000);
        day.add(Calendar.DAY_OF_YEAR, 1); // a Tuesday
        usage(A, day.getTimeInMillis(), 500);
        AppStatsFragment fragment = new AppStatsFragment();
        Bundle args = new Bundle();
        args.putString(AppStatsFragment.ARG_PACKAGENAME, A);
        fragment.setArguments(args);

        host.show(fragment);
        BarChart chart = fragment.getView().findViewById(R.id.chart_weekly_usage);
        await(() -> chart.getData() != null);
        BarData data = chart.getData();
        Map<String, Float> perWeekday = new HashMap<>();
        for (int i = 0; i < 7; i++) {
            assertEquals(i, data.getDataSets().get(0).getYVals().get(i).getXIndex());
            perWeekday.put(data.getXVals()[i], data.getDataSets().get(0).getYVals().get(i).getVal());
        }
        assertEquals(3000f, perWeekday.get("MON"), 0f);
        assertEquals(500f, perWeekday.get("TUE"), 0f);
        assertEquals(0f, perWeekday.get("SUN"), 0f);

        fragment.getView().findViewById(R.id.fab_add_rule).performClick();
        assertEquals("add rule " + A, host.lastCall);
    }

    @Test
    public void notificationListCountsPerAppAndOpensTheNotificationRuleWizard() throws Exception {
        notification(A, today + 1000);
        notification(A, today + 1000);
        notification(B, today + 1000);
        notification(B, now - 10 * 24 * 60 * MIN);
        NotificationListFragment fragment = new NotificationListFragment();
        int[] texts = {R.id.list_item_notificationreceov_notname, R.id.list_item_notificationreceov_counter};

        load(fragment, 0);
        List<String> rows = rows(fragment, texts);
        Collections.sort(rows);
        assertEquals(Arrays.asList("Mole|Notifications: 1", "Zebra|Notifications: 2"), rows);
        load(fragment, R.id.menu_appusages_filter_last_30days);
        rows = rows(fragment, texts);
        assertTrue(rows.toString(), rows.contains("Mole|Notifications: 2"));

        View row = row(fragment, rows.indexOf("Mole|Notifications: 2"));
        row.findViewById(R.id.list_item_notification_addrule_btn).performClick();
        assertWizardStarted(B, 4);
    }
}
