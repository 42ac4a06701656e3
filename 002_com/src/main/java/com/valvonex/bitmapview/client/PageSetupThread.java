package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/** Runs the printing of the print setup. */
final class PageSetupThread extends Thread
{
	private PrintSetupDialog target;

	PageSetupThread(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	@Override
	public final void run()
	{
		setName("PageSetupThread");
		try
		{
			if (Log.enabled)
				Log.log("page setup started");
			target.print();
			if (Log.enabled)
				Log.log("page setup completed!");
		}
		catch (OutOfMemoryError e)
		{
			UiUtils.showError(target, Messages.getMessage("PrintErrorOutOfMemory"), null);
		}
		catch (Throwable e)
		{
			UiUtils.showError(target, Messages.getMessage("PrintError"), e);
		}
		finally
		{
			target.document.setBusy(false);
		}
	}
}
