/*
 * Checks the first-run consent flow. The manifest's launcher activity is started as a launcher
 * would start it, and on a fresh install it closes and hands over to PrivacyPolicyActivity. Each
 * test reaches that screen through a shared helper, presses one button, and follows the next
 * started activity or the stored consent flag. Relaunching the launcher activity afterwards shows
 * whether the choice was kept.
 */
package de.dfki.appdetox.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /** Starts the manifest's launcher activity as the launcher does. */
    private Activity launch() throws Exception {
        // The launcher intent comes from the package manager, so the test follows whatever
        // activity the manifest declares as the launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The component's class name is loaded by reflection, so Robolectric can build the
        // activity without this test naming its class.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Lets posted work, such as the redirect to the consent screen, run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private PrivacyPolicyActivity privacyScreenOfFreshInstall() throws Exception {
        Activity main = launch();
        // With no consent stored, the launcher activity closes itself, and the next started
        // activity must be the consent screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
    }

    @Test
    public void acceptingThePolicySavesItAndOpensTheMainScreen() throws Exception {
        PrivacyPolicyActivity privacy = privacyScreenOfFreshInstall();
        privacy.findViewById(R.id.privacyPolicyAcceptButton).performClick();

        assertTrue(privacy.isFinishing());
        // blockingFirst reads the first value the stored consent flag emits, which must now be
        // true.
        assertTrue(AppDetoxApplication.getPrivacyPolicyPersistence().getHasUserAcceptedPrivacyPolicy().blockingFirst());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Once consent is stored, a fresh launch stays open instead of redirecting again.
        assertFalse(launch().isFinishing());
    }

    @Test
    public void rejectingThePolicyClosesWithoutSaving() throws Exception {
        PrivacyPolicyActivity privacy = privacyScreenOfFreshInstall();
        privacy.findViewById(R.id.privacyPolicyRejectButton).performClick();

        assertTrue(privacy.isFinishing());
        assertFalse(AppDetoxApplication.getPrivacyPolicyPersistence().getHasUserAcceptedPrivacyPolicy().blockingFirst());
        // Without stored consent, a new launch closes and redirects again.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void thePolicyButtonOpensThePolicyPage() throws Exception {
        PrivacyPolicyActivity privacy = privacyScreenOfFreshInstall();
        privacy.findViewById(R.id.privacyPolicyOpenButton).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The policy is expected as a bundled asset loaded into the web view.
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
