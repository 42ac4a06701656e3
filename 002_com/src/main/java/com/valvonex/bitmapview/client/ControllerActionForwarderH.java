package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ControllerActionForwarderH implements ActionListener
{
	private PrintSetupDialog target;

	ControllerActionForwarderH(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	public final void actionPerformed(ActionEvent e)
	{
		target.onResizeToFitChanged();
	}
}
