// Stand-in for the bar chart view of the MPAndroidChart chart library, which no registry here
// serves: keeps the BarData it is given and draws one plain bar per entry, with no texts, axes or
// legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    private static final int DEFAULT_BAR_COLOR = Color.GRAY;
    /** The share of each x slot that its bars fill; the rest is space between slots. */
    private static final float BAR_SHARE = 0.7f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.FILL);
    }

    /** Keeps the data; call invalidate() to draw it. */
    public void setData(BarData data) {
        this.data = data;
    }

    /** Returns the data last set, or null if none was. */
    public BarData getData() {
        return data;
    }

    /** Does nothing: the stand-in chart draws no description. */
    public void setDescription(String description) {
    }

    /** Does nothing: the stand-in chart draws no texts. */
    public void setNoDataTextDescription(String description) {
    }

    /** Does nothing: the stand-in chart draws no bar shadows. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** Does nothing: the stand-in chart draws no value texts. */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** Does nothing: the stand-in chart reacts to no touch anyway. */
    public void setTouchEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final List<BarDataSet> dataSets = data != null ? data.getDataSets() : null;
        if (dataSets == null || dataSets.isEmpty()) {
            return;
        }

        // One x slot per x label, or more if an entry's index lies beyond them.
        int slotCount = data.getXVals().length;
        float maxValue = 0f;
        for (BarDataSet dataSet : dataSets) {
            for (BarEntry entry : dataSet.getYVals()) {
                slotCount = Math.max(slotCount, entry.getXIndex() + 1);
                maxValue = Math.max(maxValue, entry.getVal());
            }
        }
        if (slotCount == 0) {
            return;
        }

        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        final float slotWidth = (getWidth() - getPaddingRight() - left) / slotCount;
        final float barWidth = slotWidth * BAR_SHARE / dataSets.size();
        for (int setIndex = 0; setIndex < dataSets.size(); setIndex++) {
            final BarDataSet dataSet = dataSets.get(setIndex);
            final Integer color = dataSet.getColor();
            barPaint.setColor(color != null ? color : DEFAULT_BAR_COLOR);
            for (BarEntry entry : dataSet.getYVals()) {
                if (entry.getXIndex() < 0 || maxValue <= 0f || entry.getVal() <= 0f) {
                    continue;
                }
                final float barLeft = left + entry.getXIndex() * slotWidth
                        + slotWidth * (1f - BAR_SHARE) / 2f + setIndex * barWidth;
                final float barTop = bottom - (bottom - top) * entry.getVal() / maxValue;
                canvas.drawRect(barLeft, barTop, barLeft + barWidth, bottom, barPaint);
            }
        }
    }
}
