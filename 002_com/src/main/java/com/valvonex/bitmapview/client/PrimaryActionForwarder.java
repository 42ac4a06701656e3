/*
 * Sends each action to the AlignPanel's alignOrReset, without passing the event object on.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PrimaryActionForwarder implements ActionListener
{
	PrimaryActionForwarder(AlignPanel helper)
	{
		this.helper = helper;
	}

	private AlignPanel helper;

	public final void actionPerformed(ActionEvent ae)
	{
		helper.alignOrReset();
	}

}
