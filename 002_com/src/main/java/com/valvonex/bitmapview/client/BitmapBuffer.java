/*
 * Holds a bitmap's width, height and raw pixel bytes, with no behaviour of its own.
 */
package com.valvonex.bitmapview.client;

public final class BitmapBuffer {
	int width;
	int height = 0;
	byte[] pixels = null;
}
