package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForcedApproveButtonListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ForcedApproveButtonListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Selects the forced approve state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectApproveAll();
	}
}
