package com.valdatec.watch.app.view.wheelview.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the text wheel adapters: each item is a TextView, inflated from the item resource (whose
 * root must be a TextView) or created in code when no resource is set, showing getItemText.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected Context context;
    private int itemResource;
    private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Layout of one item; its root view must be a TextView.
     */
    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    /**
     * Text shown for the item at index, or null when index is out of range.
     */
    public abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Out of range gives null; the text is never read for such an index.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A convertView is reused only when it is a TextView; anything else is replaced with a new
        // one.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : createTextView(parent);
        textView.setText(getItemText(index));
        return textView;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : createTextView(parent);
        textView.setText("");
        return textView;
    }

    private TextView createTextView(ViewGroup parent) {
        // 0 means no resource was set; valid resource ids are never 0. A plain TextView with
        // default styling is used.
        if (itemResource != 0) {
            // Not attached to the parent. A root that is not a TextView throws ClassCastException
            // here.
            return (TextView) LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        return new TextView(context);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Duplicates are kept; each remove takes off one registration.
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
