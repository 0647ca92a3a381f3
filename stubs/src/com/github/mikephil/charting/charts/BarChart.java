/*
 * Stand-in for MPAndroidChart's BarChart (not served by any registry), not a rebuild of its renderer.
 * It keeps the data and settings it is given and draws one solid rect per bar inside the view port
 * offsets: height scaled to the largest y, only the bars in the visible x window (setVisibleXRangeMaximum
 * wide, placed by moveViewTo / centerViewToAnimated, without animation), the selected bar in its data
 * set's highlight colour, and the x axis formatter's label under each bar. A tap on a bar, or
 * highlightValue(x, dataSetIndex), selects it and tells the OnChartValueSelectedListener; a listener
 * that selects another bar while being told is not told again.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends BarLineChartBase<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private boolean telling;

    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private boolean scaleEnabled = true;
    private boolean clipValuesToContent;

    /** Widest visible x window; 0 shows all bars. */
    private float visibleXRangeMaximum;
    /** Left edge of the visible x window as asked for; NaN is the start of the data. */
    private float lowestVisibleX = Float.NaN;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---------------------------------------------------------------- data and components

    public void setData(BarData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    @Override
    public BarData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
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

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- settings kept as given

    public void setDrawBarShadow(boolean enabled) {
        // Stored only: no bar shadow is drawn, which MPAndroidChart draws when this is enabled.
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        // Stored only: no value text is drawn on or above the bars.
        this.drawValueAboveBar = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setClipValuesToContent(boolean enabled) {
        this.clipValuesToContent = enabled;
    }

    // ---------------------------------------------------------------- view port

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        this.visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    /**
     * Puts the left edge of the visible window at xValue (kept within the data when drawn).
     */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        lowestVisibleX = xValue;
        invalidate();
    }

    /**
     * Centres the visible window on xValue at once (no animation).
     */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        lowestVisibleX = xValue - getVisibleXRange() / 2;
        invalidate();
    }

    @Override
    public float getVisibleXRange() {
        float[] bounds = bounds();
        if (bounds == null) {
            return 0;
        }
        float full = bounds[1] - bounds[0];
        return visibleXRangeMaximum > 0 ? Math.min(visibleXRangeMaximum, full) : full;
    }

    /**
     * {lowest x, highest x, largest y} of all bars, x widened by half a bar; null without bars.
     */
    private float[] bounds() {
        if (data == null) {
            return null;
        }
        float[] bounds = null;
        float half = data.getBarWidth() / 2;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (bounds == null) {
                    bounds = new float[]{e.getX() - half, e.getX() + half, 0};
                }
                bounds[0] = Math.min(bounds[0], e.getX() - half);
                bounds[1] = Math.max(bounds[1], e.getX() + half);
                bounds[2] = Math.max(bounds[2], e.getY());
            }
        }
        return bounds;
    }

    /**
     * Left edge of the visible window, kept within the data.
     */
    private float lowestX(float[] bounds, float range) {
        float low = Float.isNaN(lowestVisibleX) ? bounds[0] : lowestVisibleX;
        return Math.max(bounds[0], Math.min(low, bounds[1] - range));
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] bounds = bounds();
        float range = getVisibleXRange();
        float left = offsetLeft;
        float top = offsetTop;
        float right = getWidth() - offsetRight;
        float bottom = getHeight() - offsetBottom;
        if (bounds == null || range <= 0 || right <= left || bottom <= top) {
            return;
        }
        float low = lowestX(bounds, range);
        float scale = (right - left) / range;
        float half = data.getBarWidth() / 2;

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.getX() + half < low || e.getX() - half > low + range) {
                    continue;
                }
                // A y at or below zero gives no bar, and the largest y fills the height;
                // MPAndroidChart draws negatives below zero and adds the y axis's top space.
                float height = bounds[2] > 0 ? Math.max(0, e.getY()) / bounds[2] * (bottom - top) : 0;
                boolean selected = highlight != null && highlight.getDataSetIndex() == s
                        && highlight.getX() == e.getX();
                paint.setColor(selected ? set.getHighLightColor() : set.getColor());
                canvas.drawRect(left + (e.getX() - half - low) * scale, bottom - height,
                        left + (e.getX() + half - low) * scale, bottom, paint);
            }
        }
        canvas.restore();

        IAxisValueFormatter formatter = xAxis.getValueFormatter();
        // Labels sit under the first data set's bars; MPAndroidChart spaces them by the axis
        // range, label count and granularity.
        IBarDataSet labelled = data.getDataSetByIndex(0);
        if (formatter == null || !xAxis.isEnabled() || labelled == null) {
            return;
        }
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < labelled.getEntryCount(); i++) {
            float x = labelled.getEntryForIndex(i).getX();
            if (x >= low && x <= low + range) {
                canvas.drawText(formatter.getFormattedValue(x, xAxis), left + (x - low) * scale,
                        bottom + paint.getTextSize(), paint);
            }
        }
    }

    // ---------------------------------------------------------------- selection

    /**
     * Selects the bar at x (within half a unit) of the data set and tells the listener, or tells it
     * that nothing is selected when there is no such bar.
     */
    public void highlightValue(float x, int dataSetIndex) {
        IBarDataSet set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        BarEntry found = null;
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - x) <= 0.5f
                        && (found == null || Math.abs(e.getX() - x) < Math.abs(found.getX() - x))) {
                    found = e;
                }
            }
        }
        select(found, found == null ? null : new Highlight(found.getX(), dataSetIndex));
    }

    private void select(BarEntry entry, Highlight selected) {
        highlight = selected;
        invalidate();
        if (listener == null || telling) {
            return;
        }
        telling = true;
        try {
            if (entry == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(entry, selected);
            }
        } finally {
            telling = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts: no drag or zoom, and tapping the selected bar selects it
        // again, where MPAndroidChart deselects it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tap(event.getX());
            performClick();
        }
        return true;
    }

    /**
     * Selects the bar under the screen x, if any.
     */
    private void tap(float screenX) {
        float[] bounds = bounds();
        float range = getVisibleXRange();
        float width = getWidth() - offsetLeft - offsetRight;
        if (bounds == null || range <= 0 || width <= 0) {
            return;
        }
        float x = lowestX(bounds, range) + (screenX - offsetLeft) / width * range;
        float half = data.getBarWidth() / 2;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - x) <= half) {
                    select(e, new Highlight(e.getX(), s));
                    return;
                }
            }
        }
        select(null, null);
    }
}
