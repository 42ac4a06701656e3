/*
 * Moves the slider one unit per wheel notch against the rotation sign and sets fromWheel, so the
 * change handler delays the commit.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

final class SliderWheelHandler implements MouseWheelListener
{
	private SliderPopup popup;

	SliderWheelHandler(SliderPopup parent)
	{
		popup = parent;
	}


	@Override
	public final void mouseWheelMoved(MouseWheelEvent e)
	{
		popup.fromWheel = true;
		popup.slider.setValue(popup.slider.getValue() - e.getWheelRotation());
	}
}
