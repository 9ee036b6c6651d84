// Stand-in for the bar data set of the MPAndroidChart chart library, which no registry here
// serves: a list of bar entries with a colour. The label and the value formatter are not kept, as
// the stand-in chart draws no legend and no value texts.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private Integer color;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<BarEntry>();
    }

    public List<BarEntry> getYVals() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Returns the colour that was set, or null if none was. */
    public Integer getColor() {
        return color;
    }

    /** Does nothing: the stand-in chart draws no value texts. */
    public void setValueFormatter(ValueFormatter valueFormatter) {
    }
}
