/*
 * Offers a fixed set of rule types for notifications as a single-choice list, storing the chosen
 * type id in a SelectRuleTypePageNotification. It works like the general rule-type page, except
 * that the adapter holds four hard-coded type ids. Rows take their names and descriptions from the
 * notification arrays, but icons and colours from the general ones. A click stores the row's id
 * and notifies listeners. A posted task restores the selection by matching item ids instead of
 * positions, because the row order differs from the UI order.
 */
package de.dfki.appdetox.ui.wizardpager.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.ui.views.CheckableLinearLayout;
import de.dfki.appdetox.ui.wizardpager.model.SelectRuleTypePageNotification;
import de.dfki.appdetox.utils.AppDetoxApplication;

public class SelectSingleRuleTypeNotificationFragment extends BaseWizardPageFragment implements AdapterView.OnItemClickListener {

    /**
     * Passes the new fragment and its page key to wrapKeyAsArgument and returns the result.
     */
    public static BaseWizardPageFragment create(String key) {
        BaseWizardPageFragment fragment = new SelectSingleRuleTypeNotificationFragment();
        return wrapKeyAsArgument(fragment, key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Single choice mode means setItemChecked in the posted task leaves at most one row
        // checked.
        listView.setAdapter(new AvailableRulesAdapter(inflater));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Runs after onCreateView has returned, when the posted message is handled on this
        // thread's looper. The rows are not in UI-position order, so the row whose id is the
        // stored rule type is checked; with nothing stored (-1) every row stays unchecked.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SelectRuleTypePageNotification page = (SelectRuleTypePageNotification) mPage;
                for (int i = 0; i < listView.getCount(); i++) {
                    // The int id from the page is widened to long to compare with the row's id.
                    if (listView.getItemIdAtPosition(i) == page.getSelectedRuleTypeId()) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        SelectRuleTypePageNotification page = (SelectRuleTypePageNotification) mPage;
        // Stores the rule type id of the clicked row, not its position. The restore loop above
        // later matches on this id.
        page.setSelectedRuleTypeId((int) adapterView.getAdapter().getItemId(position));
        mPage.notifyDataChanged();
    }

    @Override
    protected int getPageContentLayoutResourceId() {
        return R.layout.wpc_generic_list;
    }

    private static class AvailableRulesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private final int[] availableRuleTypeIds;
        private final int[] availableRuleTypeUIPositions;

        public AvailableRulesAdapter(LayoutInflater layoutInflater) {
            mInflater = layoutInflater;

            // Rule type ids offered for notifications, in display order
            int[] availableRuleTypeIds = new int[4];
            // Index 3 is filled before index 2, so the rows show ids 2, 3, 1 and 0, in that order.
            availableRuleTypeIds[0] = 2;
            availableRuleTypeIds[1] = 3;
            availableRuleTypeIds[3] = 0;
            availableRuleTypeIds[2] = 1;

            // The local array shadows the field of the same name until it is assigned here.
            this.availableRuleTypeIds = availableRuleTypeIds;
            availableRuleTypeUIPositions = new int[availableRuleTypeIds.length];

            // retrieve the ui positions of the corresponding rule types
            int j=0;
            for (int i = 0; i< availableRuleTypeIds.length; i++){
                // Each id is turned into its UI position, which indexes every resource array used
                // in getView.
                availableRuleTypeUIPositions[j] = DetoxRule.ruleTypeIdResourceToRuleTypeUIPosition(availableRuleTypeIds[i]);
                j++;
            }

        }

        @Override
        public int getCount() {
            return availableRuleTypeIds.length;
        }

        @Override
        public Object getItem(int i) {
            // Reads the name from rule_names_array at the row's UI position.
            return AppDetoxApplication.getStaticStringArrayResource(R.array.rule_names_array)[availableRuleTypeUIPositions[i]];
        }

        @Override
        public long getItemId(int i) {
            // Returns the rule type id the selection logic uses, not the row position.
            return availableRuleTypeIds[i];
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rulesView;
            RuleViewHolder ruleViewHolder;

            if (view != null) {
                rulesView = view;
                ruleViewHolder = (RuleViewHolder) rulesView.getTag();
            } else {
                rulesView = mInflater.inflate(R.layout.list_item_select_single_rule, viewGroup, false);
                ruleViewHolder = new RuleViewHolder(rulesView);
                rulesView.setTag(ruleViewHolder);
            }

            // Icon and colour come from the general arrays at the row's UI position, and default
            // to -1 when missing.
            TypedArray rulesIconsArrayResource = AppDetoxApplication.getStaticResources().obtainTypedArray(R.array.rule_types_icons_array_48dp);
            int iconResourceId = rulesIconsArrayResource.getResourceId(availableRuleTypeUIPositions[i], -1);
            rulesIconsArrayResource.recycle();

            TypedArray colorsArrayResource = AppDetoxApplication.getStaticResources().obtainTypedArray(R.array.rule_colors_array);
            int colorResId = colorsArrayResource.getResourceId(availableRuleTypeUIPositions[i], -1);
            colorsArrayResource.recycle();


            // The notification name and description arrays are indexed by the same UI position as
            // the general arrays.
            ruleViewHolder.ruleName.setText(AppDetoxApplication.getStaticStringArrayResource(R.array.notification_rule_names_array)[availableRuleTypeUIPositions[i]]);
            ruleViewHolder.ruleName.setTextColor(AppDetoxApplication.getStaticResources().getColor(colorResId));
            ruleViewHolder.ruleDescription.setText(AppDetoxApplication.getStaticStringArrayResource(R.array.notification_rule_descriptions_array)[availableRuleTypeUIPositions[i]]);
            ruleViewHolder.ruleIcon.setImageResource(iconResourceId);
            ruleViewHolder.ruleIcon.setImageTintList(ContextCompat.getColorStateList(viewGroup.getContext(), colorResId));

            ListView listView = (ListView) viewGroup;
            // The check is re-applied from the list because rows are recycled.
            ruleViewHolder.layout.setChecked(listView.isItemChecked(i));

            return rulesView;
        }

        /**
         * UI elements of a rule row item.
         */
        static class RuleViewHolder {

            /**
             * Cached child views of one rule row, found once per inflated row.
             */
            AppCompatImageView ruleIcon;
            TextView ruleName, ruleDescription;
            CheckableLinearLayout layout;

            public RuleViewHolder(View view) {
                this.ruleIcon = (AppCompatImageView) view.findViewById(R.id.list_item_select_rule_icon);
                this.ruleName = (TextView) view.findViewById(R.id.list_item_select_rule_name);
                this.ruleDescription = (TextView) view.findViewById(R.id.list_item_select_rule_description);
                this.layout = (CheckableLinearLayout) view.findViewById(R.id.list_item_select_rule_layout);

            }
        }
    }
}
