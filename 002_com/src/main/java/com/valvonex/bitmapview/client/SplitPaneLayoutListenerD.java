/*
 * Keeps the left split pane wide enough for a hosted panel; on removal it takes the panel out and
 * clears the page-list-open state.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JPanel;

final class SplitPaneLayoutListenerD implements PanelHost
{
	SplitPaneLayoutListenerD(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void notifyChanged(JPanel panel)
	{
		viewer.dialogPanel.validate();
		// Example: a minimum width of 180 moves a divider at 150 to 182, and one at 200 stays.
		if (viewer.leftSplit.getDividerLocation() < panel.getMinimumSize().width + 2)
			viewer.leftSplit.setDividerLocation(panel.getMinimumSize().width + 2);
	}

	@Override
	public final void removePanel(JPanel panel)
	{
		viewer.removeDialog(panel);
		viewer.setPagelistOpen(false);
	}

}
