// Stand-in for the view port type of the MPAndroidChart chart library, which no registry here
// serves: only handed to value formatters; it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
