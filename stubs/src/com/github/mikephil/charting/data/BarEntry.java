/*
 * Stand-in for MPAndroidChart's BarEntry (not served by any registry): one bar; a stacked bar's y is
 * the sum of its stack.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float[] yVals) {
        // Stack parts are not kept.
        super(x, sum(yVals));
    }

    private static float sum(float[] values) {
        float sum = 0;
        if (values != null) {
            for (float value : values) {
                sum += value;
            }
        }
        return sum;
    }
}
