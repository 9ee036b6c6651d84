// Stand-in for the y axis of the MPAndroidChart chart library, which no registry here serves: the
// stand-in chart draws no y axis, so there is nothing to turn on or off.
package com.github.mikephil.charting.components;

public class YAxis {

    /** Does nothing: the stand-in chart draws no y axis. */
    public void setEnabled(boolean enabled) {
    }
}
