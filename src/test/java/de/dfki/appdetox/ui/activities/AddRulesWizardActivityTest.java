/*
 * Drives the rule wizard end to end under Robolectric. Each test starts AddRulesWizardActivity
 * with an intent whose extras pick a mode, then walks its pages with the helpers below. Several
 * tests read the saved rows back from the content provider. Every helper that acts on a view then
 * waits on MainLooper, so the next lookup sees the page as that action left it. Rows are read in
 * _id order, so insertion order decides which row each assertion checks.
 */
package de.dfki.appdetox.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.dfki.appdetox.LauncherApps;
import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.ui.wizardpager.ui.AllowLaunchesPerTimeFragment;
import de.dfki.appdetox.ui.wizardpager.ui.AllowUsagePerStepsFragment;
import de.dfki.appdetox.ui.wizardpager.ui.AllowUsagePerTimeFragment;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidAtHoursFragment;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidMillisFromNowFragment;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidOnDaysFragment;
import de.dfki.appdetox.ui.wizardpager.ui.SelectMultipleAppsFragment;
import de.dfki.appdetox.ui.wizardpager.ui.SelectSingleRuleTypeFragment;
import de.dfki.appdetox.ui.wizardpager.ui.SelectSingleRuleTypeNotificationFragment;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AddRulesWizardActivityTest {
    /**
     * The two packages installed before each test; the apps page is expected to list exactly these
     * two.
     */
    private static final String APP_A = "com.example.alpha";
    private static final String APP_B = "com.example.beta";
    private Application app;

    /** Two launcher apps, as the apps page lists them. */
    @Before
    public void installLauncherApps() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{APP_A, APP_B}) {
            // The label is the text after the last dot, so com.example.alpha is installed as
            // "alpha" and com.example.beta as "beta".
            LauncherApps.install(pkg, pkg.substring(pkg.lastIndexOf('.') + 1));
        }
        // The cache refresh is asynchronous, so the next line waits until both packages are seen
        // as launcher apps before any wizard is built.
        Utils.asyncRefreshAppsCache();
        MainLooper.idleUntil(() -> Utils.isAppInLauncher(APP_A) && Utils.isAppInLauncher(APP_B));
    }

    private ActivityController<AddRulesWizardActivity> launch(Intent intent, Bundle savedState) {
        // The caller's intent is changed in place; the restore test relies on passing the same
        // intent twice.
        intent.setClass(app, AddRulesWizardActivity.class);
        ActivityController<AddRulesWizardActivity> controller = Robolectric.buildActivity(AddRulesWizardActivity.class, intent);
        // setup() runs the activity through create, start and resume; setup(Bundle) does the same
        // but restores from the given saved state, as a rebuild after process death would.
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        // An always-true condition is used throughout these helpers as a bare settle step after an
        // action.
        MainLooper.idleUntil(() -> true);
        return controller;
    }

    private AddRulesWizardActivity start(Intent intent) {
        return launch(intent, null).get();
    }

    /** The view of the wizard's page fragment of this type. */
    private static View page(AddRulesWizardActivity wizard, Class<? extends Fragment> type) {
        // Only a fragment of the given type that already has a view counts, so pages the pager has
        // not created yet are skipped; if none matches, the test fails with the page's class name.
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static ListView list(AddRulesWizardActivity wizard, Class<? extends Fragment> type) {
        // Each list-style page is assumed to hold its ListView under the platform id
        // android.R.id.list.
        return page(wizard, type).findViewById(android.R.id.list);
    }

    private static void click(ListView list, int position) {
        // A null view is passed because only the position and id matter to the list's click
        // handling, which also updates the list's checked state.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        MainLooper.idleUntil(() -> true);
    }

    private static int positionOf(ListView list, Object itemOrId) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches either the item or its id. Ids are boxed as Long, so callers pass rule type
            // ids cast to long: a boxed Integer never equals a Long.
            if (itemOrId.equals(list.getItemAtPosition(i)) || itemOrId.equals(list.getItemIdAtPosition(i))) return i;
        }
        throw new AssertionError(itemOrId + " not listed");
    }

    private static ListView apps(AddRulesWizardActivity wizard) {
        ListView list = list(wizard, SelectMultipleAppsFragment.class);
        // Waits for exactly the two installed apps and a visible list. A test that installs a
        // third app must wait on the count itself, as the restore-order test does.
        MainLooper.idleUntil(() -> list.getCount() == 2 && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View next(AddRulesWizardActivity wizard) {
        View next = wizard.findViewById(R.id.wizard_next_button);
        // Asserting that Next is enabled first makes a blocked step fail here, instead of leaving
        // the wizard silently on the same page.
        assertTrue(next.isEnabled());
        next.performClick();
        MainLooper.idleUntil(() -> true);
        return next;
    }

    /** Turns a picker as a user does: its value, then its change listener. */
    private static void pick(View page, int pickerId, int value) {
        NumberPicker picker = page.findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify its OnValueChangeListener, so the listener is
        // called by hand with the old and new values, as a user's scroll would trigger it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void check(View page, int radioId) {
        page.findViewById(radioId).performClick();
    }

    private static void time(View page, int pickerId, int hour, int minute) {
        TimePicker picker = page.findViewById(pickerId);
        // Sets hour and minute directly; the tests wait on the page afterwards rather than calling
        // any listener.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Review step reached: Finish saves and the wizard closes once saving ends. */
    private static void finish(AddRulesWizardActivity wizard) {
        next(wizard);
        // Saving ends asynchronously, so the wait is on isFinishing rather than on the click.
        MainLooper.idleUntil(wizard::isFinishing);
    }

    private List<DetoxRule> rows(Uri uri) {
        List<DetoxRule> rules = new ArrayList<>();
        // Sorting by "_id" returns rows in insertion order, which the index-based assertions
        // depend on.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) rules.add(RulesDAO.cursor2DetoxRule(c, false));
        }
        return rules;
    }

    @Test
    public void newAppRuleOfEachTypeForTwoApps() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives the shadow device a step counter sensor before the rule types are read and the
        // steps page is reached.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        int[] types = DetoxRule.getAvailableRulesTypeIdResources();
        // Five of the six types have their own settings branch below; the remaining one has no
        // settings page and is checked as ForbidEternally at the end.
        assertEquals(6, types.length);

        for (int type : types) {
            AddRulesWizardActivity wizard = start(new Intent());
            ListView apps = apps(wizard);
            // Both apps are chosen, so each type should produce one saved row per app.
            click(apps, positionOf(apps, APP_A));
            click(apps, positionOf(apps, APP_B));
            next(wizard);
            ListView ruleTypes = list(wizard, SelectSingleRuleTypeFragment.class);
            // Rule types are matched by id, and the cast to long lets the id match the list's Long
            // item ids.
            click(ruleTypes, positionOf(ruleTypes, (long) type));
            next(wizard);
            // Taken just before the settings page so it can bound the save time of the timed rule
            // from below.
            long before = Utils.getCurrentTime();

            if (type == ForbidMillisFromNow.getRuleTypeIdResource()) {
                View page = page(wizard, ForbidMillisFromNowFragment.class);
                // 1 day, 2 hours and 30 minutes come to 86,400,000 + 7,200,000 + 1,800,000 =
                // 95,400,000 ms, the offset subtracted from the stored end time below.
                pick(page, R.id.wpc_forbidmillisfromnow_np_days, 1);
                pick(page, R.id.wpc_forbidmillisfromnow_np_hours, 2);
                pick(page, R.id.wpc_forbidmillisfromnow_np_minutes, 30);
                MainLooper.idleUntil(() -> true);
                next(wizard);
            } else if (type == ForbidAtHoursOnDays.getRuleTypeIdResource()) {
                // Days come on a page before the hours; positions 0 and 2 are checked later as
                // Monday and Wednesday.
                ListView days = list(wizard, ForbidOnDaysFragment.class);
                click(days, 0);
                click(days, 2);
                next(wizard);
                View page = page(wizard, ForbidAtHoursFragment.class);
                time(page, R.id.rd_tp_from_hour, 22, 0);
                time(page, R.id.rd_tp_to_hour, 6, 30);
                // A 22:00 to 06:30 range ends after midnight, so the test waits until the page
                // shows its overnight end label before moving on.
                MainLooper.idleUntil(
                        () -> page.findViewById(R.id.rd_tb_end_at_overnight_label).getVisibility() == View.VISIBLE);
                next(wizard);
            } else if (type == AllowLaunchesPerTime.getRuleTypeIdResource()) {
                View page = page(wizard, AllowLaunchesPerTimeFragment.class);
                pick(page, R.id.wpc_allowlaunchespertime_np_launches, 5);
                // The radio click is followed by a settle step so the fragment records the
                // timeslot before Next reads it.
                check(page, R.id.wpc_allowlaunchespertime_rb_timeslot_day);
                MainLooper.idleUntil(() -> true);
                next(wizard);
            } else if (type == AllowUsagePerTime.getRuleTypeIdResource()) {
                View page = page(wizard, AllowUsagePerTimeFragment.class);
                // 1 hour 30 minutes is 90 × 60,000 = 5,400,000 ms, the usage time checked below.
                pick(page, R.id.wpc_allowusagepertime_np_hours, 1);
                pick(page, R.id.wpc_allowusagepertime_np_minutes, 30);
                check(page, R.id.wpc_allowusagepertime_rb_timeslot_week);
                MainLooper.idleUntil(() -> true);
                next(wizard);
            } else if (type == AllowUsagePerSteps.getRuleTypeIdResource()) {
                // The 100_15 preset is checked below as 100 required steps and 15,000 ms of use.
                check(page(wizard, AllowUsagePerStepsFragment.class), R.id.wpc_stepsrule_radio_100_15);
                MainLooper.idleUntil(() -> true);
                next(wizard);
            }
            // For the type with no settings page, the earlier Next already reached the review
            // step, so this is the only further click.
            finish(wizard);
            long after = Utils.getCurrentTime();

            List<DetoxRule> rules = new ArrayList<>();
            for (DetoxRule rule : rows(AppDetoxContract.Rules.CONTENT_URI)) {
                // Rows from earlier loop passes stay in the table within this test, so only rows
                // of the current type are counted.
                if (rule.getTypeIdResource() == type) rules.add(rule);
            }
            assertEquals(2, rules.size());
            // Rows come back in _id order, and the two apps are expected in the order they were
            // saved: alpha, then beta.
            assertEquals(Arrays.asList(APP_A, APP_B), Arrays.asList(rules.get(0).packageName, rules.get(1).packageName));
            for (DetoxRule rule : rules) {
                if (rule instanceof ForbidMillisFromNow) {
                    // Subtracting the chosen 95,400,000 ms span recovers the moment of saving,
                    // which must fall between the two clock readings taken around the wizard.
                    long span = ((ForbidMillisFromNow) rule).timestampEnd - 95_400_000L;
                    assertTrue(span >= before && span <= after);
                } else if (rule instanceof ForbidAtHoursOnDays) {
                    ForbidAtHoursOnDays r = (ForbidAtHoursOnDays) rule;
                    assertEquals(Arrays.asList(22, 0, 6, 30), Arrays.asList(r.hh1, r.mm1, r.hh2, r.mm2));
                    // Days are compared in Monday-to-Sunday order, so the clicks at list positions
                    // 0 and 2 must map to mo and we.
                    assertEquals(Arrays.asList(true, false, true, false, false, false, false),
                            Arrays.asList(r.mo, r.tu, r.we, r.th, r.fr, r.sa, r.su));
                } else if (rule instanceof AllowLaunchesPerTime) {
                    assertEquals(5, ((AllowLaunchesPerTime) rule).allowedNumberOfLaunches);
                    assertEquals(DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY, ((AllowLaunchesPerTime) rule).timeslotType);
                } else if (rule instanceof AllowUsagePerTime) {
                    assertEquals(5_400_000L, ((AllowUsagePerTime) rule).allowedUsageTime);
                    assertEquals(DetoxRule.TimeslotType.TIMESLOT_TYPE_WEEK, ((AllowUsagePerTime) rule).timeslotType);
                } else if (rule instanceof AllowUsagePerSteps) {
                    assertEquals(15_000L, ((AllowUsagePerSteps) rule).allowedUsageTime);
                    assertEquals(100L, ((AllowUsagePerSteps) rule).requiredUserSteps);
                } else {
                    assertTrue(rule instanceof ForbidEternally);
                }
            }
        }
    }

    @Test
    public void ruleForAGivenAppStartsWithThatAppChosen() {
        ActivityController<AddRulesWizardActivity> controller =
                launch(new Intent().putExtra("mode", 1).putExtra("app_name", APP_B), null);
        AddRulesWizardActivity wizard = controller.get();
        assertTrue(wizard.findViewById(R.id.wizard_next_button).isEnabled());
        ListView apps = apps(wizard);
        assertTrue(apps.isItemChecked(positionOf(apps, APP_B)));
        assertFalse(apps.isItemChecked(positionOf(apps, APP_A)));

        // an app installed meanwhile moves the rows when the wizard comes back: the same app stays chosen
        LauncherApps.install("com.example.aardvark", "aardvark");
        Utils.asyncRefreshAppsCache();
        MainLooper.idleUntil(() -> Utils.isAppInLauncher("com.example.aardvark"));
        // Pausing and resuming stands in for the user leaving the wizard and coming back, which
        // reloads the apps list.
        controller.pause().resume();
        MainLooper.idleUntil(() -> apps.getCount() == 3);
        // If the choice had been kept by row position, the shifted rows would now check the wrong
        // app; these two assertions pin the choice to the package.
        assertTrue(apps.isItemChecked(positionOf(apps, APP_B)));
        assertFalse(apps.isItemChecked(positionOf(apps, APP_A)));
    }

    @Test
    public void aWizardRestoredAfterItsProcessDiedSavesAgain() {
        Intent intent = new Intent().putExtra("mode", 1).putExtra("app_name", APP_B);
        ActivityController<AddRulesWizardActivity> controller = launch(intent, null);
        AddRulesWizardActivity wizard = controller.get();
        next(wizard);
        ListView ruleTypes = list(wizard, SelectSingleRuleTypeFragment.class);
        click(ruleTypes, positionOf(ruleTypes, (long) ForbidEternally.getRuleTypeIdResource()));
        next(wizard);
        wizard.findViewById(R.id.wizard_next_button).performClick(); // Finish: saving starts
        Bundle state = new Bundle();
        // Captures the state bundle after Finish was pressed, while saving is still under way.
        controller.saveInstanceState(state);

        // Android makes the activity and its fragments anew from the saved state
        AddRulesWizardActivity restored = launch(intent, state).get();
        // The rebuilt wizard must not close by itself; it stays on the review step, so finish()
        // presses Finish once more.
        assertFalse(restored.isFinishing());
        finish(restored);
        // The first instance is waited for as well, so its save has ended before the rows are
        // read.
        MainLooper.idleUntil(wizard::isFinishing);
        // Two rows for APP_B are expected: one from the first instance's save and one from the
        // restored instance's.
        assertEquals(Arrays.asList(APP_B, APP_B), rows(AppDetoxContract.Rules.CONTENT_URI).stream()
                .map(rule -> rule.packageName).collect(Collectors.toList()));
    }

    @Test
    public void cloneStartsWithTheRulesValuesAndSavesANewRule() {
        AllowLaunchesPerTime original = new AllowLaunchesPerTime(7, DetoxRule.TimeslotType.TIMESLOT_TYPE_WEEK);
        original.setApp(APP_A);
        // The inserted row's _id is what mode 2 reads back through the rule_id extra.
        long id = RulesDAO.insert(original)._id;

        AddRulesWizardActivity wizard = start(new Intent().putExtra("mode", 2).putExtra("rule_id", id));
        ListView apps = apps(wizard);
        // The only app clicked is APP_B, and exactly two rows are expected afterwards, so the
        // clone starts with no app chosen.
        click(apps, positionOf(apps, APP_B));
        next(wizard);
        ListView ruleTypes = list(wizard, SelectSingleRuleTypeFragment.class);
        // The clone starts with the original's rule type already checked, so Next can be pressed
        // without choosing one.
        assertTrue(ruleTypes.isItemChecked(positionOf(ruleTypes, (long) AllowLaunchesPerTime.getRuleTypeIdResource())));
        next(wizard);
        View page = page(wizard, AllowLaunchesPerTimeFragment.class);
        assertEquals(7, ((NumberPicker) page.findViewById(R.id.wpc_allowlaunchespertime_np_launches)).getValue());
        assertEquals(R.id.wpc_allowlaunchespertime_rb_timeslot_week,
                ((RadioGroup) page.findViewById(R.id.wpc_allowlaunchespertime_rg_timeslot)).getCheckedRadioButtonId());
        next(wizard);
        finish(wizard);

        List<DetoxRule> rules = rows(AppDetoxContract.Rules.CONTENT_URI);
        assertEquals(2, rules.size());
        // Index 1 is the copy, because the original was inserted first.
        AllowLaunchesPerTime copy = (AllowLaunchesPerTime) rules.get(1);
        assertEquals(Arrays.asList(APP_B, 7, DetoxRule.TimeslotType.TIMESLOT_TYPE_WEEK),
                Arrays.asList(copy.packageName, copy.allowedNumberOfLaunches, copy.timeslotType));

        // a steps rule: its preset is checked and the copy keeps 30 s per 100 steps
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        AllowUsagePerSteps steps = new AllowUsagePerSteps(30_000L, 100);
        steps.setApp(APP_A);
        wizard = start(new Intent().putExtra("mode", 2).putExtra("rule_id", RulesDAO.insert(steps)._id));
        apps = apps(wizard);
        click(apps, positionOf(apps, APP_A));
        next(wizard);
        // The two Next presses go from the apps page to the preselected type and then to the steps
        // page.
        next(wizard);
        assertEquals(R.id.wpc_stepsrule_radio_100_30, ((RadioGroup) page(wizard, AllowUsagePerStepsFragment.class)
                .findViewById(R.id.wpc_stepsrule_radio)).getCheckedRadioButtonId());
        next(wizard);
        finish(wizard);

        // Index 3 is the fourth row: the launches original, its copy, the steps original, then
        // this copy.
        AllowUsagePerSteps stepsCopy = (AllowUsagePerSteps) rows(AppDetoxContract.Rules.CONTENT_URI).get(3);
        assertEquals(Arrays.asList(APP_A, 30_000L, 100L),
                Arrays.asList(stepsCopy.packageName, stepsCopy.allowedUsageTime, stepsCopy.requiredUserSteps));
    }

    @Test
    public void notificationRulesAreStoredAsNotificationRules() {
        // Mode 3 builds the notification variant, whose type page is
        // SelectSingleRuleTypeNotificationFragment.
        AddRulesWizardActivity wizard = start(new Intent().putExtra("mode", 3));
        ListView apps = apps(wizard);
        click(apps, positionOf(apps, APP_A));
        next(wizard);
        ListView ruleTypes = list(wizard, SelectSingleRuleTypeNotificationFragment.class);
        click(ruleTypes, positionOf(ruleTypes, (long) ForbidEternally.getRuleTypeIdResource()));
        // back to the apps: changing them rebuilds the rule-type page, which still shows the choice
        wizard.findViewById(R.id.wizard_prev_button).performClick();
        apps = apps(wizard);
        // Clicking APP_A twice unchecks it and checks it again, so the choice changes but ends
        // where it began.
        click(apps, positionOf(apps, APP_A));
        click(apps, positionOf(apps, APP_A));
        next(wizard);
        ruleTypes = list(wizard, SelectSingleRuleTypeNotificationFragment.class);
        assertTrue(ruleTypes.isItemChecked(positionOf(ruleTypes, (long) ForbidEternally.getRuleTypeIdResource())));
        next(wizard);
        finish(wizard);

        // Mode 4 with app_name starts the notification wizard for one app, which skips choosing
        // apps.
        wizard = start(new Intent().putExtra("mode", 4).putExtra("app_name", APP_B));
        next(wizard);
        ruleTypes = list(wizard, SelectSingleRuleTypeNotificationFragment.class);
        click(ruleTypes, positionOf(ruleTypes, (long) ForbidEternally.getRuleTypeIdResource()));
        next(wizard);
        finish(wizard);

        List<DetoxRule> rules = rows(AppDetoxContract.NotificationRules.CONTENT_URI);
        assertEquals(Arrays.asList(APP_A, APP_B), Arrays.asList(rules.get(0).packageName, rules.get(1).packageName));
        assertTrue(rules.get(0) instanceof ForbidEternally && rules.get(1) instanceof ForbidEternally);
        // Both saves went to the notification rules table; the app rules table stays empty.
        assertEquals(0, rows(AppDetoxContract.Rules.CONTENT_URI).size());
    }

    @Test
    public void nextStaysDisabledUntilAnAppIsChosen() {
        AddRulesWizardActivity wizard = start(new Intent());
        View next = wizard.findViewById(R.id.wizard_next_button);
        ViewPager pager = wizard.findViewById(R.id.wizard_pager);
        assertFalse(next.isEnabled());
        // Before any app is chosen the pager offers only the apps page.
        assertEquals(1, pager.getAdapter().getCount());

        ListView apps = apps(wizard);
        click(apps, positionOf(apps, APP_A));
        assertTrue(next.isEnabled());
    }
}
