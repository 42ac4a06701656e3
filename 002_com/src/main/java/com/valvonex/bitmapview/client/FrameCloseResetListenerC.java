/*
 * After its internal frame has closed, clears the viewer's page-list-open state and nulls
 * pagelistFrame, so the viewer no longer keeps the closed frame.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * closing the frame cancels the events log dialog
 */
final class FrameCloseResetListenerC extends InternalFrameAdapter
{
	FrameCloseResetListenerC(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void internalFrameClosed(InternalFrameEvent evt)
	{
		viewer.setPagelistOpen(false);
		viewer.pagelistFrame = null;
	}

}
