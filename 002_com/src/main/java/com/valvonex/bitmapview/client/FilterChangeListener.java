/*
 * Callback through which FilterDialog reports the rebuilt filter after each row change; the value
 * may be null.
 */
package com.valvonex.bitmapview.client;

public interface FilterChangeListener {
    public void onFilterChanged(FilterExpression newValue);
}
