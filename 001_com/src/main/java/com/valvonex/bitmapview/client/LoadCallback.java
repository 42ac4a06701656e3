/*
 * Passes controller view events on to a channel panel. An annotation change reapplies channel
 * order, color mask and view state to the panel. A filter change that selects a point clears the
 * panel's point, range and bounds markers, and once that point is complete the overlay shows the
 * model's bounds.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;

import java.awt.Color;

import javax.swing.SwingUtilities;

/**
 * Reacts to events from the controller.
 */
final class LoadCallback
extends ViewAdapter
{
	final ImageViewController controller;
	final ChannelPanel panel;

	LoadCallback(ChannelPanel panel, ImageViewController controller)
	{
		this.panel = panel;
		this.controller = controller;
	}

	@Override
	public final void onAnnotationChanged(BitmapSettings settings) throws Exception
	{
		panel.applyChannelOrder(settings.channels, controller.getPageObjects(), settings.colorMatching, controller.getColorMatchDepth());
		ChannelPanel.access$1700(panel, settings.colorMask);
		panel.updateViewState();
		// The overlay is re-activated on a later event-dispatch pass. Its visibility is checked
		// again there because it may have been hidden in between, and any exception is only
		// printed.
		if (panel.overlay.isVisible())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						if (panel.overlay.isVisible())
							panel.overlay.setActive(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public final void onFilterChanged(DrawShape selected)
	{
		panel.selectedPoint = selected;
		if (selected.isPoint())
		{
			panel.setOverlayColor(null, Color.white);
			panel.resetPoint(null);
			panel.resetRange(null);
			panel.resetBounds(null);
			if (selected.isComplete())
			{
				Bounds bounds = panel.model.getBounds(false);
				panel.overlay.showRange(bounds.lower, bounds.upper);
			}
		}
	}
}
