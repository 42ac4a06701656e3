package com.valvonex.bitmapview.client;

/** Refreshes the print setup controls when the document is disabled. */
final class PageSetupStateListener extends ViewAdjuster
{
	private PrintSetupDialog target;

	PageSetupStateListener(PrintSetupDialog ttarget)
	{
		target = ttarget;
	}

	@Override
	public final void apply(boolean enabled)
	{
		if (enabled)
			return;
		target.annotationPanel.reloadItems();
		target.updateSelections();
		target.refreshLayout();
	}
}
