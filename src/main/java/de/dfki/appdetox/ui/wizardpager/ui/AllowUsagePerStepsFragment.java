/*
 * Builds a wizard page that offers three fixed step presets: 100 steps paired with a duration of
 * 10, 15 or 30. When created, a page that is not yet completed is seeded with the default steps
 * and duration and the wizard is notified. The radio button matching the stored pair is then
 * checked, and the listener is attached last. Each choice writes both numbers of its preset into
 * the AllowUsagePerStepsPage and notifies.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.model.AllowUsagePerStepsPage;

public class AllowUsagePerStepsFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	private RadioGroup.OnCheckedChangeListener mStepsListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's current checked id instead of the checkedId argument. An id
			// outside the three cases leaves steps and duration unchanged but still sends a
			// notification.
			switch(group.getCheckedRadioButtonId()) {
			case R.id.wpc_stepsrule_radio_100_10:
				((AllowUsagePerStepsPage) mPage).setSteps(100);
				((AllowUsagePerStepsPage) mPage).setDuration(10);
				break;
			case R.id.wpc_stepsrule_radio_100_15:
				((AllowUsagePerStepsPage) mPage).setSteps(100);
				((AllowUsagePerStepsPage) mPage).setDuration(15);
				break;
			case R.id.wpc_stepsrule_radio_100_30:
				((AllowUsagePerStepsPage) mPage).setSteps(100);
				((AllowUsagePerStepsPage) mPage).setDuration(30);
				break;
			}
			
			mPage.notifyDataChanged();
		}
	};
	
	///////////////////////////////////////////
	//// Public ////
	///////////////////////////////////////////
	public static BaseWizardPageFragment create(String key) {
        return wrapKeyAsArgument(new AllowUsagePerStepsFragment(), key);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    AllowUsagePerStepsPage thisPage = (AllowUsagePerStepsPage) mPage;
	    // The first preset is taken only while the page holds no values yet; an earlier choice or
	    // a cloned rule's values stay, and the preset that matches them is checked below.
	    if (!thisPage.isCompleted()) {
	    	thisPage.setSteps(AllowUsagePerStepsPage.DEFAULT_STEPS);
	    	thisPage.setDuration(AllowUsagePerStepsPage.DEFAULT_DURATION);
	    	mPage.notifyDataChanged();
	    }
	    
	    RadioGroup theRadioGroup = (RadioGroup) rootView.findViewById(R.id.wpc_stepsrule_radio);
	    // A button is checked only when the stored steps equal DEFAULT_STEPS and the duration is
	    // 10, 15 or 30. For example, a stored pair with duration 20 leaves no button checked.
	    if (thisPage.getSteps() == AllowUsagePerStepsPage.DEFAULT_STEPS) {
	    	switch (thisPage.getDuration()) {
	    	case 10: theRadioGroup.check(R.id.wpc_stepsrule_radio_100_10); break;
	    	case 15: theRadioGroup.check(R.id.wpc_stepsrule_radio_100_15); break;
	    	case 30: theRadioGroup.check(R.id.wpc_stepsrule_radio_100_30); break;
	    	}
	    }
	    // The listener is attached after the check above, so restoring the selection does not
	    // write the preset back or notify again.
	    theRadioGroup.setOnCheckedChangeListener(mStepsListener);
	    
	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_allowusagepersteps;
	}
}
