/*
 * Runs a multi-step wizard: the pager shows the model's current page sequence, then one review
 * page at the position equal to the sequence size. The model reports changes through
 * ModelCallbacks. onPageTreeChanged reloads the sequence, and a change to a required page
 * recomputes the cut-off, which limits how far the user can page. Next moves forward until the
 * review page, where it hands the chosen package names, the model's rule template and the mode to
 * a SaveRulesTaskFragment. That fragment's callbacks lock the buttons, show progress and close the
 * activity.
 */
package de.dfki.appdetox.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.ui.fragments.SaveRulesTaskFragment;
import de.dfki.appdetox.ui.wizardpager.model.CloneRuleWizardModel;
import de.dfki.appdetox.ui.wizardpager.model.ModelCallbacks;
import de.dfki.appdetox.ui.wizardpager.model.NotificationRuleDefinitionForAppWizzardModel;
import de.dfki.appdetox.ui.wizardpager.model.NotificationRuleWizardModel;
import de.dfki.appdetox.ui.wizardpager.model.Page;
import de.dfki.appdetox.ui.wizardpager.model.ReviewItem;
import de.dfki.appdetox.ui.wizardpager.model.RuleDefinitionForAppWizardModel;
import de.dfki.appdetox.ui.wizardpager.model.RuleDefinitionWizardModel;
import de.dfki.appdetox.ui.wizardpager.model.SelectMultipleAppsPage;
import de.dfki.appdetox.ui.wizardpager.ui.PageFragmentCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wizard for new rules: a pager over the model's current page sequence plus a review step. The
 * "mode" extra picks the model: none for a new app rule, 1 for an app rule for the package in
 * "app_name", 2 for a clone of the app rule with the id in RuleDetailActivity.EXTRA_RULE_ID, 3 for
 * a new notification rule, 4 for a notification rule for the package in "app_name". Finish saves
 * one rule per chosen app and closes.
 */
public class AddRulesWizardActivity extends AppCompatActivity implements PageFragmentCallbacks,
        ModelCallbacks, SaveRulesTaskFragment.SaveRulesTaskCallbacks {

    /**
     * MainActivity passes the same literals "mode" and "app_name" directly, so these values must
     * stay in step with it.
     */
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_APP_NAME = "app_name";
    /**
     * The model's state lives in its own Bundle under this key, written in onSaveInstanceState and
     * read in onCreate.
     */
    private static final String STATE_MODEL = "model";
    private static final String TAG_SAVE_RULES_TASK = "save_rules_task";

    /**
     * 0 when the extra is absent; it also goes to SaveRulesTaskFragment with the rules.
     */
    private int mMode;
    private RuleDefinitionWizardModel mWizardModel;
    /**
     * Snapshot of the model's sequence, refreshed only in onPageTreeChanged; pager positions below
     * its size are pages, and the position equal to its size is the review page.
     */
    private List<Page> mCurrentPageSequence;

    private ViewPager mPager;
    private WizardPagerAdapter mPagerAdapter;
    private Button mNextButton;
    private Button mPrevButton;
    /**
     * Total reported by onPreExecute, used as the second number in the progress text.
     */
    private int mRulesToSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The model comes first: page fragments restored by super.onCreate look their pages up
        // in it.
        mMode = getIntent().getIntExtra(EXTRA_MODE, 0);
        mWizardModel = createWizardModel();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rules_wizard);

        if (savedInstanceState != null) {
            mWizardModel.load(savedInstanceState.getBundle(STATE_MODEL));
        }
        // Unregistered in onDestroy; ReviewFragment registers on the same model separately.
        mWizardModel.registerListener(this);

        mPager = findViewById(R.id.wizard_pager);
        mNextButton = findViewById(R.id.wizard_next_button);
        mPrevButton = findViewById(R.id.wizard_prev_button);

        // mCurrentPageSequence is still null here, so getCount returns 0 until onPageTreeChanged
        // runs at the end of onCreate.
        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBottomBar();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With three pages, positions 0 to 2 are pages and position 3 is the review page,
                // where this button reads Finish.
                if (mPager.getCurrentItem() == mCurrentPageSequence.size()) {
                    saveRules();
                } else {
                    // updateBottomBar disables Next on the cut-off position, so this only moves to
                    // a position the adapter exposes.
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prev is invisible on position 0, so it is only clicked from position 1 on.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
            }
        });

        // Initial sync: loads the sequence, sets the cut-off, fills the pager and sets the button
        // states.
        onPageTreeChanged();
    }

    private RuleDefinitionWizardModel createWizardModel() {
        switch (mMode) {
            case 1:
                return new RuleDefinitionForAppWizardModel(this, getIntent().getStringExtra(EXTRA_APP_NAME));
            case 2:
                // The rule to clone is loaded by id; the id is -1 when the extra is missing.
                return new CloneRuleWizardModel(this, RulesDAO.getRule(getIntent().getLongExtra(RuleDetailActivity.EXTRA_RULE_ID, -1)));
            case 3:
                return new NotificationRuleWizardModel(this);
            case 4:
                return new NotificationRuleDefinitionForAppWizzardModel(this, getIntent().getStringExtra(EXTRA_APP_NAME));
            default:
                // Mode 0 and any value not listed.
                return new RuleDefinitionWizardModel(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved after super so that it sits next to the fragment state, which needs the model
        // restored first in onCreate.
        outState.putBundle(STATE_MODEL, mWizardModel.save());
    }

    @Override
    public Page onGetPage(String key) {
        // Page fragments find their Page by key through this callback, so the model must exist
        // before they are restored.
        return mWizardModel.findByKey(key);
    }

    @Override
    public void onPageTreeChanged() {
        // The sequence is refreshed first because recalculateCutOffPage, getCount and
        // updateBottomBar all read it; the adapter is notified after the cut-off is set so that
        // getCount sees the new limit.
        mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
        recalculateCutOffPage();
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    @Override
    public void onPageDataChanged(Page page) {
        // Only required pages move the cut-off, so other data changes need no pager refresh.
        if (page.isRequired() && recalculateCutOffPage()) {
            mPagerAdapter.notifyDataSetChanged();
            updateBottomBar();
        }
    }

    /**
     * The pager ends at the first required page that is not complete; without one, at the review
     * step. Returns whether that end moved.
     */
    private boolean recalculateCutOffPage() {
        // size + 1 means no limit: getCount gives min(size + 2, size + 1), all pages plus review.
        // With three pages and page 1 required but incomplete, the cut-off is 1, getCount is
        // min(2, 4) = 2 and Next is disabled on position 1.
        int cutOffPage = mCurrentPageSequence.size() + 1;
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            Page page = mCurrentPageSequence.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                cutOffPage = i;
                break;
            }
        }

        // The adapter's value starts at 0, so the first call after onCreate usually reports a
        // change.
        if (mPagerAdapter.getCutOffPage() != cutOffPage) {
            mPagerAdapter.setCutOffPage(cutOffPage);
            return true;
        }
        return false;
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        // On the review page Finish is always enabled; elsewhere Next is only disabled on the
        // cut-off page.
        if (position == mCurrentPageSequence.size()) {
            mNextButton.setText(R.string.wizard_finish);
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setText(R.string.wizard_next);
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }
        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void saveRules() {
        // The model must hold a SelectMultipleAppsPage under the key "page_apps"; the cast and the
        // call need it.
        ArrayList<String> selectedApps = ((SelectMultipleAppsPage) mWizardModel.findByKey("page_apps")).getSelectedPackageNames();
        getSupportFragmentManager().beginTransaction()
                .add(new SaveRulesTaskFragment(selectedApps.toArray(new String[0]), mWizardModel.getDetoxRuleTemplate(), mMode), TAG_SAVE_RULES_TASK)
                .commit();
    }

    @Override
    public void onPreExecute(int count) {
        // Both buttons are disabled so that the user can neither page away nor start a second save
        // while the task runs.
        mRulesToSave = count;
        mNextButton.setEnabled(false);
        mPrevButton.setEnabled(false);
        mNextButton.setText(R.string.wizard_saving);
    }

    @Override
    public void onProgressUpdate(int processed) {
        // processed and mRulesToSave go to the format string in that order.
        mNextButton.setText(getString(R.string.wizard_saving_progress, processed, mRulesToSave));
    }

    @Override
    public void onCancelled() {
        // A cancelled save also ends the wizard, just as a finished one does.
        finish();
    }

    @Override
    public void onPostExecute() {
        finish();
    }

    private class WizardPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Highest pager position the user may reach; set by recalculateCutOffPage, 0 until then.
         */
        private int mCutOffPage;
        private Fragment mPrimaryItem;

        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position equal to the sequence size reaches this branch, because getCount
            // never exposes more.
            if (position >= mCurrentPageSequence.size()) {
                return new ReviewFragment();
            }
            return mCurrentPageSequence.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // Only the shown page is kept; the others are made anew, as the sequence may have
            // changed behind it.
            return object == mPrimaryItem ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Tracked so that getItemPosition can keep the shown fragment when the adapter is
            // notified.
            mPrimaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (mCurrentPageSequence == null) {
                return 0;
            }
            // The lower of the cut-off position plus one and the pages plus review.
            return Math.min(mCutOffPage + 1, mCurrentPageSequence.size() + 1);
        }

        int getCutOffPage() {
            return mCutOffPage;
        }

        void setCutOffPage(int cutOffPage) {
            mCutOffPage = cutOffPage;
        }
    }

    /**
     * The last step: every page's review items.
     */
    public static class ReviewFragment extends ListFragment implements ModelCallbacks {
        private RuleDefinitionWizardModel mWizardModel;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Takes the model directly from the host, so this fragment must be attached to
            // AddRulesWizardActivity.
            mWizardModel = ((AddRulesWizardActivity) context).mWizardModel;
            mWizardModel.registerListener(this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mWizardModel.unregisterListener(this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.wizard_page_frame, container, false);
            ((TextView) rootView.findViewById(R.id.wizard_page_title)).setText(R.string.wizard_review_title);
            inflater.inflate(R.layout.wpc_generic_list, (ViewGroup) rootView.findViewById(R.id.wizard_page_content), true);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The list is first built once the view exists and is then rebuilt on each model
            // change.
            onPageTreeChanged();
        }

        @Override
        public void onPageTreeChanged() {
            ArrayList<ReviewItem> reviewItems = new ArrayList<>();
            List<Map<String, String>> rows = new ArrayList<>();
            // Review items come from every page in the current sequence, in order, each becoming
            // one row of title and display value.
            for (Page page : mWizardModel.getCurrentPageSequence()) {
                page.getReviewItems(reviewItems);
            }
            for (ReviewItem item : reviewItems) {
                Map<String, String> row = new HashMap<>();
                row.put("title", item.getTitle());
                row.put("value", item.getDisplayValue());
                rows.add(row);
            }
            setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                    new String[]{"title", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
        }

        @Override
        public void onPageDataChanged(Page page) {
            // Any data change rebuilds the whole list.
            onPageTreeChanged();
        }
    }
}
