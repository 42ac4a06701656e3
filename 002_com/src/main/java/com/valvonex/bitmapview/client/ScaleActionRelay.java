package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScaleActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	ScaleActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onChannelsSelected();
	}
}
