package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApproveButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ApproveButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Selects the approve state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectApprove();
	}
}
