/*
 * Stand-in for MPAndroidChart's LimitLine (not served by any registry): holds the line it is given; the
 * stand-in chart does not draw it.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine extends ComponentBase {

    private final float limit;
    private final String label;
    private int lineColor = Color.RED;
    private float lineWidth = 2f;
    private float[] dash;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength, phase};
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    public void setLineWidth(float width) {
        // Unclamped; MPAndroidChart keeps 0.2 to 12 dp.
        this.lineWidth = width;
    }
}
