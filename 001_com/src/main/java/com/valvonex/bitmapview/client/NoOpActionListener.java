/*
 * ActionListener whose actionPerformed ignores every event it receives.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoOpActionListener implements ActionListener 
{
	boolean enabled;
	
	public final void actionPerformed(ActionEvent e)
	{
	}
}
