package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CurrentPageModeListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	CurrentPageModeListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handler for click on page mode button
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.setPageMode(0);
	}
}
