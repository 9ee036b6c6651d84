/*
 * Drives the second page of the main screen, which lists notification rules from
 * NotificationRuleDAO. It reuses the helpers of RulesFragmentTest to launch the main activity,
 * find the page fragment, build rows and read the private action mode. The steps run in order:
 * check the rows, open a detail, open a selection and close it by switching tabs, delete one rule
 * through the action mode, then start the wizard. Each step depends on the list state left by the
 * step before.
 */
package de.dfki.appdetox.ui.fragments;

import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.actionMode;
import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.launchMain;
import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.page;
import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.row;
import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.rule;
import static de.dfki.appdetox.ui.fragments.RulesFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.viewpager.widget.ViewPager;

import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.SnoozeUntilNextAppUsage;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.ui.activities.RuleDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification rules tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesFragmentTest {

    @Test
    public void listsOpensSelectsAndDeletesNotificationRules() throws Exception {
        // Both rules are stored before the activity starts, so the first load holds them; their
        // ids are later passed as item ids.
        long snooze = NotificationRuleDAO.insert(rule(new SnoozeUntilNextAppUsage(), "com.example.chat", "Chat"))._id;
        long block = NotificationRuleDAO.insert(rule(new ForbidEternally(), "com.example.news", "News"))._id;
        MainActivity main = launchMain();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals("Notification rules", pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        NotificationRulesFragment fragment = page(main, NotificationRulesFragment.class);
        // The page loads only once resumed, so both conditions are awaited.
        MainLooper.idleUntil(() -> fragment.isResumed() && fragment.getListAdapter().getCount() == 2);

        // SDK 35: the notice covers the list, which still holds the rules
        assertTrue(fragment.getView().findViewById(R.id.android11UnavailableContainer).isShown());
        assertFalse(fragment.getListView().isShown());
        View first = row(fragment, 0);
        assertEquals("Chat", text(first, R.id.list_item_rule_appname));
        assertEquals("Snooze until next use", text(first, R.id.list_item_rule_description));
        // Notification rule rows leave the violation count and pause button invisible, unlike rows
        // on the rules page.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.list_item_rule_violations_count).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.list_item_rule_pause_resume).getVisibility());
        assertEquals("Block always", text(row(fragment, 1), R.id.list_item_rule_description));

        ListView list = fragment.getListView();
        // Only position and id are used; the id selects the rule whose detail opens.
        list.performItemClick(null, 1, block);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(RuleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(block, detail.getLongExtra(RuleDetailActivity.EXTRA_RULE_ID, -1));
        // The mode extra tells the detail screen it shows a notification rule, not an app rule.
        assertEquals(RuleDetailActivity.NOT_RULE_MODE, detail.getIntExtra(RuleDetailActivity.EXTRA_MODE, -1));

        // a selection is closed when the user moves to the other tab
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, snooze);
        // A long press opens the action mode; with one notification rule selected, clone is still
        // hidden.
        assertFalse(actionMode(fragment).getMenu().findItem(R.id.menu_clone).isVisible());
        pager.setCurrentItem(0);
        // The page change is handled on the main looper, so the looper is drained before checking
        // that the selection ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(actionMode(fragment));
        assertFalse(list.isItemChecked(0));

        // Back on this page, a new long press is needed because the earlier selection was cleared.
        pager.setCurrentItem(1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, snooze);
        ActionMode mode = actionMode(fragment);
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Deletion only marks the rule: it stays in the store with a positive deleted value, and
        // the other rule is untouched.
        assertTrue(NotificationRuleDAO.getRule(snooze).deleted > 0);
        assertEquals(0, NotificationRuleDAO.getRule(block).deleted);
        // The list reloads and drops the marked rule.
        MainLooper.idleUntil(() -> fragment.getListAdapter().getCount() == 1);

        fragment.getView().findViewById(R.id.fab_add_rule).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The floating button starts the wizard with mode 3, whereas the rules page sends no mode
        // at all.
        assertEquals(3, wizard.getIntExtra("mode", -1));
    }
}
