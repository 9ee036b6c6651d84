/*
 * Lists the package names of apps found in the launcher, each row showing the app's icon, name and
 * use count, and hands a tapped row's package name to the hosting activity. Every onResume hides
 * the list and forces the AsyncTaskLoader to fetch the package names off the main thread.
 * onLoadFinished copies them into the adapter and shows the list again. The hosting activity must
 * implement OnAppClickListener, which onAttach checks, and the adapter built in onActivityCreated
 * must exist before load results or clicks arrive.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.dfki.appdetox.R;
import de.dfki.appdetox.algs.MostUsedApps;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyAppsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<String>>
{
	/**
	 * Loader ID for initLoader; on later resumes initLoader returns the existing loader with this
	 * ID, so forceLoad is what makes it fetch fresh data.
	 */
	private static final int APPS_LOADER = 2;
	private OnAppClickListener mAppClickedCallback;
	private CustomAdapter mAdapter;

	public static class AppsInLauncherLoader extends AsyncTaskLoader<List<String>>
	{
		public AppsInLauncherLoader(Context context)
		{
			super(context);
		}

		@Override
		public List<String> loadInBackground()
		{
			return new ArrayList<>(Utils.allAppPackageNamesInLauncher());
		}
	}

	private static class CustomAdapter extends ArrayAdapter<String>
	{
		private final LayoutInflater mInflater;

		public CustomAdapter(final Context context)
		{
			super(context, R.layout.list_item_app, R.id.list_item_app_name);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<String> apps)
		{
			// Clearing first makes each load replace the rows rather than append to them; a null
			// list, as passed by onLoaderReset, leaves the adapter empty.
			clear();

			if (apps != null) {
				for (String s : apps) {
					add(s);
				}
			}
		}

		static class AppViewHolder
		{
			ImageView appIcon;
			TextView appName, startCount;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			AppViewHolder holder;
			View v;

			// A recycled row already carries its holder in the view tag, so only newly inflated
			// rows pay for the findViewById lookups.
			if (convertView != null) {
				v = convertView;
				holder = (AppViewHolder) v.getTag();
			}
			else {
				v = mInflater.inflate(R.layout.list_item_app, null);

				holder = new AppViewHolder();
				holder.appIcon = (ImageView) v.findViewById(R.id.list_item_app_icon);
				holder.appName = (TextView) v.findViewById(R.id.list_item_app_name);
				holder.startCount = (TextView) v.findViewById(R.id.list_item_app_startcount);
				v.setTag(holder);
			}

			String appPackageName = getItem(position);

			holder.appIcon.setImageDrawable(UIUtils.getIconForApp(appPackageName));
			holder.appName.setText(UIUtils.getNameOfApp(appPackageName));

			int startCount = MostUsedApps.getInstance().howOftenWasAppUsed(appPackageName);
			// The use count is inserted into the format placeholder of the
			// list_item_app_startcount string resource.
			holder.startCount.setText(String.format(
					getContext().getResources().getString(R.string.list_item_app_startcount), startCount));

			return v;
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mAdapter = new CustomAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Keeps the list hidden until onLoadFinished has filled the adapter.
		setListShown(false);

		getLoaderManager().initLoader(APPS_LOADER, null, this).forceLoad();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try {
			mAppClickedCallback = (OnAppClickListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity, so a host that lacks the interface
			// fails at attach time rather than on the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement OnAppClickListener");
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		mAppClickedCallback.onAppClicked(mAdapter.getItem(position));
	}

	@Override
	public Loader<List<String>> onCreateLoader(final int id, final Bundle args)
	{
		return new AppsInLauncherLoader(getActivity());
	}

	@Override
	public void onLoadFinished(final Loader<List<String>> loader,
							   final List<String> data)
	{
		mAdapter.setData(data);

		// The list fades in only while the fragment is resumed; otherwise it appears at once
		// without animation.
		if (isResumed()) {
			setListShown(true);
		}
		else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(final Loader<List<String>> loader)
	{
		mAdapter.setData(null);
	}

	public interface OnAppClickListener
	{
		public void onAppClicked(String appPackageName);
	}
}
