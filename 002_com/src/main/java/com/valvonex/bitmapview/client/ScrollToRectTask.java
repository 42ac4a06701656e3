/*
 * Runnable queued with a visible rectangle captured before a page list rebuild; when it runs, it
 * scrolls the viewport back to that position.
 */
package com.valvonex.bitmapview.client;

import java.awt.Rectangle;

import com.valvonex.core.Log;

final class ScrollToRectTask
implements Runnable {
    private PageListView view;
    private Rectangle rect;
    ScrollToRectTask(PageListView view, Rectangle rect) {
        this.view = view;
        this.rect = rect;
    }
    @Override
    public final void run() {
        if (Log.enabled) {
            Log.log("Scrolling to=" + this.rect);
        }
        // Offsets the old rect from the current one because the viewport expects coordinates
        // relative to what it shows. For example, old y 300 and current y 0 give y 300.
        Rectangle currentRect = view.pagesPanel.getVisibleRect();
        currentRect.setLocation(
            rect.x - currentRect.x,
            rect.y - currentRect.y
        );
        view.pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(true);
        view.pagesScrollPane.getViewport().scrollRectToVisible((currentRect));
        view.pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
    }
}
