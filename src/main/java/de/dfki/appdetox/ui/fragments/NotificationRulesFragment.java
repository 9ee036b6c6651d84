/*
 * Shows the notification rules as a multi-choice list with an add button above it. A CursorLoader
 * fills a RulesAdapter with rules that are not deleted and whose app is still present. The host
 * activity must implement NotificationRulesCallback, which receives this fragment on attach, rule
 * clicks and add-button clicks. A long press or a row icon click checks a row and starts a support
 * action mode; while it is open, taps toggle rows, ChoiceListener keeps the title count current,
 * and delete marks the checked rules deleted. The settings listener registered in onCreate keeps
 * the pause button visibility current until onDestroy clears it.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.ui.activities.RuleDetailActivity;
import de.dfki.appdetox.ui.adapters.RulesAdapter;
import de.dfki.appdetox.ui.views.PermissionStatusView;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NotificationRulesFragment extends PermissionsListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SettingsPersistence.ChangeListener {


    public interface NotificationRulesCallback {
        void onRuleClick(long ruleId, int mode);

        void onAddNotificationRuleWizardClick();

        void onNotificationListAttachedCallback(NotificationRulesFragment fragment);
    }

    /**
     * Argument key under which getInstance stores the package name.
     */
    private static final String ARG_PACKAGENAME_NOTRULES = "pname";
    /**
     * Non-null only while a selection action mode is open: it is set when the mode is created and
     * cleared in onDestroyActionMode.
     */
    private ActionMode mActionMode;
    private NotificationRulesCallback mNotificationRulesCallback;
    private RulesAdapter mRulesAdapter;
    /**
     * The pause/resume button writes the inverted active flag directly through
     * NotificationRuleDAO, looking the rule id up from the row position; the adapter itself is not
     * changed here.
     */
    private RulesAdapter.OnRowItemClickListener mOnRowItemClickListener = new RulesAdapter.OnRowItemClickListener() {
        @Override
        public void onPauseResumeButtonClick(int rulePosition, boolean isRuleActive) {
            long ruleId = mRulesAdapter.getItemId(rulePosition);
            NotificationRuleDAO.setActive(ruleId, !isRuleActive);
        }

        @Override
        public void onIconClick(int rulePosition) {
            handleLongClickOrIconClick(rulePosition);
        }
    };
    private SettingsPersistence mSettingsPersistence;

    public static NotificationRulesFragment getInstance(String pname) {
        NotificationRulesFragment fragment = new NotificationRulesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGENAME_NOTRULES, pname);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Closes the action mode, if one is open, as RulesFragment does when the host changes page.
     */
    public void hideActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multiple choice mode makes the ListView keep the checked positions that
        // hasCheckedElement and getSelectedItemIds read, and it toggles a row's check on a plain
        // tap before onItemClick runs.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(this);
        // With row items not focusable, taps on a row reach the list's click and long-click
        // listeners.
        getListView().setItemsCanFocus(false);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreate, so mSettingsPersistence already exists and supplies the
        // initial pause button visibility.
        mRulesAdapter = new RulesAdapter(
                getActivity(),
                mOnRowItemClickListener,
                mSettingsPersistence.shouldShowPauseButton(),
                RulesAdapter.NOT_RULES
        );
        setListAdapter(mRulesAdapter);

        // The list stays hidden behind the progress view until onLoadFinished shows it.
        setListShown(false);
        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the callback, and it is handed this fragment right away, so
            // it can call methods such as hideActionMode later.
            mNotificationRulesCallback = (NotificationRulesCallback) activity;
            mNotificationRulesCallback.onNotificationListAttachedCallback(this);
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the host activity.
            throw new ClassCastException(activity.toString() + " must implement NotificationRulesCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings object and listener are created once per fragment object;
        // onSettingsValueChanged gets the changes, and onDestroy unregisters the listener.
        if (mSettingsPersistence == null) {
            mSettingsPersistence = new SettingsPersistenceImpl(AppDetoxApplication.getAppContext());
            mSettingsPersistence.setChangeListener(this);
        }
    }

    /**
     * Puts the current selection count into the action mode title and hides and disables the clone
     * item, which this list never offers.
     */
    private void setupActionModeParameters(ActionMode mode, int selectionCount) {
        mode.setTitle(
                String.format(getResources().getString(R.string.title_rules_selected), selectionCount)
        );
        MenuItem cloneItem = mode.getMenu().findItem(R.id.menu_clone);
        cloneItem.setVisible(false);
        cloneItem.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rules, container, false);
        // The list with its permission notice (PermissionsListFragment) goes under the add button.
        ((ViewGroup) v).addView(super.onCreateView(inflater, container, savedInstanceState), 0);

        FloatingActionButton btnAddRule = (FloatingActionButton) v.findViewById(R.id.fab_add_rule);
        btnAddRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNotificationRulesCallback.onAddNotificationRuleWizardClick();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSettingsPersistence.setChangeListener(null);
    }

    @Override
    public Set<PermissionStatusView.PermissionsScope> getPermissionsScopes() {
        // The permission notice covers both the app scope and the notification scope.
        HashSet<PermissionStatusView.PermissionsScope> scopesToDisplay = new HashSet<>();
        scopesToDisplay.add(PermissionStatusView.PermissionsScope.APP);
        scopesToDisplay.add(PermissionStatusView.PermissionsScope.NOTIFICATION);
        return scopesToDisplay;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The _id column supplies the row ids that the adapter's getItemId returns for clicks,
        // pause toggles and deletion.
        String[] projection =
                new String[] { "_id",
                        "rule_packagename",
                        "rule_appname",
                        "rule_type",
                        "rule_active" };

        // Rules flagged deleted, as the delete action does, and rules whose app is gone are left
        // out.
        String selection = new SelectionBuilder()
                .where("rule_deleted = 0")
                .where("rule_app_gone = 0")
                .getSelection();
        setListShown(false);

        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                AppDetoxContract.NotificationRules.CONTENT_URI,
                projection,
                selection,
                null,
                null);
        return cursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With the notification URI set on the cursor, changes reported for the notification rules
        // URI make the loader deliver a fresh cursor.
        data.setNotificationUri(getActivity().getContentResolver(), AppDetoxContract.NotificationRules.CONTENT_URI);
        mRulesAdapter.swapCursor(data);

        // The list fades in only when the fragment is resumed; before that it is shown without
        // animation.
        if (this.isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        boolean hasCheckedElement = false;
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        for (int i = 0; i < checkedPositions.size() && !hasCheckedElement; ++i) {
            hasCheckedElement = checkedPositions.valueAt(i);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the adapter's cursor keeps it from using a cursor the loader is about to
        // release.
        mRulesAdapter.swapCursor(null);
    }

    /**
     * Walks every adapter position and collects the ids of the checked ones in position order,
     * returning an empty array when none are checked. For example, if positions 0 and 2 with ids 7
     * and 12 are checked, the result is {7, 12}.
     */
    private long[] getSelectedItemIds() {
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        ListAdapter adapter = getListAdapter();
        List<Long> selectedRowIds = new LinkedList<>();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (checkedPositions.get(i)) {
                long rowId = adapter.getItemId(i);
                selectedRowIds.add(rowId);
            }
        }

        // The ids are copied into a primitive array, the form NotificationRuleDAO.setDeleted
        // receives.
        long result[] = new long[selectedRowIds.size()];
        int i = 0;
        for (long id : selectedRowIds) {
            result[i] = id;
            i ++;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap has already toggled this row's check. With a mode open, only the count is
        // updated. Without one, any check can only come from this tap, because ending a mode
        // unchecks every row. So the tap is undone and the rule opens. If nothing is checked, the
        // tap cleared the last selected row and the mode closes. For example, with two rows
        // selected, tapping one sets the title to 1, and tapping the other ends the mode.
        if (hasCheckedElement()) {
            if (mActionMode != null) {
                setupActionModeParameters(mActionMode, getSelectedItemIds().length);
            } else {
                // not in selection mode: undo the check made by the click and open the rule
                getListView().setItemChecked(position, false);
                if (position >= 0) {
                    mNotificationRulesCallback.onRuleClick(id, RuleDetailActivity.NOT_RULE_MODE);
                }
            }
        } else {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        handleLongClickOrIconClick(position);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Stops at the first true value. Checking size alone is not enough, because SparseBooleanArray
     * can keep false entries for rows that were unchecked.
     */
    private boolean hasCheckedElement() {
        boolean hasCheckedElement = false;
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        for (int i = 0; i < checkedPositions.size() && !hasCheckedElement; ++i) {
            hasCheckedElement = checkedPositions.valueAt(i);
        }
        return hasCheckedElement;
    }

    /**
     * With nothing checked and no mode open, checks the row and starts the action mode, whose
     * prepare step sets the title count to 1. Otherwise it toggles the row, refreshes the count,
     * and ends the mode once no row is checked. For example, long-pressing the only checked row
     * unchecks it and closes the mode.
     */
    private void handleLongClickOrIconClick(int position) {
        if (!hasCheckedElement()) {
            if (mActionMode == null) {
                getListView().setItemChecked(position, true);
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ChoiceListener());
            }
        } else {
            getListView().setItemChecked(position, !getListView().isItemChecked(position));
            if (mActionMode != null) {
                setupActionModeParameters(mActionMode, getSelectedItemIds().length);

                if (!hasCheckedElement()) {
                    mActionMode.finish();
                }
            }

        }
    }

    private class ChoiceListener implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Assigning the mode here sets the field as soon as the mode exists, before
            // startSupportActionMode returns its result.
            mActionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_rules_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each prepare pass refreshes the title count and hides the clone item again.
            setupActionModeParameters(mode, getSelectedItemIds().length);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // The selected rules are only marked deleted, and the loader's selection then
                    // leaves them out. Finishing the mode clears the checks.
                    NotificationRuleDAO.setDeleted(getSelectedItemIds());
                    mode.finish();
                    break;

                default:
                    // Any other menu item is reported as not handled.
                    return false;

            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // uncheck all selected rules in listview
            for (int i = 0; i < getListAdapter().getCount(); ++i) {
                getListView().setItemChecked(i, false);
            }

            // The field is cleared only when the destroyed mode is the current one, so a newer
            // mode is not dropped.
            if (mode == mActionMode) {
                mActionMode = null;
            }

        }

    }

    @Override
    public void onSettingsValueChanged(String key) {
        // Only the pause button setting matters here; the adapter shows or hides the button on
        // every row.
        if (key.equals("show_pause_button")) {
            mRulesAdapter.setIsPauseButtonVisible(mSettingsPersistence.shouldShowPauseButton());
        }
    }
}
