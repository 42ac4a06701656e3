/*
 * Turns any Swing action event into a call to the owning controller's selectNext, without looking
 * at the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Forwards actions to the controller
 */
final class SecondActionForwarder implements ActionListener
{
	SecondActionForwarder(ViewController owner)
	{
		this.owner = owner;
	}
	private ViewController owner;
	public final void actionPerformed(ActionEvent e)
	{
		owner.selectNext();
	}
}
