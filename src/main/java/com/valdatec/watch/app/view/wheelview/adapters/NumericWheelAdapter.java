package com.valdatec.watch.app.view.wheelview.adapters;

import android.content.Context;

/**
 * Wheel adapter over the integers minValue..maxValue (both included); index 0 is minValue, so
 * 50..250 has 201 items and index 120 shows "170".
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private int minValue;
    private int maxValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            // Only reached for 0 <= index < count, so the value is always between minValue and
            // maxValue.
            return Integer.toString(minValue + index);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // A maxValue below minValue gives 0 items rather than a negative count, so every index
        // then returns null.
        return Math.max(0, maxValue - minValue + 1);
    }
}
