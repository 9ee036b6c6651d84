/*
 * Works like the general branching rule type step, but stores its selection under its own data key
 * and shows the notification variant of the selection fragment. One selected rule type id decides
 * which registered branch of child pages follows this page in the sequence. Key lookup still
 * searches every branch, and a data change raises a tree change before the data change.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import androidx.fragment.app.Fragment;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.ui.wizardpager.ui.SelectSingleRuleTypeNotificationFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

import java.util.ArrayList;
import java.util.List;

public class SelectRuleTypePageNotification extends Page {
    /**
     * Distinct from the general page's key, so the two page types keep separate bundle entries.
     */
    private static final String DATA_KEY_SELECTEDRULETYPE = "selected_rule_type_notification";

    // A (selected) Page may have a "sub-page" / "sub-branch". These are all defined in the list of
    // branches. Each branch is identified by a "ruleTypeIdResource". Only the one branch, identified
    // by the selected ruleType, is appened to the page-sequence.
    private List<SelectRuleTypePageNotification.RuleTypeBranch> mBranches = new ArrayList<>();

    /**
     * One rule type id together with the pages that follow when that type is selected.
     */
    private static class RuleTypeBranch {
        public int ruleTypeIdResource;
        public PageList childPageList;

        private RuleTypeBranch(int ruleTypeIdResource, PageList childPageList) {
            this.ruleTypeIdResource = ruleTypeIdResource;
            this.childPageList = childPageList;
        }
    }

    public SelectRuleTypePageNotification(ModelCallbacks callbacks, String key, int titleStringId) {
        super(callbacks, key, titleStringId);
    }

    @Override
    public Fragment createFragment() {
        return SelectSingleRuleTypeNotificationFragment.create(getKey());
    }

    @Override
    public void flattenCurrentPageSequence(ArrayList<Page> dest) {
        super.flattenCurrentPageSequence(dest);

        // Stops at the first matching branch; with no selection the id is -1.
        for (SelectRuleTypePageNotification.RuleTypeBranch branch : mBranches) {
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
        for (SelectRuleTypePageNotification.RuleTypeBranch branch : mBranches) {
            // Branches are searched whatever is selected, which lets the model read the pages of
            // any branch.
            Page pageFound = branch.childPageList.findByKey(key);
            if (pageFound != null)
                return pageFound;
        }

        return null;
    }

    public SelectRuleTypePageNotification addBranch(int ruleTypeIdResource, String branchKey, Page... childPages) {
        PageList childPageList = new PageList(childPages);
        // Sets each child's parent key, so "page_launches" under branch "branch_launches" is found
        // as "branch_launches:page_launches".
        for (Page page : childPageList) {
            page.setParentKey(branchKey);
        }

        mBranches.add(new SelectRuleTypePageNotification.RuleTypeBranch(ruleTypeIdResource, childPageList));
        return this;
    }

    public SelectRuleTypePageNotification addBranch(int ruleTypeIdResource) {
        // An empty branch: selecting this type adds no further pages after this one.
        mBranches.add(new SelectRuleTypePageNotification.RuleTypeBranch(ruleTypeIdResource, new PageList()));
        return this;
    }


    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // Skipped while no type is chosen; otherwise the rule's display name comes from the names
        // array at the type's UI position.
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
        // The tree change is raised first because the selection decides the branch pages that
        // follow.
        mCallbacks.onPageTreeChanged();
        super.notifyDataChanged();
    }

    public SelectRuleTypePageNotification setSelectedRuleTypeId(int ruleTypeId) {
        // Does not notify; listeners learn of the change only through notifyDataChanged.
        mData.putInt(DATA_KEY_SELECTEDRULETYPE, ruleTypeId);
        return this;
    }

    public int getSelectedRuleTypeId() {
        // Returns -1 when nothing is stored, which isCompleted treats as not done.
        return mData.getInt(DATA_KEY_SELECTEDRULETYPE, -1);
    }

    public int getSelectedRuleTypeUIPosition() {
        return DetoxRule.ruleTypeIdResourceToRuleTypeUIPosition(getSelectedRuleTypeId());
    }
}
