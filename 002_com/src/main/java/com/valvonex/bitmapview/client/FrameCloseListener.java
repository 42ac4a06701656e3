/*
 * After its internal frame has closed, clears the viewer's annotation-open state by calling
 * setAnnotationOpen(false), whatever the event says.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * closing the frame cancels 'anlysis'
 */
final class FrameCloseListener extends InternalFrameAdapter
{
	FrameCloseListener(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void internalFrameClosed(InternalFrameEvent evt)
	{
		viewer.setAnnotationOpen(false);
	}

}
