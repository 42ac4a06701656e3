/*
 * Forwards every list selection event, including adjusting ones, to the controller's
 * onSelectionChanged.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;

/** Forwards selection changes to the controller
 */
final class SelectionChangeForwarder implements javax.swing.event.ListSelectionListener
{
	SelectionChangeForwarder(ViewController owner)
	{
		this.owner = owner;
	}
	private ViewController owner;

	public final void valueChanged(ListSelectionEvent e)
	{
		owner.onSelectionChanged();
	}
}
