/*
 * Stand-in for MPAndroidChart's AxisBase (not served by any registry): holds the axis settings it is
 * given; the stand-in chart only uses the value formatter (for the x labels).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private int axisLineColor = Color.GRAY;
    private float axisMinimum = Float.NaN;
    private boolean drawGridLines = true;
    private float granularity = 1f;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count) {
        this.labelCount = count;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /**
     * Null until set, hiding x labels; MPAndroidChart then uses a default number formatter.
     */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
