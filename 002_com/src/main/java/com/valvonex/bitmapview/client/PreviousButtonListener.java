package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the previous-button action to PageNavigatorPanel.goPrevious, which moves back one page and
 * stops at the first.
 */
final class PreviousButtonListener implements ActionListener
{
	PreviousButtonListener(PageNavigatorPanel panel)
	{
		this.panel = panel;
	}
	
	private PageNavigatorPanel panel;

	public final void actionPerformed(ActionEvent ae)
	{
		panel.goPrevious();
	}
}
