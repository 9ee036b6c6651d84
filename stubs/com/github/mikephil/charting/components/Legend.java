// Stand-in for the legend of the MPAndroidChart chart library, which no registry here serves: the
// stand-in chart draws no legend, so there is nothing to turn on or off.
package com.github.mikephil.charting.components;

public class Legend {

    /** Does nothing: the stand-in chart draws no legend. */
    public void setEnabled(boolean enabled) {
    }
}
