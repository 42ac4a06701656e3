/*
 * Stores a resized component's width and height in the viewer's settings, under keys 129 and 130.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

final class ComponentSizeListener extends ComponentAdapter
{
	ComponentSizeListener(MainWindow2 viewer)
	{
		this.viewer = viewer;
	}

	private MainWindow2 viewer;

	@Override
	public final void componentResized(ComponentEvent evt)
	{
		JComponent component = (JComponent)evt.getComponent();
		// Each side takes the larger of preferred and actual size, so preferred 200x100 with
		// actual 150x300 stores 200 and 300.
		final int width = Math.max(component.getPreferredSize().width,
			component.getSize().width), height = Math.max(component
			.getPreferredSize().height, component.getSize().height);
		viewer.settings.setIntSetting(129, width);
		viewer.settings.setIntSetting(130, height);
	}

}
