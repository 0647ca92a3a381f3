/*
 * Stand-in for MPAndroidChart's BarData (not served by any registry): the data sets of a bar chart and
 * the bar width (in x units). The chart reads the entries when it draws, so there is no cache to renew.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {

    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float valueTextSize = 10f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<IBarDataSet>();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * @return the data set, or null when there is none at that index
     */
    public IBarDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void notifyDataChanged() {
        // Nothing is cached: the chart reads the entries each time it draws.
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setValueTextSize(float size) {
        // Stored only: no value text is drawn.
        this.valueTextSize = size;
    }
}
