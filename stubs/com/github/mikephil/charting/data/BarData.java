// Stand-in for the bar chart data of the MPAndroidChart chart library, which no registry here
// serves: the x labels and the bar data sets.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final String[] xVals;
    private final List<BarDataSet> dataSets;

    public BarData(String[] xVals, List<BarDataSet> dataSets) {
        this.xVals = xVals != null ? xVals.clone() : new String[0];
        this.dataSets = dataSets != null ? new ArrayList<>(dataSets) : new ArrayList<BarDataSet>();
    }

    public String[] getXVals() {
        return xVals.clone();
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /** Does nothing: the stand-in chart draws no value texts. */
    public void setValueTextSize(float size) {
    }

    /** Does nothing: the stand-in chart draws no value texts. */
    public void setValueTypeface(Typeface typeface) {
    }
}
