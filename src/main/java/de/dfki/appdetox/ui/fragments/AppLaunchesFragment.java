/*
 * Lists app launch records from the app usage content URI, optionally narrowed to one package
 * passed as an argument, and lets the user pick a time window from the options menu. The chosen
 * window lives in userTimeSelection: it is restored from saved state before the loader starts,
 * marked in the menu when the menu is built, changed by menu clicks that then restart the loader,
 * and read by onCreateLoader to build the query. Each loaded cursor is swapped into an
 * AppLaunchesAdapter. Row clicks pass the launch id and package to the host activity, which must
 * implement OnAppLaunchClickListener.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.ui.adapters.AppLaunchesAdapter;
import de.dfki.appdetox.ui.views.PermissionStatusView;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows a list of all app launches, can be filtered per package name (if argument passed).
 */
public class AppLaunchesFragment extends PermissionsListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Implemented by the host activity; onAttach enforces this, and onListItemClick calls it with
     * the id and package read from the clicked row's view holder.
     */
    public interface OnAppLaunchClickListener {
        void onAppLaunchClick(long launchId, String packageName);
    }

    // Currently the projection is fixed
    private static final String[] projection = {
            "_id",
            "app_usage_packagename",
            "app_usage_launch_timestamp",
            "app_usage_usage_duration"
    };

    /**
     * Bundle key under which onSaveInstanceState stores userTimeSelection, so the chosen window
     * survives recreation.
     */
    private static final String STATE_TIMELIMIT_BUNDLE_EXTRA =
            "STATE_TIMELIMIT_BUNDLE_EXTRA";
    /**
     * Argument key for the package filter; getInstance writes it and getArgPackageName reads it.
     */
    private static final String ARG_PACKAGENAME = "pname";

    // Limit launches to period, currently fixed
    private static final int LIMIT_LAST_15_MIN = 0;
    private static final int LIMIT_LAST_HOUR = 1;
    private static final int LIMIT_TODAY = 2;

    // Loader id for app launches
    private static final int APP_LAUNCHES_LOADER = 4;

    // Filter limiting to time range
    private int userTimeSelection = LIMIT_LAST_HOUR;

    private OnAppLaunchClickListener mAppLaunchClickCallback;

    private AppLaunchesAdapter mAppLaunchesAdapter;

    /**
     * Create new instance of AppLaunchesFragment which only lists launches by the specified app.
     *
     * @param packageName Package name of the app to filter.
     * @return AppLaunchesFragment instance.
     */
    public static AppLaunchesFragment getInstance(String packageName) {
        AppLaunchesFragment fragment = new AppLaunchesFragment();

        // Fragments are recreated through their no-argument constructor, so the filter travels in
        // the arguments bundle, which the system keeps across recreation.
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGENAME, packageName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the package filter, or null when no arguments were set or the stored name is null or
     * empty, so an empty string means no filter rather than a filter that matches nothing.
     */
    private String getArgPackageName() {
        if (getArguments() != null) {
            String pname = getArguments().getString(ARG_PACKAGENAME);
            if (pname != null && !pname.isEmpty()) {
                return getArguments().getString(ARG_PACKAGENAME);
            }
        }
        return null;
    }

    @Override
    public Set<PermissionStatusView.PermissionsScope> getPermissionsScopes() {
        // Only the APP permission scope applies to this list; a new set is built on each call.
        Set<PermissionStatusView.PermissionsScope> scope = new HashSet<>();
        scope.add(PermissionStatusView.PermissionsScope.APP);
        return scope;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Negative positions are ignored; the launch id and package come from the view holder on
        // the row, not from the cursor.
        if (position >= 0) {
            long launchId = ((AppLaunchesAdapter.AppLaunchesViewHolder) v.getTag()).getLaunchId();
            String launchPackage = ((AppLaunchesAdapter.AppLaunchesViewHolder) v.getTag()).getPackageName();
            mAppLaunchClickCallback.onAppLaunchClick(launchId, launchPackage);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.app_launches_zero));
        setHasOptionsMenu(true);

        // The second argument is true only when a package filter is present.
        mAppLaunchesAdapter = new AppLaunchesAdapter(getActivity(), getArgPackageName() != null);
        setListAdapter(mAppLaunchesAdapter);
        // Keeps the list hidden until onLoadFinished delivers the first cursor.
        setListShown(false);

        // The saved window is restored before initLoader, because onCreateLoader reads
        // userTimeSelection to build the query; a missing key falls back to LIMIT_LAST_HOUR.
        if (savedInstanceState != null) {
            userTimeSelection = savedInstanceState.getInt(STATE_TIMELIMIT_BUNDLE_EXTRA, LIMIT_LAST_HOUR);
        }

        getLoaderManager().initLoader(APP_LAUNCHES_LOADER, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the listener fails here at attach time with a message
        // naming it, rather than later on the first row click.
        try {
            mAppLaunchClickCallback = (OnAppLaunchClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAppLaunchClickListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_app_launches, menu);

        // Checks the menu item that matches the current window, so a restored selection shows when
        // the menu is built; an unknown value leaves no item checked.
        switch (userTimeSelection) {
            case LIMIT_LAST_15_MIN:
                menu.findItem(R.id.menu_applaunches_limit_last_15min).setChecked(true);
                break;
            case LIMIT_LAST_HOUR:
                menu.findItem(R.id.menu_applaunches_limit_last_hour).setChecked(true);
                break;
            case LIMIT_TODAY:
                menu.findItem(R.id.menu_applaunches_limit_today).setChecked(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_applaunches_limit_last_15min:
                // Clicking the already checked item does nothing; otherwise the field is updated
                // before restartLoader, so the new onCreateLoader call sees it. The other two
                // cases follow the same order.
                if (!item.isChecked()) {
                    item.setChecked(true);
                    userTimeSelection = LIMIT_LAST_15_MIN;
                    getLoaderManager().restartLoader(APP_LAUNCHES_LOADER, null, this);
                }
                return true;

            case R.id.menu_applaunches_limit_last_hour:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    userTimeSelection = LIMIT_LAST_HOUR;
                    getLoaderManager().restartLoader(APP_LAUNCHES_LOADER, null, this);
                }
                return true;

            case R.id.menu_applaunches_limit_today:
                if (!item.isChecked()) {
                    item.setChecked(true);
                    userTimeSelection = LIMIT_TODAY;
                    getLoaderManager().restartLoader(APP_LAUNCHES_LOADER, null, this);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TIMELIMIT_BUNDLE_EXTRA, userTimeSelection);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Filters are added in turn: the app's own launches are excluded first, then the optional
        // package and the time window follow.
        SelectionBuilder selectionBuilder = new SelectionBuilder();

        // Exclude detox itself
        selectionBuilder.where("app_usage_packagename != 'de.dfki.appdetox'");

        // Filter for launches of the given package name
        String packageName = getArgPackageName();
        if (packageName != null) {
            selectionBuilder.where("app_usage_packagename = ?", packageName);
        }

        // Windows are measured back from the current time in milliseconds. For example, the
        // 15-minute choice uses 15 * 60 * 1000 = 900000 ms before now, and the hour uses 3600000
        // ms. The today choice uses the time from CalendarUtils.todayDate().
        long now = Utils.getCurrentTime();

        // Timestamps are compared with millisecond values passed as string arguments; a value
        // outside the three constants adds no time filter, and a new window would need a case
        // here, in onCreateOptionsMenu and in onOptionsItemSelected.
        switch (userTimeSelection) {
            case LIMIT_LAST_15_MIN:
                selectionBuilder.where("app_usage_launch_timestamp >= ?",
                        String.valueOf(now - 15 * 60 * 1000));
                break;
            case LIMIT_LAST_HOUR:
                selectionBuilder.where("app_usage_launch_timestamp >= ?",
                        String.valueOf(now - 60 * 60 * 1000));
                break;
            case LIMIT_TODAY:
                selectionBuilder.where("app_usage_launch_timestamp >= ?",
                        String.valueOf(CalendarUtils.todayDate().getTimeInMillis()));
                break;
        }

        // Hides the list again, because a restart from the menu also passes through here.
        setListShown(false);

        return new CursorLoader(
                getActivity(),
                AppDetoxContract.AppUsages.CONTENT_URI,
                projection,
                selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs(),
                AppDetoxContract.AppUsages.ORDER_BY_TIMESTAMP
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Registering the content URI on the cursor lets it be notified when app usage data
        // changes, so the loader can reload without a menu change.
        data.setNotificationUri(getActivity().getContentResolver(), AppDetoxContract.AppUsages.CONTENT_URI);
        mAppLaunchesAdapter.swapCursor(data);

        // The list animates in only while the fragment is resumed; before that, it is shown at
        // once.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so the adapter stops holding the loader's cursor once the
        // loader releases it.
        mAppLaunchesAdapter.swapCursor(null);
    }
}
