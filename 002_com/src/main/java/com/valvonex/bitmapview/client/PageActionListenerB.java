/*
 * Reacts to any action event by asking the approval panel to refresh its comment state; the event
 * itself is ignored.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PageActionListenerB implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	PageActionListenerB(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handle page action
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.refreshCommentState();
	}
}
