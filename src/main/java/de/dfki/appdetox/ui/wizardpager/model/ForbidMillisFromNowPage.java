/*
 * Wizard page model for a forbid duration counted from now, held as separate days, hours and
 * minutes in the data bundle, each 0 by default. It supplies the editing fragment and a review
 * line formatted by UIUtils with seconds fixed at 0.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidMillisFromNowFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;

import java.util.ArrayList;

public class ForbidMillisFromNowPage extends Page {

    private static final String DATA_KEY_MINUTES = "forbidMillisFromNow_minutes";
    private static final String DATA_KEY_HOURS   = "forbidMillisFromNow_hours";
    private static final String DATA_KEY_DAYS    = "forbidMillisFromNow_days";

    public ForbidMillisFromNowPage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return ForbidMillisFromNowFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidmillisfromnow), UIUtils.getDaysHoursMinutesSecondsString(getDays(), getHours(), getMinutes(), 0), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Any one positive part is enough; a fresh page, or one filled from an expired rule, has
        // all three at 0 and is incomplete.
        return getMinutes() > 0 ||
               getHours() > 0 ||
               getDays() > 0;
    }

    public int getMinutes() {
        return mData.getInt(DATA_KEY_MINUTES, 0);
    }

    public int getHours() {
        return mData.getInt(DATA_KEY_HOURS, 0);
    }

    public int getDays() {
        return mData.getInt(DATA_KEY_DAYS, 0);
    }

    /**
     * Parts are stored as given and not normalized; 90 minutes stays 90 rather than becoming 1
     * hour 30.
     */
    public ForbidMillisFromNowPage setMinutes(int minutes) {
        mData.putInt(DATA_KEY_MINUTES, minutes);
        return this;
    }

    public ForbidMillisFromNowPage setHours(int hours) {
        mData.putInt(DATA_KEY_HOURS, hours);
        return this;
    }

    public ForbidMillisFromNowPage setDays(int days) {
        mData.putInt(DATA_KEY_DAYS, days);
        return this;
    }
}
