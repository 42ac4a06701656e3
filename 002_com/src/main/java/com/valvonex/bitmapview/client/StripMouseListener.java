/*
 * Selects the strip cell under the pointer on press, release and click, so the selection follows
 * every button change; a double click also commits the strip's selected item.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class StripMouseListener extends MouseAdapter
{
    private ViewChangeListener callback;
    private SwatchStrip strip;

    StripMouseListener(SwatchStrip strip, ViewChangeListener callback)
    {
	super();

	this.strip = strip;
	this.callback = callback;
    }

    public final void mouseClicked(MouseEvent e)
    {
	strip.selectFromX(e.getX(), false);

	// selectedIndex now holds whatever the callback set in answer to the selection made on the
	// line above.
	if (e.getClickCount() >= 2)
	    callback.onViewChanged(strip.selectedIndex);
    }

    public final void mousePressed(MouseEvent e)
    {
	strip.selectFromX(e.getX(), false);
    }

    public final void mouseReleased(MouseEvent e)
    {
	strip.selectFromX(e.getX(), false);
    }
}
