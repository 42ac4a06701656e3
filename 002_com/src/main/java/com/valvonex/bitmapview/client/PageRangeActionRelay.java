package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PageRangeActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	PageRangeActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.showPageSetup();
	}
}
