/*
 * After its internal frame has closed, clears the viewer's history-open state and nulls
 * historyFrame, so the viewer no longer keeps the closed frame.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * closing the frame cancels 'diff-version dialog'
 */
final class FrameCloseResetListener extends InternalFrameAdapter
{
	FrameCloseResetListener(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void internalFrameClosed(InternalFrameEvent evt)
	{
		viewer.setHistoryOpen(false);
		viewer.historyFrame = null;
	}

}
