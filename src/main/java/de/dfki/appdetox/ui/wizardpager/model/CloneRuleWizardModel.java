/*
 * Builds the rule-definition wizard and pre-fills it from an existing DetoxRule, so the user
 * starts from that rule's settings. It marks the rule's type as selected on the type page, then
 * casts the rule by that type and writes its fields into the page found under the matching branch
 * key. Times are converted from the rule's milliseconds into the units each page holds.
 */
package de.dfki.appdetox.ui.wizardpager.model;

import android.content.Context;

import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerSteps;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.rules.ForbidAtHoursOnDays;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.rules.ForbidMillisFromNow;
import de.dfki.appdetox.utils.Utils;

public class CloneRuleWizardModel extends RuleDefinitionWizardModel {

    public CloneRuleWizardModel(Context context, DetoxRule rule) {
        super(context);
        // Runs after super(context); the findByKey lookups below rely on the model's pages being
        // in place by then.
        setupWizardWithRule(rule);
    }

    private void setupWizardWithRule(DetoxRule rule) {
        int ruleTypeId = rule.getTypeIdResource();


        // Each lookup is cast to the page class for its key, so these keys must match the ones the
        // model assigns, branch pages being keyed through Page.buildPageKey.
        SelectRuleTypePage p = (SelectRuleTypePage)findByKey("page_rules");
        p.setSelectedRuleTypeId(ruleTypeId);

        // Compared against each type's resource id in turn; a type matching none of them gets only
        // its type selected.
        if (ruleTypeId == ForbidEternally.getRuleTypeIdResource()) {
            // Nothing to restore for this rule type.
        }
        else if (ruleTypeId == ForbidMillisFromNow.getRuleTypeIdResource()) {
            // Restore the time from milliseconds to days, hours, and minutes objects
            final long currentTime = Utils.getCurrentTime();
            // Clamped at 0 so an already expired rule yields 0 days, hours and minutes, which
            // leaves that page incomplete.
            long differenceInMillis = Math.max(((ForbidMillisFromNow)rule).timestampEnd - currentTime, 0);
            ForbidMillisFromNowPage forbidMillisFromNowPage = (ForbidMillisFromNowPage)findByKey(Page.buildPageKey("branch_for_some_time", "page_some_time"));
            // Splits into whole units and drops seconds; e.g. 90,060,000 ms gives 1 minute, 1
            // hour, 1 day, and 90,059,999 ms gives 0 minutes, 1 hour, 1 day.
            forbidMillisFromNowPage.setMinutes((int)((differenceInMillis / 1000 / 60) % 60))
                                   .setHours((int)((differenceInMillis / 1000 / 60 / 60) % 24))
                                   .setDays((int)(differenceInMillis / 1000 / 60 / 60 / 24));
        }
        else if (ruleTypeId == ForbidAtHoursOnDays.getRuleTypeIdResource()) {
            ForbidAtHoursOnDays rl = (ForbidAtHoursOnDays)rule;

            // Restore the checked boolean array for the days of the week page
            ForbidOnDaysPage daysOfWeekPage = (ForbidOnDaysPage)findByKey(Page.buildPageKey("branch_for_day_times", "page_days_of_week"));
            // Array order is mo, tu, we, th, fr, sa, su as read from the rule.
            daysOfWeekPage.setDays(new boolean[] {rl.mo, rl.tu, rl.we, rl.th, rl.fr, rl.sa, rl.su});

            // Restore the time objects
            ForbidAtHoursPage timesPage = (ForbidAtHoursPage)findByKey(Page.buildPageKey("branch_for_day_times", "page_from_hour_to_hour"));
            // Copies hh1:mm1 as start and hh2:mm2 as end unchanged, so a span like 22:30 to 06:00
            // stays overnight.
            timesPage.setFromHour(rl.hh1).setFromMinute(rl.mm1).setToHour(rl.hh2).setToMinute(rl.mm2);
        }
        else if (ruleTypeId == AllowLaunchesPerTime.getRuleTypeIdResource()) {
            AllowLaunchesPerTime rule2 = (AllowLaunchesPerTime)rule;

            AllowLaunchesPerTimePage aVisitsPage = (AllowLaunchesPerTimePage)findByKey(Page.buildPageKey("branch_launches", "page_launches"));
            aVisitsPage.setLaunches(rule2.allowedNumberOfLaunches);
            // A timeslotType of 0 is not copied, so the page keeps its default -1 and stays
            // incomplete until the user picks a timeslot.
            if (rule2.timeslotType != 0) {
                aVisitsPage.setTimeslot(rule2.timeslotType);
            }
        }
        else if (ruleTypeId == AllowUsagePerTime.getRuleTypeIdResource()) {
            AllowUsagePerTime rule2 = (AllowUsagePerTime)rule;

            AllowUsagePerTimePage aUsagePage = (AllowUsagePerTimePage)findByKey(Page.buildPageKey("branch_usage", "page_usage"));
            // Hours are not wrapped at 24 and seconds are dropped; e.g. 5,400,000 ms becomes 1
            // hour 30 minutes, and 97,200,000 ms becomes 27 hours 0 minutes.
            aUsagePage.setUsage((int)(rule2.allowedUsageTime / 1000 / 60 / 60), (int)((rule2.allowedUsageTime / 1000 / 60) % 60));
            if (rule2.timeslotType != 0) {
                aUsagePage.setTimeslot(rule2.timeslotType);
            }
        }
        else if (ruleTypeId == AllowUsagePerSteps.getRuleTypeIdResource()) {
            AllowUsagePerSteps rule2 = (AllowUsagePerSteps)rule;

            // The page holds the allowed time in seconds.
            AllowUsagePerStepsPage aStepsPage = (AllowUsagePerStepsPage)findByKey(Page.buildPageKey("branch_steps", "per_steps"));
            // Steps are narrowed to int and milliseconds become whole seconds, e.g. 600,500 ms
            // gives a duration of 600.
            aStepsPage.setSteps((int)rule2.requiredUserSteps).setDuration((int)(rule2.allowedUsageTime / 1000));
        }
    }
}
