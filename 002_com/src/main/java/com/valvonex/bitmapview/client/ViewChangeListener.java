/*
 * Callback for view changes and quality changes, each given an int.
 */
package com.valvonex.bitmapview.client;

public interface ViewChangeListener
{

    public abstract void onViewChanged(int i);

    public abstract void onQualityChanged(int i);
}
