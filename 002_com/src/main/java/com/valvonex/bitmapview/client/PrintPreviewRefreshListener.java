package com.valvonex.bitmapview.client;

/** Repaints the print preview when the view changes. */
final class PrintPreviewRefreshListener extends ViewListener
{
	private PrintSetupDialog target;

	PrintPreviewRefreshListener(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	@Override
	public final void onIndexChanged(int newIndex)
	{
		refresh();
	}

	@Override
	public final void onViewChanged(PageState newView)
	{
		refresh();
	}

	@Override
	public final void onSourceChanged(Stroke2 newSource)
	{
		refresh();
	}

	private void refresh()
	{
		if (!target.refreshLayout())
			target.pageView.repaint();
	}
}
