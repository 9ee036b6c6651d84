// Stand-in for the bar entry of the MPAndroidChart chart library, which no registry here serves:
// the value of one bar and its x index.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
