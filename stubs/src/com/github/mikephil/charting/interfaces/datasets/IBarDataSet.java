/*
 * Stand-in for MPAndroidChart's IBarDataSet (not served by any registry): what the stand-in chart reads
 * from a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor();

    int getHighLightColor();
}
