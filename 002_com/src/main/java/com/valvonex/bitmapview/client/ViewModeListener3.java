package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewModeListener3 implements ActionListener
{
	// Fields
	private ApprovalPanel owner;

	ViewModeListener3(ApprovalPanel panel)
	{
		owner = panel;
	}

	/**
	 * Handler for click on page mode button
	 */
	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.setPageMode(3);
	}
}
