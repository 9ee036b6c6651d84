/*
 * Builds a wizard page where the user sets how many launches are allowed and whether that count
 * applies per hour, per day or per week. onCreateView first copies the stored launches and
 * timeslot from the AllowLaunchesPerTimePage in mPage into a number picker and a radio group. Only
 * after that does it attach the listeners, so the initial fill never writes back into the model.
 * After that, every change in either control stores the new value in the page and calls
 * notifyDataChanged so the wizard can react.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.ui.views.NumberPickerHelper;
import de.dfki.appdetox.ui.wizardpager.model.AllowLaunchesPerTimePage;

public class AllowLaunchesPerTimeFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	private static final int[] sTimeslotRadioButtonIds = new int[] {
		R.id.wpc_allowlaunchespertime_rb_timeslot_hour,
	    R.id.wpc_allowlaunchespertime_rb_timeslot_day,
	    R.id.wpc_allowlaunchespertime_rb_timeslot_week
	};
	
	// hour, day, week
	private static final int[] sTimeslotTypes = new int[] {
		DetoxRule.TimeslotType.TIMESLOT_TYPE_HOUR,
		DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY,
		DetoxRule.TimeslotType.TIMESLOT_TYPE_WEEK
	};
	
	/**
	 * Passes the picker's new value straight to the page. The picker's 1 to 9999 range, set in
	 * onCreateView, is the only bound applied to it here.
	 */
	private NumberPickerHelper.OnValueChangedListener mLaunchesListener = new NumberPickerHelper.OnValueChangedListener() {
		@Override
		public void onValueChanged(int newValue) {
			((AllowLaunchesPerTimePage) mPage).setLaunches(newValue); mPage.notifyDataChanged();
		}
	};
	
	private RadioGroup.OnCheckedChangeListener mTimeslotChangedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the checked button id to its timeslot type by index. An id matching none of the
			// three buttons, such as -1 after the group is cleared, changes nothing and sends no
			// notification.
			for (int i=0; i<sTimeslotRadioButtonIds.length; i++) if(checkedId == sTimeslotRadioButtonIds[i]) {
				((AllowLaunchesPerTimePage) mPage).setTimeslot(sTimeslotTypes[i]);
				mPage.notifyDataChanged();
				break;
			}
		}
	};
	
	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new AllowLaunchesPerTimeFragment(), key);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    // Both views come from the content layout that the base class inflates, so they exist only
	    // after super.onCreateView has run.
	    NumberPicker launchesView = (NumberPicker) rootView.findViewById(R.id.wpc_allowlaunchespertime_np_launches);
	    RadioGroup timeslotRadioGroup = (RadioGroup) rootView.findViewById(R.id.wpc_allowlaunchespertime_rg_timeslot);
	    
	    // The lower bound of 1 means a launches value of zero cannot be picked here.
	    NumberPickerHelper.init(launchesView, 1, 9999);
	    
	    AllowLaunchesPerTimePage thisPage = (AllowLaunchesPerTimePage) mPage;
	    launchesView.setValue(thisPage.getLaunches());
	    
	    // A negative stored timeslot means none was chosen yet, so no button is checked. A value
	    // equal to none of the three types also leaves the group unchecked.
	    if(thisPage.getTimeslot() >= 0) for(int i=0; i<sTimeslotTypes.length; i++)
	    	if(sTimeslotTypes[i] == thisPage.getTimeslot()) {
	    		timeslotRadioGroup.check(sTimeslotRadioButtonIds[i]);
	    		break;
	    	}
	    
	    // The listeners are attached after the stored values are shown, so setValue and check
	    // above do not trigger a model update.
	    NumberPickerHelper.setOnValueChangedListener(launchesView, mLaunchesListener);
	    timeslotRadioGroup.setOnCheckedChangeListener(mTimeslotChangedListener);
	    
	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_allowlaunchespertime;
	}
}
