package de.dfki.appdetox.ui.wizardpager.model;

/**
 * One line of the wizard's review step: a title and the value chosen. The key of the page it
 * came from is not kept.
 */
public class ReviewItem {
    private String mTitle;
    private String mDisplayValue;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }
}
