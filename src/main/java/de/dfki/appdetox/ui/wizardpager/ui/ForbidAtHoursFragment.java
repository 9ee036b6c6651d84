/*
 * Builds a wizard page for a forbidden time window, entered as start and end times on two 24-hour
 * time pickers. Changes are debounced: each change cancels and reposts a runnable on that picker
 * with a 100 ms delay. As a result, only the last change in a quick burst copies the hour and
 * minute into the ForbidAtHoursPage and notifies. Each write also shows or hides a label,
 * depending on whether the page reports the window as overnight.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.model.ForbidAtHoursPage;

public class ForbidAtHoursFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	private TimePicker mFromHour;
	
	private TimePicker mToHour;
	
	/**
	 * Label that is visible only while the page reports the window as overnight, and is gone
	 * otherwise.
	 */
	private TextView mOvernight;

	private android.widget.TimePicker.OnTimeChangedListener mFromHourChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Removing before posting keeps at most one pending update per picker. Without it,
			// every step of a scroll would write to the page and notify.
			view.removeCallbacks(mTooOftenChangesFromHourTamer);
			view.postDelayed(mTooOftenChangesFromHourTamer, 100);
		}
	};

	private android.widget.TimePicker.OnTimeChangedListener mToHourChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			view.removeCallbacks(mTooOftenChangesToHourTamer);
			view.postDelayed(mTooOftenChangesToHourTamer, 100);
		}
	};
	
	/**
	 * Reads the picker at run time, not the values passed to the listener, so it stores whatever
	 * time the picker shows when the delay ends.
	 */
	private Runnable mTooOftenChangesFromHourTamer = new Runnable(){
		@Override
		public void run() {
			((ForbidAtHoursPage) mPage).setFromHour(mFromHour.getCurrentHour());
			((ForbidAtHoursPage) mPage).setFromMinute(mFromHour.getCurrentMinute());
			// Visibility is decided after both setters, so isOvernight sees the new start time
			// together with the stored end time.
			mOvernight.setVisibility(((ForbidAtHoursPage) mPage).isOvernight() ? View.VISIBLE : View.GONE);
			mPage.notifyDataChanged();
		}};
	/**
	 * Mirror of the start-time runnable for the end picker. It is separate so that a pending
	 * update for one picker is not cancelled by a change to the other.
	 */
	private Runnable mTooOftenChangesToHourTamer = new Runnable(){
			@Override
			public void run() {
				((ForbidAtHoursPage) mPage).setToHour(mToHour.getCurrentHour());
				((ForbidAtHoursPage) mPage).setToMinute(mToHour.getCurrentMinute());
				mOvernight.setVisibility(((ForbidAtHoursPage) mPage).isOvernight() ? View.VISIBLE : View.GONE);
				mPage.notifyDataChanged();
			}};

	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new ForbidAtHoursFragment(), key);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    mFromHour = (TimePicker) rootView.findViewById(R.id.rd_tp_from_hour);
	    mFromHour.setIs24HourView(true);
	    
	    mToHour = (TimePicker) rootView.findViewById(R.id.rd_tp_to_hour);
	    mToHour.setIs24HourView(true);
	    
	    mOvernight = (TextView) rootView.findViewById(R.id.rd_tb_end_at_overnight_label);
	    
	    ForbidAtHoursPage thisPage = (ForbidAtHoursPage) mPage;
	    // The stored times are applied before the listeners are attached, so this initial fill
	    // posts no delayed update.
	    mFromHour.setCurrentHour(thisPage.getFromHour());
		mFromHour.setCurrentMinute(thisPage.getFromMinute());
		mToHour.setCurrentHour(thisPage.getToHour());
		mToHour.setCurrentMinute(thisPage.getToMinute());
		// Sets the label to match the stored window, because neither runnable runs until the user
		// changes a time.
		mOvernight.setVisibility(thisPage.isOvernight() ? View.VISIBLE : View.GONE);
		
	    mFromHour.setOnTimeChangedListener(mFromHourChangedListener);
	    mToHour.setOnTimeChangedListener(mToHourChangedListener);
	    
	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_forbidathours;
	}
}
