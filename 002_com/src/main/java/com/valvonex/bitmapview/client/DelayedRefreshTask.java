package com.valvonex.bitmapview.client;

/** Resizes the page list elements when running on Mac. */
final class DelayedRefreshTask implements Runnable
{
	DelayedRefreshTask(MainWindow2 viewer, PageListView task)
	{
		this.task = task;
	}

	private PageListView task;
	private MainWindow2 viewer;

	@Override
	public final void run()
	{
		// Failures are only printed, so an error while resizing never leaves run.
		try
		{
			if (MainApplet.isMac())
				task.resizeElements();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

}
