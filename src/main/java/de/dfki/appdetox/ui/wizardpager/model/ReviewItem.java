package de.dfki.appdetox.ui.wizardpager.model;

/**
 * One line of the wizard's review step: a title, the value chosen and the key of the page it
 * came from.
 */
public class ReviewItem {
    private String mTitle;
    private String mDisplayValue;
    private String mPageKey;

    public ReviewItem(String title, String displayValue, String pageKey) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }
}
