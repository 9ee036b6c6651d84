// Stand-in for the x axis of the MPAndroidChart chart library, which no registry here serves: it
// keeps the typeface of the x labels and the width and colour of the axis line, which the
// stand-in chart draws below the bars.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class XAxis {

    /** Where the x axis is drawn. The stand-in chart always draws it below the bars. */
    public enum XAxisPosition {
        BOTTOM
    }

    private Typeface typeface;
    private float axisLineWidth = 1f;
    private int axisLineColor = Color.GRAY;

    /** Does nothing: the stand-in chart always draws the x axis below the bars. */
    public void setPosition(XAxisPosition position) {
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Returns the typeface of the x labels, or null if none was set. */
    public Typeface getTypeface() {
        return typeface;
    }

    /** Does nothing: the stand-in chart draws no grid lines. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** The width is in density-independent pixels (dp). */
    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
