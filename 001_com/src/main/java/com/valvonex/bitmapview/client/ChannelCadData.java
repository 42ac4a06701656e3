/*
 * Plain holder grouping a width, a height and a pixel byte array, with no methods.
 */
package com.valvonex.bitmapview.client;

public class ChannelCadData {

	int width;
	int height;
	byte[] pixels;
}
