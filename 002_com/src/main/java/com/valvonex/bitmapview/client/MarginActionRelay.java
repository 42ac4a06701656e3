package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MarginActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	MarginActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onAreaCurrentSelection();
	}
}
