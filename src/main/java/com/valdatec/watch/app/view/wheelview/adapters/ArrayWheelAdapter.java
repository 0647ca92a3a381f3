package com.valdatec.watch.app.view.wheelview.adapters;

import android.content.Context;

/**
 * Wheel adapter over an array; each item shows its element's toString(). A null array gives an
 * empty wheel.
 *
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private T[] items;

    /**
     * A null array is kept as given and reads as zero items, so every index then returns null.
     */
    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            T item = items[index];
            // Inside the range a null element shows as an empty string; only an index outside
            // 0..count-1 returns null.
            return item == null ? "" : item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }
}
