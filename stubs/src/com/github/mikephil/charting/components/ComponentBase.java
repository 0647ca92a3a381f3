/*
 * Stand-in for MPAndroidChart's ComponentBase (not served by any registry): the settings shared by
 * axes, legend, description and limit lines. Text size is in dp.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        // Kept unclamped; MPAndroidChart clamps to 6 to 24 dp.
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
