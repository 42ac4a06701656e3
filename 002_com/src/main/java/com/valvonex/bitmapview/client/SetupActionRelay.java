package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetupActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	SetupActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onTypeCurrentView();
	}
}
