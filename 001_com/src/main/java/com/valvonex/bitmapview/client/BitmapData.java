/*
 * Holds a named bitmap's width, height and raw pixel bytes.
 */
package com.valvonex.bitmapview.client;

public final class BitmapData {
  public String name;
  public int width;
  public int height;
  public byte[] pixels;
	
}
