/*
 * Attached to the refresh button by PageListView.initComponents. A click fetches extended document
 * info through the session while the view is busy and reports failures with the current page. It
 * always ends with a forced reloadPages, even without a session or after an error.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ReloadButtonListener
implements ActionListener {
	private PageListView view;
	ReloadButtonListener(PageListView view) {
		this.view = view;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
        if (this.view.view.hasSession()) {
            try {
                this.view.view.setBusy(true);
        
                // ask the session for the document info
                this.view.view.session.fetchExtendedDocumentInfo();
            } catch (Exception e1) {
                e1.printStackTrace();
                System.out.println("Session callback getdocumentinfo failed");
                UiUtils.showError(this.view, 
                    Messages.getMessage("DocumentViewError") + " " + this.view.view.currentPage, 
                    e1
                );
            } finally {
                // Busy is cleared in finally, so a failed fetch doesn't leave it set.
                this.view.view.setBusy(false);
            }
        }
        this.view.reloadPages(true);	
	}
}
