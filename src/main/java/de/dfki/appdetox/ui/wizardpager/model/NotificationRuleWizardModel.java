/*
 * Builds the page tree for defining a notification rule: an app selection step, then a rule type
 * step whose selection decides which branch of settings pages follows. The model passes page data
 * changes and tree changes on to registered listeners, saves and restores each page's bundle by
 * its composed key, and finally reads the selected type and the matching pages to build a rule
 * template.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import android.content.Context;
import android.os.Bundle;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.rules.SnoozeUntilNextAppUsage;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationRuleWizardModel extends RuleDefinitionWizardModel {
    /**
     * Key of the rule type page, also used to find that page again when building the template.
     */
    protected static final String PAGE_KEY_NOTIFICATION_RULES = "page_rules_notification";

    private PageList mRootPageList;
    /**
     * Listeners get page events in the order they registered.
     */
    private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
    protected Context mContext;

    public NotificationRuleWizardModel(Context context) {
        mContext = context;
        // The tree is built once here, and every page keeps this model as its callbacks.
        mRootPageList = onNewRootPageList();
    }

    private PageList onNewRootPageList() {
        // Top-level keys have no parent, so they stay bare, e.g. "page_apps"; child page keys are
        // passed bare here and are prefixed by their branch key when addBranch runs.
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
        // Each saved key is looked up in the whole tree and that page receives the saved bundle;
        // resetData then notifies the listeners, and for the rule type page it also raises a tree
        // change.
        for (String key : savedValues.keySet()) {
            mRootPageList.findByKey(key).resetData(savedValues.getBundle(key));
        }
    }

    @Override
    public List<Page> getCurrentPageSequence() {
        ArrayList<Page> flattenedPageList = new ArrayList<Page>();
        // Holds only the visible pages: the apps page, the rule type page, then the pages of the
        // selected branch.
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
        // Only pages in the current sequence are saved, so data entered on pages of unselected
        // branches is not kept.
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
        // The selected type comes from the notification rule type page, -1 if none was chosen;
        // each case below compares it with one rule type's id resource.
        int ruleTypeResourceId = ((SelectRuleTypePageNotification)findByKey(PAGE_KEY_NOTIFICATION_RULES)).getSelectedRuleTypeId();

        if (ruleTypeResourceId == ForbidEternally.getRuleTypeIdResource()) {
            return new ForbidEternally();
        }

        if (ruleTypeResourceId == ForbidMillisFromNow.getRuleTypeIdResource()) {
            ForbidMillisFromNowPage page = ((ForbidMillisFromNowPage) findByKey(Page.buildPageKey("branch_for_some_time", "page_some_time")));
            // Converts the entered span to milliseconds with long factors, e.g. 30 minutes, 2
            // hours and 1 day give 1,800,000 + 7,200,000 + 86,400,000 = 95,400,000, and passes the
            // current time plus that span.
            long milliseconds = page.getMinutes() * (1000L * 60) + page.getHours() * (1000L * 60 * 60) + page.getDays() * (1000L * 60 * 60 * 24);
            return new ForbidMillisFromNow(Utils.getCurrentTime() + milliseconds);
        }

        if (ruleTypeResourceId == ForbidAtHoursOnDays.getRuleTypeIdResource()) {
            // Branch children are found by their "branch:page" keys; the days array has seven
            // entries when it was set through the page's setters.
            boolean[] days = ((ForbidOnDaysPage) findByKey(Page.buildPageKey("branch_for_day_times", "page_days_of_week"))).getDays();
            ForbidAtHoursPage page = ((ForbidAtHoursPage) findByKey(Page.buildPageKey("branch_for_day_times", "page_from_hour_to_hour")));
            return new ForbidAtHoursOnDays(page.getFromHour(), page.getFromMinute(),
                    page.getToHour(), page.getToMinute(),
                    days[0], days[1], days[2], days[3], days[4], days[5], days[6]);
        }

        if (ruleTypeResourceId == AllowLaunchesPerTime.getRuleTypeIdResource()) {
            AllowLaunchesPerTimePage page = ((AllowLaunchesPerTimePage) findByKey(Page.buildPageKey("branch_launches", "page_launches")));
            return new AllowLaunchesPerTime(page.getLaunches(), page.getTimeslot());
        }

        if (ruleTypeResourceId == AllowUsagePerTime.getRuleTypeIdResource()) {
            AllowUsagePerTimePage page = ((AllowUsagePerTimePage) findByKey(Page.buildPageKey("branch_usage", "page_usage")));
            return new AllowUsagePerTime(page.getUsageTime(), page.getTimeslot());
        }

        if (ruleTypeResourceId == AllowUsagePerSteps.getRuleTypeIdResource()) {
            AllowUsagePerStepsPage page = ((AllowUsagePerStepsPage) findByKey(Page.buildPageKey("branch_steps", "per_steps")));
            // The duration is multiplied by 1000 before the rule is built, so 5 becomes 5000.
            return new AllowUsagePerSteps(page.getDuration()*1000, page.getSteps());
        }

        if (ruleTypeResourceId == SnoozeUntilNextAppUsage.getRuleTypeIdRessource())
            return new SnoozeUntilNextAppUsage();

        // A type with no case above yields no template.
        return null;
    }

}
