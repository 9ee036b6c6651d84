package de.dfki.appdetox.ui.wizardpager.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.model.AllowUsagePerStepsPage;

/**
 * Offers three fixed presets. All use 100 steps and differ only in duration: 10, 15 or 30.
 */
public class AllowUsagePerStepsFragment extends BaseWizardPageFragment {
	///////////////////////////////////////////
	//// Private ////
	///////////////////////////////////////////
	private RadioGroup.OnCheckedChangeListener mStepsListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An id outside the three presets keeps the previous steps and duration but still
			// notifies.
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
	    // Each view creation resets the page to the first preset, matching the button checked
	    // below. An earlier choice is not restored.
	    thisPage.setSteps(100);
	    thisPage.setDuration(10);
	    
	    RadioGroup theRadioGroup = (RadioGroup) rootView.findViewById(R.id.wpc_stepsrule_radio);
	    theRadioGroup.check(R.id.wpc_stepsrule_radio_100_10);
	    // Attached after check() so the initial selection does not fire mStepsListener.
	    theRadioGroup.setOnCheckedChangeListener(mStepsListener);
	    
	    return rootView;
	}

	@Override
	protected int getPageContentLayoutResourceId() {
		return R.layout.wpc_allowusagepersteps;
	}
}
