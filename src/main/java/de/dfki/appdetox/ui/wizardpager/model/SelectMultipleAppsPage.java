/*
 * Wizard step holding the chosen app package names as a string list in the page's data bundle.
 * Completion needs at least one entry, and the review line shows the apps' display names.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.wizardpager.ui.SelectMultipleAppsFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;

import java.util.ArrayList;

public class SelectMultipleAppsPage extends Page {

    @Override
    public Fragment createFragment() {
        return SelectMultipleAppsFragment.create(getKey());
    }


    private static final String DATA_KEY_SELECTEDAPPS = "selected_apps";


    public SelectMultipleAppsPage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        StringBuilder sb = new StringBuilder();
        // Joins the display names with a comma separator, e.g. two packages give "NameA, NameB";
        // with no selection the text is empty.
        for (String selectedPackageName : getSelectedPackageNames()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(UIUtils.getNameOfApp(selectedPackageName));
        }

        dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_select_apps),
                sb.toString(),
                getKey()));
    }

    @Override
    public boolean isCompleted() {
        return getSelectedPackageNames().size() > 0 ? true : false;
    }

    public SelectMultipleAppsPage setSelectedPackageNames(ArrayList<String> packageNames) {
        // Null is stored as an empty list, which leaves the page incomplete.
        if (packageNames == null) {
            mData.putStringArrayList(DATA_KEY_SELECTEDAPPS, new ArrayList<String>());
            return this;
        }

        // Stored without notifying the callbacks.
        mData.putStringArrayList(DATA_KEY_SELECTEDAPPS, packageNames);
        return this;
    }

    public ArrayList<String> getSelectedPackageNames() {
        // The empty list returned here is not saved into the bundle.
        if (!mData.containsKey(DATA_KEY_SELECTEDAPPS)) return new ArrayList<String>();

        return mData.getStringArrayList(DATA_KEY_SELECTEDAPPS);
    }
}
