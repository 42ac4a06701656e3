/*
 * Repaints the canvas on every update, whatever the sender or the canvas mode.
 */
package com.valvonex.bitmapview.client;

final class ZoomHandler implements UpdateListener
{
	ZoomHandler(BitmapCanvas _owner)
	{
		this.owner = _owner;
	}
	private BitmapCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		this.owner.repaint();
	}
}
