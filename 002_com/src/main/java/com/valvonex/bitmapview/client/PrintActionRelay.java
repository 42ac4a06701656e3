package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PrintActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	PrintActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onAreaCurrentView();
	}
}
