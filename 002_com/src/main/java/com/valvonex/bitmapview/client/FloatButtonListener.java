/*
 * Calls PageListView.floatPanel on click: the panel closes, then the view resets and reshows the
 * page list.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Float the panel.
 */
final class FloatButtonListener
implements ActionListener {
	private PageListView view;
	FloatButtonListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		this.view.floatPanel();
	}
}
