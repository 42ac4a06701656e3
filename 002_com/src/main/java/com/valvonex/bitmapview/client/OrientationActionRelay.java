package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OrientationActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	OrientationActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onChannelsAll();
	}
}
