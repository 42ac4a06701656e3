/*
 * Runnable that reloadPages queues with invokeLater, so it runs after layout. It scrolls the
 * spread holding the current page into view and does not rebuild the scroll model.
 */
package com.valvonex.bitmapview.client;

import java.awt.Rectangle;

import com.valvonex.core.Log;

final class UpdateScrollbarsTask 
implements Runnable {
    /**
     * Enclosing pagelist view. */
    private PageListView view;

    UpdateScrollbarsTask(PageListView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // scroll the current page into view
        for (int i=0; i<this.view.pagesPanel.getComponentCount(); i++) {
            if (this.view.pagesPanel.getComponent(i) instanceof DualPagePanel) {
                DualPagePanel p = (DualPagePanel)this.view.pagesPanel.getComponent(i);
                ImageSource pi = this.view.view.currentPage;
                boolean isCurrent = false;
                // |= calls selectPage on both pages of every spread, so each page is given the
                // current page, not only the first match.
                if (p.leftPage != null) isCurrent |= p.leftPage.selectPage(pi);
                if (p.rightPage != null)isCurrent |= p.rightPage.selectPage(pi);

                if (isCurrent && !this.view.pagesPanel.getVisibleRect().contains(
                    p.getBounds())) {
                    // The adjusting flag makes updateScrollBarModel return early during the
                    // scroll. Bounds are shifted by the visible origin because the viewport wants
                    // a rectangle relative to its visible region; for example, y 630 less 200 is
                    // 430.
                    this.view.pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(true);
                    Rectangle rect = p.getBounds();
                    rect.translate(
                        -this.view.pagesPanel.getVisibleRect().x,
                        -this.view.pagesPanel.getVisibleRect().y
                    );
                    if (Log.enabled) {
                        Log.log("SelectCurrent - Scrolling to=" + rect);
                    }
                    this.view.pagesScrollPane.getViewport().scrollRectToVisible(rect);
                    this.view.pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
                }
            }
        }
    }
}
