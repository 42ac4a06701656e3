package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	CloseActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onTypeCurrentWindow();
	}
}
