/*
 * Acts on picks in the page combo box and ignores events fired while PageListView rebuilds. When
 * PageItemFilter allows the chosen index, it shows that page in the annotation view; otherwise it
 * puts the selection back on the current page.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Change current pane to the selected page.
 */
final class PageSelectionListener
implements ActionListener {
	private PageListView view;
	PageSelectionListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent event) {
        if (this.view.updating) return; // don't respond to component updates

        // only allow selection of allowed pages
        if (this.view.spreadSelector.guard.isSelectable(
            this.view.spreadSelector,
            this.view.spreadSelector.getSelectedIndex())) {
            // A showPage failure is only printed, and the combo keeps the new selection.
            try {
                this.view.view.showPage(
                    (ImageSource)this.view.spreadSelector.getSelectedItem(),
                    false
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.view.spreadSelector.setSelectedItem(this.view.view.currentPage);
        }
    }
}
