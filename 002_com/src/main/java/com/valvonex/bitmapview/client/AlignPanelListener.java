package com.valvonex.bitmapview.client;

/**
 * Reloads the panel state when the controller reports a change.
 */

final class AlignPanelListener extends ViewAdjuster {
    private AlignPanel panel;

    AlignPanelListener(AlignPanel panel) {
        this.panel = panel;
    }

    /**
     * With skipRefresh true, the panel is left as it is; otherwise it reloads mode and offset from
     * the current page.
     */
    @Override
    public final void apply(boolean skipRefresh) {
        if (!skipRefresh) {
            panel.loadState();
        }
    }

}
