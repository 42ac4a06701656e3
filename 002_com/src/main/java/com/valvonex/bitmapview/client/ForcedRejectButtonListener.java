package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForcedRejectButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ForcedRejectButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Selects the forced reject state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectForcedReject();
	}
}
