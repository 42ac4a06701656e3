package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ZoomActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	ZoomActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onAreaEntireImage();
	}
}
