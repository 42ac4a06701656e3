package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SelectedPagesModeListener implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	SelectedPagesModeListener(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handler for click on page mode button
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.setPageMode(2);
	}
}
