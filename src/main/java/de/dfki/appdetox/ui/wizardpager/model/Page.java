/*
 * Base for one wizard step. It keeps a key, an optional parent key, a title resource, a required
 * flag and a data bundle, and reports data changes to its callbacks. As a leaf of the page tree it
 * matches only its own composed key and flattens to itself alone.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;

public abstract class Page implements PageTreeNode{
    protected ModelCallbacks mCallbacks;
    protected String mKey;
    protected String mParentKey;
    protected int mTitleStringResourceId;
    protected boolean mRequired = false;
    protected Bundle mData = new Bundle();

    protected Page(ModelCallbacks callbacks, String key, int titleStringId) {
        mCallbacks = callbacks;
        mKey = key;
        mTitleStringResourceId = titleStringId;
    }

    public abstract Fragment createFragment();

    public Bundle getData() {
        return mData;
    }

    /**
     * A page with no completion rule of its own counts as done.
     */
    public boolean isCompleted() {
        return true;
    }

    public String getTitle() {
        return AppDetoxApplication.getStaticStringResource(mTitleStringResourceId);
    }

    public boolean isRequired() {
        return mRequired;
    }

    void setParentKey(String key) {
        mParentKey = key;
    }

    @Override
    public Page findByKey(String key) {
        // Compares against the composed key, so a child page is found by "branch:page" and not by
        // its bare key.
        return getKey().equals(key) ? this : null;
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        dest.add(this);
    }

    public String getKey() {
        return buildPageKey(mParentKey, mKey);
    }

    public void resetData(Bundle data) {
        // Replaces the whole bundle rather than merging into it, then notifies the callbacks.
        mData = data;
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    public Page setRequired(boolean required) {
        mRequired = required;
        return this;
    }

    public static String buildPageKey(String parentKey, String childPageKey) {
        // With parent "branch_launches" and key "page_launches" this gives
        // "branch_launches:page_launches"; with no parent the bare key is returned.
        return (parentKey != null)?(parentKey+":"+childPageKey):childPageKey;
    }

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);
}
