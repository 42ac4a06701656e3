/*
 * Forwards every action event it receives to the owner frame's deleteCurrent, ignoring the event's
 * contents.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ActionRelay implements ActionListener
{
	private AnnotationFrame2 owner;

	ActionRelay(AnnotationFrame2 owner)
	{
		this.owner = owner;
	}

	public final void actionPerformed(ActionEvent e)
	{
		owner.deleteCurrent();
	}
}
