package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionRelay2 implements ActionListener
{
	private PrintSetupDialog target;


	ActionRelay2(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}


	public final void actionPerformed(ActionEvent e)
	{
		target.onTypeImageArea();
	}
}
