package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CommentButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	CommentButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Selects the comment state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectComment();
	}
}
