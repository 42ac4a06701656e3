/*
 * Clicking the south dock button closes this panel, then asks the view to reset and show the page
 * list with true, as floatPanel does.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Float the panel.
 */
final class ToggleFloatListener 
implements ActionListener {
	private PageListView view;
	ToggleFloatListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		this.view.close();
		this.view.view.resetPageListPanel();
		this.view.view.showPageList(true);
	}
}
