/*
 * Sends the first-page button's action to PageNavigatorPanel.goFirst, which selects page 1 and
 * respects reversed order.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FirstButtonListener implements ActionListener
{
	FirstButtonListener(PageNavigatorPanel panel)
	{
		this.panel = panel;
	}
	
	private PageNavigatorPanel panel;

	public final void actionPerformed(ActionEvent ae)
	{
		panel.goFirst();
	}
}
