package com.valdatec.watch.app.utils;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * X axis labels for a chart whose x value is a day number, day 1 being 2016-01-01 (as in the
 * MPAndroidChart example this formatter comes from). When more than about six months are visible
 * the label is month and year ("Jun 2017"), otherwise day and month ("1 Jun"). The history
 * fragments replace it with a DateAxisValueFormatter once their data is loaded.
 */
public class DayAxisValueFormatter implements IAxisValueFormatter {

    /**
     * Visible x range, in days, above which only month and year are shown.
     */
    private static final float MONTH_LABEL_RANGE = 30 * 6;

    private BarLineChartBase<?> chart;

    public DayAxisValueFormatter(BarLineChartBase<?> chart) {
        this.chart = chart;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Truncated, not rounded: 1.9 is day 1.
        int days = (int) value;
        // Values below 1 fall before the base day and get no label.
        if (days < 1) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the base is midnight.
        calendar.clear();
        calendar.set(2016, Calendar.JANUARY, 1);
        // Value 32 gives the first day of February 2016.
        calendar.add(Calendar.DAY_OF_MONTH, days - 1);
        // Picked on every label from the chart's current visible range, so zooming switches the
        // pattern.
        String pattern = chart.getVisibleXRange() > MONTH_LABEL_RANGE ? "MMM yyyy" : "d MMM";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }
}
