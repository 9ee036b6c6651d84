package de.dfki.appdetox.ui.wizardpager.model;

import android.content.Context;
import android.os.Bundle;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.rules.SnoozeUntilNextAppUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification rule wizard. Apps come first, then a rule-type page whose selected branch supplies
 * the remaining pages.
 */
public class NotificationRuleWizardModel extends RuleDefinitionWizardModel {
    protected static final String PAGE_KEY_NOTIFICATION_RULES = "page_rules_notification";

    private PageList mRootPageList;
    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    protected Context mContext;

    public NotificationRuleWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    private PageList onNewRootPageList() {
        // Branch pages get the branch key as parent, so "page_days_of_week" resolves as
        // "branch_for_day_times:page_days_of_week". ForbidEternally's branch has no pages, so
        // choosing it ends the sequence after the rule-type page.
        return new PageList(
                new SelectMultipleAppsPage(this, Page.buildPageKey(null, "page_apps"), R.string.wizard_page_title_select_apps)
                        .setRequired(true),
                new SelectRuleTypePageNotification(this, Page.buildPageKey(null, PAGE_KEY_NOTIFICATION_RULES), R.string.wizard_page_title_select_rule)
                        .addBranch(ForbidAtHoursOnDays.getRuleTypeIdResource(), Page.buildPageKey(null, "branch_for_day_times"),
                                new ForbidOnDaysPage(this, "page_days_of_week", R.string.wizard_page_title_forbidondays).setRequired(true),
                                new ForbidAtHoursPage(this, "page_from_hour_to_hour", R.string.wizard_page_title_forbidathours).setRequired(true))
                        .addBranch(ForbidMillisFromNow.getRuleTypeIdResource(), Page.buildPageKey(null, "branch_for_some_time"),
                                new ForbidMillisFromNowPage(this, "page_some_time", R.string.wizard_page_title_forbidmillisfromnow).setRequired(true))
                        .addBranch(AllowLaunchesPerTime.getRuleTypeIdResource(), Page.buildPageKey(null, "branch_launches"),
                                new AllowLaunchesPerTimePage(this, "page_launches", R.string.wizard_page_title_allowlaunchespertime).setRequired(true))
                        .addBranch(ForbidEternally.getRuleTypeIdResource())
                        .setRequired(true)
        );
    }

    @Override
    public void load(Bundle savedValues) {
        // Every saved key must resolve in this tree, or findByKey yields null. save() writes only
        // pages of the current sequence, so restored keys belong to one branch.
        for (String key : savedValues.keySet()) {
            mRootPageList.findByKey(key).resetData(savedValues.getBundle(key));
        }
    }

    @Override
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> flattenedPageList = new ArrayList<Page>();
        mRootPageList.flattenCurrentPageSequence(flattenedPageList);
        return flattenedPageList;
    }

    @Override
    public void onPageDataChanged(Page page) {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageDataChanged(page);
        }
    }

    @Override
    public Page findByKey(String key) {
        return mRootPageList.findByKey(key);
    }

    @Override
    public void onPageTreeChanged() {
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPageTreeChanged();
        }
    }

    @Override
    public Bundle save() {
        Bundle bundle = new Bundle();
        // Only the current sequence is written. Data of branches that are not selected is left out
        // of the bundle.
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    @Override
    public void registerListener(ModelCallbacks listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(ModelCallbacks listener) {
        mListeners.remove(listener);
    }

    /**
     * Nur für NOTIFICATION!!!!!!!!!!
     */
    @Override
    public DetoxRule getDetoxRuleTemplate() {
        // Falls through to null when nothing matches, including when no rule type is selected
        // (-1).
        int ruleTypeResourceId = ((SelectRuleTypePageNotification)findByKey(PAGE_KEY_NOTIFICATION_RULES)).getSelectedRuleTypeId();

        if (ruleTypeResourceId == SnoozeUntilNextAppUsage.getRuleTypeIdRessource())
            return new SnoozeUntilNextAppUsage();

        return getDetoxRuleTemplate(ruleTypeResourceId);
    }

}
