/*
 * On its own thread, waits about one second and then sets border0 on the panel; an interrupt only
 * cuts the wait short, and the border is still set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JComponent;
import javax.swing.border.Border;

final class PanelHighlightThread extends Thread
{
	PanelHighlightThread(MainWindow2 viewer, JComponent panel, Border border0)
	{
		this.panel = panel;
		this.border0 = border0;
	}

	private JComponent panel;
	private Border border0;
	private MainWindow2 viewer;

	public final void run()
	{
		this.setName("PanelHighlightThread");
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ie)
		{
		}
		panel.setBorder(border0);
	}
}
