package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CopiesActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	CopiesActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.startPrinting();
	}
}
