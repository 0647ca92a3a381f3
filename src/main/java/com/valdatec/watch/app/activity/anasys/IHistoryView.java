/*
 * View contract that shows one data item, or loads bar-chart entries for a history ending at a
 * date.
 */
package com.valdatec.watch.app.activity.anasys;

import com.github.mikephil.charting.data.BarEntry;

import java.util.Date;
import java.util.List;

public interface IHistoryView<T extends Object> {

    void displayOneDate(T data);

    void loadHistory(Date endDate, List<BarEntry> list);
}
