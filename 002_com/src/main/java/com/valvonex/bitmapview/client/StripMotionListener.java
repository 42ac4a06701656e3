/*
 * Turns mouse drags over a swatch strip into selection changes; plain mouse moves change nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class StripMotionListener implements MouseMotionListener
{
    private SwatchStrip strip;

    StripMotionListener(SwatchStrip strip)
    {
	this.strip = strip;
    }

    public final void mouseMoved(MouseEvent e)
    {
    }

    public final void mouseDragged(MouseEvent e)
    {
	// True makes the strip count cells from its drag anchor instead of from the pointer's column.
	strip.selectFromX(e.getX(), true);
    }
}
