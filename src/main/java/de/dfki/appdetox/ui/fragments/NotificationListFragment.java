/*
 * Lists notification counts per app since local midnight, over the last 7 days or over the last 30
 * days, and requires both the app and the notification permission scopes. The options menu reuses
 * the most-used-apps menu, keeping only its time filter. A new filter choice updates filterTime
 * and restarts the loader, which queries the notification-count URI with a timestamp bound.
 * onLoadFinished passes the result straight to the adapter. The filter lives only in the field,
 * which starts at today.
 */
package de.dfki.appdetox.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.SelectionBuilder;
import de.dfki.appdetox.ui.LoaderIds;
import de.dfki.appdetox.ui.adapters.NotificationListAdapter;
import de.dfki.appdetox.ui.views.PermissionStatusView;
import de.dfki.appdetox.utils.CalendarUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class NotificationListFragment extends PermissionsListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private final static int FILTER_TODAY = 0;
	private final static int FILTER_LAST_7_DAYS = 1;
	private final static int FILTER_LAST_30_DAYS = 2;
	private NotificationListAdapter mNotificationListAdapter;
	private int filterTime = FILTER_TODAY;

	@Override
	public Set<PermissionStatusView.PermissionsScope> getPermissionsScopes() {
		// Both scopes are returned, unlike the most-used list, which asks only for the app scope.
		Set<PermissionStatusView.PermissionsScope> permissionsScopes = new HashSet<PermissionStatusView.PermissionsScope>();
		permissionsScopes.add(PermissionStatusView.PermissionsScope.APP);
		permissionsScopes.add(PermissionStatusView.PermissionsScope.NOTIFICATION);
		return permissionsScopes;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		mNotificationListAdapter = new NotificationListAdapter(getActivity());
		setListAdapter(mNotificationListAdapter);

		// The list stays hidden until onLoadFinished shows it, and initLoader reuses an existing
		// loader with this id.
		setListShown(false);
		getLoaderManager().initLoader(LoaderIds.NOTIFICATIONS_LOADER, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This reuses the most-used-apps menu for its time filter, and hides the sort submenu and
		// the recent-launches item below because this list has neither.
		inflater.inflate(R.menu.fragment_most_used_apps, menu);

		// check the currently selected filter option
		MenuItem menuAppusagesFilterTime = menu.findItem(R.id.menu_appusages_filter_time);
		// An unknown value falls to default and checks the today item, matching onCreateLoader.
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

		// Both removed items are still inflated, and any selection of them falls through to the
		// superclass in onOptionsItemSelected.
		MenuItem menuSortAppUsages = menu.findItem(R.id.menu_sort_app_usages);
		menuSortAppUsages.setVisible(false);
		menu.findItem(R.id.menu_recent_apps).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_appusages_filter_today:
				onFilterItemSelected(item, FILTER_TODAY);
				return true;
			case R.id.menu_appusages_filter_last_7days:
				onFilterItemSelected(item, FILTER_LAST_7_DAYS);
				return true;
			case R.id.menu_appusages_filter_last_30days:
				onFilterItemSelected(item, FILTER_LAST_30_DAYS);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void onFilterItemSelected(MenuItem item, int filter) {
		// Choosing the already checked filter does not reload; otherwise the loader is rebuilt
		// with the new filterTime.
		if (!item.isChecked()) {
			item.setChecked(true);
			filterTime = filter;
			getLoaderManager().restartLoader(LoaderIds.NOTIFICATIONS_LOADER, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		SelectionBuilder selectionBuilder = new SelectionBuilder();
		Calendar calendar = Calendar.getInstance();
		// Today starts at local midnight, while 7 and 30 days count back from now. At 09:00, the
		// 30-day window begins at 09:00 thirty days earlier.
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
		selectionBuilder.where("notification_timestamp >= ?", String.valueOf(calendar.getTimeInMillis()));

		// _ID is queried directly, because the adapter receives this cursor unchanged.
		String[] projection = {
				BaseColumns._ID,
				"notification_packagename",
				"notification_count"
		};

		// Hides the list while a restarted query runs.
		setListShown(false);

		return new CursorLoader(getActivity(), AppDetoxContract.Notifications.NOTIFICATION_COUNT_CONTENT_URI,
				projection,
				selectionBuilder.getSelection(),
				selectionBuilder.getSelectionArgs(),
				null
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Watches the base notifications URI for changes, rather than the count URI that was
		// queried.
		cursor.setNotificationUri(getActivity().getContentResolver(), AppDetoxContract.Notifications.CONTENT_URI);
		mNotificationListAdapter.swapCursor(cursor);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the list no longer reads from it.
		mNotificationListAdapter.swapCursor(null);
	}
}
