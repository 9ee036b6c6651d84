/*
 * Checks that one rule-break row, read back from the content provider, is bound into a list row
 * showing the app, the time of the break and the rule id. A rule is stored first so the break can
 * refer to its id, then the adapter is given a provider cursor and asked for its first view.
 */
package de.dfki.appdetox.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;
import de.dfki.appdetox.data.RulesDAO;
import de.dfki.appdetox.rules.ForbidEternally;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleBreaksAdapterTest {

    @Test
    public void showsTheBreakingAppAndTheTimeOfTheBreak() {
        Application app = RuntimeEnvironment.getApplication();
        ForbidEternally rule = new ForbidEternally();
        rule.packageName = "com.example.game";
        // The break below refers to this id through rule_id; no app name is set, and the row's
        // name field is expected to show the package name.
        long ruleId = RulesDAO.insert(rule)._id;
        ContentValues values = new ContentValues();
        values.put("rule_id", ruleId);
        values.put("rule_break_timestamp", 1_800_000_000_000L);
        app.getContentResolver().insert(AppDetoxContract.RuleBreaks.CONTENT_URI, values);

        RuleBreaksAdapter adapter = new RuleBreaksAdapter(app);
        // The projection lists the columns the adapter reads, including the package and app name
        // of the break's rule.
        adapter.changeCursor(app.getContentResolver().query(AppDetoxContract.RuleBreaks.CONTENT_URI, new String[] {
                "_id", "rule_id", "rule_packagename", "rule_appname", "rule_break_timestamp"}, null, null, null));
        // A null convertView makes the adapter inflate a fresh row and attach its view holder as
        // the tag.
        View row = adapter.getView(0, null, new FrameLayout(app));

        assertEquals(ruleId, ((RuleBreaksAdapter.RuleBreaksViewHolder) row.getTag()).getRuleId());
        assertEquals("com.example.game", ((TextView) row.findViewById(R.id.list_item_rulebreaker_appname)).getText().toString());
        Date time = new Date(1_800_000_000_000L);
        // Expected text is the locale's short time, a comma and a space, then the medium date,
        // both for the same instant.
        assertEquals(DateFormat.getTimeFormat(app).format(time) + ", " + DateFormat.getMediumDateFormat(app).format(time),
                ((TextView) row.findViewById(R.id.list_item_rulebreaker_datetime)).getText().toString());
    }
}
