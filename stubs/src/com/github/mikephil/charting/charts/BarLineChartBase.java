/*
 * Stand-in for MPAndroidChart's BarLineChartBase (not served by any registry): the chart type the app's
 * axis formatters are given. The stand-in's only chart is BarChart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class BarLineChartBase<T> extends View {

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract T getData();

    /**
     * The width of x values on screen at once (0 without data).
     */
    public abstract float getVisibleXRange();
}
