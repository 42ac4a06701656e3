package com.valvonex.bitmapview.client;

import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/** Closes the print setup when its frame is closed. */
final class PageSetupCloseListener extends InternalFrameAdapter
{
	private PrintSetupDialog target;

	PageSetupCloseListener(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	@Override
	public final void internalFrameClosing(InternalFrameEvent e)
	{
		target.closeDialog();
	}
}
