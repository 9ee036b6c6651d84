package de.dfki.appdetox.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import de.dfki.appdetox.R;
import de.dfki.appdetox.rules.DetoxRule;
import de.dfki.appdetox.utils.UIUtils;

/**
 * {@link CursorAdapter} that binds the cursor containing the rule information to
 * {@link de.dfki.appdetox.R.layout#list_item_rule}. It defines two different modes: APP_RULES where rules
 * will be shown as such ( {@link de.dfki.appdetox.rules.DetoxRule} ) and NOT_RULES where
 * rules will be hidden and notifications as such will be shown.
 */
public class RulesAdapter extends CursorAdapter {

    // Show rules as rules
    public static final int APP_RULES = 1;
    // Show rules as notifications
    public static final int NOT_RULES = 2;

    /**
     * Interface for clicks on rule list row items.
     */
    public interface OnRowItemClickListener {
        /**
         * Handles clicks on the pause button within rules list items.
         * @param position Position in cursor that corresponds to the item clicked.
         * @param ruleIsActive Indicates whether the clicked rule is currently active or not.
         */
        void onPauseResumeButtonClick(int position, boolean ruleIsActive);

        void onIconClick(int position);
    }

    /**
     * View holder for rules list items {@link de.dfki.appdetox.R.layout#list_item_rule}.
     */
    static class RulesViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView description;
        ImageView ruleDeactivated;
        ImageView pauseResumeButton;
        TextView violationsCount;
    }

    /**
     * Data object that holds a reference to the clicked item's list position
     * and its status "active".
     */
    static class RulesRowItemsClickData {
        int listItemPosition;
        boolean ruleIsActive;
    }

    // Store reference to resources for speedup
    private final Resources mResources;
    // Layout inflater for inflating row view replacement
    private final LayoutInflater mInflater;

    // If invisible, the pause button for list items will be hidden for every row
    private boolean mIsPauseButtonVisible = true;
    // Rules or notifications
    private int mMode;

    private OnRowItemClickListener mOnRulePauseResumeClickListener;

    // Holds click listener for the rule icon, deactivated badge and pause/resume button
    private View.OnClickListener mOnRowViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a callback, clicks on row views are ignored.
            if (mOnRulePauseResumeClickListener != null) {
                RulesRowItemsClickData clickData = (RulesRowItemsClickData) view.getTag();

                // The badge and the icon both end in onIconClick, but each forwards only in its
                // own state: the badge for inactive rules, the icon for active ones.
                switch (view.getId()) {
                    // User clicked on pause button
                    case R.id.list_item_rule_pause_resume:
                        // The state passed is the one seen at the last bind, so the receiver
                        // decides between pause and resume from it.
                        mOnRulePauseResumeClickListener.onPauseResumeButtonClick(
                                clickData.listItemPosition, clickData.ruleIsActive);
                        break;
                    // User clicked on inactive rule
                    case R.id.list_item_rule_deactivated:
                        // call this only for deactiveted rules
                        if (clickData.ruleIsActive == true) {
                            return;
                        }
                        mOnRulePauseResumeClickListener.onIconClick(clickData.listItemPosition);
                        break;
                    // User clicked on (active) rule
                    case R.id.list_item_rule_icon:
                        // call this only for actived rules
                        if (clickData.ruleIsActive == false) {
                            return;
                        }
                        mOnRulePauseResumeClickListener.onIconClick(
                                clickData.listItemPosition);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public RulesAdapter(Context context, OnRowItemClickListener callback,
                        boolean isPauseButtonVisible, int mode) {
        // The adapter starts with no cursor and shows no rows until one is swapped in.
        // FLAG_REGISTER_CONTENT_OBSERVER registers a content observer on each cursor it receives.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mMode = mode;
        mIsPauseButtonVisible = isPauseButtonVisible;
        mResources = context.getResources();
        // ClickListenerCallback, which emits clicks from rows to the containing fragment
        mOnRulePauseResumeClickListener = callback;
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets the visibility of the rules pause button in all rows.
     * Will cause data of adapter to be updated hence listview will be refreshed.
     * @param isPauseButtonVisible visibile Set true if pause button should be shown.
     */
    public void setIsPauseButtonVisible(boolean isPauseButtonVisible) {
        mIsPauseButtonVisible = isPauseButtonVisible;
        // Rebinding the visible rows is what applies the new visibility. bindView reads the flag
        // only for active rules.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.list_item_rule, parent, false);

        RulesViewHolder holder = new RulesViewHolder();
        // One click data object is shared by the icon, the deactivated badge and the pause button
        // of a row. bindView rewrites it through the icon's tag, so all three views report the
        // same position and state.
        RulesRowItemsClickData clickData = new RulesRowItemsClickData();

        holder.appIcon = (ImageView) view.findViewById(R.id.list_item_rule_icon);
        holder.appIcon.setClickable(true);
        holder.appIcon.setOnClickListener(mOnRowViewClickListener);
        holder.appIcon.setTag(clickData);

        holder.ruleDeactivated = (ImageView) view.findViewById(R.id.list_item_rule_deactivated);
        holder.ruleDeactivated.setClickable(true);
        holder.ruleDeactivated.setOnClickListener(mOnRowViewClickListener);
        holder.ruleDeactivated.setTag(clickData);

        holder.appName = (TextView) view.findViewById(R.id.list_item_rule_appname);
        holder.description = (TextView) view.findViewById(R.id.list_item_rule_description);

        holder.pauseResumeButton = (ImageView) view.findViewById(R.id.list_item_rule_pause_resume);
        holder.pauseResumeButton.setClickable(true);
        holder.pauseResumeButton.setBackgroundResource(R.drawable.userlistitem_bg_selector);
        holder.pauseResumeButton.setOnClickListener(mOnRowViewClickListener);
        holder.pauseResumeButton.setTag(clickData);

        holder.violationsCount = (TextView) view.findViewById(R.id.list_item_rule_violations_count);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RulesViewHolder holder = (RulesViewHolder) view.getTag();

        // Extract rule ui position from type id
        String ruleTypeName = cursor.getString(cursor.getColumnIndex("rule_type"));
        // The UI position computed here indexes rule_names_array, notification_rule_names_array,
        // rule_types_icons_array_18dp and rule_dark_colors_array, so all four arrays must list
        // rule types in the same order.
        int ruleTypeResourceId = DetoxRule.getRuleTypeIdResourceFromRuleTypeName(ruleTypeName);
        int ruleTypeUIPositon =
                DetoxRule.ruleTypeIdResourceToRuleTypeUIPosition(ruleTypeResourceId);

        String ruleAppName;
        String ruleDescription;
        String rulePackageName;
        int ruleIsActiveField;

        // show rules as rules
        if (mMode == APP_RULES) {
            ruleIsActiveField = cursor.getInt(cursor.getColumnIndex("rule_active"));
            int ruleViolations = cursor.getInt(cursor.getColumnIndex("violations_count"));
            rulePackageName = cursor.getString(cursor.getColumnIndex("rule_packagename"));
            ruleAppName = cursor.getString(cursor.getColumnIndex("rule_appname"));

            // The violation count is passed twice: once to pick the plural form and once as the
            // format argument.
            final String quantityString = context.getResources().getQuantityString(R.plurals.rule_break_count,
                    ruleViolations, ruleViolations);
            holder.violationsCount.setText(quantityString);

            ruleDescription = mResources.getStringArray(R.array.rule_names_array)[ruleTypeUIPositon];
            holder.description.setText(ruleDescription);

        } else { // if (mMode == NOT_RULES)
            ruleIsActiveField = cursor.getInt(cursor.getColumnIndex("rule_active"));
            rulePackageName = cursor.getString(cursor.getColumnIndex("rule_packagename"));
            ruleAppName = cursor.getString(cursor.getColumnIndex("rule_appname"));
            holder.violationsCount.setVisibility(View.INVISIBLE);

            // show rules as notifications
            ruleDescription = mResources.getStringArray(R.array.notification_rule_names_array)[ruleTypeUIPositon];
            holder.description.setText(ruleDescription);
        }
        // App name might be not set yet
        if (ruleAppName.length() == 0) {
            // An empty stored name falls back to a name looked up from the package. The name read
            // from the cursor must not be null, since length() is called on it.
            ruleAppName = UIUtils.getNameOfApp(rulePackageName);
        }

        // populate dataObject within view with position and status
        RulesRowItemsClickData clickData = (RulesRowItemsClickData) holder.appIcon.getTag();
        // Rows are recycled, so position and state must be overwritten on every bind, or clicks
        // would report the row this view showed before.
        int ruleCursorPosition = cursor.getPosition();
        // Any non-zero rule_active value counts as active.
        boolean ruleIsActive = ruleIsActiveField != 0;
        clickData.listItemPosition = ruleCursorPosition;
        clickData.ruleIsActive = ruleIsActive;

        holder.appName.setText(ruleAppName);
        holder.appIcon.setImageDrawable(UIUtils.getIconForApp(rulePackageName));

        // Put color to text and icon of rule
        TypedArray imageResources =
                mResources.obtainTypedArray(R.array.rule_types_icons_array_18dp);
        TypedArray colorResources = mResources.obtainTypedArray(R.array.rule_dark_colors_array);
        int ruleImageResourceId = imageResources.getResourceId(ruleTypeUIPositon, -1);
        // retrieve color resource id for this rule
        int ruleColor = colorResources.getResourceId(ruleTypeUIPositon, -1);
        // The resource ids are read before recycling, and the typed arrays are not touched after
        // recycle().
        imageResources.recycle();
        colorResources.recycle();
        // show pause button by default
        holder.pauseResumeButton.setVisibility(View.VISIBLE);
        // currently inactive rule
        if (!ruleIsActive) {
            // Both branches set every attribute the other branch changes (enabled state, alpha,
            // badge, tint, colors), because a recycled view may still carry the other state.
            holder.appName.setEnabled(false);
            // show invisibility badge
            holder.ruleDeactivated.setVisibility(View.VISIBLE);
            holder.appIcon.setAlpha(0.3f);
            holder.description.setEnabled(false);
            holder.violationsCount.setEnabled(false);
            // set icon accordingly
            Drawable ruleImage = ContextCompat.getDrawable(context, ruleImageResourceId).mutate();
            DrawableCompat.setTint(ruleImage, ContextCompat.getColor(context,
                    R.color.black_26));
            holder.description.setCompoundDrawablesWithIntrinsicBounds(ruleImage, null, null,
                    null);
            // set gray color
            holder.description.setTextColor(mResources.getColor(R.color.black_26));
            holder.appName.setTextColor(mResources.getColor(R.color.black_26));
            // always show play button
            holder.pauseResumeButton.setImageResource(R.drawable.ic_play_circle_fill_grey600_36dp);

        } else { // Active rule
            holder.appName.setEnabled(true);
            holder.appIcon.setAlpha(1.0f);
            holder.ruleDeactivated.setVisibility(View.INVISIBLE);
            holder.description.setEnabled(true);
            holder.violationsCount.setEnabled(true);
            // always set icon
            Drawable ruleImage = ContextCompat.getDrawable(context, ruleImageResourceId).mutate();
            // apply color resource, inferring color id from ui position
            DrawableCompat.setTint(ruleImage, ContextCompat.getColor(context,
                    ruleColor));
            holder.description.setCompoundDrawablesWithIntrinsicBounds(
                    ruleImage, null, null, null);
            // always apply color accordingly
            holder.description.setTextColor(mResources.getColor(ruleColor));
            holder.appName.setTextColor(mResources.getColor(ruleColor));
            // show pause button
            if (mIsPauseButtonVisible) {
                holder.pauseResumeButton.setImageResource(
                        R.drawable.ic_pause_circle_fill_grey600_36dp);
            } else {
                holder.pauseResumeButton.setVisibility(View.INVISIBLE);
            }
        }
        // if we show notifications
        // disable the pause button and never show it
        if (mMode == NOT_RULES) {
            // This runs after the active/inactive branch, so it overrides the VISIBLE set above.
            // In notification mode the button is never shown or clickable.
            holder.pauseResumeButton.setVisibility(View.INVISIBLE);
            holder.pauseResumeButton.setClickable(false);
        }
    }
}
