/*
 * Builds a wizard page for a span of time starting now, entered as days, hours and minutes on
 * three number pickers. Each picker has its own listener that writes only its part into the
 * ForbidMillisFromNowPage and notifies, so this fragment never combines the parts. The stored
 * parts are shown first and the listeners are attached afterwards, so filling the pickers triggers
 * no update.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.views.NumberPickerHelper;
import de.dfki.appdetox.ui.wizardpager.model.ForbidMillisFromNowPage;

public class ForbidMillisFromNowFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	NumberPickerHelper.OnValueChangedListener mDaysListener = new NumberPickerHelper.OnValueChangedListener(){
		@Override
		public void onValueChanged(int newValue) {
			((ForbidMillisFromNowPage) mPage).setDays(newValue); mPage.notifyDataChanged();
		}};
	NumberPickerHelper.OnValueChangedListener mHoursListener = new NumberPickerHelper.OnValueChangedListener(){
		@Override
		public void onValueChanged(int newValue) {
			((ForbidMillisFromNowPage) mPage).setHours(newValue); mPage.notifyDataChanged();
		}};
	NumberPickerHelper.OnValueChangedListener mMinutesListener = new NumberPickerHelper.OnValueChangedListener(){
		@Override
		public void onValueChanged(int newValue) {
			((ForbidMillisFromNowPage) mPage).setMinutes(newValue); mPage.notifyDataChanged();
		}};
	
	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new ForbidMillisFromNowFragment(), key);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    NumberPicker daysView		= (NumberPicker) rootView.findViewById(R.id.wpc_forbidmillisfromnow_np_days);
	    NumberPicker hoursView 		= (NumberPicker) rootView.findViewById(R.id.wpc_forbidmillisfromnow_np_hours);
	    NumberPicker minutesView	= (NumberPicker) rootView.findViewById(R.id.wpc_forbidmillisfromnow_np_minutes);
	    
	    // Together these ranges allow at most 100 days, 23 hours and 59 minutes. Hours and minutes
	    // stop below 24 and 60, so larger spans must be entered through the higher unit.
	    NumberPickerHelper.init(daysView, 0, 100);
	    NumberPickerHelper.init(hoursView, 0, 23);
	    NumberPickerHelper.init(minutesView, 0, 59);
	    
	    ForbidMillisFromNowPage thisPage = (ForbidMillisFromNowPage) mPage;
	    daysView.setValue(thisPage.getDays());
	    hoursView.setValue(thisPage.getHours());
	    minutesView.setValue(thisPage.getMinutes());
	    
	    // The listeners are attached after setValue above, so restoring the stored values does not
	    // write them back to the page.
	    NumberPickerHelper.setOnValueChangedListener(daysView, mDaysListener);
	    NumberPickerHelper.setOnValueChangedListener(hoursView, mHoursListener);
	    NumberPickerHelper.setOnValueChangedListener(minutesView, mMinutesListener);

	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_forbidmillisfromnow;
	}
}
