/*
 * Image filter that fades every color by a fixed level chosen at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.image.RGBImageFilter;

final class FadeFilter extends RGBImageFilter
{

    public FadeFilter(int i)
    {
        level = i;
        canFilterIndexColorModel = true;
    }

    /**
     * Keeps the alpha byte, shifts the RGB bits right by level, then ORs in the table entry for
     * that level, so level must be 0 to 8.
     */
    public int filterRGB(int i, int j, int k)
    {
        return k & 0xff000000 | (k & 0xffffff) >> level | grayLevels[level];
    }

    private int level;
    private static final int grayLevels[] = {
        0, 0x808080, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xf8f8f8, 0xfcfcfc, 0xfefefe, 0xffffff
    };

}
