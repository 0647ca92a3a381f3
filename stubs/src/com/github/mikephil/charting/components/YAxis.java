/*
 * Stand-in for MPAndroidChart's YAxis (not served by any registry): settings only, the stand-in chart
 * draws no y axis.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private float spaceTop = 10f;

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }
}
