/*
 * Shows the user's rules in a list loaded by a CursorLoader from the rules content URI, optionally
 * limited to the one package passed as an argument. From the list the user can sort, open, pause
 * or resume, select, delete or clone rules. onCreateLoader builds the query from
 * mRulesListSortOrder, so the sort menu restarts the loader to apply a new order. The selection
 * lives in the ListView's checked positions. A long click or icon click starts a contextual
 * ActionMode, tracked in mActionMode, whose destruction unchecks every row. The host activity must
 * implement RulesFragmentListener, and settings changes toggle the adapter's pause buttons.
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
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.ui.LoaderIds;
import de.dfki.appdetox.ui.activities.RuleDetailActivity;
import de.dfki.appdetox.ui.adapters.RulesAdapter;
import de.dfki.appdetox.ui.views.PermissionStatusView;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RulesFragment extends PermissionsListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SettingsPersistence.ChangeListener {
    /**
     * Only onCreateLoader reads these two values, to pick ORDER_BY_APP or ORDER_BY_RULE; any value
     * other than SORT_BY_RULE_TYPE sorts by app.
     */
    private final static int SORT_BY_APP_NAME = 1;
    private final static int SORT_BY_RULE_TYPE = 2;
    private static final String ARG_PACKAGENAME = "pname";
    private static final String STATE_SORT_BY_BUNDLE_EXTRA = "state_sort_by";

    private RulesAdapter mRulesAdapter;
    private ActionMode mActionMode;
    /**
     * Overwritten in onActivityCreated from saved state or from whether a package filter is set.
     */
    private int mRulesListSortOrder = SORT_BY_APP_NAME;
    /**
     * Set in onAttach; the add button and row clicks dereference it without a null check, so they
     * assume the fragment is attached.
     */
    private RulesFragmentListener mRulesCallback;
    /**
     * Created once in onCreate, which registers this fragment as its change listener; onDestroy
     * removes the listener again.
     */
    private SettingsPersistence mSettingsPersistence;


    /**
     * Implemented by the host activity, which receives rule ids taken from the list adapter.
     */
    public interface RulesFragmentListener {
        void onRuleClick(long ruleId, int mode);

        void onCloneRuleClick(long ruleId);

        void onAddRuleWizardClick();

        void onAttachedCallback(RulesFragment rulesFragment);
    }

    /**
     * A null or empty packageName both end up as "no filter", because getArgPackageName returns
     * null for either.
     */
    public static RulesFragment getInstance(String packageName) {
        RulesFragment fragment = new RulesFragment();

        Bundle args = new Bundle();

        args.putString(ARG_PACKAGENAME, packageName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null when there are no arguments, when the key is missing or when the value is
     * empty, so callers only need a null check.
     */
    private String getArgPackageName() {
        if (getArguments() != null) {
            String passedPackage = getArguments().getString(ARG_PACKAGENAME);

            if (passedPackage != null && !passedPackage.isEmpty()) {
                return getArguments().getString(ARG_PACKAGENAME);
            }
        }

        return null;
    }

    /**
     * Finishing the mode runs ChoiceListener.onDestroyActionMode, which unchecks all rows and
     * clears mActionMode.
     */
    public void hideActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The title is the count formatted into title_rules_selected. Clone is shown and enabled only
     * for exactly one selection, so selecting 2 rules hides it.
     */
    private void setupActionModeParameters(ActionMode mode, int selectionCount) {
        mode.setTitle(String.format(getResources().getString(R.string.title_rules_selected),
                selectionCount));

        MenuItem itemOptionsClone = mode.getMenu().findItem(R.id.menu_clone);

        // show clone menu item only if a single rule is selected
        if (selectionCount == 1) {
            itemOptionsClone.setVisible(true);
            itemOptionsClone.setEnabled(true);
        } else {
            itemOptionsClone.setVisible(false);
            itemOptionsClone.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist the sort order in the bundle.
        outState.putInt(STATE_SORT_BY_BUNDLE_EXTRA, mRulesListSortOrder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Multiple choice mode makes the ListView's checked positions the selection state read by
        // getSelectedItemIds and hasCheckedElement.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(this);
        // Rows take no focus, so clicks reach this fragment's item click listeners.
        getListView().setItemsCanFocus(false);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_rules, menu);

        MenuItem itemSubMenuSortBy = menu.findItem(R.id.menu_sort_rules);

        // With a package filter every row belongs to the same app, so the sort submenu is hidden
        // and disabled.
        if (getArgPackageName() != null) {
            itemSubMenuSortBy.setVisible(false);
            itemSubMenuSortBy.setEnabled(false);

        } else {
            itemSubMenuSortBy.setVisible(true);
            itemSubMenuSortBy.setEnabled(true);

            // check the last chosen radio button
            if (mRulesListSortOrder != SORT_BY_RULE_TYPE) {
                itemSubMenuSortBy.getSubMenu().findItem(R.id.menu_sort_rules_per_app).setChecked(
                        true);
            } else {
                itemSubMenuSortBy.getSubMenu().findItem(R.id.menu_sort_rules_per_rule).setChecked(
                        true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_sort_rules_per_app:
            // Picking the already checked entry does nothing, which avoids a needless reload.
            if (!item.isChecked()) {
                item.setChecked(true);

                // Update the list view with the new sort order.
                mRulesListSortOrder = SORT_BY_APP_NAME;
                // restartLoader, unlike initLoader, discards the running loader so that
                // onCreateLoader runs again with the new order.
                getLoaderManager().restartLoader(LoaderIds.RULES_LOADER, null, this);
            }
            return true;

        case R.id.menu_sort_rules_per_rule:
            if (!item.isChecked()) {
                item.setChecked(true);

                // Update the list view with the new sort order.
                mRulesListSortOrder = SORT_BY_RULE_TYPE;
                getLoaderManager().restartLoader(LoaderIds.RULES_LOADER, null, this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the previously serialized sort order.
        if (savedInstanceState != null) {
            mRulesListSortOrder = savedInstanceState.getInt(STATE_SORT_BY_BUNDLE_EXTRA,
                    SORT_BY_APP_NAME);
        } else {
            // If the rules were retrieved by a specific package name
            // (passed via argument) there is no need to repeat the app name,
            // so sort by rule type instead
            mRulesListSortOrder = getArgPackageName() != null ? SORT_BY_RULE_TYPE :
                    SORT_BY_APP_NAME;
        }

        setHasOptionsMenu(true);

        // This reads mSettingsPersistence, which relies on onCreate having run before
        // onActivityCreated.
        mRulesAdapter = new RulesAdapter(getActivity(), mOnRowItemClickListener, mSettingsPersistence.shouldShowPauseButton(), RulesAdapter.APP_RULES);
        setListAdapter(mRulesAdapter);
        // Keeps the list hidden until onLoadFinished delivers the first cursor.
        setListShown(false);
        getLoaderManager().initLoader(LoaderIds.RULES_LOADER, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a single settings instance and listener registration for the
        // fragment.
        if (mSettingsPersistence == null) {
            mSettingsPersistence = new SettingsPersistenceImpl(AppDetoxApplication.getAppContext());
            mSettingsPersistence.setChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_rules, container, false);
        // The list with its permission notice (PermissionsListFragment) goes under the add button.
        ((ViewGroup) inflatedView).addView(super.onCreateView(inflater, container, savedInstanceState), 0);

        FloatingActionButton fab = (FloatingActionButton) inflatedView.findViewById(R.id.fab_add_rule);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a rule is delegated entirely to the host activity.
                mRulesCallback.onAddRuleWizardClick();
            }
        });
        return inflatedView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSettingsPersistence.setChangeListener(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // make sure that this fragment is used within the
        // callback implementing activity
        try {
            // A failing cast is rethrown with a readable message. onAttachedCallback hands the
            // host a reference to this fragment.
            mRulesCallback = (RulesFragmentListener) activity;
            mRulesCallback.onAttachedCallback(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRuleClickListener");
        }
    }

    @Override
    public Set<PermissionStatusView.PermissionsScope> getPermissionsScopes() {
        // Only the APP permission scope applies to this list.
        Set<PermissionStatusView.PermissionsScope> permissionScopes = new HashSet<PermissionStatusView.PermissionsScope>();
        permissionScopes.add(PermissionStatusView.PermissionsScope.APP);

        return permissionScopes;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = AppDetoxContract.Rules.ORDER_BY_APP;

        if (mRulesListSortOrder == SORT_BY_RULE_TYPE) {
            sortOrder = AppDetoxContract.Rules.ORDER_BY_RULE;
        }

        String[] projection = { "_id", "rule_packagename", "rule_appname",
                "rule_type", "rule_active", "violations_count" };

        // Rules flagged as deleted or whose app is gone are excluded. The package filter adds a
        // bound argument rather than concatenating the name.
        SelectionBuilder selection = new SelectionBuilder().where("rule_deleted = 0")
                .where("rule_app_gone = 0");

        String packageName = getArgPackageName();
        if (packageName != null) {
            selection.where("rule_packagename = ?", packageName);
        }

        // Hides the list again while a reload, such as a sort change, is in progress.
        setListShown(false);

        return new CursorLoader(getActivity(), AppDetoxContract.Rules.CONTENT_URI, projection,
                selection.getSelection(), selection.getSelectionArgs(), sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Setting the notification URI means a notifyChange on Rules.CONTENT_URI makes the loader
        // reload, for example after pausing or deleting rules.
        data.setNotificationUri(getActivity().getContentResolver(), AppDetoxContract.Rules.CONTENT_URI);
        mRulesAdapter.swapCursor(data);

        // Animate only when visible to the user; otherwise show the list at once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // Check if there is a selected item, if so, restart the action bar with the list of
        // currently selected items.
        SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();

        boolean isAnyItemChecked = false;
        // The array can hold false entries for unchecked positions, so its size alone does not
        // prove a selection. The loop stops at the first true value.
        for (int i = 0; i < checkedItemPositions.size() && !isAnyItemChecked; i++) {
            isAnyItemChecked = checkedItemPositions.valueAt(i);
        }
        if (isAnyItemChecked && mActionMode == null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ChoiceListener());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mRulesAdapter.swapCursor(null);
    }

    /**
     * Walks adapter positions from 0 to getCount()-1 and collects getItemId for each checked one.
     * For example, checked positions 0 and 2 holding ids 7 and 9 give {7, 9}.
     */
    private long[] getSelectedItemIds() {

        SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        ListAdapter listAdapter = getListAdapter();

        List<Long> selectedIds = new LinkedList<>();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (checkedItemPositions.get(i)) {
                selectedIds.add(listAdapter.getItemId(i));
            }
        }

        long[] selectedIdsArray = new long[selectedIds.size()];

        int j = 0;
        for (Long id : selectedIds) {
            selectedIdsArray[j] = id;
            ++j;
        }

        return selectedIdsArray;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In multiple choice mode the ListView toggles the clicked row's check before calling this
        // listener, so hasCheckedElement already reflects this click.
        if (hasCheckedElement()) {
            if (mActionMode != null) {
                setupActionModeParameters(mActionMode, getSelectedItemIds().length);
            } else {
                // outside of action mode a click opens the rule instead of selecting it
                getListView().setItemChecked(position, false);
                if (position >= 0) {
                    mRulesCallback.onRuleClick(id, RuleDetailActivity.APP_RULE_MODE);
                }
            }
        } else {
            // The click unchecked the last selected row, so the action mode ends.
            if (mActionMode != null) {
                mActionMode.finish();
            }
        }
    }

    /**
     * Uses the same early-exit scan as onLoadFinished.
     */
    private boolean hasCheckedElement() {
        SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        boolean isAnyItemChecked = false;
        for (int i = 0; i < checkedItemPositions.size() && !isAnyItemChecked; i++) {
            isAnyItemChecked = checkedItemPositions.valueAt(i);
        }
        return isAnyItemChecked;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        handleLongClickOrIconClick(position);
        // Returning true consumes the long click, so no item click follows it.
        return true;
    }

    private void handleLongClickOrIconClick(int position) {
        // A first selection checks the row and starts the action mode. With no checked row but an
        // existing mode, nothing changes.
        if (!hasCheckedElement()) {
            if (mActionMode == null) {
                // set selection for the item to be highlighted
                getListView().setItemChecked(position, true);

                mActionMode = ((AppCompatActivity) getActivity())
                        .startSupportActionMode(new ChoiceListener());
            }
        } else {
            // Within an active selection the row is toggled, the title and clone item are
            // refreshed, and the mode ends once nothing is checked.
            getListView().setItemChecked(position, !getListView().isItemChecked(position));
            if (mActionMode != null) {
                setupActionModeParameters(mActionMode, getSelectedItemIds().length);
                if (!hasCheckedElement()) {
                    mActionMode.finish();
                }
            }
        }
    }

    /**
     * Row-level buttons from the adapter. The pause button writes the inverse of the row's current
     * active flag for that row id. The icon behaves like a long click.
     */
    private RulesAdapter.OnRowItemClickListener mOnRowItemClickListener = new RulesAdapter.OnRowItemClickListener() {

        @Override
        public void onPauseResumeButtonClick(int position, boolean isActive) {
            RulesDAO.setActive(mRulesAdapter.getItemId(position), !isActive);
        }

        @Override
        public void onIconClick(int position) {
            handleLongClickOrIconClick(position);
        }
    };

    /**
     * Contextual action mode for deleting or cloning the selected rules. Deselects all list
     * items when the action mode is destroyed.
     */
    private class ChoiceListener implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Assigned here as well, so mActionMode already points at the mode while it is being
            // created.
            mActionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fragment_rules_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Recomputes the title and clone visibility from the current selection.
            setupActionModeParameters(mode, getSelectedItemIds().length);

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            long[] selectedItems;
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Ids are read before finish(), because finishing unchecks every row and would
                    // leave nothing to delete.
                    selectedItems = getSelectedItemIds();
                    RulesDAO.setDeleted(selectedItems);
                    mode.finish();
                    return true;

                case R.id.menu_clone:
                    // Likewise read before finish(). Cloning happens only when exactly one id was
                    // selected.
                    selectedItems = getSelectedItemIds();
                    mode.finish();
                    if (selectedItems.length == 1) {
                        mRulesCallback.onCloneRuleClick(selectedItems[0]);
                    }
                    return true;

                default:
                    return false;

            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // unselect all list items
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                getListView().setItemChecked(i, false);
            }
            // Only the mode this fragment currently tracks clears the reference, so destroying an
            // older mode does not drop a newer one.
            if (mode == mActionMode) {
                mActionMode = null;
            }
        }

    }

    @Override
    public void onSettingsValueChanged(String key) {
        // Only the pause button setting affects this list; other keys are ignored.
        if (key.equals("show_pause_button")) {
            mRulesAdapter.setIsPauseButtonVisible(mSettingsPersistence.shouldShowPauseButton());
        }

    }
}
