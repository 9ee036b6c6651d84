/*
 * Tests the main screen's tab pages and the route from the statistics to one app. A most-used app
 * click starts a second MainActivity whose pages cover just that app. That screen's add-rule
 * button starts the wizard with the app preset.
 */
package de.dfki.appdetox.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's pages and how the statistics move between them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void accepted() {
        // Consent is stored first so the main screen opens on its own pages rather than
        // redirecting to the consent screen.
        AppDetoxApplication.getPrivacyPolicyPersistence().saveUserHasAcceptedPrivacyPolicy();
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs queued main-looper work so the pager and its adapter are populated before titles
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String titles(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each title is followed by '|', so the expected strings end with a trailing
            // separator.
            titles.append(pager.getAdapter().getPageTitle(i)).append('|');
        }
        return titles.toString();
    }

    @Test
    public void theStatisticsOpenOneAppWithItsRulesAndLaunches() {
        MainActivity main = start(null);
        assertEquals("Rules|Notification rules|Most used|Launches|Notifications|", titles(main));
        main.onOpenRecentAppsClick();
        // Index 3 is "Launches" in the title list: Rules 0, Notification rules 1, Most used 2,
        // Launches 3.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        main.onMostUsedAppClick("com.example.app");
        Intent oneApp = shadowOf(main).getNextStartedActivity();
        // The intent the first screen started is built into a new MainActivity, which shows the
        // single-app pages.
        MainActivity app = start(oneApp);
        assertEquals("Statistics|Rules|Launches|", titles(app));
        assertNotNull(app.findViewById(R.id.chart_weekly_usage));

        app.findViewById(R.id.fab_add_rule).performClick();
        Intent wizard = shadowOf(app).getNextStartedActivity();
        assertEquals(AddRulesWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // Mode 1 together with app_name is the wizard's mode for adding a rule to one given app.
        assertEquals(1, wizard.getIntExtra("mode", 0));
        assertEquals("com.example.app", wizard.getStringExtra("app_name"));
    }
}
