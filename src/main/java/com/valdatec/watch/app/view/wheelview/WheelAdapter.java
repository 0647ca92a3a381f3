package com.valdatec.watch.app.view.wheelview;

/**
 * WheelView adapter is an adapter responsible for providing views that represent items in a
 * wheel view.
 * <p>
 * Adapters provide a binding from an app-specific data set to views that are displayed within a
 * wheel view.
 *
 */
@Deprecated
public interface WheelAdapter {
    /**
     * Returns number of items in wheel
     * @return the wheel items count
     */
    int getItemsCount();

    /**
     * Returns a wheel item for specified index.
     * Could return displayed value or any other object, for example,
     * if an array of custom objects is used as datasource. And what is
     * returned here will be displayed in WheelView as an item label in text view
     * or as a hint for text edit field
     * @param index the item index
     * @return the wheel item text or hint. A maximum length of the text
     * could be equal to getMaximumLength() value
     */
    String getItem(int index);

    /**
     * Returns maximum length of text item for wheel
     * @return the maximum length of text
     */
    int getMaximumLength();
}
