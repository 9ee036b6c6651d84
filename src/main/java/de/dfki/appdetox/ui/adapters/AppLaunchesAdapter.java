package de.dfki.appdetox.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.utils.UIUtils;

import java.util.Calendar;

/**
 * This Adapter allows to display app launch logs in a listview
 */
public class AppLaunchesAdapter extends CursorAdapter {
    /**
     * The cursor starts as null and is supplied later. FLAG_REGISTER_CONTENT_OBSERVER makes the
     * adapter react to content changes in that cursor.
     */
    private final LayoutInflater mInflater;
    /**
     * One Calendar is reused for every bindView call to avoid a new object per row. This requires
     * binding to stay on one thread.
     */
    private final Calendar mLaunchCalendar;
    /**
     * When true, no row is clickable as a list item. The add-rule button still works through its
     * own listener.
     */
    private final boolean areItemsDisabled;

    public AppLaunchesAdapter(Context context, boolean areItemsDisabled) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLaunchCalendar = Calendar.getInstance();
        this.areItemsDisabled = areItemsDisabled;
    }

    /**
     * Creates a new view so it can be bound to the data
     * @param context
     * @param cursor
     * @param parent
     * @return
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_applaunch, null);
        AppLaunchesViewHolder views = new AppLaunchesViewHolder();
        views.appIcon = view.findViewById(R.id.list_item_applaunch_icon);
        views.appName = view.findViewById(R.id.list_item_applaunch_appname);
        views.datetime = view.findViewById(R.id.list_item_applaunch_datetime);
        views.duration = view.findViewById(R.id.list_item_applaunch_duration);
        views.addRuleButton = view.findViewById(R.id.list_item_app_addrule_btn);
        // bindView never assigns launchId, so getLaunchId returns -1 for every row.
        views.launchId = -1;
        view.setTag(views);
        return view;
    }

    /**
     * Binds the view to the data given by the database cursor
     * @param view
     * @param context
     * @param cursor
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final AppLaunchesViewHolder views = (AppLaunchesViewHolder) view.getTag();
        // The cursor must contain these exact column names. A missing column gives getColumnIndex
        // -1, and the read then fails.
        final String packagename = cursor.getString(cursor.getColumnIndex("app_usage_packagename"));

        // Obtain the name of the app from the packagename
        String appName = UIUtils.getNameOfApp(packagename);
        views.appName.setText(appName);
        views.appIcon.setImageDrawable(UIUtils.getIconForApp(packagename));

        views.packageName = packagename;

        // The timestamp is epoch milliseconds. The format receives the time first and the date
        // second.
        long launchTimestamp =  cursor.getLong(cursor.getColumnIndex("app_usage_launch_timestamp"));
        mLaunchCalendar.setTimeInMillis(launchTimestamp);
        String launchDateTime = String.format(context.getString(R.string.applaunch_datetime),
                DateFormat.getTimeFormat(context).format(mLaunchCalendar.getTime()),
                DateFormat.getMediumDateFormat(context).format(mLaunchCalendar.getTime()));
        views.datetime.setText(launchDateTime);

        long usageDuration = cursor.getLong(cursor.getColumnIndex("app_usage_usage_duration"));
        String stringDuration = String.format(context.getString(R.string.list_item_app_start_usagetime),
                UIUtils.getMinutesSeconds(usageDuration));
        views.duration.setText(stringDuration);

        views.addRuleButton.setClickable(true);
        views.addRuleButton.setBackgroundResource(R.drawable.userlistitem_bg_selector);
        // Rows are recycled, so the listener is replaced on every bind to capture this row's
        // package name.
        views.addRuleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, AddRulesWizardActivity.class);
                i.putExtra("app_name", packagename);
                // The literal 1 equals RuleDetailActivity.APP_RULE_MODE.
                i.putExtra("mode", 1);
                context.startActivity(i);
            }
        });
    }

    /**
     * Checks if an item is enabled which result from #areItemsDisabled member
     * @param position position of the item which should be validated
     * @return returns false if #areItemsDisabled is true otherwise super.isEnabled(position)
     */
    @Override
    public boolean isEnabled(int position) {
        // Disabling every row this way also makes areAllItemsEnabled return false.
        return areItemsDisabled ? false : super.isEnabled(position);
    }

    /**
     * Checks the state #areItemsDisabled and returns accordingly
     * @return false if #areItemsDisabled is true otherwise super.areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        return areItemsDisabled ? false : super.areAllItemsEnabled();
    }

    /**
     * Stored as the row's tag in newView and read back in bindView, to skip repeated findViewById
     * calls.
     */
    public static class AppLaunchesViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView datetime;
        TextView duration;
        long launchId;
        String packageName;
        ImageView addRuleButton;

        public long getLaunchId() {
            return launchId;
        }

        public String getPackageName() {
            return packageName;
        }
    }
}
