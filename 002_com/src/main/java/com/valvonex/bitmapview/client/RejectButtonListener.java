package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RejectButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	RejectButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Selects the reject state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectReject();
	}
}
