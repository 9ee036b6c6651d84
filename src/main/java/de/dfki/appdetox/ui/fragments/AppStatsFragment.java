/*
 * Draws a bar chart of one app's average usage time for each weekday, with the package name taken
 * from the ARG_PACKAGENAME argument. onCreateView sets up the chart and the add-rule button,
 * onActivityCreated starts the loader, and onLoadFinished turns the per-weekday cursor into seven
 * bars ordered by the locale's first day of the week. MinutesFormatter labels the bar values as
 * minutes and seconds. The host activity must implement AppStatsFragmentListener, which receives
 * the package name when the add-rule button is pressed.
 */
package de.dfki.appdetox.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dfki.appdetox.R;
import de.dfki.appdetox.data.AppDetoxContract;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment which shows per-app usage statistics (currently only a bar chart about weekly time usage).
 */
public class AppStatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface AppStatsFragmentListener {
        void onAppStatsAddRuleClick(String packageName);
    }

    /**
     * Both the loader selection and the add-rule click read this argument, so it must be set
     * before the fragment loads data or handles clicks.
     */
    public static final String ARG_PACKAGENAME = "pname";

    // Loader id for the app statistics
    private static final int APP_STATISTICS_LOADER = 5;

    private AppStatsFragmentListener appStatsCallback;
    private Typeface mTf;
    private BarChart mChartWeeklyUsage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started here, after onCreateView, because onLoadFinished writes into mChartWeeklyUsage.
        getLoaderManager().initLoader(APP_STATISTICS_LOADER, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_appstats, container, false);

        // Instantiate bar chart
        mChartWeeklyUsage = (BarChart) rootView.findViewById(R.id.chart_weekly_usage);
        mChartWeeklyUsage.setDescription("");
        mChartWeeklyUsage.setNoDataTextDescription(getString(R.string.app_details_chart_no_data));
        mChartWeeklyUsage.setDrawBarShadow(false);
        mChartWeeklyUsage.setDrawValueAboveBar(true);

        mTf = Typeface.DEFAULT;

        XAxis xAxis = mChartWeeklyUsage.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(Typeface.DEFAULT_BOLD);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineWidth(2f);
        xAxis.setAxisLineColor(getResources().getColor(R.color.black_26));

        // Both value axes and the legend are turned off, so the only scale is the value text drawn
        // above each bar.
        mChartWeeklyUsage.getAxisRight().setEnabled(false);
        mChartWeeklyUsage.getAxisLeft().setEnabled(false);
        mChartWeeklyUsage.getLegend().setEnabled(false);

        // Touch is disabled, so the chart is for display only.
        mChartWeeklyUsage.setClickable(false);
        mChartWeeklyUsage.setTouchEnabled(false);

        FloatingActionButton fabAddRule = (FloatingActionButton) rootView.findViewById(R.id.fab_add_rule);
        fabAddRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The package name is read from the arguments at click time and passed to the
                // host.
                appStatsCallback.onAppStatsAddRuleClick(getArguments().getString(ARG_PACKAGENAME));
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host does not implement the listener.
        try {
            appStatsCallback = (AppStatsFragmentListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AppStatsFragmentListener");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Load aggregated app stats table
        final String[] projection = {
                "app_usage_average_time_sum_per_weekday", // avg. app usage per day of week (1-7)
                "app_usage_launch_dayofweek"
        };

        // Filter for package name
        String packageName = getArguments().getString(ARG_PACKAGENAME);

        // Queries the per-day-of-week aggregate URI for the one package. The loop in
        // onLoadFinished keys rows by day, so it does not depend on the ascending order.
        return new CursorLoader(
                getActivity(),
                AppDetoxContract.AppUsages.APP_USAGE_PER_DAY_OF_WEEK_CONTENT_URI,
                projection,
                "app_usage_packagename = ?",
                new String[]{packageName},
                AppDetoxContract.AppUsages.ORDER_BY_DAY_OF_WEEK_ASC
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Registers the aggregate URI on the cursor so changes to it can trigger a reload.
        data.setNotificationUri(getActivity().getContentResolver(),
                AppDetoxContract.AppUsages.APP_USAGE_PER_DAY_OF_WEEK_CONTENT_URI);

        // Values for bar chart
        Map<Integer, Long> weekValues = new HashMap<>(7);

        // Read data
        if (data.moveToFirst()) {
            // Each row stores its average under its day-of-week value; a duplicate day overwrites
            // the earlier row.
            do {
                long avgTimeUsage = data.getLong(data.getColumnIndex(
                        "app_usage_average_time_sum_per_weekday"));
                int dayOfWeek = data.getInt(data.getColumnIndex(
                        "app_usage_launch_dayofweek"));

                weekValues.put(dayOfWeek, avgTimeUsage);
            } while (data.moveToNext());
        }

        // Classical calendar weekday mapping
        int[] dayIndices;
        // This locale decides both the bar order and the weekday labels.
        Locale curLocale = getResources().getConfiguration().locale;

        // Check first day of week for locale, will map days to chronologically correct indices
        if (Calendar.getInstance(curLocale).getFirstDayOfWeek() == Calendar.SUNDAY) {
            // Bars start on Sunday when the locale's week starts on Sunday, and on Monday
            // otherwise. The day values are Calendar constants (SUNDAY = 1 to SATURDAY = 7), so
            // the cursor's day column must use the same numbering for the lookups below to match.
            dayIndices = new int[]{
                    Calendar.SUNDAY,
                    Calendar.MONDAY,
                    Calendar.TUESDAY,
                    Calendar.WEDNESDAY,
                    Calendar.THURSDAY,
                    Calendar.FRIDAY,
                    Calendar.SATURDAY
            };
        } else {
            dayIndices = new int[]{
                    Calendar.MONDAY,
                    Calendar.TUESDAY,
                    Calendar.WEDNESDAY,
                    Calendar.THURSDAY,
                    Calendar.FRIDAY,
                    Calendar.SATURDAY,
                    Calendar.SUNDAY
            };
        }

        // Shortened vars
        final int mon = dayIndices[0], tue = dayIndices[1], wed = dayIndices[2],
                thu = dayIndices[3], fri = dayIndices[4], sat = dayIndices[5], sun = dayIndices[6];

        // Localized weekday names (uppercase)
        String[] shortDays = new DateFormatSymbols(curLocale).getShortWeekdays();

        // Remove any "." suffix occuring in some locales
        String days[] = new String[7];
        // Each label is the short name of dayIndices at the same position, so labels line up with
        // the bars; for a Sunday-first locale the variable named mon holds SUNDAY.
        // getShortWeekdays is indexed by the same Calendar constants, and dots are removed after
        // uppercasing.
        days[0] = shortDays[mon].toUpperCase().replace(".", "");
        days[1] = shortDays[tue].toUpperCase().replace(".", "");
        days[2] = shortDays[wed].toUpperCase().replace(".", "");
        days[3] = shortDays[thu].toUpperCase().replace(".", "");
        days[4] = shortDays[fri].toUpperCase().replace(".", "");
        days[5] = shortDays[sat].toUpperCase().replace(".", "");
        days[6] = shortDays[sun].toUpperCase().replace(".", "");

        // Copy weekday values into bar entry list
        ArrayList<BarEntry> yVals = new ArrayList<>();

        // Index, useful if there are gaps between weekday values (something is wrong)
        int valIndex = 0;

        // Builds one entry for each position 0 to 6; a weekday with no row becomes a 0 bar, which
        // MinutesFormatter shows as --.
        for (int day : dayIndices) {
            Long value = weekValues.get(day);
            float dataVal = value != null ? (float) value : 0;
            yVals.add(new BarEntry(dataVal, valIndex++));
        }

        // The single data set gets the accent colour and the minutes formatting.
        BarDataSet barSet = new BarDataSet(yVals, "");
        barSet.setColor(getResources().getColor(R.color.appdetox_accent));
        barSet.setValueFormatter(new MinutesFormatter());

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(barSet); // add the datasets

        // create a data object with the datasets
        BarData data2 = new BarData(days, dataSets);
        data2.setValueTextSize(12f);
        data2.setValueTypeface(mTf);

        // setData followed by invalidate redraws the chart with the new bars.
        mChartWeeklyUsage.setData(data2);
        mChartWeeklyUsage.invalidate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Formats a bar value as minutes and seconds, treating it as milliseconds.
     */
    public class MinutesFormatter implements ValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Example: 125000 gives 125000 / 60000 = 2 minutes and 125 % 60 = 5 seconds, so 2:05;
            // the float is cast to int before dividing.
            int minutes = (int) value / 60000;
            int seconds = ((int) value / 1000) % 60;
            String time = String.format("%d:%02d", minutes, seconds);
            // Zero or negative values show -- instead of 0:00.
            if (value > 0) {
                return time;
            }
            return "--";
        }
    }
}
