package com.valvonex.bitmapview.client;

/**
 * Rearranges the panes of the main window when the side view setting (45) changes.
 */
final class SideViewChangeListener implements UpdateListener
{
	private MainWindow2 owner;

	SideViewChangeListener(MainWindow2 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onUpdate(Object value)
	{
		owner.refreshPaneLayout();
	}
}
