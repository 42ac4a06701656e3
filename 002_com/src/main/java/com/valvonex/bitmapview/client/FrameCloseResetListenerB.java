/*
 * After its internal frame has closed, clears the viewer's view-open state and nulls viewFrame, so
 * the viewer no longer keeps the closed frame.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * closing the frame cancels the document properties dialog
 */
final class FrameCloseResetListenerB extends InternalFrameAdapter
{
	FrameCloseResetListenerB(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void internalFrameClosed(InternalFrameEvent evt)
	{
		viewer.setViewOpen(false);
		viewer.viewFrame = null;
	}

}
