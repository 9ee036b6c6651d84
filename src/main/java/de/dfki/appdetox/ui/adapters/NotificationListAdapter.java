/*
 * Lists apps that posted notifications, one row per package from a cursor, with icon, name,
 * notification count and an add-rule button that opens the rule wizard for that package. The
 * adapter starts with no cursor and shows nothing until a cursor is supplied. newView builds each
 * row and its NotificationListViewHolder tag once, and bindView refills the held views whenever
 * the row is reused for another position.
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

/***
 * This Adapter allows to display notification logs in a listview
 */
public class NotificationListAdapter extends CursorAdapter {

    /***
     * internal layout inflater
     */
    private final LayoutInflater mInflater;

    /**
     * NotificationListAdapter Constructor
     * @param context current app's context
     */
    public NotificationListAdapter(Context context) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Create a new view for this adapter
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_notificationreceive, parent, false);
        NotificationListViewHolder views = new NotificationListViewHolder();

        views.appIcon = view.findViewById(R.id.list_item_notificationreceive_icon);
        views.counter = view.findViewById(R.id.list_item_notificationreceov_counter);
        views.appName = view.findViewById(R.id.list_item_notificationreceov_notname);
        views.addRuleButton = view.findViewById(R.id.list_item_notification_addrule_btn);
        // Clickability is set once per created row, since it never changes, while the click
        // listener is set anew in each bind.
        views.addRuleButton.setClickable(true);

        view.setTag(views);
        return view;
    }

    /**
     * Bind a view to this adapter
     */
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        NotificationListViewHolder views = (NotificationListViewHolder) view.getTag();
        // The cursor must expose the columns notification_packagename and notification_count.
        final String packagename = cursor.getString(cursor.getColumnIndex("notification_packagename"));

        // Obtain the name of the app from the package name
        String appName = UIUtils.getNameOfApp(packagename);
        views.appName.setText(appName);
        // Obtain the app Icon from the package name
        views.appIcon.setImageDrawable(UIUtils.getIconForApp(packagename));

        views.packageName = packagename;
        // The count fills the list_item_notification_start_count format string as an integer.
        int count = cursor.getInt(cursor.getColumnIndex("notification_count"));
        views.counter.setText(String.format(context.getResources().getString(R.string.list_item_notification_start_count), count));

        // A new listener on each bind captures this row's package, so a recycled row never
        // launches the wizard for the app it showed before. Mode 4 is passed to the wizard as it
        // is, unlike the 1 sent by the usage and launch lists.
        views.addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddRulesWizardActivity.class);
                intent.putExtra("app_name", packagename);
                intent.putExtra("mode", 4);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Holds the views of one row, found once in newView. packageName is overwritten on each bind.
     */
    public static class NotificationListViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView counter;
        String packageName;
        ImageView addRuleButton;

        public String getPackageName() {
            return packageName;
        }
    }
}
