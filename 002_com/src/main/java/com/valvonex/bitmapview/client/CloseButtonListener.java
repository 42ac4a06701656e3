/*
 * On click, closes the page list panel and tells the annotation view to hide the page list.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseButtonListener 
implements ActionListener {
	private PageListView view;
	CloseButtonListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		this.view.close();
		this.view.view.showPageList(false);
	}
}
