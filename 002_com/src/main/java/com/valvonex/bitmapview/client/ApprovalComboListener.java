package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApprovalComboListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ApprovalComboListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handler for a change of the selected approval state
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.onApprovalChanged();
	}
}
