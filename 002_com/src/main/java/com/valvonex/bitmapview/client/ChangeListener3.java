package com.valvonex.bitmapview.client;

/**
 * Listener of a change.
 */
public interface ChangeListener3 {
  public void onChange();
}
