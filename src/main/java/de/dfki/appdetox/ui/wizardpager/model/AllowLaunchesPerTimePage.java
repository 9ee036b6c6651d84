/*
 * Wizard page model that keeps an allowed launch count and a timeslot type in the page's data
 * bundle, and supplies the fragment that edits them plus a review line built by
 * AllowLaunchesPerTime from both values.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.ui.wizardpager.ui.AllowLaunchesPerTimeFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public class AllowLaunchesPerTimePage extends Page {

    /**
     * Keys inside mData; renaming them means values saved under the old names are no longer read.
     */
    private static final String DATA_KEY_LAUNCHES = "allowLaunchesPerTime_launches";
    private static final String DATA_KEY_TIMESLOT = "allowLaunchesPerTime_timestlot";

    public AllowLaunchesPerTimePage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return AllowLaunchesPerTimeFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_allowlaunchespertime), AllowLaunchesPerTime.getAttributeLaunchesPerTimeString(getLaunches(), getTimeslot()), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Only the timeslot decides completion: it defaults to -1 until set, while launches
        // default to 1, so a page with just a count set stays incomplete.
        return getTimeslot() >= 0;
    }

    public int getLaunches() {
        return mData.getInt(DATA_KEY_LAUNCHES, 1);
    }

    public int getTimeslot() {
        return mData.getInt(DATA_KEY_TIMESLOT, -1);
    }

    public AllowLaunchesPerTimePage setLaunches(int count) {
        mData.putInt(DATA_KEY_LAUNCHES, count);
        return this;
    }

    public AllowLaunchesPerTimePage setTimeslot(int timeslotType) {
        mData.putInt(DATA_KEY_TIMESLOT, timeslotType);
        return this;
    }
}
