/*
 * Relays each action event from the collaboration button to the toolbar's onCollab, which reports
 * any failure in a dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CollabListener implements ActionListener
{
	private DocumentToolbar owner;

	CollabListener(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.onCollab();
	}
}
