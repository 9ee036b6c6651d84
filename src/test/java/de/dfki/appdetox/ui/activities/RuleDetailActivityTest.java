/*
 * Tests the rule detail screen against rules inserted directly through the DAOs. Each test opens
 * RuleDetailActivity with a rule id and a mode, then reads its text views, its detail rows and the
 * visibility of its menu items. The menu helper runs the activity's own create and prepare
 * callbacks on a fresh menu, so item visibility follows the rule's stored state. App-rule and
 * notification-rule modes read from different DAOs, and the assertions check which actions each
 * mode offers.
 */
package de.dfki.appdetox.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.SnoozeUntilNextAppUsage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleDetailActivityTest {
    private static RuleDetailActivity open(long ruleId, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RuleDetailActivity.class)
                .putExtra(RuleDetailActivity.EXTRA_RULE_ID, ruleId).putExtra(RuleDetailActivity.EXTRA_MODE, mode);
        RuleDetailActivity activity = Robolectric.buildActivity(RuleDetailActivity.class, intent).setup().get();
        // Runs queued main-looper work so loading the rule and filling the views has finished
        // before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(RuleDetailActivity activity, int id) {
        // Looks up the id from the window's decor view, so any view in the activity's layout can
        // be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static Menu menu(RuleDetailActivity activity) {
        // A PopupMenu supplies an empty Menu to pass through the activity's menu callbacks, since
        // the activity's own options menu is not opened here.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Visibility is decided in onPrepareOptionsMenu, so both callbacks run in the order the
        // framework uses.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertMenu(RuleDetailActivity activity, boolean activate, boolean pause, boolean delete) {
        Menu menu = menu(activity);
        assertEquals(activate, menu.findItem(R.id.menu_activate).isVisible());
        assertEquals(pause, menu.findItem(R.id.menu_deactivate).isVisible());
        assertEquals(delete, menu.findItem(R.id.menu_delete).isVisible());
    }

    @Test
    public void showsAPlainRuleAndOneWithItsRemainingLaunches() {
        // One rule type with no live data and one with a launch budget; only the second gets an
        // extra detail row.
        DetoxRule[] rules = {new ForbidEternally(), new AllowLaunchesPerTime(5, DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY, 0, 2)};
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.rule_names_array);
        for (DetoxRule rule : rules) {
            rule.packageName = "com.example.app";
            rule.appName = "Example";
            RuleDetailActivity activity = open(RulesDAO.insert(rule)._id, RuleDetailActivity.APP_RULE_MODE);
            // The class name serves as the assertion message, so a failure shows which rule type
            // broke.
            String type = rule.getClass().getSimpleName();

            assertEquals(type, "Example", text(activity, R.id.tv_app_name));
            // The shown name is expected from rule_names_array at the rule's UI position.
            assertEquals(type, names[rule.getTypeUIPositionResource()], text(activity, R.id.tv_rule_name));
            assertEquals(type, "Violations: 0", text(activity, R.id.tv_rule_violated_times));
            assertTrue(type, text(activity, R.id.tv_rule_created_on).startsWith("Created at "));
            ViewGroup details = activity.findViewById(R.id.rule_details_list);
            List<Pair<String, String>> attributes = rule.getSpecificAttributes();
            boolean remaining = rule instanceof AllowLaunchesPerTime;
            // One row per specific attribute, plus one more for a launch rule that shows the
            // launches remaining.
            assertEquals(type, attributes.size() + (remaining ? 1 : 0), details.getChildCount());
            for (int i = 0; i < attributes.size(); i++) {
                assertEquals(type, attributes.get(i).first, text(details.getChildAt(i), android.R.id.text1));
                assertEquals(type, attributes.get(i).second, text(details.getChildAt(i), android.R.id.text2));
            }
            if (remaining) {
                // The remaining-launches row comes right after the attribute rows, at index
                // attributes.size().
                assertEquals(type, "3 launches remaining today",
                        text(details.getChildAt(attributes.size()), android.R.id.text2));
            }
        }
    }

    @Test
    public void itsMenuPausesActivatesAndDeletesAndItsButtonClones() {
        DetoxRule rule = new ForbidEternally();
        rule.packageName = "com.example.app";
        long id = RulesDAO.insert(rule)._id;

        RuleDetailActivity activity = open(id, RuleDetailActivity.APP_RULE_MODE);
        // An active rule offers pause and delete but not activate.
        assertMenu(activity, false, true, true);
        shadowOf(activity).clickMenuItem(R.id.menu_deactivate);
        assertEquals(0, RulesDAO.getRule(id).active);
        // Pausing stores active as 0 and closes the screen, so the rule is reopened to check the
        // next state.
        assertTrue(activity.isFinishing());

        activity = open(id, RuleDetailActivity.APP_RULE_MODE);
        assertMenu(activity, true, false, true);
        shadowOf(activity).clickMenuItem(R.id.menu_activate);
        assertEquals(1, RulesDAO.getRule(id).active);

        activity = open(id, RuleDetailActivity.APP_RULE_MODE);
        activity.findViewById(R.id.fab_clone_rule).performClick();
        Intent clone = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), clone.getComponent().getClassName());
        assertEquals(2, clone.getIntExtra("mode", -1));
        // The clone intent carries the rule id under RuleDetailActivity.EXTRA_RULE_ID, together
        // with mode 2.
        assertEquals(id, clone.getLongExtra(RuleDetailActivity.EXTRA_RULE_ID, -1));

        activity = open(id, RuleDetailActivity.APP_RULE_MODE);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // Deleting sets the deleted field above zero rather than removing the row, so getRule
        // still finds it.
        assertTrue(RulesDAO.getRule(id).deleted > 0);
        activity = open(id, RuleDetailActivity.APP_RULE_MODE);
        // A deleted rule offers no actions, and its screen shows the deletion time instead.
        assertMenu(activity, false, false, false);
        assertTrue(text(activity, R.id.tv_rule_deleted_on).startsWith("Deleted at "));
    }

    @Test
    public void notificationRulesShowTheirNameAndOnlyDelete() {
        DetoxRule rule = new SnoozeUntilNextAppUsage();
        rule.packageName = "com.example.chat";
        rule.appName = "Chat";
        // Notification rules are inserted through NotificationRuleDAO and opened in NOT_RULE_MODE,
        // which reads them from there.
        long id = NotificationRuleDAO.insert(rule)._id;

        RuleDetailActivity activity = open(id, RuleDetailActivity.NOT_RULE_MODE);
        assertEquals("Chat", text(activity, R.id.tv_app_name));
        assertEquals("Snooze until next use", text(activity, R.id.tv_rule_name));
        // Notification rules show no violation count and no clone button, and their menu offers
        // only delete.
        assertFalse(activity.findViewById(R.id.tv_rule_violated_times).isShown());
        assertFalse(activity.findViewById(R.id.fab_clone_rule).isShown());
        assertMenu(activity, false, false, true);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        assertTrue(NotificationRuleDAO.getRule(id).deleted > 0);
    }
}
