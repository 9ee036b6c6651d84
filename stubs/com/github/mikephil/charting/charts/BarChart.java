// Stand-in for the bar chart view of the MPAndroidChart chart library, which no registry here
// serves: keeps the BarData it is given and draws one plain bar per entry, with the formatted
// value above it and the x labels on an axis line below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class BarChart extends View {

    private static final int DEFAULT_BAR_COLOR = Color.GRAY;
    private static final int TEXT_COLOR = Color.DKGRAY;
    private static final float LABEL_TEXT_SIZE_SP = 10f;
    private static final float TEXT_GAP_DP = 4f;
    /** The share of each x slot that its bars fill; the rest is space between slots. */
    private static final float BAR_SHARE = 0.7f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private String noDataTextDescription;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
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

    /** Sets the text shown while the chart has no data. */
    public void setNoDataTextDescription(String description) {
        noDataTextDescription = description;
    }

    /** Does nothing: the stand-in chart draws no bar shadows. */
    public void setDrawBarShadow(boolean enabled) {
    }

    /** Draws each value above its bar if true, else just inside the top of the bar. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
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

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float left = getPaddingLeft();
        final float right = getWidth() - getPaddingRight();
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        final float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_GAP_DP, metrics);

        final List<BarDataSet> dataSets = data != null ? data.getDataSets() : null;
        if (dataSets == null || dataSets.isEmpty()) {
            if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
                textPaint.setTypeface(null);
                textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP, metrics));
                canvas.drawText(noDataTextDescription, (left + right) / 2f, (top + bottom) / 2f, textPaint);
            }
            return;
        }

        // The number of x slots: one per x label, or more if an entry's index lies beyond them.
        final String[] xVals = data.getXVals();
        int slotCount = xVals.length;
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

        // The x labels take the bottom strip, the value texts a strip above the highest bar.
        final float labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_TEXT_SIZE_SP, metrics);
        final float valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, data.getValueTextSize(), metrics);
        final float axisY = bottom - labelTextSize - 2 * gap;
        final float plotTop = top + (drawValueAboveBar ? valueTextSize + gap : 0f);
        final float plotHeight = Math.max(0f, axisY - plotTop);
        final float slotWidth = (right - left) / slotCount;
        final float barWidth = slotWidth * BAR_SHARE / dataSets.size();

        textPaint.setTextSize(valueTextSize);
        textPaint.setTypeface(data.getValueTypeface());
        for (int setIndex = 0; setIndex < dataSets.size(); setIndex++) {
            final BarDataSet dataSet = dataSets.get(setIndex);
            final Integer color = dataSet.getColor();
            barPaint.setColor(color != null ? color : DEFAULT_BAR_COLOR);
            final ValueFormatter formatter = dataSet.getValueFormatter();

            for (BarEntry entry : dataSet.getYVals()) {
                if (entry.getXIndex() < 0) {
                    continue;
                }
                final float value = entry.getVal();
                final float barLeft = left + entry.getXIndex() * slotWidth
                        + slotWidth * (1f - BAR_SHARE) / 2f + setIndex * barWidth;
                final float barHeight = maxValue > 0f && value > 0f ? plotHeight * value / maxValue : 0f;
                final float barTop = axisY - barHeight;
                canvas.drawRect(barLeft, barTop, barLeft + barWidth, axisY, barPaint);

                final String text = formatter != null
                        ? formatter.getFormattedValue(value, entry, setIndex, viewPortHandler)
                        : String.valueOf(value);
                if (text != null) {
                    final float textY = drawValueAboveBar ? barTop - gap : barTop + valueTextSize + gap;
                    canvas.drawText(text, barLeft + barWidth / 2f, textY, textPaint);
                }
            }
        }

        axisPaint.setColor(xAxis.getAxisLineColor());
        axisPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, xAxis.getAxisLineWidth(), metrics));
        canvas.drawLine(left, axisY, right, axisY, axisPaint);

        textPaint.setTextSize(labelTextSize);
        textPaint.setTypeface(xAxis.getTypeface());
        for (int i = 0; i < xVals.length; i++) {
            if (xVals[i] != null) {
                canvas.drawText(xVals[i], left + (i + 0.5f) * slotWidth, bottom - gap, textPaint);
            }
        }
    }
}
