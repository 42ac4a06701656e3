/*
 * Stores the Integer carried by an update as the canvas's defaultLevel, and repaints only while
 * the canvas mode is 8.
 */
package com.valvonex.bitmapview.client;

final class DragHandler implements UpdateListener
{
	DragHandler(BitmapCanvas _owner)
	{
		this.owner = _owner;
	}
	private BitmapCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		this.owner.defaultLevel = (Integer)_sender;
		if (this.owner.mode == 8)
			this.owner.repaint();
	}
}
