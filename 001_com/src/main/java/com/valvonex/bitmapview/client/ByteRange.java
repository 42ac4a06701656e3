/*
 * Holds a slice of a byte array as the array plus an offset and a length, all starting empty.
 */
package com.valvonex.bitmapview.client;

public final class ByteRange {
   int length = 0;
   int offset = 0;
   byte[] bytes = null;
}
