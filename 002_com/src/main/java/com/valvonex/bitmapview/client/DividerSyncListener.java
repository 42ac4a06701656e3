package com.valvonex.bitmapview.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Stores the divider locations of the main window's split panes in the settings
 * (125: left pane, 106: margin of the side view) and fits the navigator to the side view.
 */
final class DividerSyncListener implements PropertyChangeListener
{
	private MainWindow2 owner;
	private int lastLeftLocation;
	private int lastRightMargin;
	private boolean updating = false;

	DividerSyncListener(MainWindow2 owner)
	{
		this.owner = owner;
		lastLeftLocation = owner.leftSplit.getDividerLocation();
		lastRightMargin = owner.rightSplit.getRightMargin();
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event)
	{
		Object source;

		if (!((source = event.getSource()) instanceof JSplitPane)) return;
		if (updating) return;

		int location;

		if (source == owner.leftSplit)
		{
			try
			{
				updating = true;
				location = owner.leftSplit.getDividerLocation();
				if (lastLeftLocation != location)
				{
					owner.settings.setIntSetting(125, location);
					lastLeftLocation = location;
				}
			}
			finally
			{
				updating = false;
			}
		}
		else if (source == owner.rightSplit)
		{
			try
			{
				updating = true;
				location = owner.rightSplit.getRightMargin();
				if (lastRightMargin != location)
				{
					int min = owner.rightSplit.getMinimumDividerLocation();
					int max = owner.rightSplit.getMaximumDividerLocation();

					if (lastRightMargin != owner.settings.getOrPutInt(106, 0))
					{
						location = owner.settings.getOrPutInt(106, 0);
						owner.rightSplit.setRightMargin(location);
					}
					if ((location != min) && (location != max))
					{
						owner.settings.setIntSetting(106, location);
					}
					lastRightMargin = location;

					try
					{
						owner.sideView.resizeNavigator(lastRightMargin);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
			finally
			{
				updating = false;
			}
		}
	}
}
