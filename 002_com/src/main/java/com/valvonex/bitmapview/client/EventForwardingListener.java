/*
 * Passes every action event to the annotation frame, which flushes its annotation; the event's
 * details are ignored.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the owning frame.
 **/
final class EventForwardingListener implements ActionListener
{
	private AnnotationFrame2 owner;

	EventForwardingListener(AnnotationFrame2 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		owner.flushAnnotation();
	}
}
