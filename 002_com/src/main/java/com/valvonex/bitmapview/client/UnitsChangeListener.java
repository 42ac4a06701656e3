package com.valvonex.bitmapview.client;

/**
 * Listener of a change.
 */
public interface UnitsChangeListener {
  public void onChange();
}
