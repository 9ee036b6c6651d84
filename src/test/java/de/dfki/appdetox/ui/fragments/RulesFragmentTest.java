/*
 * Checks the first page of the main screen, the rules list, against rules written straight into
 * the provider. setUp stores an active rule with two breaks, a paused rule and a deleted one,
 * launches the main activity and waits for the two undeleted rows. The tests then read rows, sort
 * them, toggle pause and the show-pause-button setting, select and delete, and open the detail,
 * clone and wizard screens. The static helpers are also used by the notification rules, statistics
 * and settings tests.
 */
package de.dfki.appdetox.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.dfki.appdetox.MainLooper;
import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.ui.activities.RuleDetailActivity;
import de.dfki.appdetox.utils.AppDetoxApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules tab of the main screen, with rules put into the provider. */
@RunWith(RobolectricTestRunner.class)
public class RulesFragmentTest {
    private MainActivity main;
    private RulesFragment fragment;
    /**
     * Ids of the two rules that appear in the list, used as item ids and to read the rules back.
     */
    private long alpha;
    private long beta;

    /**
     * Sets package and app name on the given rule and returns that same object, so the call can
     * sit inside an insert.
     */
    static DetoxRule rule(DetoxRule rule, String packageName, String appName) {
        rule.packageName = packageName;
        rule.appName = appName;
        return rule;
    }

    /**
     * Records the privacy policy as accepted before building the activity, then drains the main
     * looper so work posted during setup has run.
     */
    static MainActivity launchMain() {
        AppDetoxApplication.getPrivacyPolicyPersistence().saveUserHasAcceptedPrivacyPolicy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the first fragment of the given type that the activity's fragment manager holds, and
     * fails the test when none is there.
     */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Reads the private mActionMode field of the fragment's own class by reflection; null means no
     * selection is open.
     */
    static ActionMode actionMode(Object fragment) throws Exception {
        java.lang.reflect.Field field = fragment.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(fragment);
    }

    /**
     * Builds a fresh row for the position; RulesFragment and NotificationRulesFragment are both
     * passed here, so both are PermissionsListFragments.
     */
    static View row(PermissionsListFragment fragment, int position) {
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        alpha = RulesDAO.insert(rule(new ForbidEternally(), "com.example.alpha", "Alpha"))._id;
        DetoxRule paused = rule(new AllowLaunchesPerTime(3, DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY), "com.example.beta", "Beta");
        paused.active = 0;
        beta = RulesDAO.insert(paused)._id;
        DetoxRule deleted = rule(new ForbidEternally(), "com.example.gone", "Gone");
        // A rule marked deleted stays in the store but must not appear, so the list settles at two
        // rows.
        deleted.deleted = 1;
        RulesDAO.insert(deleted);
        ContentValues ruleBreak = new ContentValues();
        ruleBreak.put("rule_id", alpha);
        ruleBreak.put("rule_break_timestamp", 1000L);
        // The same values inserted twice give Alpha two breaks, shown as "2 violations".
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().getContentResolver().insert(AppDetoxContract.RuleBreaks.CONTENT_URI, ruleBreak);
        }
        main = launchMain();
        fragment = page(main, RulesFragment.class);
        MainLooper.idleUntil(() -> fragment.getListAdapter().getCount() == 2);
    }

    @Test
    public void showsTheRulesWithCountsAndPauseStateBehindTheAndroid11Notice() throws Exception {
        // SDK 35: the notice covers the list, which still holds the rules
        assertEquals(View.VISIBLE, main.findViewById(R.id.android11UnavailableContainer).getVisibility());
        // Both the notice and the list are in the view tree; only the notice is shown, yet the
        // adapter still holds both rows.
        assertTrue(fragment.getView().findViewById(R.id.android11UnavailableContainer).isShown());
        assertFalse(fragment.getListView().isShown());

        View first = row(fragment, 0);
        assertEquals("Alpha", text(first, R.id.list_item_rule_appname));
        assertEquals("Forbid always", text(first, R.id.list_item_rule_description));
        assertEquals("2 violations", text(first, R.id.list_item_rule_violations_count));
        // Alpha is active, so its paused marker is invisible; Beta was stored with active 0 and
        // shows it.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.list_item_rule_deactivated).getVisibility());
        View second = row(fragment, 1);
        assertEquals("Beta", text(second, R.id.list_item_rule_appname));
        assertEquals("Limit launches", text(second, R.id.list_item_rule_description));
        assertEquals("0 violations", text(second, R.id.list_item_rule_violations_count));
        assertEquals(View.VISIBLE, second.findViewById(R.id.list_item_rule_deactivated).getVisibility());
        // the paused row greys its own copy of the rule type's icon, not the one other screens show
        Drawable greyIcon = ((TextView) second.findViewById(R.id.list_item_rule_description)).getCompoundDrawables()[0];
        // Different constant states prove the row greyed a separate, mutated drawable instead of
        // the shared one.
        assertNotSame(ContextCompat.getDrawable(main, R.drawable.ic_rule_allowlaunchespertime).getConstantState(),
                greyIcon.getConstantState());

        // sorted by rule type from the menu
        Menu menu = new PopupMenu(main, fragment.getView()).getMenu();
        // A PopupMenu supplies an empty Menu to inflate the fragment's options into; sorting per
        // app is the default.
        fragment.onCreateOptionsMenu(menu, main.getMenuInflater());
        assertTrue(menu.findItem(R.id.menu_sort_rules_per_app).isChecked());
        fragment.onOptionsItemSelected(menu.findItem(R.id.menu_sort_rules_per_rule));
        // Sorting by rule type puts Beta's row first; the wait checks the item id because the
        // count alone does not change.
        MainLooper.idleUntil(() -> fragment.getListAdapter().getCount() == 2 && fragment.getListAdapter().getItemId(0) == beta);

        // the "show pause button" setting hides the button of active rules
        assertEquals(View.VISIBLE, row(fragment, 1).findViewById(R.id.list_item_rule_pause_resume).getVisibility());
        // Row 1 is now the active Alpha. The setting is committed synchronously, and the looper is
        // drained so the change reaches the list before the row is rebuilt.
        main.getSharedPreferences("de.dfki.appdetox_settings", Context.MODE_PRIVATE).edit().putBoolean("show_pause_button", false).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, row(fragment, 1).findViewById(R.id.list_item_rule_pause_resume).getVisibility());
    }

    @Test
    public void pausesResumesAndDeletesThroughTheList() throws Exception {
        // Under the per-app sort, row 0 is the active Alpha, so the button pauses it; row 1 is the
        // paused Beta, so the button resumes it.
        row(fragment, 0).findViewById(R.id.list_item_rule_pause_resume).performClick();
        assertEquals(0, RulesDAO.getRule(alpha).active);
        row(fragment, 1).findViewById(R.id.list_item_rule_pause_resume).performClick();
        assertEquals(1, RulesDAO.getRule(beta).active);

        // long press and a second row: two selected, no clone; delete marks both
        ListView list = fragment.getListView();
        // A long press starts the action mode; while it is open, an item click toggles the row's
        // selection instead of opening the detail.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, alpha);
        list.performItemClick(null, 1, beta);
        ActionMode mode = actionMode(fragment);
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.menu_clone).isVisible());
        // Delete marks both selected rules and ends the action mode, after which the list reloads
        // empty.
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertTrue(RulesDAO.getRule(alpha).deleted > 0);
        assertTrue(RulesDAO.getRule(beta).deleted > 0);
        assertNull(actionMode(fragment));
        MainLooper.idleUntil(() -> fragment.getListAdapter().getCount() == 0);
    }

    @Test
    public void opensTheDetailTheCloneAndTheWizard() throws Exception {
        ListView list = fragment.getListView();
        // With no selection open, a click opens the detail of the clicked rule and leaves the row
        // unchecked.
        list.performItemClick(null, 1, beta);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(RuleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(beta, detail.getLongExtra(RuleDetailActivity.EXTRA_RULE_ID, -1));
        // APP_RULE_MODE here, where the notification page sends NOT_RULE_MODE.
        assertEquals(RuleDetailActivity.APP_RULE_MODE, detail.getIntExtra(RuleDetailActivity.EXTRA_MODE, -1));
        assertFalse(list.isItemChecked(1));

        // the icon starts the selection; one selected offers clone
        row(fragment, 0).findViewById(R.id.list_item_rule_icon).performClick();
        ActionMode mode = actionMode(fragment);
        assertTrue(mode.getMenu().findItem(R.id.menu_clone).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menu_clone, 0);
        Intent clone = shadowOf(main).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), clone.getComponent().getClassName());
        // Clone starts the wizard with mode 2 and the source rule's id; the source rule is left
        // undeleted.
        assertEquals(2, clone.getIntExtra("mode", -1));
        assertEquals(alpha, clone.getLongExtra(RuleDetailActivity.EXTRA_RULE_ID, -1));
        assertEquals(0, RulesDAO.getRule(alpha).deleted);

        fragment.getView().findViewById(R.id.fab_add_rule).performClick();
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The rules page starts the wizard without a mode extra.
        assertFalse(wizard.hasExtra("mode"));
    }
}
