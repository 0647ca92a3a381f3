/*
 * Shows sleep history as a horizontally scrolling stacked bar chart, one bar per day, with a
 * detail panel for the selected day. initViews configures the chart and its tap listener, then
 * initData creates a HistoryPresenter and asks it to load from a fixed start date. The presenter
 * calls loadHistory with the bar entries and displayOneDate with one day's bean. Taps go back to
 * the presenter as bar indices, clamped to the range from 5 to dateMaxLength so the padding bars
 * cannot be chosen.
 */
package com.valdatec.watch.app.activity.anasys;

import android.graphics.Color;
import android.widget.TextView;

import butterknife.BindView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.bean.DaySleepDataBean;
import com.valdatec.watch.app.utils.DateAxisValueFormatter;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.DayAxisValueFormatter;
import com.valdatec.watch.app.utils.DensityUtil;
import com.valdatec.watch.app.utils.Logger;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 睡眠历史表
 */

public class HistorySleepFragment extends BaseFragment implements IHistoryView<DaySleepDataBean>{
    private static final  String TAG="HistorySleepFragment";
    // 用户信息
    private Date registerDate;
    private Date date;
    @BindView(R.id.bc_chart)
    BarChart mChart;
    @BindView(R.id.tv_sleep_length)
    TextView tvSleepLength;
    @BindView(R.id.tv_sleep_time)
    TextView tvSleepTime;
    @BindView(R.id.tv_awake_time)
    TextView tvAwakeTime;
    @BindView(R.id.tv_deep_length)
    TextView tvDeepLength;
    @BindView(R.id.tv_shadow_length)
    TextView tvShadowLength;
    @BindView(R.id.tv_unsleep_lenth)
    TextView tvUnsleepLength;
    private HistoryPresenter mHistoryPresenter;
    /**
     * Index of the last real day bar, size-6; set in loadHistory and used to clamp taps, and 0
     * until data arrives.
     */
    private int dateMaxLength;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_sleep;
    }

    @Override
    protected void initVariables() {
        date = new Date();
        // Fixed start date parsed from a literal string; initData fetches history from it.
        registerDate = DateUtil.str2Date("2017-6-1 12:12:12", "yyyy-MM-dd HH:mm:ss");
    }



    @Override
    protected void initViews() {
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.getDescription().setEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);// 双击放大
        mChart.setPinchZoom(false);
        // 表格之外部分需要显示
        mChart.setClipValuesToContent(false);
        // 表格内的背景阴影色
        mChart.setDrawGridBackground(false);
        DayAxisValueFormatter dayAxisValueFormatter = new DayAxisValueFormatter(mChart);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Placeholder formatter; loadHistory replaces it with a DateAxisValueFormatter once the
        // start date and bar count are known.
        xAxis.setValueFormatter(dayAxisValueFormatter);
        xAxis.setTextColor(Color.parseColor("#8A000000"));
        xAxis.setTextSize(11f);
        xAxis.setAxisLineColor(Color.parseColor("#8A000000"));
        xAxis.setGranularity(1f);//最小间隔
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setSpaceTop(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(false);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceTop(0f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        xAxis.setLabelCount(24);
        mChart.setScaleEnabled(false);
        // Scroll position and an 11-bar visible range are set before any data exists; loadHistory
        // sets the range again after data is set.
        mChart.moveViewTo(11,0,YAxis.AxisDependency.RIGHT);
        // Only the bottom edge gets an offset, 15dp converted to pixels, on the side where the x
        // axis is drawn.
        mChart.setViewPortOffsets(0, 0, 0, DensityUtil.dip2px(mActivity,15));
        mChart.setVisibleXRangeMaximum(11);
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                int xIndex = (int) e.getX();
                int moveIndex=xIndex;
                // Clamp to the real-day range: tapping padding bar 2 highlights and shows bar 5,
                // and with 13 bars dateMaxLength is 7, so tapping bar 10 moves to 7.
                if(xIndex<5){
                    mChart.highlightValue(5,0);
                    moveIndex=5;
                }else if(xIndex>dateMaxLength){
                    mChart.highlightValue(dateMaxLength,0);
                    moveIndex=dateMaxLength;
                }
                // The view centres on the tapped entry's own position, not on the clamped index.
                mChart.centerViewToAnimated(e.getX(), e.getY(),YAxis.AxisDependency.RIGHT, 1000);
                mHistoryPresenter.displayOneEventHandler(moveIndex);
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    @Override
    protected void lazyLoad() {

    }

    @Override
    protected void initData() {
        // The fragment serves as both Fragment and view, and being a HistorySleepFragment makes
        // the presenter load sleep data.
        mHistoryPresenter = new HistoryPresenter(this, this);
        mHistoryPresenter.fetch(registerDate);
    }

    @Override
    public void loadHistory(Date startDate,List<BarEntry> values) {
        BarDataSet set;
        // Later loads put new values into the existing data set and notify the chart; the first
        // load builds the data set.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            set = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set.setValues(values);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            set = new BarDataSet(values, "Sleep");
            // Two colours because each sleep entry is a two-value stacked bar, deep then light.
            set.setColors(new int[]{Color.parseColor("#88003787"), Color.parseColor("#88FFFFFF")});
            set.setHighLightColor(Color.parseColor("#CCFFFFFF"));
            set.setDrawValues(false);
            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);
            BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setBarWidth(0.9f);
            mChart.setData(data);
            mChart.invalidate();
        }
        // The formatter is rebuilt from the start date and bar count so the x-axis labels match
        // the current window.
        mChart.getXAxis().setValueFormatter(new DateAxisValueFormatter(startDate,values.size()));
        mChart.setVisibleXRangeMaximum(11);
        // Last non-padding bar, so 13 entries give 7; it is highlighted now and kept as the upper
        // bound for taps.
        dateMaxLength=values.size()-5-1;
        mChart.highlightValue(dateMaxLength,0);
    }

    @Override
    public void displayOneDate(DaySleepDataBean mInfo) {
        Logger.d(TAG,"displayOneDate ="+mInfo.toString());
        // Each length is cast to int, then formatted with the localized hour and minute unit
        // strings.
        tvSleepLength.setText(DateUtil.mins2MH((int)mInfo.getSleepLength(),getString(R.string.com_hour),getString(R.string.com_min)));
        // Empty placeholder beans have zero sleep length, so fixed 00:00 is shown instead of
        // formatting their sleep-in and sleep-out times.
        if(mInfo.getSleepLength()==0){
            tvSleepTime.setText("00:00");
            tvAwakeTime.setText("00:00");
        }else{
            tvSleepTime.setText(DateUtil.getHMFormat(mInfo.getSleepInTime()));
            tvAwakeTime.setText(DateUtil.getHMFormat(mInfo.getSleepOutTime()));
        }
        tvDeepLength.setText(DateUtil.mins2MH((int)mInfo.getDeepLength(),getString(R.string.com_hour),getString(R.string.com_min)));
        tvShadowLength.setText(DateUtil.mins2MH((int)mInfo.getShadowLength(),getString(R.string.com_hour),getString(R.string.com_min)));
        tvUnsleepLength.setText(DateUtil.mins2MH((int)mInfo.getWakeLength(),getString(R.string.com_hour),getString(R.string.com_min)));
    }

}
