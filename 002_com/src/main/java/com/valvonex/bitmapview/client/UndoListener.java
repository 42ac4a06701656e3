/*
 * Routes each undo button action to the toolbar's undo, which reports failures in an error dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UndoListener implements ActionListener
{
	private DocumentToolbar owner;

	UndoListener(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.undo();
	}
}
