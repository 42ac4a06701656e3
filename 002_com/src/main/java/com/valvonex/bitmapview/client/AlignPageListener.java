/*
 * Keeps the AlignPanel's page source and current page view in step with the canvas, because the
 * ruler and overlay modes read both later.
 */
package com.valvonex.bitmapview.client;

final class AlignPageListener extends ViewListener {

    private AlignPanel panel;

    AlignPageListener(AlignPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void onSourceChanged(Stroke2 source) {
        this.panel.pageSource = source;
    }

    @Override
    public final void onViewChanged(PageState view) {
        panel.currentPage = view;
    }
}
