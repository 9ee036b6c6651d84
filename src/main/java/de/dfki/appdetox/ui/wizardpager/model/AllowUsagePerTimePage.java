/*
 * Wizard page model that keeps one combined usage time, built from hours and minutes by
 * AllowUsagePerTime.calculateUsageTime, plus a timeslot type in the data bundle. The hours and
 * minutes parts read back are split from that stored value by AllowUsagePerTime, so the editor can
 * show again what setUsage stored.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.ui.wizardpager.ui.AllowUsagePerTimeFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public class AllowUsagePerTimePage extends Page {

    private static final String DATA_KEY_USAGETIME = "allowUsagePerTime_usagetime";
    private static final String DATA_KEY_TIMESLOT  = "allowUsagePerTime_timestlot";

    public AllowUsagePerTimePage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return AllowUsagePerTimeFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_allowusagepertime), AllowUsagePerTime.getAttributeUsagePerTimeString(getUsageTime(), getTimeslot()), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Needs a chosen timeslot and a positive usage; the defaults -1 and 0 each fail their
        // check, so a new page is incomplete.
        return getTimeslot() >= 0 &&
               getUsageTime() > 0;
    }

    /**
     * Stored as a long, in whatever unit calculateUsageTime returns.
     */
    public long getUsageTime() {
        return mData.getLong(DATA_KEY_USAGETIME, 0);
    }

    public int getTimeslot() {
        return mData.getInt(DATA_KEY_TIMESLOT, -1);
    }

    /**
     * Replaces the whole usage value; there is no setter for hours or minutes alone.
     */
    public AllowUsagePerTimePage setUsage(int hoursPart, int minutesPart) {
        mData.putLong(DATA_KEY_USAGETIME, AllowUsagePerTime.calculateUsageTime(hoursPart, minutesPart));
        return this;
    }

    public AllowUsagePerTimePage setTimeslot(int timeslotType) {
        mData.putInt(DATA_KEY_TIMESLOT, timeslotType);
        return this;
    }

    public int getUsageTimeMinutesPart() {
        return AllowUsagePerTime.getUsageTimeMinutesPart(getUsageTime());
    }

    public int getUsageTimeHoursPart() {
        return AllowUsagePerTime.getUsageTimeHoursPart(getUsageTime());
    }
}
