/*
 * Checks the statistics pages: the most used apps, the launches list, one app's weekly chart and
 * the notification counts. setUp installs three launcher apps whose labels sort opposite to their
 * package names, then clears the cached app list. Each test writes usages or notifications
 * straight into the provider and opens a page through tab. It switches menu items through pick or
 * load and reads rows back as joined strings. Clicks are checked through the intents they start,
 * either an app's screen or the add-rule wizard.
 */
package de.dfki.appdetox.ui.fragments;

import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import de.dfki.appdetox.LauncherApps;
import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics tabs of the main screen and of one app's screen. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentsTest {
    /**
     * Labels Zebra, Mole and Ant go to A, B and C, so sorting by name gives C, B, A.
     */
    private static final String A = "com.example.a", B = "com.example.b", C = "com.example.c";
    private static final long MIN = 60000;
    /**
     * Both are taken once per test instance; rows stamped today + 1000 are expected to count as
     * today, and rows from ten days before now only in the 30-day view.
     */
    private final long now = System.currentTimeMillis();
    private final long today = CalendarUtils.todayDate().getTimeInMillis();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppDetoxApplication.getPrivacyPolicyPersistence().saveUserHasAcceptedPrivacyPolicy();
        LauncherApps.install(A, "Zebra");
        LauncherApps.install(B, "Mole");
        LauncherApps.install(C, "Ant");
        // Clearing the static cache makes the next load list exactly the three apps installed
        // above.
        Field appsCache = Utils.class.getDeclaredField("mAppsCache"); // kept across tests otherwise
        appsCache.setAccessible(true);
        appsCache.set(null, null);
    }

    /**
     * Stores one launch with its duration in milliseconds; weekday and hour come from the local
     * calendar for the same instant, matching what the weekly chart groups by.
     */
    private void usage(String packageName, long timestamp, long duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        ContentValues values = new ContentValues();
        values.put("app_usage_packagename", packageName);
        values.put("app_usage_launch_timestamp", timestamp);
        values.put("app_usage_usage_duration", duration);
        values.put("app_usage_launch_dayofweek", calendar.get(Calendar.DAY_OF_WEEK));
        values.put("app_usage_launch_hourofday", calendar.get(Calendar.HOUR_OF_DAY));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AppDetoxContract.AppUsages.CONTENT_URI, values);
    }

    /**
     * Stores one received notification; all of them share the same key.
     */
    private void notification(String packageName, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("notification_packagename", packageName);
        values.put("notification_key", "key");
        values.put("notification_timestamp", timestamp);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AppDetoxContract.Notifications.CONTENT_URI, values);
    }

    /**
     * The adapter's cursor stays null until its first load is delivered.
     */
    private static Cursor cursor(ListFragment fragment) {
        return ((CursorAdapter) fragment.getListAdapter()).getCursor();
    }

    /**
     * Opens the main screen, or given a package name that app's screen, at the tab of this title,
     * and waits for its fragment to be resumed and, for a list, loaded.
     */
    private <T extends Fragment> T tab(String packageName, String title, Class<T> type) {
        // A null package opens the main screen; a package name opens that app's screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_PACKAGE_NAME, packageName);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Every tab whose title matches is selected in turn, so the last match stays current.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i);
            }
        }
        // The fragment is awaited by type and resumed state, since pages are created as the pager
        // settles.
        MainLooper.idleUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> type.isInstance(fragment) && fragment.isResumed()));
        T fragment = page(main, type);
        if (fragment instanceof ListFragment) {
            // List pages are also awaited until their first cursor arrives.
            MainLooper.idleUntil(() -> cursor((ListFragment) fragment) != null);
        }
        return fragment;
    }

    private String currentTab() {
        ViewPager pager = main.findViewById(R.id.pager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    /** Picks one of the shown tab's menu items from the toolbar. */
    private void pick(int menuItem) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The tab's menu items reach the toolbar later, so the item is awaited first.
        MainLooper.idleUntil(() -> toolbar.getMenu().findItem(menuItem) != null);
        toolbar.getMenu().performIdentifierAction(menuItem, 0);
    }

    /** Picks one of the list's menu items and waits for the new list. */
    private void load(ListFragment fragment, int menuItem) {
        // Completion is detected by the adapter holding a different cursor object, so the chosen
        // item must lead to a new cursor.
        Cursor before = cursor(fragment);
        pick(menuItem);
        MainLooper.idleUntil(() -> cursor(fragment) != before);
    }

    /** The list's rows, each as its texts joined by "|". */
    private static List<String> rows(ListFragment fragment, int... textIds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            View row = fragment.getListAdapter().getView(i, null, fragment.getListView());
            StringBuilder texts = new StringBuilder();
            for (int id : textIds) {
                // The separator goes only between texts, giving for example "Mole|Usage: 5
                // minutes|Launches: 1".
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
        // Passes the adapter's own row view and item id, as a real tap would.
        list.performItemClick(row(fragment, position), position, fragment.getListAdapter().getItemId(position));
    }

    private void assertAppScreenStarted(String packageName) {
        Intent app = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertEquals(packageName, app.getStringExtra(MainActivity.EXTRA_PACKAGE_NAME));
    }

    private void assertWizardStarted(String packageName, int mode) {
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard receives the package name under app_name; a missing mode reads as 0.
        assertEquals(packageName, wizard.getStringExtra("app_name"));
        assertEquals(mode, wizard.getIntExtra("mode", 0));
    }

    @Test
    public void mostUsedAppsListsEveryLauncherAppByTheChosenSortAndTime() throws Exception {
        // Zebra gets three 40-second launches today, 2 minutes in all; Mole gets three 10-minute
        // launches ten days ago, plus one 5-minute launch today.
        for (int i = 0; i < 3; i++) {
            usage(A, today + 1000, 40000);
            usage(B, now - 10 * 24 * 60 * MIN, 10 * MIN);
        }
        usage(B, today + 1000, 5 * MIN);
        // This package has no launcher entry and is left out even though it has the most usage.
        usage("com.example.notinlauncher", today + 1000, 60 * MIN);
        int[] texts = {R.id.list_item_app_name, R.id.list_item_app_total_usage, R.id.list_item_app_total_launches};

        MostUsedAppsFragment fragment = tab(null, "Most used", MostUsedAppsFragment.class);
        // SDK 35 shows the Android 11 notice over the list; the list data stays behind it.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.android11UnavailableContainer).getVisibility());
        // The default view counts today only and sorts by usage: Mole with 5 minutes, then Zebra
        // with 2, and Ant is still listed with no usage.
        assertEquals(Arrays.asList("Mole|Usage: 5 minutes|Launches: 1", "Zebra|Usage: 2 minutes|Launches: 3",
                "Ant|Usage: 0 minutes|Launches: 0"), rows(fragment, texts));
        load(fragment, R.id.menu_sort_app_usages_per_launches);
        assertEquals(Arrays.asList("Zebra", "Mole", "Ant"), rows(fragment, R.id.list_item_app_name));
        load(fragment, R.id.menu_appusages_filter_last_30days);
        // Over 30 days Mole adds its three old launches: 5 + 3 × 10 = 35 minutes and 4 launches,
        // still ahead of Zebra.
        assertEquals(Arrays.asList("Mole|Usage: 35 minutes|Launches: 4", "Zebra|Usage: 2 minutes|Launches: 3",
                "Ant|Usage: 0 minutes|Launches: 0"), rows(fragment, texts));
        load(fragment, R.id.menu_sort_app_usages_per_app);
        // Sorting per app orders by label, not by package name.
        assertEquals(Arrays.asList("Ant", "Mole", "Zebra"), rows(fragment, R.id.list_item_app_name));

        // Row 1 is Mole, so its app screen opens; row 2's add-rule button belongs to Zebra and
        // opens the wizard with mode 1.
        click(fragment, 1);
        assertAppScreenStarted(B);
        row(fragment, 2).findViewById(R.id.list_item_app_addrule_btn).performClick();
        assertWizardStarted(A, 1);
        // The recent apps item switches the pager to the Launches tab.
        pick(R.id.menu_recent_apps);
        assertEquals("Launches", currentTab());
    }

    @Test
    public void appLaunchesListsTheLaunchesOfTheChosenTimeAndApp() throws Exception {
        // Zebra 5 minutes ago for 65 s, Mole 30 minutes ago for 1 s, and Zebra two days ago, which
        // the default view leaves out.
        usage(A, now - 5 * MIN, 65000);
        usage(B, now - 30 * MIN, 1000);
        usage(A, now - 2 * 24 * 60 * MIN, 1000);

        AppLaunchesFragment fragment = tab(null, "Launches", AppLaunchesFragment.class);
        // Newest first, with durations written out: 65 s reads "1 minute 5 seconds".
        assertEquals(Arrays.asList("Zebra|used for 1 minute 5 seconds", "Mole|used for 1 second"),
                rows(fragment, R.id.list_item_applaunch_appname, R.id.list_item_applaunch_duration));
        load(fragment, R.id.menu_applaunches_limit_last_15min);
        // Only Zebra's launch falls within 15 minutes.
        assertEquals(Collections.singletonList("Zebra"), rows(fragment, R.id.list_item_applaunch_appname));
        load(fragment, R.id.menu_applaunches_limit_today);
        List<String> launchedToday = new ArrayList<>();
        // A launch stamped before today's value is not counted, so early in the day the expected
        // list shrinks; it is built from the same now and today the rows used.
        if (now - 5 * MIN >= today) launchedToday.add("Zebra");
        if (now - 30 * MIN >= today) launchedToday.add("Mole");
        assertEquals(launchedToday, rows(fragment, R.id.list_item_applaunch_appname));
        load(fragment, R.id.menu_applaunches_limit_last_hour);
        // In the last hour both rows show again, Zebra then Mole, so row 1 is Mole.
        click(fragment, 1);
        assertAppScreenStarted(B);

        AppLaunchesFragment oneApp = tab(A, "Launches", AppLaunchesFragment.class);
        // Zebra's own screen lists only its launches, and the two-day-old one is again outside the
        // default range.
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

        // On A's screen, A's two Mondays carry 4000 ms and 2000 ms, averaging 3000 ms; its one
        // Tuesday gives 500 ms, and B's usage is left out.
        AppStatsFragment fragment = tab(A, "Statistics", AppStatsFragment.class);
        BarChart chart = fragment.getView().findViewById(R.id.chart_weekly_usage);
        MainLooper.idleUntil(() -> chart.getData() != null);
        BarData data = chart.getData();
        Map<String, Float> perWeekday = new HashMap<>();
        for (int i = 0; i < 7; i++) {
            // Entries sit at x index 0 to 6 in order, so each value pairs with the weekday label
            // at the same index.
            assertEquals(i, data.getDataSets().get(0).getYVals().get(i).getXIndex());
            perWeekday.put(data.getXVals()[i], data.getDataSets().get(0).getYVals().get(i).getVal());
        }
        assertEquals(3000f, perWeekday.get("MON"), 0f);
        assertEquals(500f, perWeekday.get("TUE"), 0f);
        // A weekday without usage is charted as 0.
        assertEquals(0f, perWeekday.get("SUN"), 0f);
    }

    @Test
    public void notificationListCountsPerAppAndOpensTheNotificationRuleWizard() throws Exception {
        // Zebra gets two notifications today; Mole gets one today and one ten days ago.
        notification(A, today + 1000);
        notification(A, today + 1000);
        notification(B, today + 1000);
        notification(B, now - 10 * 24 * 60 * MIN);
        int[] texts = {R.id.list_item_notificationreceov_notname, R.id.list_item_notificationreceov_counter};

        NotificationListFragment fragment = tab(null, "Notifications", NotificationListFragment.class);
        List<String> rows = rows(fragment, texts);
        // Only the counts are checked here, so the rows are sorted to remove any dependence on
        // order.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Mole|Notifications: 1", "Zebra|Notifications: 2"), rows);
        // The 30-day range gives Mole both of its notifications.
        load(fragment, R.id.menu_appusages_filter_last_30days);
        rows = rows(fragment, texts);
        assertTrue(rows.toString(), rows.contains("Mole|Notifications: 2"));

        // rows was rebuilt unsorted, so its index equals the adapter position of Mole's row.
        View row = row(fragment, rows.indexOf("Mole|Notifications: 2"));
        row.findViewById(R.id.list_item_notification_addrule_btn).performClick();
        // The notification add-rule button opens the wizard for B with mode 4.
        assertWizardStarted(B, 4);
    }
}
