/*
 * Integer codes for the single, double and continuous page display modes.
 */
package com.valvonex.bitmapview.client;

/**
* Container for display mode
*/
public final class ViewMode {
   public static final int SINGLE = 0;
   public static final int DOUBLE = 1;
   public static final int CONTINUOUS = 2;

}
