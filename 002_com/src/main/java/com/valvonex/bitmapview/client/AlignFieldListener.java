/*
 * Passes each committed offset field to its AlignPanel, which parses the text and stores the new
 * offset.
 */
package com.valvonex.bitmapview.client;

final class AlignFieldListener extends EventHandler {
    private AlignPanel panel;

    AlignFieldListener(AlignPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void handle(SelectAllTextField field) {
       panel.commitField(field);
    }
}
