package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApproveAllButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ApproveAllButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Approves all pages at once
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.applyApprove();
	}
}
