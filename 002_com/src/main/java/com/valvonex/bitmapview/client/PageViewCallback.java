package com.valvonex.bitmapview.client;

import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.SwingUtilities;

import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.UiUtils;

// Session callback functions for the page list view.
final class PageViewCallback
extends ViewAdjuster {
	private PageListView view;
	PageViewCallback(PageListView view) {
		this.view = view;
	}

    /**
     * With dontProcessDefault true, the rebuild is skipped; with false, it rebuilds only if the
     * page sequence changed.
     */
    @Override
    final public void apply(boolean dontProcessDefault) {
        if (!dontProcessDefault) {
            view.reloadPages(false);
        }
    }

    /**
     * Make the panel self-updating. */
    @Override
    public final void apply()
    throws IOException, InterruptedException {
        // Same steps as PageListView.loadDocumentInfo: only MessageException is shown. IOException
        // or InterruptedException propagates, and busy is still cleared in finally.
        if (view.view.isAutoRefresh()) {
            // reload the document info if it changed
            if (view.view.hasSession()) {
                boolean reload = view.view.session.currentImage.needsReload(true);
                if (reload) {
                    try {
                        view.view.setBusy(true);
                        try {
                            // ask the session for the info of all pages
                            view.view.session.fetchBasicDocumentInfo();
                        } catch (MessageException e) {
                            e.printStackTrace();
                            System.out.println("Session callback getdocumentinfo (all pages) failed");
                            UiUtils.showError(view, 
                                Messages.getMessage("DocumentViewError") + " " + view.view.session.currentImage, 
                                e
                            );
                        }
                    } finally {
                        view.view.setBusy(false);
                    }
                }
            }
        }

        view.reloadPages(true);
    }

    /**
     * Update the pagelist view. */
    @Override
    public final void close() {
        // remember the visible rect
        Rectangle rect = view.pagesPanel.getVisibleRect();
            
        // The rect is taken before the rebuild. ScrollToRectTask is queued so it runs after
        // pending layout events, restoring the old scroll position.
        view.reloadPages(true);

        // restore the scroll position later
        SwingUtilities.invokeLater(
            new ScrollToRectTask(this.view, rect)
        );
    }
}
