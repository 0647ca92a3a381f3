/*
 * Shows daily step history as a scrolling bar chart with a goal line, plus a panel of steps,
 * distance and calories for the selected day. Setup follows the sleep screen's order: chart
 * configuration in initViews, then initData starts a HistoryPresenter. The presenter fills the
 * chart through loadHistory and the panel through displayOneDate. Taps are clamped to the real-day
 * bars between index 5 and dateMaxLength before the presenter is asked for that day.
 */
package com.valdatec.watch.app.activity.anasys;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import butterknife.BindView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.utils.DateAxisValueFormatter;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.DayAxisValueFormatter;
import com.valdatec.watch.app.utils.DensityUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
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
 * 历史运动
 */

public class HistorySportFragment extends BaseFragment implements IHistoryView<DaySportDataBean> {
    private static final String TAG = "HistorySportFragment";
    @BindView(R.id.bc_chart)
    BarChart mChart;
    @BindView(R.id.tv_step)
    TextView tvStep;
    @BindView(R.id.tv_kilometer)
    TextView tvKilometer;
    @BindView(R.id.tv_calior)
    TextView tvCalior;

    // 用户信息
    private Date registerDate;
    private Date date;
    /**
     * Daily step goal, drawn as a dashed limit line on the left axis.
     */
    private int goal = 8000;
    private HistoryPresenter mHistoryPresenter;
    private int dateMaxLength=0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_history_sport;
    }

    @Override
    protected void initVariables() {
        date = new Date();
        // Fixed start date parsed from a literal; initData fetches history from it.
        registerDate = DateUtil.str2Date("2017-6-1 12:12:12", "yyyy-MM-dd HH:mm:ss");
        try {
            // Parses a constant string; if parsing failed, goal would keep its initial 8000.
            goal = Integer.parseInt("8000");
        }catch (NumberFormatException e){
        }
    }

    @Override
    protected void initViews() {
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.getDescription().setEnabled(false);
        mChart.setDoubleTapToZoomEnabled(false);// 双击放大
        mChart.setPinchZoom(false);
        // 表格内的背景阴影色
        mChart.setDrawGridBackground(false);

        new DayAxisValueFormatter(mChart);
        XAxis xAxis = mChart.getXAxis();//x轴
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.parseColor("#8A000000"));
        xAxis.setTextSize(11f);
        xAxis.setAxisLineColor(Color.parseColor("#8A000000"));
        xAxis.setGranularity(1f);
        YAxis leftAxis = mChart.getAxisLeft();//y轴
        leftAxis.setSpaceTop(0f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(false);

        // ========给左轴添加LimitLine
        LimitLine ll = new LimitLine(goal, "");
        // Limit line at the goal step count, drawn white, thin and dashed with 10 on and 5 off.
        ll.setLineColor(Color.WHITE);
        ll.setLineWidth(0.4f);
        // 虚线样式
        ll.enableDashedLine(10, 5, 0);
        leftAxis.addLimitLine(ll);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceTop(0f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        mChart.setScaleEnabled(false);
        // At most 11 bars are visible at once; loadHistory sets this again after data is set.
        mChart.setVisibleXRangeMaximum(11);
        xAxis.setLabelCount(24);
        mChart.moveViewTo(11f,0f,YAxis.AxisDependency.RIGHT);
        mChart.setViewPortOffsets(0, 0, 0, DensityUtil.dip2px(mActivity,15));
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                int xIndex = (int) e.getX();
                int moveIndex=xIndex;
                // Same clamp as the sleep screen: taps on the five leading padding bars select bar
                // 5, and taps past dateMaxLength select it, for example 7 when there are 13 bars.
                if(xIndex<5){
                    mChart.highlightValue(5,0);
                    moveIndex=5;
                }else if(xIndex>dateMaxLength){
                    mChart.highlightValue(dateMaxLength,0);
                    moveIndex=dateMaxLength;
                }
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
        // Passing this fragment makes the presenter choose sport loading, since it is not a
        // HistorySleepFragment.
        mHistoryPresenter = new HistoryPresenter(this, this);
        mHistoryPresenter.fetch(registerDate);
    }

    @Override
    public void loadHistory(Date startDate,List<BarEntry> values) {
        BarDataSet set;
        // Later loads put new values into the existing data set; the first load creates a
        // single-colour set.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            set = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set.setValues(values);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            set = new BarDataSet(values, "Sport");
            set.setColors(new int[]{Color.parseColor("#66FFFFFF")});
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
        mChart.getXAxis().setValueFormatter(new DateAxisValueFormatter(startDate,values.size()));
        mChart.setVisibleXRangeMaximum(11);
        // Index of the last real day bar, size-6; it is highlighted and used as the upper bound
        // for taps.
        dateMaxLength=values.size()-5-1;
        Log.i(TAG,"dateMaxLength = "+dateMaxLength);
        mChart.highlightValue(dateMaxLength,0);
    }

    @Override
    public void displayOneDate(DaySportDataBean mInfo) {
        // Steps and calories are shown as plain numbers, so an empty placeholder bean shows
        // whatever defaults it holds.
        tvStep.setText(""+mInfo.getSteps());
        mInfo.getActivities();
        // Distance is divided by 1000 as a float and formatted with the com_precision pattern, so
        // 2350 becomes 2.35 before formatting.
        tvKilometer.setText(String.format(getResources().getString(R.string.com_precision),(float)mInfo.getDistances()/1000));
        tvCalior.setText(""+mInfo.getCalories());
    }

}
