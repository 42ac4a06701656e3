/*
 * On each resize of the watched component, calls DocumentListPanel's static scrollToSelection with
 * the list given at construction. That list's selection is then scrolled to again after the size
 * change.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;

/** Passes resize events of the list panel on to the owning panel. **/
final class DocumentListResizeListener extends ComponentAdapter {
	
	private DocumentListPanel owner;
	private JList list;
	private JScrollPane scrollPane;

	DocumentListResizeListener(DocumentListPanel owner, JList list, JScrollPane sp) {
		this.owner = owner;
	  this.list = list;
	  this.scrollPane = sp;
	}

	@Override
	public final void componentResized(ComponentEvent e) {
		DocumentListPanel.scrollToSelection(list);
	}
	
}
