package com.valdatec.watch.app.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * X axis labels of the history charts: bar x is the day (x - 5) after the start date, because
 * HistoryPresenter puts five empty padding days before the first real day (bar 5 is the start
 * date) and five after the last. Each bar is labelled with its date as month/day, e.g. "6/1".
 */
public class DateAxisValueFormatter implements IAxisValueFormatter {

    /**
     * Padding bars in front of the start date, as laid out by HistoryPresenter.
     */
    private static final int PADDING_DAYS = 5;

    private Date startDate;

    /**
     * Number of bars in the chart; x values outside 0..barCount-1 get no label.
     */
    private int barCount;

    private SimpleDateFormat format = new SimpleDateFormat("M/d", Locale.getDefault());

    public DateAxisValueFormatter(Date startDate, int barCount) {
        this.startDate = startDate;
        this.barCount = barCount;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Rounded, so a value of 4.6 labels bar 5.
        int index = Math.round(value);
        // A missing start date or an x outside the bars gets an empty label.
        if (startDate == null || index < 0 || index >= barCount) {
            return "";
        }
        // Calendar days, so a daylight saving change does not shift a label by one day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // With the start on June 1, x 5 gives "6/1", x 0 gives "5/27" and x 7 gives "6/3".
        calendar.add(Calendar.DAY_OF_MONTH, index - PADDING_DAYS);
        return format.format(calendar.getTime());
    }
}
