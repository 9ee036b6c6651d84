/*
 * Wizard page model holding a required step count and an allowed duration in seconds, the unit
 * CloneRuleWizardModel converts a rule's milliseconds into. It supplies the editing fragment and a
 * review line formatted by AllowUsagePerSteps from both values.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.ui.wizardpager.ui.AllowUsagePerStepsFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public class AllowUsagePerStepsPage extends Page {

    public static final int DEFAULT_STEPS = 100;
    public static final int DEFAULT_DURATION = 10;

    private static final String DATA_KEY_DURATION = "allowLaunchesPerSteps_duration";
    private static final String DATA_KEY_PERSTEPS = "allowLaunchesPerSteps_perstep";

    public AllowUsagePerStepsPage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return AllowUsagePerStepsFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_allowusagepersteps), AllowUsagePerSteps.getAttributeUsagePerStepsString(getDuration(), getSteps()), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Both getters fall back to -1, not to the public defaults above, so the page is
        // incomplete until each value is set to a positive number; zero fails too, e.g. 100 steps
        // with duration 0 is not complete.
        return  getDuration() > 0 &&
                getSteps() > 0;
    }

    public int getDuration() {
        return mData.getInt(DATA_KEY_DURATION, -1);
    }

    public int getSteps() {
        return mData.getInt(DATA_KEY_PERSTEPS, -1);
    }

    public AllowUsagePerStepsPage setDuration(int duration) {
        mData.putInt(DATA_KEY_DURATION, duration);
        return this;
    }

    public AllowUsagePerStepsPage setSteps(int steps) {
        mData.putInt(DATA_KEY_PERSTEPS, steps);
        return this;
    }
}
