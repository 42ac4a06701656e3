/*
 * Forwards each action from the history toggle to the toolbar's onHistoryToggled, which hands the
 * button state to the viewer and resyncs.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HistoryListener implements ActionListener
{
	private DocumentToolbar owner;

	HistoryListener(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.onHistoryToggled();
	}
}
