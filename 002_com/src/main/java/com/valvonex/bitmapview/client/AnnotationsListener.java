/*
 * Forwards each action event from the annotations toggle to the toolbar's onAnnotationsToggled,
 * ignoring the event's details.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AnnotationsListener implements ActionListener
{
	private DocumentToolbar owner;

	AnnotationsListener(DocumentToolbar parent)
	{
		owner = parent;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.onAnnotationsToggled();
	}
}
