/*
 * Chooses between the privacy policy and the tabbed screen. The tabs are driven by one array of
 * title resource ids chosen in onCreate: it names each tab, and a switch on the id picks the
 * fragment the tab creates. The fragments report user actions through the listener interfaces
 * implemented here, which become intents for the rule detail, the rule wizard with mode 1, 2 or 3,
 * or a new instance of this activity for a single app. The two rule lists hand themselves over
 * through attach callbacks, so that a tab change can close their action modes.
 */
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
import de.dfki.appdetox.ui.fragments.AppLaunchesFragment;
import de.dfki.appdetox.ui.fragments.AppStatsFragment;
import de.dfki.appdetox.ui.fragments.MostUsedAppsFragment;
import de.dfki.appdetox.ui.fragments.NotificationListFragment;
import de.dfki.appdetox.ui.fragments.NotificationRulesFragment;
import de.dfki.appdetox.ui.fragments.RulesFragment;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;

/**
 * The launcher: sends the user to the privacy policy until it is accepted, then starts the
 * background service and shows the main screen: the rules, from Android O on the notification
 * rules, the most used apps, the recent launches and, from Android O on, the received
 * notifications as tabs.
 * Started with EXTRA_PACKAGE_NAME, it shows one app: its statistics, rules and launches.
 */
public class MainActivity extends AppCompatActivity implements RulesFragment.RulesFragmentListener,
        NotificationRulesFragment.NotificationRulesCallback, MostUsedAppsFragment.OnMostUsedAppFragmentListener,
        AppLaunchesFragment.OnAppLaunchClickListener, AppStatsFragment.AppStatsFragmentListener {

    /**
     * When present, the activity shows the single-app tabs for this package.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    /**
     * The title ids also identify the tabs. The adapter switches on them and sends any id without
     * a case to the rules list, so each id should appear at most once in an array.
     */
    private static final int[] MAIN_PAGE_TITLES = {R.string.main_tab_rules, R.string.main_tab_notification_rules,
            R.string.main_tab_most_used_apps, R.string.main_tab_recent_launches, R.string.main_tab_notifications};
    /** Below Android O, without the notification rules and the received notifications. */
    private static final int[] MAIN_PAGE_TITLES_BEFORE_O = {R.string.main_tab_rules,
            R.string.main_tab_most_used_apps, R.string.main_tab_recent_launches};
    private static final int[] APP_PAGE_TITLES = {R.string.main_tab_app_stats, R.string.main_tab_rules,
            R.string.main_tab_recent_launches};
    /**
     * Kept so that onOpenRecentAppsClick can find the launches tab in whichever array is in use.
     */
    private int[] mPageTitles;

    /**
     * Set by the attach callbacks and null until then, so the page listener checks both before
     * use.
     */
    private RulesFragment mRulesFragment;
    private NotificationRulesFragment mNotificationRulesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // blockingFirst waits on the main thread for the first stored value of the acceptance
        // flag.
        if (!AppDetoxApplication.getPrivacyPolicyPersistence().getHasUserAcceptedPrivacyPolicy().blockingFirst()) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            // The return skips the layout, the service start and the tabs, none of which is set up
            // for a finished activity.
            finish();
            return;
        }
        // The background service is started only once the policy has been accepted.
        BackgroundService.startAppDetoxService();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final String packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        // A package name picks the app tabs on any Android version; otherwise the version decides
        // whether the notification tabs are included.
        final int[] titles = packageName != null ? APP_PAGE_TITLES
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MAIN_PAGE_TITLES : MAIN_PAGE_TITLES_BEFORE_O;
        mPageTitles = titles;
        if (packageName != null) {
            setTitle(UIUtils.getNameOfApp(packageName));
        }
        ViewPager pager = findViewById(R.id.pager);
        // With this behavior only the fragment of the shown tab reaches the resumed state.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (titles[position]) {
                    case R.string.main_tab_app_stats:
                        Fragment stats = new AppStatsFragment();
                        Bundle args = new Bundle();
                        args.putString(AppStatsFragment.ARG_PACKAGENAME, packageName);
                        stats.setArguments(args);
                        return stats;
                    case R.string.main_tab_most_used_apps:
                        return new MostUsedAppsFragment();
                    case R.string.main_tab_recent_launches:
                        // packageName is null on the main screen and is the app's package in the
                        // single-app view; the rules tab below gets the same value.
                        return AppLaunchesFragment.getInstance(packageName);
                    case R.string.main_tab_notification_rules:
                        return NotificationRulesFragment.getInstance(null);
                    case R.string.main_tab_notifications:
                        return new NotificationListFragment();
                    default:
                        return RulesFragment.getInstance(packageName);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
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
        // Mode 2 is the wizard's clone mode, which reads the rule id from this same extra.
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
        // Mode 3 is the wizard's new notification rule.
        startActivity(new Intent(this, AddRulesWizardActivity.class).putExtra("mode", 3));
    }

    @Override
    public void onMostUsedAppClick(String packageName) {
        // Opens a new instance of this activity in the single-app view instead of changing this
        // one.
        startActivity(new Intent(this, MainActivity.class).putExtra(EXTRA_PACKAGE_NAME, packageName));
    }

    @Override
    public void onOpenRecentAppsClick() {
        // Each title occurs at most once, so at most one tab matches: index 3 on the main screen
        // from Android O on, 2 before it, and 2 in the single-app view.
        for (int i = 0; i < mPageTitles.length; i++) {
            if (mPageTitles[i] == R.string.main_tab_recent_launches) {
                ((ViewPager) findViewById(R.id.pager)).setCurrentItem(i);
            }
        }
    }

    /** The launch id is not kept by the launches list; the package is enough to show the app. */
    @Override
    public void onAppLaunchClick(long launchId, String packageName) {
        onMostUsedAppClick(packageName);
    }

    @Override
    public void onAppStatsAddRuleClick(String packageName) {
        // Mode 1 makes the wizard build an app rule for the package in "app_name".
        startActivity(new Intent(this, AddRulesWizardActivity.class).putExtra("mode", 1)
                .putExtra("app_name", packageName));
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
