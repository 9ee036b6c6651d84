// Stand-in for the x axis of the MPAndroidChart chart library, which no registry here serves: the
// stand-in chart draws no x axis, so its settings are taken and not kept.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class XAxis {

    /** Where the x axis is drawn. */
    public enum XAxisPosition {
        BOTTOM
    }

    /** Does nothing: the stand-in chart draws no x axis. */
    public void setPosition(XAxisPosition position) {
    }

    /** Does nothing: the stand-in chart draws no x labels. */
    public void setTypeface(Typeface typeface) {
    }

    /** Does nothing: the stand-in chart draws no grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** Does nothing: the stand-in chart draws no axis line. */
    public void setAxisLineWidth(float width) {
    }

    /** Does nothing: the stand-in chart draws no axis line. */
    public void setAxisLineColor(int color) {
    }
}
