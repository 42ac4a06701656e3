/*
 * Single-method callback interface for objects that can be asked to refresh themselves.
 */
package com.valvonex.bitmapview.client;

public interface Refreshable {
   void refresh();
}
