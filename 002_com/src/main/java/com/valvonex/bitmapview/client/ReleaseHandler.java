/*
 * Ignores the update's sender and repaints the canvas, but only while the canvas mode equals 8.
 */
package com.valvonex.bitmapview.client;

final class ReleaseHandler implements UpdateListener
{
	ReleaseHandler(BitmapCanvas _owner)
	{
		this.owner = _owner;
	}
	private BitmapCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		if (this.owner.mode == 8)
			this.owner.repaint();
	}
}
