/*
 * On a property update, enables cursor tracking on the status bar and refreshes its selection
 * labels. It then blanks the coordinates until updateCursorPosition writes them again.
 */
package com.valvonex.bitmapview.client;

/**
 * Activates the status bar and refreshes its labels.
 */
final class StatusRefreshListener implements UpdateListener {
    private StatusBar bar;

    StatusRefreshListener(StatusBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onUpdate(Object source) {
        bar.active = true;
        bar.updateLabels();

        bar.xLabel.setText("");
        bar.yLabel.setText("");
    }
}
