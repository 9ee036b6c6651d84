/*
 * Lets the user pick several launcher apps on a wizard page and keeps that choice in a
 * SelectMultipleAppsPage model. The lifecycle sets things up in order: onCreateView finds the list
 * and progress bar, onViewCreated turns on multiple choice, and onActivityCreated attaches the
 * adapter, all before onResume starts the loader. AppsInLauncherLoader gathers and sorts launcher
 * package names off the main thread. onLoadFinished fills the adapter and re-checks rows whose
 * package names the model already holds. Every click rebuilds the whole selection from the list's
 * checked positions and writes it back to the model.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.views.CheckableLinearLayout;
import de.dfki.appdetox.ui.wizardpager.model.SelectMultipleAppsPage;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectMultipleAppsFragment extends BaseWizardPageFragment implements LoaderManager.LoaderCallbacks<List<String>>, AdapterView.OnItemClickListener {
    private CustomAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Loader id, unique only within this fragment's LoaderManager; initLoader and forceLoad use it
     * to find the same loader again.
     */
    private static final int APPS_SELECT_LOADER = 4;

    /**
     * Passes the new fragment and its page key to wrapKeyAsArgument and returns whatever that
     * gives back.
     */
    public static BaseWizardPageFragment create(String key) {
        BaseWizardPageFragment fragment = new SelectMultipleAppsFragment();
        return wrapKeyAsArgument(fragment, key);
    }

    /*
    Store selected list item into model
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        // In multiple choice mode an unchecked row can stay in this array with a false value, so
        // the loop below keeps only true entries.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();

        // The selection is rebuilt from scratch, not patched. For example, rows 0 and 2 are
        // checked and a click unchecks row 2: checked holds {0:true, 2:false}, so items becomes
        // [package at 0].
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            // Item position in adapter
            int position2 = checked.keyAt(i);
            // Add item if it is checked
            if (checked.valueAt(i))
                items.add(mAdapter.getItem(position2));
        }

        // mPage must be a SelectMultipleAppsPage, or this cast throws.
        SelectMultipleAppsPage page = (SelectMultipleAppsPage) mPage;
        page.setSelectedPackageNames(items);
        // Listeners are told only after the new list is stored, so they read the updated
        // selection.
        mPage.notifyDataChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and progress bar are looked up in the view the base class returns. This layout
        // is chosen by getPageContentLayoutResourceId below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Get the ListView and wire the listener
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.wizard_pager_list_loading_progress);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Allow selecting multiple apps
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the list adapter and attach it to the list
        mAdapter = new CustomAdapter(getActivity());
        // The adapter exists before onResume starts the loader, so onLoadFinished and
        // onLoaderReset always find mAdapter set.
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        // initLoader reuses a loader that already has this id. forceLoad still starts a new
        // background load on every resume, so the app list is read again each time.
        super.onResume();

        // We only need to create a new one at the beginning of the activity lifecycle and never more
        getLoaderManager().initLoader(APPS_SELECT_LOADER, null, this).forceLoad();
    }

    @Override
    public Loader<List<String>> onCreateLoader(int id, Bundle args) {

        // This runs only when no loader with this id exists yet, so the list is hidden and the
        // spinner shown only on that first load.
        mListView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        return new AppsInLauncherLoader(getActivity());

    }

    @Override
    public void onLoadFinished(Loader<List<String>> loader, List<String> packageNames) {

        // Rows must be in the adapter before setItemChecked, because checks are keyed by position
        // in this freshly sorted list; the checks of the previous list's positions are cleared.
        mAdapter.setData(packageNames);
        mListView.clearChoices();

        SelectMultipleAppsPage page = (SelectMultipleAppsPage) mPage;
        // This may be null or empty when nothing was chosen yet; the check below then skips
        // restoring.
        ArrayList<String> selectedItems = page.getSelectedPackageNames();

        if (selectedItems != null && selectedItems.size() > 0) {
            // The set gives quick lookups and collapses duplicate names. For example, stored [a,
            // c] and loaded [a, b, c] check positions 0 and 2.
            Set<String> selectedSet = new HashSet<String>(selectedItems);
            for (int i = 0; i < packageNames.size(); i++) {
                if (selectedSet.contains(packageNames.get(i))) {
                    mListView.setItemChecked(i, true);
                }
            }
        }

        // The list is shown again only after the checks are restored, so the user never sees it
        // unchecked.
        mListView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onLoaderReset(Loader<List<String>> loader) {
        // Empties the adapter so it holds no rows from a loader that has been discarded.
        mAdapter.setData(null);
    }

    /**
     * Loader for the package names of all apps in the launcher, sorted by app name.
     */
    public static class AppsInLauncherLoader extends AsyncTaskLoader<List<String>> {

        public AppsInLauncherLoader(Context context) {
            super(context);
        }

        @Override
        public List<String> loadInBackground() {

            // The result is copied into a new ArrayList, so sorting never changes the collection
            // the utility returned.
            List<String> packageNamesToReturn = new ArrayList<String>(Utils.allAppPackageNamesInLauncher());

            Collections.sort(packageNamesToReturn, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Equal package names give 0. Otherwise the lowercase app names decide, and
                    // the code falls back to package-name order only when a name is null. For
                    // example, com.b named "Alpha" sorts before com.a named "Zeta".
                    int defaultStringSort = lhs.compareTo(rhs);
                    if (defaultStringSort != 0){
                        String lhsAppName = UIUtils.getNameOfApp(lhs);
                        String rhsAppName = UIUtils.getNameOfApp(rhs);
                        if (lhsAppName != null && rhsAppName != null){
                            return lhsAppName.toLowerCase().compareTo(rhsAppName.toLowerCase());
                        }
                    }
                    return defaultStringSort;
                }
            });

            return packageNamesToReturn;
        }
    }

    /**
     * Custom adapter for listing all packageNames of installed apps.
     */
    private static class CustomAdapter extends ArrayAdapter<String> {

        private final LayoutInflater mInflater;

        public CustomAdapter(Context context) {
            // The layout id passed here is not used for rows, because getView inflates its own.
            super(context, R.layout.list_item_select_multi_app);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces all rows. A null list leaves the adapter empty, which onLoaderReset relies on.
         */
        public void setData(List<String> data) {
            clear();
            if (data != null) {
                for (String appEntry : data) {
                    add(appEntry);
                }
            }
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            AppViewHolder appViewHolder;

            // A recycled row already carries its view holder in its tag, so its child views are
            // not looked up again.
            if (convertView != null) {
                view = convertView;
                appViewHolder = (AppViewHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.list_item_select_multi_app, null);
                appViewHolder = new AppViewHolder(view);
                view.setTag(appViewHolder);
            }

            String packageName = getItem(position);
            appViewHolder.appIcon.setImageDrawable(UIUtils.getIconForApp(packageName));
            appViewHolder.appName.setText(UIUtils.getNameOfApp(packageName));

            // The check state is set again on every bind, because a recycled row still shows the
            // check of the row it displayed before.
            ListView listView = (ListView) parent;
            appViewHolder.layout.setChecked(listView.isItemChecked(position));

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * UI elements of a listed app item.
         */
        static class AppViewHolder {

            /**
             * Cached child views of one app row, created once per inflated row.
             */
            ImageView appIcon;
            TextView appName;
            CheckableLinearLayout layout;

            public AppViewHolder(View view) {
                this.appIcon = (ImageView) view.findViewById(R.id.list_item_select_app_icon);
                this.appName = (TextView) view.findViewById(R.id.list_item_select_app_name);
                this.layout = (CheckableLinearLayout) view.findViewById(R.id.list_item_select_app_layout);
            }
        }
    }

    @Override
    protected int getPageContentLayoutResourceId() {
        // Both list pages in this package use this generic list layout.
        return R.layout.wpc_generic_list;
    }
}
