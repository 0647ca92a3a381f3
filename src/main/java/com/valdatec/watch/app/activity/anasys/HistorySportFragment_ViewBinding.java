/*
 * Butter Knife binding that assigns the sport fragment's chart and three text views from the
 * inflated layout, and clears them on unbind.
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

public class HistorySportFragment_ViewBinding implements Unbinder {
  private HistorySportFragment target;

  @UiThread
  public HistorySportFragment_ViewBinding(HistorySportFragment target, View source) {
    this.target = target;

    // Required lookups: a missing or wrongly typed view throws, naming the field.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.bc_chart, "field 'mChart'", BarChart.class);
    target.tvStep = Utils.findRequiredViewAsType(source, R.id.tv_step, "field 'tvStep'", TextView.class);
    target.tvKilometer = Utils.findRequiredViewAsType(source, R.id.tv_kilometer, "field 'tvKilometer'", TextView.class);
    target.tvCalior = Utils.findRequiredViewAsType(source, R.id.tv_calior, "field 'tvCalior'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistorySportFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChart = null;
    target.tvStep = null;
    target.tvKilometer = null;
    target.tvCalior = null;
  }
}
