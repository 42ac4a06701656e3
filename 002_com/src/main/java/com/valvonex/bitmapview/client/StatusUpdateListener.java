/*
 * When notified of a units change, enables cursor tracking on the status bar, reformats its
 * selection labels and clears the stale cursor coordinates.
 */
package com.valvonex.bitmapview.client;

/**
 * Activates the status bar and refreshes its labels.
 */
final class StatusUpdateListener implements UnitsChangeListener {
    private StatusBar bar;

    StatusUpdateListener(StatusBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onChange() {
        bar.active = true;
        bar.updateLabels();

        bar.xLabel.setText("");
        bar.yLabel.setText("");
    }
}
