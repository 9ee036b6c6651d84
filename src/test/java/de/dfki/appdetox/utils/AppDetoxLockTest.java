package de.dfki.appdetox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.AboutActivity;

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
        ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup form = (ViewGroup) layout.getChildAt(0);
        for (String code : codes) {
            ((EditText) form.getChildAt(1)).setText(code);
            form.getChildAt(2).performClick();
        }
    }

    /** Opens the passcode screen as the settings screen does: type 0 sets, 1 turns off, 2 changes. */
    private static void manage(int type, String... codes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasscodeManagePasswordActivity.class)
                .putExtra("type", type);
        if (type == 2) {
            intent.putExtra("message", RuntimeEnvironment.getApplication().getString(R.string.passcode_enter_old_passcode));
        }
        Activity screen = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, intent).setup().get();
        enter(screen, codes);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Resumes an app screen and returns the screen it started, if any. */
    private static Intent resume(Class<? extends Activity> type) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void passcodeLocksAppScreensUntilTheRightOneIsEntered() throws Exception {
        AbstractAppLock lock = AppLockManager.getInstance().getAppLock();
        manage(lock.isPasswordLocked() ? 1 : 0, "1234", "1234");
        assertTrue(lock.isPasswordLocked());

        Thread.sleep(2100); // the lock's timeout, on the wall clock it reads
        Intent unlock = resume(AboutActivity.class);
        assertEquals(PasscodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
        ActivityController<PasscodeUnlockActivity> unlockScreen = Robolectric.buildActivity(PasscodeUnlockActivity.class, unlock).setup();
        enter(unlockScreen.get(), "9999");
        assertFalse(unlockScreen.get().isFinishing());
        enter(unlockScreen.get(), "1234");
        assertTrue(unlockScreen.get().isFinishing());

        manage(2, "1234", "5678", "5678");
        assertFalse(lock.verifyPassword("1234"));
        assertTrue(lock.verifyPassword("5678"));

        lock.disableFingerprint();
        assertFalse(new AppDetoxLock(RuntimeEnvironment.getApplication()).isFingerprintEnabled());

        manage(lock.isPasswordLocked() ? 1 : 0, "5678");
        assertFalse(lock.isPasswordLocked());
    }
}
