package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FitActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	FitActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.rotateToLandscape();
	}
}
