/*
 * Builds a wizard page for an allowed usage time, entered as hours and minutes, together with the
 * hour, day or week span it applies to. onCreateView keeps both pickers in fields because a change
 * in either one must read the pair. updatePageUsageTime sends the two current values to
 * AllowUsagePerTimePage.setUsage and notifies. A radio selection is mapped to a DetoxRule timeslot
 * type through two parallel arrays. Stored values are shown before any listener is attached.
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
import de.dfki.appdetox.ui.wizardpager.model.AllowUsagePerTimePage;

public class AllowUsagePerTimeFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	private static final int[] sTimeslotRadioButtonIds = new int[] {
		R.id.wpc_allowusagepertime_rb_timeslot_hour,
	    R.id.wpc_allowusagepertime_rb_timeslot_day,
	    R.id.wpc_allowusagepertime_rb_timeslot_week
	};
	
	// hour, day, week
	private static final int[] sTimeslotTypes = new int[] {
		DetoxRule.TimeslotType.TIMESLOT_TYPE_HOUR,
		DetoxRule.TimeslotType.TIMESLOT_TYPE_DAY,
		DetoxRule.TimeslotType.TIMESLOT_TYPE_WEEK
	};

	/**
	 * Assigned in onCreateView. The listeners that read these fields are attached only there, so
	 * the fields are set before the first callback.
	 */
	private NumberPicker mUsageHoursView;
	
	private NumberPicker mUsageMinutesView;
	
	/**
	 * Both pickers share this listener, because the page takes hours and minutes together rather
	 * than one at a time.
	 */
	NumberPickerHelper.OnValueChangedListener mHoursOrMinutesListener = new NumberPickerHelper.OnValueChangedListener() {
		@Override
		public void onValueChanged(int newValue) {
			updatePageUsageTime();
		}
	};
	
	RadioGroup.OnCheckedChangeListener mTimeslotChangedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Looks up the checked id by index. An unknown id, such as -1 after a clear, leaves
			// the page untouched and sends no notification.
			for (int i=0; i<sTimeslotRadioButtonIds.length; i++) if(checkedId == sTimeslotRadioButtonIds[i]) {
				((AllowUsagePerTimePage) mPage).setTimeslot(sTimeslotTypes[i]);
				mPage.notifyDataChanged();
				break;
			}
		}
	};
	
	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new AllowUsagePerTimeFragment(), key);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    mUsageHoursView = (NumberPicker) rootView.findViewById(R.id.wpc_allowusagepertime_np_hours);
	    mUsageMinutesView = (NumberPicker) rootView.findViewById(R.id.wpc_allowusagepertime_np_minutes);
	    RadioGroup timeslotRadioGroup = (RadioGroup) rootView.findViewById(R.id.wpc_allowusagepertime_rg_timeslot);
	    
	    // The upper limit of 167 hours plus 59 minutes gives 167:59, one minute short of a week's
	    // 168 hours.
	    NumberPickerHelper.init(mUsageHoursView, 0, 167);
	    NumberPickerHelper.init(mUsageMinutesView, 0, 59);
	    
	    AllowUsagePerTimePage thisPage = (AllowUsagePerTimePage) mPage;
	    // The page supplies the stored usage already split into an hours part and a minutes part
	    // to fill the two pickers.
	    mUsageHoursView.setValue(thisPage.getUsageTimeHoursPart());
	    mUsageMinutesView.setValue(thisPage.getUsageTimeMinutesPart());
	    
	    // A negative timeslot means none is chosen yet, so no button is checked. A value matching
	    // none of the three types does the same.
	    if(thisPage.getTimeslot() >= 0) for(int i=0; i<sTimeslotTypes.length; i++)
	    	if(sTimeslotTypes[i] == thisPage.getTimeslot()) {
	    		timeslotRadioGroup.check(sTimeslotRadioButtonIds[i]);
	    		break;
	    	}
	    
	    NumberPickerHelper.setOnValueChangedListener(mUsageHoursView, mHoursOrMinutesListener);
	    NumberPickerHelper.setOnValueChangedListener(mUsageMinutesView, mHoursOrMinutesListener);
	    timeslotRadioGroup.setOnCheckedChangeListener(mTimeslotChangedListener);
	    
	    return rootView;
	}
	
	/**
	 * Always sends both current values, so a change to either picker rewrites the whole usage
	 * time. For example, hours at 2 with minutes moved to 30 calls setUsage(2, 30).
	 */
	private void updatePageUsageTime() {
		((AllowUsagePerTimePage) mPage).setUsage(mUsageHoursView.getValue(), mUsageMinutesView.getValue()); mPage.notifyDataChanged();
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_allowusagepertime;
	}
}
