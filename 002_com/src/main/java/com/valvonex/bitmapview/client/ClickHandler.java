/*
 * Takes the Integer carried by an update as the new canvas mode, but does nothing while the canvas
 * has no document.
 */
package com.valvonex.bitmapview.client;

final class ClickHandler implements UpdateListener
{
	ClickHandler(BitmapCanvas _owner)
	{
		this.owner = _owner;
	}
	private BitmapCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		if (this.owner.document == null)
			return;

		this.owner.setMode(((Integer)_sender).intValue());
		this.owner.repaintIfPending();
	}
}
