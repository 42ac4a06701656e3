/*
 * Reads a page's scale and size, taking each value from pageSize where that component is non-zero
 * and from the parser otherwise, and parses a packed index of named records. Each record yields a
 * BitmapData holding its trimmed name and data length, and these are collected in order into a
 * Vector. Parsing stops at the first record that would run past the buffer.
 */
package com.valvonex.bitmapview.client;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** Deserialize a page index out of an idx stream */
public final class PageIndex implements PageBounds {

    private Vector entries = null;

    private final float unitsPerPixelY;
    private final float pixelsPerUnitX;
    private final float height;
    private final float width;

    public PageIndex(ByteRange indexBytes, PointPair pageSize, CollaborationResponse parser, boolean differenceImage) throws UnsupportedEncodingException {
        double hScale = 1;

        // A missing page size or a zero page height falls back to the parser's scale. For example,
        // an end.y of 200 gives 0.005 units per pixel.
        if (pageSize != null && pageSize.end.y != 0)
            hScale /= pageSize.end.y;
        else
            hScale /= parser.scale.y;

        unitsPerPixelY = (float) hScale;

        double wScale;

        if (pageSize != null && pageSize.end.x != 0)
            wScale = pageSize.end.x;
        else
            wScale = parser.scale.x;

        pixelsPerUnitX = (float) wScale;

        double heightMin;

        if (pageSize != null && pageSize.start.y != 0)
            heightMin = pageSize.start.y;
        else {
            heightMin = (differenceImage ? parser.diffBounds : parser.fileBounds).getHeight();
        }

        height = (float) heightMin;

        double widthVal;

        if (pageSize != null && pageSize.start.x != 0)
            widthVal = pageSize.start.x;
        else {
            widthVal = (differenceImage ? parser.diffBounds : parser.fileBounds).getWidth();
        }

        width = (float) widthVal;

        // entries stays null when no record is parsed, so getRegions can return null.
        if (indexBytes != null) {
            int bytePos = 0;

            /* each record is a 4-byte little-endian length, a 32-byte name, then data; the length counts the name too. */

            for (int l = 0; l < indexBytes.length; l++) {
                // Stops when fewer than 36 bytes, one header, remain. The check for bytePos below
                // zero covers int overflow of the offset.
                if (bytePos < 0 || indexBytes.bytes.length - bytePos < 32 + 4)
                    break;

                if (entries == null) {
                    entries = new Vector(indexBytes.length);
                }

                BitmapData data = new BitmapData();

                // trim also strips the NUL padding from short names.
                data.name = new String(indexBytes.bytes, bytePos + 4, 32, "utf-8");
                data.name = data.name.trim();

                // One record name is replaced by another before the record is stored.
                if (data.name.equals("_BSL_SOGSTAGGER"))
                    data.name = "_BSL_GSTAGGER";


                // The length is little-endian: the bytes 30 00 00 00 give 48. After subtracting
                // the 32-byte name, 16 data bytes follow and the next record starts 52 bytes
                // later.
                data.height = unsignedByte(indexBytes.bytes[bytePos]) + (unsignedByte(indexBytes.bytes[bytePos + 1]) << 8) + (unsignedByte(indexBytes.bytes[bytePos + 2]) << 16) + (unsignedByte(indexBytes.bytes[bytePos + 3]) << 24);
                data.height -= 32;

                // A negative length, or data that would run past the end of the buffer, ends
                // parsing without adding the record.
                if (data.height < 0 || data.height > indexBytes.bytes.length - bytePos - 32 - 4)
                    break;

                entries.add(data);

                bytePos += 32 + 4 + data.height;
            }
        }
    }

    private static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    public final Vector getRegions() {
        return entries;
    }

    public final float getMinX() {
        return height;
    }

    public final float getMinY() {
        return width;
    }

    public final float getMaxX() {
        return unitsPerPixelY;
    }

    public final float getMaxY() {
        return pixelsPerUnitX;
    }

}
