/*
 * Butter Knife binding that assigns the sleep fragment's chart and six text views from the
 * inflated layout, and clears them again on unbind.
 */
package com.valdatec.watch.app.activity.anasys;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valdatec.watch.app.R;
import com.github.mikephil.charting.charts.BarChart;

public class HistorySleepFragment_ViewBinding implements Unbinder {
  private HistorySleepFragment target;

  @UiThread
  public HistorySleepFragment_ViewBinding(HistorySleepFragment target, View source) {
    this.target = target;

    // Each lookup is required: a missing view, or one of the wrong type, makes
    // findRequiredViewAsType throw with the field named.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.bc_chart, "field 'mChart'", BarChart.class);
    target.tvSleepLength = Utils.findRequiredViewAsType(source, R.id.tv_sleep_length, "field 'tvSleepLength'", TextView.class);
    target.tvSleepTime = Utils.findRequiredViewAsType(source, R.id.tv_sleep_time, "field 'tvSleepTime'", TextView.class);
    target.tvAwakeTime = Utils.findRequiredViewAsType(source, R.id.tv_awake_time, "field 'tvAwakeTime'", TextView.class);
    target.tvDeepLength = Utils.findRequiredViewAsType(source, R.id.tv_deep_length, "field 'tvDeepLength'", TextView.class);
    target.tvShadowLength = Utils.findRequiredViewAsType(source, R.id.tv_shadow_length, "field 'tvShadowLength'", TextView.class);
    target.tvUnsleepLength = Utils.findRequiredViewAsType(source, R.id.tv_unsleep_lenth, "field 'tvUnsleepLength'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistorySleepFragment target = this.target;
    // A second unbind throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled so the fragment keeps no references to its views after unbinding.
    target.mChart = null;
    target.tvSleepLength = null;
    target.tvSleepTime = null;
    target.tvAwakeTime = null;
    target.tvDeepLength = null;
    target.tvShadowLength = null;
    target.tvUnsleepLength = null;
  }
}
