/*
 * Forwards every action event to onTypeImageArea on the PrintSetupDialog given at construction,
 * ignoring the event itself.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImageAreaRadioListener implements ActionListener
{
	private PrintSetupDialog target;


	ImageAreaRadioListener(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}


	public final void actionPerformed(ActionEvent e)
	{
		target.onTypeImageArea();
	}
}
