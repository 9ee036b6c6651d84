/*
 * Holds the wizard step where the user picks weekdays, kept as a seven-element boolean array under
 * one key in the page's data bundle. The review line and the completion check both read that
 * array, and setDays only ever stores an array of exactly seven entries.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.ui.wizardpager.ui.ForbidOnDaysFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public class ForbidOnDaysPage extends Page {
    private static final String DATA_KEY_DAYS = "forbidOnDays_days";

    public ForbidOnDaysPage(ModelCallbacks callbacks, String key, int titleResource) {
        super(callbacks, key, titleResource);
    }

    @Override
    public Fragment createFragment() {
        return ForbidOnDaysFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidondays),
                ForbidAtHoursOnDays.getAttributeDaysString(getDays()),
                getKey()));
    }

    @Override
    public boolean isCompleted() {
        // Complete once at least one day is set; the all-false default, used when nothing is
        // stored, counts as incomplete.
        boolean[] days = getDays();
        for (boolean day : days) {
            if (day) {
                return true;
            }
        }
        return false;
    }

    private boolean[] getDefaulDays() {
        return new boolean[]{false, false, false, false, false, false, false};
    }

    public boolean[] getDays() {
        // With nothing stored yet, a fresh all-false array is returned and is not put into the
        // bundle.
        if (!mData.containsKey(DATA_KEY_DAYS)) {
            return getDefaulDays();
        }
        return mData.getBooleanArray(DATA_KEY_DAYS);
    }

    public ForbidOnDaysPage setDays(boolean[] newDays) {
        if (newDays == null) {
            mData.putBooleanArray(DATA_KEY_DAYS, getDefaulDays());
            return this;
        }

        // Any other length is replaced by seven false entries, so a five-element array is dropped
        // rather than padded.
        if (newDays.length != 7) {
            mData.putBooleanArray(DATA_KEY_DAYS, getDefaulDays());
            return this;
        }

        mData.putBooleanArray(DATA_KEY_DAYS, newDays);
        return this;
    }

    public ForbidOnDaysPage setDayActive(int day, boolean active) {
        // Indices outside 0 to 6 are ignored.
        if (day < 0 || day > 6) return this;
        // Reads the current array, changes one entry and stores the array back through setDays.
        boolean[] daysActives = getDays();
        daysActives[day] = active;
        setDays(daysActives);
        return this;
    }
}
