/*
 * A click on the compare button runs the toolbar's onCompare, and a popup trigger opens the align
 * menu of the toolbar's print panel; both then resync the button states.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

final class CompareMouseHandler extends MouseHandler2
{
	private DocumentToolbar owner;

	CompareMouseHandler(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void onClick(MouseEvent event)
	{
		owner.onCompare();
		owner.syncButtons();
	}

	@Override
	public final void onPopup(MouseEvent event)
	{
		owner.print.showAlignMenu(event);
		owner.syncButtons();
	}
}
