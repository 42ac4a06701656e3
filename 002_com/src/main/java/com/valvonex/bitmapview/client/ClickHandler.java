package com.valvonex.bitmapview.client;

final class ClickHandler implements UpdateListener
{
	ClickHandler(EditorCanvas _owner)
	{
		this.owner = _owner;
	}
	private EditorCanvas owner;

	@Override
	public final void onUpdate(Object _sender)
	{
		if (this.owner.document == null)
			return;

		this.owner.setMode(((Integer)_sender).intValue());
		this.owner.repaintIfPending();
	}
}
