/*
 * Builds a wizard page where the user ticks days in a multiple-choice list built from the full
 * day-name string array. Each click stores the clicked row's checked state in the ForbidOnDaysPage
 * by position and notifies. The stored selection is applied to the list in a runnable posted to
 * the current thread's handler, so it runs after onCreateView has returned.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.model.ForbidOnDaysPage;

public class ForbidOnDaysFragment extends BaseWizardPageFragment implements AdapterView.OnItemClickListener {
	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new ForbidOnDaysFragment(), key);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		((ForbidOnDaysPage) mPage).setDayActive(position, ((ListView) parent).isItemChecked(position));
		mPage.notifyDataChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
		final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new ArrayAdapter<String>(
				getActivity(),
				R.layout.list_item_select_multi_day,
				R.id.list_item_select_day_name,
				getResources().getStringArray(R.array.days_of_week_full)));
		// Multiple-choice mode lets the list track a checked state for each row, which both
		// onItemClick and the posted runnable rely on.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// apply the stored day selection in a later message loop pass
		new Handler().post(new Runnable(){
			@Override
			public void run() {
				boolean[] days = ((ForbidOnDaysPage) mPage).getDays();
				// Loops over the page's flags and sets row i from flag i. No click callback fires
				// here, so the page is not notified.
				for(int i=0; i<days.length; i++) {
					listView.setItemChecked(i, days[i]);
				}
			}});

	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_generic_list;
	}
}
