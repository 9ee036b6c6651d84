// Stand-in for the bar chart data of the MPAndroidChart chart library, which no registry here
// serves: the x labels, the bar data sets, and the size and typeface of value texts.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final String[] xVals;
    private final List<BarDataSet> dataSets;
    private float valueTextSize = 10f;
    private Typeface valueTypeface;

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

    /** The size is in scaled pixels (sp). */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    /** Returns the typeface that was set, or null if none was. */
    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
