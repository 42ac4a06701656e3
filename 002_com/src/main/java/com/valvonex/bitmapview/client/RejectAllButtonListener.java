package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RejectAllButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	RejectAllButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Rejects all pages at once
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.applyReject();
	}
}
