package com.valvonex.bitmapview.client;

final class ZoomHandler implements UpdateListener
{
	ZoomHandler(EditorCanvas _owner)
	{
		this.owner = _owner;
	}
	private EditorCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		this.owner.repaint();
	}
}
