package com.valvonex.bitmapview.client;

/**
 * Reformats the unit label and both offset fields whenever the measuring units change.
 */
final class AlignRefreshListener implements UnitsChangeListener {

    private AlignPanel panel;

    AlignRefreshListener(AlignPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onChange() {
        this.panel.updateView();
    }
}
