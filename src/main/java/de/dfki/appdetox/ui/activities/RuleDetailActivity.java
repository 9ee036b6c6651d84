package de.dfki.appdetox.ui.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.NotificationRuleDAO;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.data.settings.SettingsPersistence;
import de.dfki.appdetox.data.settings.SettingsPersistenceImpl;
import de.dfki.appdetox.rules.AllowLaunchesPerTime;
import de.dfki.appdetox.rules.AllowUsagePerTime;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;

import java.util.Calendar;

/**
 * This activity images the rule details on an individual app rule.
 */

public class RuleDetailActivity extends AppCompatActivity implements SettingsPersistence.ChangeListener {

    //<editor-fold desc="Fields & Constants">
    private FloatingActionButton cloneRuleFab;
    /**
     * Registered as this activity's listener in onCreate and cleared in onDestroy, so the
     * persistence object drops its reference to this activity once the activity is gone.
     */
    private SettingsPersistence settingsPersistence;
    /**
     * Values of EXTRA_MODE. APP_RULE_MODE loads through RulesDAO and NOT_RULE_MODE through
     * NotificationRuleDAO. Any other value, including a missing extra read as -1, loads nothing.
     */
    public static final int APP_RULE_MODE = 1;
    public static final int NOT_RULE_MODE = 2;
    public static final String EXTRA_RULE_ID = "rule_id";
    public static final String EXTRA_MODE = "mode";

    private LinearLayout ruleDetails;
    private TextView     appName;
    private TextView     ruleName;
    private TextView     createdOn;
    private TextView     deletedOn;
    private TextView     totalViolations;
    private ImageView    appIcon;
    private AppCompatImageView ruleIcon;

    /**
     * Reloaded on every onResume. When it is null, the screen shows blank fields and
     * onPrepareOptionsMenu offers no rule actions.
     */
    private DetoxRule currentRule;

    //</editor-fold>

    //<editor-fold desc="Activity Lifecycle Methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_detail);

        //Initialize the views
        appName = findViewById(R.id.tv_app_name);
        ruleName = findViewById(R.id.tv_rule_name);
        createdOn = findViewById(R.id.tv_rule_created_on);
        deletedOn = findViewById(R.id.tv_rule_deleted_on);
        totalViolations = findViewById(R.id.tv_rule_violated_times);
        appIcon = findViewById(R.id.iv_app_icon);
        ruleIcon = findViewById(R.id.iv_rule_icon);
        ruleDetails = findViewById(R.id.rule_details_list);
        cloneRuleFab = findViewById(R.id.fab_clone_rule);

        //Some initializations
        settingsPersistence = new SettingsPersistenceImpl(this);
        // Lets a change of the "show_pause_button" setting rebuild the options menu while this
        // screen is open.
        settingsPersistence.setChangeListener(this);

        //Update the toolbar to be the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable throwable) {
            // Couldn't set support action bar (exception?) ignore
        }
        ActionBar actionBar = getSupportActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsPersistence.setChangeListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate picks up changes made on other screens when the
        // user comes back.
        reloadRuleDetails();
    }
    //</editor-fold>

    /**
     * Loads and sets up the rule details of the currently clicked app rule.
     * The rule to be updated is indicated through the Intent extras.
     */
    private void reloadRuleDetails() {
        // The -1 defaults mark missing extras. A negative id skips the DAO lookup and leaves
        // currentRule null.
        long ruleId = getIntent().getLongExtra(EXTRA_RULE_ID, -1);
        int ruleMode = getIntent().getIntExtra(EXTRA_MODE, -1);

        // If the mode matches neither constant, currentRule keeps its previous value, which is
        // null on the first load.
        if (ruleMode == APP_RULE_MODE) {
            currentRule = ruleId >= 0 ? RulesDAO.getRule(ruleId) : null;
        } else if (ruleMode == NOT_RULE_MODE) {
            currentRule = ruleId >= 0 ? NotificationRuleDAO.getRule(ruleId) : null;
        }

        // With no rule, every field is blanked and the clone button hidden, so nothing from an
        // earlier load stays on screen. The early return keeps the code below from dereferencing a
        // null rule.
        if (currentRule == null) {
            appIcon.setImageResource(R.drawable.ic_pre_adaptive_launcher);
            appName.setText("");
            createdOn.setText("");
            deletedOn.setVisibility(View.GONE);
            totalViolations.setText("");
            ruleName.setText("");
            ruleIcon.setImageResource(R.drawable.ic_pre_adaptive_launcher);
            ruleDetails.removeAllViews();
            cloneRuleFab.setVisibility(View.GONE);
            return;
        } else if (ruleMode == APP_RULE_MODE) {
            // Only app rules can be cloned. For notification rules INVISIBLE hides the button but
            // keeps its layout space.
            cloneRuleFab.setVisibility(View.VISIBLE);
        } else if (ruleMode == NOT_RULE_MODE) {
            cloneRuleFab.setVisibility(View.INVISIBLE);
        }

        //Set the icon of the app
        appIcon.setImageDrawable(UIUtils.getIconForApp(currentRule.packageName));
        appName.setText(currentRule.appName);

        //Get the UI position of the rule type
        int typeUIPosition = currentRule.getTypeUIPositionResource();

        //Set some rule details
        Calendar tmpDate = Calendar.getInstance();
        // created is in epoch milliseconds. The format string receives the time first and the date
        // second.
        tmpDate.setTimeInMillis(currentRule.created);
        createdOn.setText(String.format(getResources().getString(R.string.rule_detail_created_on),
                android.text.format.DateFormat.getTimeFormat(getApplicationContext()).format(tmpDate.getTime()),
                android.text.format.DateFormat.getMediumDateFormat(getApplicationContext()).format(tmpDate.getTime())));

        // A deleted value of 0 or less means the rule is not deleted, so the line is hidden.
        if (currentRule.deleted <= 0) {
            deletedOn.setVisibility(View.GONE);
        } else {
            Calendar deletedDate = Calendar.getInstance();
            deletedDate.setTimeInMillis(currentRule.deleted);
            deletedOn.setText(String.format(getResources().getString(R.string.rule_detail_deleted_on),
                    android.text.format.DateFormat.getTimeFormat(getApplicationContext()).format(deletedDate.getTime()),
                    android.text.format.DateFormat.getMediumDateFormat(getApplicationContext()).format(deletedDate.getTime())));
        }

        // Violation counts exist only for app rules. For notification rules the count view is
        // hidden but keeps its space.
        if (ruleMode == APP_RULE_MODE) {
            int totalViolationsCount = RulesDAO.getRuleViolationsCount(currentRule._id);
            totalViolations.setText(String.format(getResources().getString(R.string.rule_detail_total_violations), totalViolationsCount));
            ruleName.setText(getResources().getStringArray(R.array.rule_names_array)[typeUIPosition]);
        } else if (ruleMode == NOT_RULE_MODE) {
            totalViolations.setVisibility(View.INVISIBLE);
            ruleName.setText(getResources().getStringArray(R.array.notification_rule_names_array)[typeUIPosition]);
        }

        // TypedArrays must be recycled after use. getResourceId returns the -1 default when the
        // position holds no resource.
        TypedArray typedArrayIcons = getResources().obtainTypedArray(R.array.rule_types_icons_array_48dp);
        TypedArray typedArrayColors = getResources().obtainTypedArray(R.array.rule_colors_array);

        int ruleTypeDrawable = typedArrayIcons.getResourceId(typeUIPosition,-1);
        int ruleTypeColor = typedArrayColors.getResourceId(typeUIPosition,-1);

        // Recycling here is fine because only the plain int resource ids are used afterwards.
        typedArrayIcons.recycle();
        typedArrayColors.recycle();

        ruleName.setTextColor(AppDetoxApplication.getStaticResources().getColor(ruleTypeColor));
        ruleIcon.setImageResource(ruleTypeDrawable);
        ruleIcon.setImageTintList(ContextCompat.getColorStateList(this, ruleTypeColor));

        //remove old views
        ruleDetails.removeAllViews();

        // One row per attribute: first is the label and second is the value.
        for (Pair<String, String> detailPair : currentRule.getSpecificAttributes()) {
            View detailItem = getLayoutInflater().inflate(R.layout.rule_detail_attribute_item, ruleDetails, false);
            TextView attrName = detailItem.findViewById(android.R.id.text1);
            TextView attrValue = detailItem.findViewById(android.R.id.text2);
            attrName.setText(detailPair.first);
            attrValue.setText(detailPair.second);
            ruleDetails.addView(detailItem);
        }

        // If rule type has unique properties add them
        if (currentRule.getTypeIdResource() == AllowLaunchesPerTime.getRuleTypeIdResource()) {
            String remainingUses = AllowLaunchesPerTime.getRemainingLaunchesString((AllowLaunchesPerTime) currentRule);
            View detailRemainingLaunches = getLayoutInflater().inflate(R.layout.rule_detail_attribute_item,
                    ruleDetails, false);
            TextView remainingLaunchesText = detailRemainingLaunches.findViewById(android.R.id.text1);
            TextView remainingLaunchesValue = detailRemainingLaunches.findViewById(android.R.id.text2);
            // do not set the name we assume that users know what this even is.
            remainingLaunchesText.setText("");
            remainingLaunchesValue.setText(remainingUses);
            ruleDetails.addView(detailRemainingLaunches);
        } else if (currentRule.getTypeIdResource() == AllowUsagePerTime.getRuleTypeIdResource()) {
            String remainingTime = AllowUsagePerTime.getRemainingTimeString((AllowUsagePerTime) currentRule);
            View detailRemainingTime = getLayoutInflater().inflate(R.layout.rule_detail_attribute_item,
                    ruleDetails, false);
            TextView remainingTimeText = detailRemainingTime.findViewById(android.R.id.text1);
            TextView remainingTimeValue = detailRemainingTime.findViewById(android.R.id.text2);
            // do not set the name we assume that users know what this is.
            remainingTimeText.setText("");
            remainingTimeValue.setText(remainingTime);
            ruleDetails.addView(detailRemainingTime);
        }
    }

    /**
     * Response to the settings changed event.
     * @param changedKey
     */
    @Override
    public void onSettingsValueChanged(String changedKey) {
        // changedKey must be non-null. invalidateOptionsMenu reruns onPrepareOptionsMenu, so the
        // pause item follows the setting.
        if (changedKey.equals("show_pause_button"))
            invalidateOptionsMenu();
    }

    //<editor-fold desc="Views Methods">
    /**
     * Creates the menu for the activity.
     * @param menu The option menu in which you place your items.
     *
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_rule_detail, menu);
        return true;
    }

    /**
     * Is called whenever the options menu is opened.
     * Adjusts the visibility of select menu items like 'activate' or 'pause monitored app'
     * according to the state of the given rule of the currently viewed rule detail screen.
     * @param menu the option menu opened to be reconfigured.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem activateItem = menu.findItem(R.id.menu_activate);
        MenuItem deactivateItem = menu.findItem(R.id.menu_deactivate);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);

        // The Menu object is reused between calls, so every item is first reset to hidden and
        // disabled. Only then is each one enabled by rule state, so no earlier state carries over.
        activateItem.setVisible(false);
        activateItem.setEnabled(false);
        deactivateItem.setVisible(false);
        deactivateItem.setEnabled(false);
        deleteItem.setVisible(false);
        deleteItem.setEnabled(false);

        if (currentRule != null) {
            //Only show the delete option if this rule is not deleted yet
            if (currentRule.deleted == 0) {
                deleteItem.setVisible(true);
                deleteItem.setEnabled(true);
                //Only show the activate option on rules that are inactive but not deleted yet
                if (currentRule.active > 0) {
                    activateItem.setVisible(false);
                    activateItem.setEnabled(false);

                    if (settingsPersistence.shouldShowPauseButton()) {
                        deactivateItem.setVisible(true);
                        deactivateItem.setEnabled(true);
                    }

                } else {
                    activateItem.setVisible(true);
                    activateItem.setEnabled(true);
                    deactivateItem.setVisible(false);
                    deactivateItem.setEnabled(false);
                }
            }
        }

        // Notification rules never show activate or pause, only delete. Only visibility is cleared
        // here; the enabled flags keep the values set above.
        if (getIntent().getIntExtra(EXTRA_MODE, -1) == NOT_RULE_MODE) {
            activateItem.setVisible(false);
            deactivateItem.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     * @see #onPrepareOptionsMenu
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action writes through the DAO that matches the mode and then closes the screen.
        // These items are only visible when currentRule is non-null.
        int ruleMode = getIntent().getIntExtra(EXTRA_MODE, -1);
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_activate:
                if (ruleMode == APP_RULE_MODE) {
                    RulesDAO.setActive(currentRule._id, true);
                } else if (ruleMode == NOT_RULE_MODE) {
                    NotificationRuleDAO.setActive(currentRule._id, true);
                }
                finish();
                return true;
            case R.id.menu_deactivate:
                if (ruleMode == APP_RULE_MODE) {
                    RulesDAO.setActive(currentRule._id, false);
                } else if (ruleMode == NOT_RULE_MODE) {
                    NotificationRuleDAO.setActive(currentRule._id, false);
                }
                finish();
                return true;
            case R.id.menu_delete:
                if (ruleMode == APP_RULE_MODE) {
                    RulesDAO.setDeleted(currentRule._id);
                } else if (ruleMode == NOT_RULE_MODE) {
                    NotificationRuleDAO.setDeleted(currentRule._id);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the wizard with this rule's id and then finishes this screen. The button is visible
     * only for a loaded app rule, so currentRule is set when this runs.
     */
    public void onCloneRuleFabClick(View view) {
        Intent cloneRuleIntent = new Intent(getApplicationContext(), AddRulesWizardActivity.class);
        cloneRuleIntent.putExtra(EXTRA_RULE_ID, currentRule._id);
        cloneRuleIntent.putExtra(EXTRA_MODE, NOT_RULE_MODE);
        startActivity(cloneRuleIntent);
        finish();
    }
    //</editor-fold>
}
