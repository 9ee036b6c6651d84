/*
 * Lists rule violations from a cursor. Each row shows the app's icon, the name stored with the
 * rule (or, when that is empty, the name looked up from the package) and the time of the
 * violation. A row's holder also keeps the id of the broken rule, so code holding the row view can
 * tell which rule it shows.
 */
package de.dfki.appdetox.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.UIUtils;

import java.util.Calendar;

public class RuleBreaksAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;
    /**
     * One Calendar is shared by all rows. Each bind sets its time before formatting, so no value
     * carries over from an earlier row.
     */
    private final Calendar mViolationCalendar;

    public RuleBreaksAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViolationCalendar = Calendar.getInstance();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_rule_break, null);
        RuleBreaksViewHolder views = new RuleBreaksViewHolder();
        views.appIcon = view.findViewById(R.id.list_item_rulebreaker_icon);
        views.appName = view.findViewById(R.id.list_item_rulebreaker_appname);
        views.violationTime = view.findViewById(R.id.list_item_rulebreaker_datetime);
        // -1 marks a row that has not been bound yet. bindView replaces it with the cursor's
        // rule_id.
        views.ruleId = -1;
        view.setTag(views);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RuleBreaksViewHolder views = (RuleBreaksViewHolder) view.getTag();
        String packagename = cursor.getString(cursor.getColumnIndex("rule_packagename"));

        // An empty stored name triggers a lookup through UIUtils.getNameOfApp using the package
        // name.
        String appname = cursor.getString(cursor.getColumnIndex("rule_appname"));
        if(appname.length() == 0) {
            // Obtain the name of the app from the package name
            appname = UIUtils.getNameOfApp(packagename);
        }

        long violationTime = cursor.getLong(cursor.getColumnIndex("rule_break_timestamp"));

        views.ruleId = cursor.getLong(cursor.getColumnIndex("rule_id"));
        views.appName.setText(appname);
        views.appIcon.setImageDrawable(UIUtils.getIconForApp(packagename));
        mViolationCalendar.setTimeInMillis(violationTime);
        // The rule_break_time format gets the locale's time first and the medium date second, both
        // taken from the same instant.
        String timeString = String.format(context.getString(R.string.rule_break_time),
                DateFormat.getTimeFormat(context).format(mViolationCalendar.getTime()),
                DateFormat.getMediumDateFormat(context).format(mViolationCalendar.getTime()));
        views.violationTime.setText(timeString);
    }

    public static class RuleBreaksViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView violationTime;
        long ruleId;

        /**
         * Returns the rule id written by the most recent bind of this row.
         */
        public long getRuleId() {
            return ruleId;
        }
    }
}
