package de.dfki.appdetox.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.dfki.appdetox.R;
import de.dfki.appdetox.logging.BackgroundService;
import de.dfki.appdetox.ui.fragments.NotificationRulesFragment;
import de.dfki.appdetox.ui.fragments.RulesFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;

/**
 * The launcher: sends the user to the privacy policy until it is accepted, then starts the
 * background service and shows the main screen, the rules and (from Android O on) the
 * notification rules as tabs.
 */
public class MainActivity extends AppCompatActivity implements RulesFragment.RulesFragmentListener,
        NotificationRulesFragment.NotificationRulesCallback {

    private RulesFragment mRulesFragment;
    private NotificationRulesFragment mNotificationRulesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppDetoxApplication.getPrivacyPolicyPersistence().getHasUserAcceptedPrivacyPolicy().blockingFirst()) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            finish();
            return;
        }
        BackgroundService.startAppDetoxService();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final boolean withNotificationRules = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? RulesFragment.getInstance(null) : NotificationRulesFragment.getInstance(null);
            }

            @Override
            public int getCount() {
                return withNotificationRules ? 2 : 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.main_tab_rules : R.string.main_tab_notification_rules);
            }
        });
        // A selection made on one page must not stay open over the other.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mRulesFragment != null) {
                    mRulesFragment.hideActionMode();
                }
                if (mNotificationRulesFragment != null) {
                    mNotificationRulesFragment.hideActionMode();
                }
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            startActivity(WebViewActivity.getAboutLaunchIntent(this));
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both lists call this: the rules list with APP_RULE_MODE, the notification rules list with
     * NOT_RULE_MODE.
     */
    @Override
    public void onRuleClick(long ruleId, int mode) {
        startActivity(new Intent(this, RuleDetailActivity.class)
                .putExtra(RuleDetailActivity.EXTRA_RULE_ID, ruleId)
                .putExtra(RuleDetailActivity.EXTRA_MODE, mode));
    }

    @Override
    public void onCloneRuleClick(long ruleId) {
        startActivity(new Intent(this, AddRulesWizardActivity.class)
                .putExtra(RuleDetailActivity.EXTRA_RULE_ID, ruleId)
                .putExtra("mode", 2));
    }

    @Override
    public void onAddRuleWizardClick() {
        startActivity(new Intent(this, AddRulesWizardActivity.class));
    }

    @Override
    public void onAddNotificationRuleWizardClick() {
        startActivity(new Intent(this, AddRulesWizardActivity.class).putExtra("mode", 3));
    }

    @Override
    public void onAttachedCallback(RulesFragment rulesFragment) {
        mRulesFragment = rulesFragment;
    }

    @Override
    public void onNotificationListAttachedCallback(NotificationRulesFragment fragment) {
        mNotificationRulesFragment = fragment;
    }
}
