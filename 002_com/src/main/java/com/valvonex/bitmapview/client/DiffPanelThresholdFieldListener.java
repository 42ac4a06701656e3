/*
 * Commit handler for the threshold text field: each commit is passed to DiffPanel.commitEdits,
 * which parses and applies it.
 */
package com.valvonex.bitmapview.client;

final class DiffPanelThresholdFieldListener extends EventHandler {
    private DiffPanel panel;

    DiffPanelThresholdFieldListener(final DiffPanel panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void handle(final SelectAllTextField field) {
        panel.commitEdits();
    }
}
