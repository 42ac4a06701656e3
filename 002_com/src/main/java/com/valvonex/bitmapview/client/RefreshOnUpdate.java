/*
 * Setting listener that answers every update, whatever its value, by rerunning the toolbar's
 * syncButtons.
 */
package com.valvonex.bitmapview.client;

final class RefreshOnUpdate implements UpdateListener
{
	private DocumentToolbar owner;

	RefreshOnUpdate(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void onUpdate(Object value)
	{
		owner.syncButtons();
	}
}
