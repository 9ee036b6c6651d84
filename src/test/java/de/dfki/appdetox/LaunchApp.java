/*
 * Runs the app's start-up path in a test and prints the visible texts and menu titles of the
 * screen it ends on to standard output.
 */
package de.dfki.appdetox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.dfki.appdetox.utils.AppDetoxApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the manifest's launcher activity under Robolectric, with the
 * manifest's Application, as Android's launcher does, follows the screens it opens, and prints
 * what the screen then shows. -Daccepted=true starts with the privacy policy already accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the JVM system property named accepted, so the flag is set with
        // -D on the command line.
        if (Boolean.getBoolean("accepted")) {
            AppDetoxApplication.getPrivacyPolicyPersistence().saveUserHasAcceptedPrivacyPolicy();
        }
        // The launch intent names the launcher activity declared in this package's manifest.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity;
        // Each activity is created, started and resumed; idling the main looper runs the work it
        // posted. An activity that finishes and starts another is replaced by the next one.
        while (true) {
            System.out.println("== " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Stops at the first activity that stays open, or at one that starts nothing further.
            if (!activity.isFinishing() || next == null) {
                break;
            }
            intent = next;
        }
        print(activity.getWindow().getDecorView());
        // A PopupMenu supplies a Menu instance to hand to the activity's own menu callbacks, which
        // fill and adjust it.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("menu: " + item.getTitle());
            }
        }
    }

    /**
     * Walks the view tree depth first; a view that is not shown is skipped with its whole subtree,
     * empty texts are not printed, and button labels appear in brackets.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
