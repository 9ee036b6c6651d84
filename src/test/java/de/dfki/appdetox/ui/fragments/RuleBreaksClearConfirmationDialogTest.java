/*
 * Checks that confirming the clear dialog for one package removes only that package's rule breaks.
 * Two rules are stored, each with one break. The dialog is shown in an activity, its message is
 * checked and the positive button pressed, and the remaining breaks are then read back from the
 * provider.
 */
package de.dfki.appdetox.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.ForbidEternally;
import de.dfki.appdetox.ui.activities.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleBreaksClearConfirmationDialogTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Stores a block-always rule for the package and one break at timestamp 1000 that refers to
     * it.
     */
    private void insertRuleWithBreak(String packageName) {
        ForbidEternally rule = new ForbidEternally();
        rule.setApp(packageName);
        ContentValues values = new ContentValues();
        values.put("rule_id", RulesDAO.insert(rule)._id);
        values.put("rule_break_timestamp", 1000L);
        resolver.insert(AppDetoxContract.RuleBreaks.CONTENT_URI, values);
    }

    /**
     * Returns the package of every stored break, separated by spaces; trim drops the trailing
     * space, so one break gives just its package and none gives an empty string.
     */
    private String packagesWithBreaks() {
        Cursor cursor = resolver.query(AppDetoxContract.RuleBreaks.CONTENT_URI,
                new String[] {"rule_packagename"}, null, null, null);
        StringBuilder packages = new StringBuilder();
        while (cursor.moveToNext()) {
            packages.append(cursor.getString(0)).append(' ');
        }
        cursor.close();
        return packages.toString().trim();
    }

    @Test
    public void yesClearsTheBreaksOfThatAppOnly() {
        insertRuleWithBreak("com.example.a");
        insertRuleWithBreak("com.example.b");
        FragmentActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The dialog is shown under the shared tag, which isAlreadyShown uses to find it.
        RuleBreaksClearConfirmationDialog.getInstance("com.example.a")
                .show(activity.getSupportFragmentManager(), BaseConfirmationDialogFragment.TAG);
        // show commits a transaction that runs on the main looper, so the looper is drained before
        // the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseConfirmationDialogFragment.isAlreadyShown(activity.getSupportFragmentManager()));
        AlertDialog dialog = (AlertDialog) ((RuleBreaksClearConfirmationDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(BaseConfirmationDialogFragment.TAG)).getDialog();
        assertEquals("Remove all rule breaks of com.example.a?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drained again so any work posted by the click has run before the breaks are read back.
        shadowOf(Looper.getMainLooper()).idle();
        // Only b's break remains.
        assertEquals("com.example.b", packagesWithBreaks());
    }
}
