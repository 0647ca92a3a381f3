/*
 * Stand-in for MPAndroidChart's IAxisValueFormatter (not served by any registry): turns an axis value
 * (for the x axis, a bar's x) into its label.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
