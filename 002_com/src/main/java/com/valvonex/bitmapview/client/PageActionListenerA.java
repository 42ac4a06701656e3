/*
 * Forwards each action event, unchanged, to the approval panel's onSave method; the listener keeps
 * no state beyond its panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PageActionListenerA implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	PageActionListenerA(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handle click for Save button
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.onSave(event);
	}
}
