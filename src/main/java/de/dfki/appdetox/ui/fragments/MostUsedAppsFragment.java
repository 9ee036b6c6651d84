/*
 * Lists launcher apps with their total usage time and launch count inside a chosen time window,
 * and also lists launcher apps that have no recorded usage. Options-menu choices update the sort
 * and filter fields and restart the loader. onCreateLoader turns those fields into a selection and
 * an order, and MostUsedAppsCursorLoader merges the query result with the launcher app set into a
 * MatrixCursor. onLoadFinished hands that merged cursor to the adapter. Both choices are kept
 * across recreation through the saved state, and row clicks and the recent-apps item go to the
 * host activity, which must implement OnMostUsedAppFragmentListener.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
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
import de.dfki.appdetox.ui.LoaderIds;
import de.dfki.appdetox.ui.adapters.MostUsedAppsAdapter;
import de.dfki.appdetox.ui.views.PermissionStatusView;
import de.dfki.appdetox.utils.CalendarUtils;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MostUsedAppsFragment extends PermissionsListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final static int SORT_BY_USAGE_TIME = 1;
	private final static int SORT_BY_LAUNCHES = 2;
	private final static int SORT_BY_APP_NAME = 3;
	private final static int FILTER_TODAY = 0;
	private final static int FILTER_LAST_7_DAYS = 1;
	private final static int FILTER_LAST_30_DAYS = 2;
	/**
	 * Bundle keys under which onSaveInstanceState stores the two menu choices, for
	 * onActivityCreated to read back.
	 */
	private final static String STATE_EXTRA_SORT_BY = "state_sort_by";
	private final static String STATE_EXTRA_FILTER_TIME = "state_filter_time";
	private MostUsedAppsAdapter mMostUsedAppsAdapter;
	private OnMostUsedAppFragmentListener mOnMostUsedAppFragmentListener;
	private int appUsagesSortOrder = SORT_BY_USAGE_TIME;
	private int filterTime = FILTER_TODAY;

	@Override
	public Set<PermissionStatusView.PermissionsScope> getPermissionsScopes() {
		Set<PermissionStatusView.PermissionsScope> permissionScopes = new HashSet<PermissionStatusView.PermissionsScope>();
		permissionScopes.add(PermissionStatusView.PermissionsScope.APP);
		return permissionScopes;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The view's tag must be the MostUsedAppViewHolder the adapter set, or the cast below
		// throws.
		if (position >= 0) {
			final MostUsedAppsAdapter.MostUsedAppViewHolder viewHolder = (MostUsedAppsAdapter.MostUsedAppViewHolder) v.getTag();
			mOnMostUsedAppFragmentListener.onMostUsedAppClick(viewHolder.getPackageName());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_EXTRA_SORT_BY, appUsagesSortOrder);
		outState.putInt(STATE_EXTRA_FILTER_TIME, filterTime);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fresh start always resets to usage-time order and today's window; only a restored
		// state brings back earlier choices.
		if (savedInstanceState != null) {
			appUsagesSortOrder = savedInstanceState.getInt(STATE_EXTRA_SORT_BY, SORT_BY_USAGE_TIME);
			filterTime = savedInstanceState.getInt(STATE_EXTRA_FILTER_TIME, FILTER_TODAY);
		} else {
			appUsagesSortOrder = SORT_BY_USAGE_TIME;
			filterTime = FILTER_TODAY;
		}

		setEmptyText(getString(R.string.no_recent_apps));

		setHasOptionsMenu(true);

		mMostUsedAppsAdapter = new MostUsedAppsAdapter(getActivity());
		setListAdapter(mMostUsedAppsAdapter);

		// The list stays hidden until onLoadFinished delivers the first result.
		setListShown(false);
		// initLoader reuses a loader already registered under this id, so a recreated fragment
		// reconnects to it rather than querying again.
		getLoaderManager().initLoader(LoaderIds.MOST_USED_APPS_LOADER, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails early if the host activity lacks the listener, since clicks and the
			// recent-apps item are forwarded only through it.
			mOnMostUsedAppFragmentListener = (OnMostUsedAppFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMostUsedAppClickListener");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_most_used_apps, menu);

		// check the currently selected sort option
		MenuItem menuSortAppUsages = menu.findItem(R.id.menu_sort_app_usages);
		// An unknown stored value falls to default, so the usage-time item is checked, matching
		// how onCreateLoader treats it.
		switch (appUsagesSortOrder) {
			case SORT_BY_USAGE_TIME:
			default:
				menuSortAppUsages.getSubMenu().findItem(R.id.menu_sort_app_usages_per_usage).setChecked(true);
				break;
			case SORT_BY_LAUNCHES:
				menuSortAppUsages.getSubMenu().findItem(R.id.menu_sort_app_usages_per_launches).setChecked(true);
				break;
			case SORT_BY_APP_NAME:
				menuSortAppUsages.getSubMenu().findItem(R.id.menu_sort_app_usages_per_app).setChecked(true);
				break;
		}

		// check the currently selected filter option
		MenuItem menuAppusagesFilterTime = menu.findItem(R.id.menu_appusages_filter_time);
		switch (filterTime) {
			case FILTER_TODAY:
			default:
				menuAppusagesFilterTime.getSubMenu().findItem(R.id.menu_appusages_filter_today).setChecked(true);
				break;
			case FILTER_LAST_7_DAYS:
				menuAppusagesFilterTime.getSubMenu().findItem(R.id.menu_appusages_filter_last_7days).setChecked(true);
				break;
			case FILTER_LAST_30_DAYS:
				menuAppusagesFilterTime.getSubMenu().findItem(R.id.menu_appusages_filter_last_30days).setChecked(true);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort_app_usages_per_usage:
				onSortItemSelected(item, SORT_BY_USAGE_TIME);
				return true;
			case R.id.menu_sort_app_usages_per_launches:
				onSortItemSelected(item, SORT_BY_LAUNCHES);
				return true;
			case R.id.menu_sort_app_usages_per_app:
				onSortItemSelected(item, SORT_BY_APP_NAME);
				return true;
			case R.id.menu_appusages_filter_today:
				onFilterItemSelected(item, FILTER_TODAY);
				return true;
			case R.id.menu_appusages_filter_last_7days:
				onFilterItemSelected(item, FILTER_LAST_7_DAYS);
				return true;
			case R.id.menu_appusages_filter_last_30days:
				onFilterItemSelected(item, FILTER_LAST_30_DAYS);
				return true;
			case R.id.menu_recent_apps:
				mOnMostUsedAppFragmentListener.onOpenRecentAppsClick();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Re-selecting the item that is already checked does nothing, so there is no needless reload;
	 * otherwise restartLoader calls onCreateLoader again with the new field value.
	 */
	private void onSortItemSelected(MenuItem item, int sortOrder) {
		if (!item.isChecked()) {
			item.setChecked(true);
			appUsagesSortOrder = sortOrder;
			getLoaderManager().restartLoader(LoaderIds.MOST_USED_APPS_LOADER, null, this);
		}
	}

	private void onFilterItemSelected(MenuItem item, int filter) {
		if (!item.isChecked()) {
			item.setChecked(true);
			filterTime = filter;
			getLoaderManager().restartLoader(LoaderIds.MOST_USED_APPS_LOADER, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// There is no _ID column here; the loader adds one when it builds the merged cursor.
		String[] projection = {
				"app_usage_packagename",
				"app_usage_time_sum",
				"app_usage_launches_count"
		};

		String sortOrder;
		switch (appUsagesSortOrder) {
			case SORT_BY_LAUNCHES:
				sortOrder = AppDetoxContract.AppUsages.ORDER_BY_APP_USAGE_LAUNCHES_COUNT_DESC;
				break;
			case SORT_BY_APP_NAME:
				// No SQL order for name sorting; the loader sorts by the names from
				// UIUtils.getNameOfApp after the query.
				sortOrder = null;
				break;
			case SORT_BY_USAGE_TIME:
			default:
				sortOrder = AppDetoxContract.AppUsages.ORDER_BY_APP_USAGE_TIME_SUM_DESC;
				break;
		}

		SelectionBuilder selectionBuilder = new SelectionBuilder();
		Calendar calendar = Calendar.getInstance();
		// Today means since local midnight, while the other two count back from now. At 15:30, the
		// 7-day window starts at 15:30 seven days earlier, not at midnight.
		switch (filterTime) {
			case FILTER_TODAY:
			default:
				// set the time to today 0:00 AM
				CalendarUtils.setZeroTime(calendar);
				break;
			case FILTER_LAST_7_DAYS:
				// set the time to 7 days ago
				calendar.add(Calendar.DAY_OF_YEAR, -7);
				break;
			case FILTER_LAST_30_DAYS:
				// set the time to 30 days ago
				calendar.add(Calendar.DAY_OF_YEAR, -30);
				break;
		}

		selectionBuilder.where("app_usage_launch_timestamp >= ?",
				String.valueOf(calendar.getTimeInMillis()));
		// exclude appdetox itself from the list
		selectionBuilder.where("app_usage_packagename != 'de.dfki.appdetox'");

		// Hides the list while a restarted query runs; onLoadFinished shows it again.
		setListShown(false);

		// The int sort mode goes to the loader as well, because only it can tell when rows must be
		// reordered by app name.
		return new MostUsedAppsCursorLoader(getActivity(), AppDetoxContract.AppUsages.APP_USAGE_TOTAL_CONTENT_URI,
				projection,
				selectionBuilder.getSelection(),
				selectionBuilder.getSelectionArgs(),
				sortOrder
		).setSortOrder(appUsagesSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The notification URI is set on the raw query cursor the loader delivered.
		cursor.setNotificationUri(getActivity().getContentResolver(), AppDetoxContract.AppUsages.CONTENT_URI);
		// The adapter gets the merged cursor with its _ID column, not the cursor passed in.
		mMostUsedAppsAdapter.swapCursor(((MostUsedAppsCursorLoader) loader).getExtendedCursor());
		// The list is animated in only when the fragment is resumed; otherwise it appears at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mMostUsedAppsAdapter.swapCursor(null);
	}

	private static class MostUsedAppsCursorLoader extends CursorLoader {

		/**
		 * Filled in loadInBackground and read afterwards through getExtendedCursor in
		 * onLoadFinished; it is replaced on each load.
		 */
		private MatrixCursor extendedCursor;
		private int sortOrder = SORT_BY_USAGE_TIME;

		public MostUsedAppsCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			super(context, uri, projection, selection, selectionArgs, sortOrder);
		}

		public Cursor getExtendedCursor() {
			return extendedCursor;
		}

		public MostUsedAppsCursorLoader setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = super.loadInBackground();
			// The launcher set acts as a whitelist: usage rows for packages outside it are
			// dropped.
			Set<String> allAppPackageNamesInLauncher = Utils.allAppPackageNamesInLauncher();
			HashSet<String> packageNamesInAppUsage = new HashSet<String>();

			String[] columns = {
					BaseColumns._ID,
					"app_usage_packagename",
					"app_usage_time_sum",
					"app_usage_launches_count"
			};
			// Sized for the launcher set, since there is at most one row per launcher package.
			extendedCursor = new MatrixCursor(columns, allAppPackageNamesInLauncher.size());

			ArrayList<AppNameComparableModel> appsToBeSorted =
					new ArrayList<AppNameComparableModel>(allAppPackageNamesInLauncher.size());

			// One counter runs across both passes, so every row gets a distinct _ID numbered from
			// 0.
			long rowId = 0;

			if (cursor.moveToFirst()) {
				do {
					String packageName = cursor.getString(cursor.getColumnIndex(
							"app_usage_packagename"));
					Long timeSum = cursor.getLong(cursor.getColumnIndex(
							"app_usage_time_sum"));
					Integer launchesCount = cursor.getInt(cursor.getColumnIndex(
							"app_usage_launches_count"));

					if (allAppPackageNamesInLauncher.contains(packageName)) {
						packageNamesInAppUsage.add(packageName);
						// For name order, rows are buffered for sorting; otherwise they are
						// appended at once, keeping the SQL order.
						if (sortOrder == SORT_BY_APP_NAME) {
							appsToBeSorted.add(new AppNameComparableModel(rowId, packageName, timeSum, launchesCount));
						} else {
							extendedCursor.addRow(new Object[]{rowId, packageName, timeSum, launchesCount});
						}
						rowId++;
					}
				} while (cursor.moveToNext());
			}

			ArrayList<AppNameComparableModel> leftOverApps =
					new ArrayList<AppNameComparableModel>(allAppPackageNamesInLauncher.size() - packageNamesInAppUsage.size());
			// Example: launcher {A, B, C} and a query returning A and X gives A id 0 with its
			// sums, drops X, and gives B and C ids 1 and 2 with zero time and zero launches, in
			// the set's iteration order.
			for (String appPackageName : allAppPackageNamesInLauncher) {
				if (!packageNamesInAppUsage.contains(appPackageName)) {
					packageNamesInAppUsage.add(appPackageName);
					leftOverApps.add(new AppNameComparableModel(rowId, appPackageName, 0L, 0));
					rowId++;
				}
			}

			// Name order mixes used and unused apps into one sorted list. The other orders keep
			// used apps in SQL order, followed by the zero-usage apps sorted by name.
			if (sortOrder == SORT_BY_APP_NAME) {
				appsToBeSorted.addAll(leftOverApps);
				Collections.sort(appsToBeSorted);
				for (AppNameComparableModel modelObj: appsToBeSorted) {
					extendedCursor.addRow(modelObj.toMatrixCursorRow());
				}
			} else {
				Collections.sort(leftOverApps);
				for (AppNameComparableModel modelObj: leftOverApps) {
					extendedCursor.addRow(modelObj.toMatrixCursorRow());
				}
			}

			// The loader delivers the raw cursor; the merged rows are reached separately through
			// getExtendedCursor.
			return cursor;
		}

		private static class AppNameComparableModel implements Comparable<AppNameComparableModel> {

			private final Long id;
			private final String packageName;
			private final Long timeSum;
			private final Integer launchesCount;
			private final String appName;

			private AppNameComparableModel(long id, String packageName, long timeSum, int launchesCount) {
				this.id = id;
				this.packageName = packageName;
				this.timeSum = timeSum;
				this.launchesCount = launchesCount;
				// The name is looked up once, at construction, so comparisons during sorting do
				// not repeat the lookup.
				this.appName = UIUtils.getNameOfApp(packageName);
			}

			@Override
			public int compareTo(AppNameComparableModel other) {
				if (other.appName == null) {
					if (this.appName == null) {
						return 0;
					} else {
						return 1;
					}
				} else if (this.appName == null) {
					return -1;
				} else {
					return  this.appName.compareTo(other.appName);
				}
			}

			/**
			 * The values follow the order of the columns array in loadInBackground.
			 */
			public Object[] toMatrixCursorRow() {
				return new Object[]{id, packageName, timeSum, launchesCount};
			}
		}
	}

	/**
	 * Implemented by the host activity, as onAttach requires.
	 */
	public interface OnMostUsedAppFragmentListener {

		void onMostUsedAppClick(String packageName);

		void onOpenRecentAppsClick();

	}
}
