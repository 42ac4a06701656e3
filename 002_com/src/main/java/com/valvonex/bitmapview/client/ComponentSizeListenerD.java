/*
 * Stores a resized component's width and height in the viewer's settings, under keys 127 and 128.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class ComponentSizeListenerD extends ComponentAdapter
{
	ComponentSizeListenerD(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void componentResized(ComponentEvent evt)
	{
		JComponent c = (JComponent)evt.getComponent();
		// Never below the preferred size: preferred 200 with actual 150 stores 200.
		int w = Math.max(c.getPreferredSize().width, c.getSize().width);
		int h = Math.max(c.getPreferredSize().height, c.getSize().height);
		viewer.settings.setIntSetting(127, w);
		viewer.settings.setIntSetting(128, h);
	}

}
