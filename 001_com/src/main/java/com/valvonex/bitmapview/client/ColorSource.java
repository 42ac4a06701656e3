package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * Object that has start/end colors
 */
interface ColorSource
{
    /**
     * Supplies the two end colors; callers read each one separately.
     */
    Color getStartColor();
    Color getEndColor();
}
