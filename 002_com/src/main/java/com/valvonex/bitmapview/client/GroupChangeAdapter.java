package com.valvonex.bitmapview.client;

/**
 * Updates the toolbar's back/forward buttons when the view changes and its seam
 * buttons when the source changes.
 */
final class GroupChangeAdapter extends ViewListener {
    private ToolbarPanel controller;

    GroupChangeAdapter(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void onViewChanged(PageState src) {
        // Runs on every view change, whatever PageState is passed.
        controller.updateNavigationEnabled();
    }

    @Override
    public final void onSourceChanged(Stroke2 chg) {
        controller.refreshSeamButtons();
    }
}
