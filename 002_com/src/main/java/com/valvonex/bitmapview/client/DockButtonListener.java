/*
 * Calls PageListView.dockPanel on click, which closes the panel and has the view hide the page
 * list.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Close and dock the panel.
 */
final class DockButtonListener
implements ActionListener {
	private PageListView view;
	DockButtonListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		this.view.dockPanel();
	}
}
