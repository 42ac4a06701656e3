/*
 * Passes every mouse click, of any click count, straight to the owning controller's
 * onListDoubleClick together with the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

/** Forwards mouse clicks to the controller
 */
final class MouseClickForwarder extends java.awt.event.MouseAdapter
{
	MouseClickForwarder(ViewController owner)
	{
		this.owner = owner;
	}
	private ViewController owner;
	public final void mouseClicked(MouseEvent e)
	{
		owner.onListDoubleClick(e);
	}
}
