package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * Supplies the colours a frame decoration paints with.
 */
interface ColorPalette {
    Color getBackgroundColor();

    Color getTextColor();
}
