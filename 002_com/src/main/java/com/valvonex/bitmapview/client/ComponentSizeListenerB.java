/*
 * Stores a resized component's width and height in the viewer's settings, under keys 123 and 124.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class ComponentSizeListenerB extends ComponentAdapter
{
	ComponentSizeListenerB(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void componentResized(ComponentEvent evt)
	{
		JComponent c = (JComponent)evt.getComponent();
		// Each side is never below the preferred size: preferred 200x100 with actual 150x300
		// stores 200 and 300.
		final int width = Math.max(c.getPreferredSize().width, c.getSize().width), height = Math
			.max(c.getPreferredSize().height, c.getSize().height);
		viewer.settings.setIntSetting(123, width);
		viewer.settings.setIntSetting(124, height);
	}

}
