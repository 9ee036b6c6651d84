/*
 * Shows one row per app from a cursor of summed usage data, with the app's icon, display name,
 * total usage in minutes, launch count and an add-rule button. The adapter starts with no cursor,
 * so the list stays empty until one is supplied, and the content-observer flag makes it react to
 * changes on that cursor. newView builds each row once and stores a MostUsedAppViewHolder as its
 * tag. bindView reads that tag back and refills the held views for the cursor's current position,
 * so recycled rows skip repeated view lookups.
 */
package de.dfki.appdetox.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import de.dfki.appdetox.R;
import de.dfki.appdetox.ui.activities.AddRulesWizardActivity;
import de.dfki.appdetox.utils.UIUtils;

/**
 * This class handles the cursor for the most used application.
 */
public class MostUsedAppsAdapter extends CursorAdapter {
    private final LayoutInflater mInflater;

    public MostUsedAppsAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflate a new view
     * @param context
     * @param cursor
     * @param parent
     * @return
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false gives the row layout params from the list
        // while leaving the actual attaching to the list itself.
        View view = mInflater.inflate(R.layout.list_item_most_used_app, parent, false);
        MostUsedAppViewHolder views = new MostUsedAppViewHolder();

        views.appIcon = view.findViewById(R.id.list_item_app_icon);
        views.appName = view.findViewById(R.id.list_item_app_name);
        views.totalUsage = view.findViewById(R.id.list_item_app_total_usage);
        views.totalLaunches = view.findViewById(R.id.list_item_app_total_launches);
        views.addRuleButton = view.findViewById(R.id.list_item_app_addrule_btn);

        view.setTag(views);
        return view;
    }

    /**
     * Manages the bindings of a view to the used apps cursor
     * @param view
     * @param context
     * @param cursor
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // The cast only holds for views made by newView, which always sets this holder as the tag.
        MostUsedAppViewHolder views = (MostUsedAppViewHolder) view.getTag();
        // The cursor must expose the columns app_usage_packagename, app_usage_time_sum and
        // app_usage_launches_count.
        final String packagename = cursor.getString(cursor.getColumnIndex("app_usage_packagename"));

        // Obtain the name of the app from the package name
        String appName = UIUtils.getNameOfApp(packagename);
        views.appName.setText(appName);
        views.appIcon.setImageDrawable(UIUtils.getIconForApp(packagename));

        views.packageName = packagename;

        // The summed usage goes through UIUtils.getMinutes, and the returned string fills the
        // usagetime format, while the int launch count fills the startcount format.
        long usageTime = cursor.getLong(cursor.getColumnIndex("app_usage_time_sum"));
        String minutes = UIUtils.getMinutes(usageTime);
        int launches = cursor.getInt(cursor.getColumnIndex("app_usage_launches_count"));

        views.totalUsage.setText(String.format(context.getResources().getString(R.string.list_item_app_usagetime), minutes));
        views.totalLaunches.setText(String.format(context.getResources().getString(R.string.list_item_app_startcount), launches));

        views.addRuleButton.setClickable(true);
        views.addRuleButton.setBackgroundResource(R.drawable.userlistitem_bg_selector);
        // The listener is replaced on every bind, so a recycled row opens the wizard for the
        // package it shows now. It sends mode 1, the value RuleDetailActivity names APP_RULE_MODE.
        views.addRuleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, AddRulesWizardActivity.class);
                i.putExtra("app_name", packagename);
                i.putExtra("mode", 1);
                context.startActivity(i);
            }
        });
}

    /**
     * This class keeps track over the views used in this adapter
     */
    public static class MostUsedAppViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView totalUsage;
        TextView totalLaunches;
        /**
         * Set in bindView so code holding a row view can read its package without going back to
         * the cursor.
         */
        String packageName;
        ImageView addRuleButton;

        public String getPackageName() {
            return packageName;
        }
    }
}
