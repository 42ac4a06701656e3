/*
 * Copies the modifier keys and a few key presses onto the shared fields of a BitmapCanvas, then
 * asks the canvas to update its cursor if any field changed. Shift sets axisVisible and Ctrl sets
 * busy3. On Mac only, Alt sets readOnly. Space sets busy2 while it is held. F7 and F8 set
 * dragState to 5 and 1.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.awt.event.KeyEvent;

final class CanvasKeyHandler extends com.valvonex.core.KeyEventHandler
{
	private BitmapCanvas canvas;

	CanvasKeyHandler(BitmapCanvas _canvas)
	{
		this.canvas = _canvas;
	}

	@Override
	public final boolean handleKeyEvent(java.awt.event.KeyEvent ev)
	{
		boolean redraw = false;

		boolean axis = ev.isShiftDown();
		if (this.canvas.axisVisible != axis)
		{
			this.canvas.axisVisible = axis;
			redraw = true;
		}

		boolean bt3 = ev.isControlDown();
		if (this.canvas.busy3 != bt3)
		{
			this.canvas.busy3 = bt3;
			redraw = true;
		}

		if (MainApplet.isMac())
		{
			boolean roMode = ev.isAltDown();
			if (this.canvas.readOnly != roMode)
			{
				this.canvas.readOnly = roMode;
				redraw = true;
			}
		}

		boolean alt = ev.isAltDown() || ev.isAltGraphDown();

		switch(ev.getID())
		{
		case java.awt.event.KeyEvent.KEY_PRESSED:
			if (ev.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE)
			{
				// A space press while Alt or AltGr is held leaves busy2 unchanged.
				if (this.canvas.busy2 == false && alt == false)
				{
					this.canvas.busy2 = true;
					redraw = true;
				}
			}
			if (ev.getKeyCode() == java.awt.event.KeyEvent.VK_F7)
			{
				this.canvas.dragState = 5;
				ev.consume();
				redraw = true;
			}
			else
			if (ev.getKeyCode() == java.awt.event.KeyEvent.VK_F8)
			{
				this.canvas.dragState = 1;
				ev.consume();
				redraw = true;
			}
			else
			{
				// Any other key press resets dragState to 0, so an F7 or F8 state lasts only until
				// the next press.
				if (this.canvas.dragState != 0)
				{
					this.canvas.dragState = 0;
					redraw = true;
				}
			}
			break;
		case java.awt.event.KeyEvent.KEY_RELEASED:
			if (ev.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE)
			{
				if (this.canvas.busy2 == true)
				{
					this.canvas.busy2 = false;
					redraw = true;
				}
			}
			break;
		}

		if (redraw)
			this.canvas.updateCursor((Point) null);
		// Always returns false; only the F7 and F8 presses consume the event.
		return false;
	}
}
