/*
 * Wizard page model for a daily forbidden time span, keeping start and end hour and minute in the
 * data bundle with a default of 9:00 to 17:00. It supplies the editing fragment, a review line and
 * an overnight check, the last two computed by ForbidAtHoursOnDays from the same four values.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidAtHoursFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public class ForbidAtHoursPage extends Page {

    private static final String DATA_KEY_FROM_HOUR = "forbidAtHoursOnDays_fromhour";
    private static final String DATA_KEY_FROM_MINUTE = "forbidAtHoursOnDays_fromminute";
    private static final String DATA_KEY_TO_HOUR = "forbidAtHoursOnDays_tohour";
    private static final String DATA_KEY_TO_MINUTE = "forbidAtHoursOnDays_tominute";

    public ForbidAtHoursPage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return ForbidAtHoursFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidathours), ForbidAtHoursOnDays.getAttributeFromHourToHourString(getFromHour(), getFromMinute(), getToHour(), getToMinute()), getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Complete unless start and end are the same time; e.g. 22:00 to 22:00 is incomplete,
        // while 22:00 to 06:00 is complete, since spans past midnight are allowed.
        return getFromHour() != getToHour() || getFromMinute() != getToMinute();
    }

    public int getFromHour() {
        // Defaults apply until a setter runs, so a fresh page with 9:00 to 17:00 already counts as
        // complete.
        return mData.getInt(DATA_KEY_FROM_HOUR, 9);
    }

    public int getFromMinute() {
        return mData.getInt(DATA_KEY_FROM_MINUTE, 0);
    }

    public int getToHour() {
        return mData.getInt(DATA_KEY_TO_HOUR, 17);
    }

    public int getToMinute() {
        return mData.getInt(DATA_KEY_TO_MINUTE, 0);
    }

    /**
     * Setters return this so calls can be chained, as CloneRuleWizardModel does; no range check is
     * made here.
     */
    public ForbidAtHoursPage setFromHour(int hour) {
        mData.putInt(DATA_KEY_FROM_HOUR, hour);
        return this;
    }

    public ForbidAtHoursPage setFromMinute(int minute) {
        mData.putInt(DATA_KEY_FROM_MINUTE, minute);
        return this;
    }

    public ForbidAtHoursPage setToHour(int hour) {
        mData.putInt(DATA_KEY_TO_HOUR, hour);
        return this;
    }

    public ForbidAtHoursPage setToMinute(int minute) {
        mData.putInt(DATA_KEY_TO_MINUTE, minute);
        return this;
    }

    public boolean isOvernight() {
        // Uses the current values, defaults included, so it answers even before the user edits
        // anything.
        return ForbidAtHoursOnDays.isOverNight(getFromHour(), getFromMinute(), getToHour(), getToMinute());
    }
}
