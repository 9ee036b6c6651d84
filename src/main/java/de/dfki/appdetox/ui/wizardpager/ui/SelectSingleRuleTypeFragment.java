/*
 * Offers the available detox rule types as a single-choice list and stores the chosen type id in a
 * SelectRuleTypePage. AvailableRulesAdapter takes the type ids from DetoxRule and maps each one to
 * a UI position. That position indexes the name, description, icon and colour resource arrays. A
 * click stores the clicked row's id, which is the rule type id, and notifies listeners. After the
 * view is built, a posted task re-checks the row whose list position equals the UI position the
 * page stored.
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
import de.dfki.appdetox.ui.wizardpager.model.SelectRuleTypePage;
import de.dfki.appdetox.utils.AppDetoxApplication;

public class SelectSingleRuleTypeFragment extends BaseWizardPageFragment implements AdapterView.OnItemClickListener {

    /**
     * Passes the new fragment and its page key to wrapKeyAsArgument and returns the result.
     */
    public static BaseWizardPageFragment create(String key) {
        BaseWizardPageFragment fragment = new SelectSingleRuleTypeFragment();
        return wrapKeyAsArgument(fragment, key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // Choice mode is single, so checking one row unchecks any other; the posted task below
        // depends on this.
        listView.setAdapter(new AvailableRulesAdapter(inflater));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The no-argument Handler posts to this thread's looper, so the task runs after
        // onCreateView has returned. A negative stored position leaves every row unchecked.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SelectRuleTypePage page = (SelectRuleTypePage) mPage;
                int selectedRuleTypeUIPosition = page.getSelectedRuleTypeUIPosition();
                if (selectedRuleTypeUIPosition >= 0) {
                    listView.setItemChecked(selectedRuleTypeUIPosition, true);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        SelectRuleTypePage page = (SelectRuleTypePage) mPage;
        // Item ids come from an int array, so narrowing the long back to int loses nothing.
        page.setSelectedRuleTypeId((int) adapterView.getAdapter().getItemId(position));
        mPage.notifyDataChanged();
    }

    @Override
    protected int getPageContentLayoutResourceId() {
        return R.layout.wpc_generic_list;
    }

    private static class AvailableRulesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * These two arrays run in parallel, both indexed by row: one holds the rule type id and
         * the other the index into the resource arrays.
         */
        private final int[] availableRuleTypeIds;
        private final int[] availableRuleTypeUIPositions;

        public AvailableRulesAdapter(LayoutInflater layoutInflater) {
            mInflater = layoutInflater;
            // Get the id of the corresponding rule types wrt to the parent class's list
            availableRuleTypeIds = DetoxRule.getAvailableRulesTypeIdResources();
            // Sized like the id array, so the loop below fills each slot once.
            availableRuleTypeUIPositions = new int[availableRuleTypeIds.length];

            // retrieve the ui positions of the corresponding rule types
            int j=0;
            // j always equals i here, so row i gets the UI position of id i.
            for (int i = 0; i< availableRuleTypeIds.length; i++){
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
            // Returns the rule name string at this row's UI position, not the id.
            return AppDetoxApplication.getStaticStringArrayResource(R.array.rule_names_array)[availableRuleTypeUIPositions[i]];
        }

        @Override
        public long getItemId(int i) {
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

            // Each TypedArray is obtained and recycled within one bind. getResourceId returns -1
            // when the array has no entry at that position.
            TypedArray rulesIconsArrayResource = AppDetoxApplication.getStaticResources().obtainTypedArray(R.array.rule_types_icons_array_48dp);
            int iconResourceId = rulesIconsArrayResource.getResourceId(availableRuleTypeUIPositions[i], -1);
            rulesIconsArrayResource.recycle();

            TypedArray colorsArrayResource = AppDetoxApplication.getStaticResources().obtainTypedArray(R.array.rule_colors_array);
            int colorResId = colorsArrayResource.getResourceId(availableRuleTypeUIPositions[i], -1);
            colorsArrayResource.recycle();


            ruleViewHolder.ruleName.setText(AppDetoxApplication.getStaticStringArrayResource(R.array.rule_names_array)[availableRuleTypeUIPositions[i]]);
            // The same colour resource tints both the name text and the icon.
            ruleViewHolder.ruleName.setTextColor(AppDetoxApplication.getStaticResources().getColor(colorResId));
            ruleViewHolder.ruleDescription.setText(AppDetoxApplication.getStaticStringArrayResource(R.array.rule_descriptions_array)[availableRuleTypeUIPositions[i]]);
            ruleViewHolder.ruleIcon.setImageResource(iconResourceId);
            ruleViewHolder.ruleIcon.setImageTintList(ContextCompat.getColorStateList(viewGroup.getContext(), colorResId));

            // The check is restored from the list on every bind, because rows are recycled.
            ListView listView = (ListView) viewGroup;
            ruleViewHolder.layout.setChecked(listView.isItemChecked(i));

            return rulesView;
        }

        /**
         * UI elements of a rule row item.
         */
        static class RuleViewHolder {

            /**
             * Cached child views of one rule row.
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
