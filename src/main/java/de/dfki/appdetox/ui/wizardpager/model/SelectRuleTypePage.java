/*
 * Wizard step holding one selected rule type id, plus a branch of child pages for each rule type
 * registered with it. Only the branch whose id matches the selection is added to the page
 * sequence, right after this page, so changing the selection changes which pages follow. Lookup by
 * key still searches every branch, whatever is selected. Because the selection shapes the
 * sequence, a data change here raises a tree change before the ordinary data change.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.ui.wizardpager.ui.SelectSingleRuleTypeFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;
import java.util.List;

public class SelectRuleTypePage extends Page {
    private static final String DATA_KEY_SELECTEDRULETYPE = "selected_rule_type";

    // A (selected) Page may have a "sub-page" / "sub-branch". These are all defined in the list of
    // branches. Each branch is identified by a "ruleTypeIdResource". Only the one branch, identified
    // by the selected ruleType, is appened to the page-sequence.
    private List<RuleTypeBranch> mBranches = new ArrayList<>();

    /**
     * Pairs a rule type id with the pages shown when that type is selected; the page list may be
     * empty.
     */
    private static class RuleTypeBranch {
        public int ruleTypeIdResource;
        public PageList childPageList;

        private RuleTypeBranch(int ruleTypeIdResource, PageList childPageList) {
            this.ruleTypeIdResource = ruleTypeIdResource;
            this.childPageList = childPageList;
        }
    }

    public SelectRuleTypePage(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return SelectSingleRuleTypeFragment.create(getKey());
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);

        // Only the first branch whose id equals the selection adds pages; a later branch
        // registered with the same id is never shown.
        for (RuleTypeBranch branch : mBranches) {
            if (branch.ruleTypeIdResource == getSelectedRuleTypeId()) {
                branch.childPageList.flattenCurrentPageSequence(dest);
                break;
            }
        }
    }

    @Override
    public Page findByKey(String key) {
        if (getKey().equals(key))
            return this;

        // Combine flattenCurrentPageSequence and findByKey
        for (RuleTypeBranch branch : mBranches) {
            // Unselected branches are searched as well, so pages of other rule types can still be
            // read and restored.
            Page pageFound = branch.childPageList.findByKey(key);
            if (pageFound != null)
                return pageFound;
        }

        return null;
    }

    public SelectRuleTypePage addBranch(int ruleTypeIdResource, String branchKey, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        // Each child key gains the branch key as a prefix, e.g. "branch_for_day_times" and
        // "page_days_of_week" give "branch_for_day_times:page_days_of_week".
        for (Page page : childPageList) {
            page.setParentKey(branchKey);
        }

        mBranches.add(new RuleTypeBranch(ruleTypeIdResource, childPageList));
        return this;
    }

    public SelectRuleTypePage addBranch(int ruleTypeIdResource) {
        // A branch with no child pages: choosing this type adds no pages after this one.
        mBranches.add(new RuleTypeBranch(ruleTypeIdResource, new PageList()));
        return this;
    }


    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // No review line until a type is chosen; the name is taken from the rule names array at
        // the type's UI position.
        if (getSelectedRuleTypeId() >= 0)
            dest.add(new ReviewItem(AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_select_rule),
                    AppDetoxApplication.getStaticStringArrayResource(R.array.rule_names_array)[getSelectedRuleTypeUIPosition()],
                    getKey()));
    }

    @Override
    public boolean isCompleted() {
        return getSelectedRuleTypeId() >= 0;
    }

    @Override
    public void notifyDataChanged() {
        // The tree change comes first because the selection decides which branch pages follow this
        // one.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    public SelectRuleTypePage setSelectedRuleTypeId(int ruleTypeId) {
        // Stored without notifying the callbacks.
        mData.putInt(DATA_KEY_SELECTEDRULETYPE, ruleTypeId);
        return this;
    }

    public int getSelectedRuleTypeId() {
        // -1 means nothing is selected, and isCompleted relies on that value.
        return mData.getInt(DATA_KEY_SELECTEDRULETYPE, -1);
    }

    public int getSelectedRuleTypeUIPosition() {
        return DetoxRule.ruleTypeIdResourceToRuleTypeUIPosition(getSelectedRuleTypeId());
    }
}
