package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class UnitActionRelay implements ActionListener
{
	private PrintSetupDialog target;

	UnitActionRelay(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.rotateToPortrait();
	}
}
