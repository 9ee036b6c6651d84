/*
 * Robolectric test that drives the app's passcode lock through its settings screen, from setting a
 * passcode to turning the lock off. The helpers type codes into a passcode form, tap a settings
 * row, run the passcode screen that row starts and hand its result back, and resume an app screen
 * while capturing what it launches. The test's steps must run in this order, because they all
 * share one settings screen and the one lock held by AppLockManager.
 */
package de.dfki.appdetox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.MainActivity;
import de.dfki.appdetox.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.wordpress.passcodelock.AbstractAppLock;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

@RunWith(RobolectricTestRunner.class)
public class AppDetoxLockTest {

    /** Types each code into the screen's passcode field and presses its OK button. */
    private static void enter(Activity screen, String... codes) {
        // This relies on the form's layout: the content view's first child is the form, whose
        // second child is the passcode field and whose third is the OK button.
        ViewGroup layout = screen.findViewById(android.R.id.content);
        ViewGroup form = (ViewGroup) layout.getChildAt(0);
        for (String code : codes) {
            ((EditText) form.getChildAt(1)).setText(code);
            form.getChildAt(2).performClick();
        }
    }

    /** Taps the settings row with the given key and returns the screen it started, if any. */
    private static Intent click(SettingsActivity settings, int key) {
        ListView list = settings.findViewById(android.R.id.list);
        // The loop does not stop at the first match, so every row with that key is tapped. The
        // result is null if no row started a screen.
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof Preference && settings.getString(key).equals(((Preference) item).getKey())) {
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
            }
        }
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Opens the passcode screen from the settings row with the given key, enters the codes and hands the result back. */
    private static void manage(SettingsActivity settings, int key, String... codes) {
        Intent intent = click(settings, key);
        assertEquals(PasscodeManagePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // Building the screen from the captured intent carries over the extras that the settings
        // row put into it.
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        enter(screen, codes);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Delivers RESULT_OK to the settings screen as if the started screen had returned it, so
        // settings can react to the change.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** Resumes an app screen and returns the screen it started, if any. */
    private static Intent resume(Class<? extends Activity> type) {
        // Clearing first means the returned intent was started by this resume and not left over
        // from earlier steps.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(type).setup();
        // Runs work posted to the main looper, so a screen started from posted work is captured
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void passcodeLocksAppScreensUntilTheRightOneIsEntered() throws Exception {
        // The policy is recorded as accepted before any screen is built.
        AppDetoxApplication.getPrivacyPolicyPersistence().saveUserHasAcceptedPrivacyPolicy();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the settings screen finish its posted setup work before the lock is read.
        shadowOf(Looper.getMainLooper()).idle();
        AbstractAppLock lock = AppLockManager.getInstance().getAppLock();
        // The two equal codes go through the new-passcode and confirm steps.
        manage(settings, R.string.pref_key_passcode_toggle, "1234", "1234");
        assertTrue(lock.isPasswordLocked());

        Thread.sleep(2100); // the lock's timeout, on the wall clock it reads
        Intent unlock = resume(MainActivity.class);
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        ActivityController<PasscodeUnlockActivity> unlockScreen = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup();
        // A wrong code leaves the unlock screen open; only the right one finishes it.
        enter(unlockScreen.get(), "9999");
        assertFalse(unlockScreen.get().isFinishing());
        enter(unlockScreen.get(), "1234");
        assertTrue(unlockScreen.get().isFinishing());

        // First the old code is checked, then "5678" is kept as the new code and confirmed by the
        // third entry.
        manage(settings, R.string.pref_key_change_passcode, "1234", "5678", "5678");
        assertFalse(lock.verifyPassword("1234"));
        assertTrue(lock.verifyPassword("5678"));

        lock.disableFingerprint();
        // A fresh instance must also report fingerprint unlock as off, so the setting outlives the
        // instance that changed it.
        assertFalse(new AppDetoxLock(RuntimeEnvironment.getApplication()).isFingerprintEnabled());

        // For turning the lock off, the single code is checked as the old passcode, and then the
        // passcode is removed.
        manage(settings, R.string.pref_key_passcode_toggle, "5678");
        assertFalse(lock.isPasswordLocked());
    }
}
