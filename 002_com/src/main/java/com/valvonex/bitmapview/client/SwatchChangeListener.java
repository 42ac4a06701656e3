/*
 * For each field event, applies the field's number to the editor first, then updates the buttons
 * so they reflect it.
 */
package com.valvonex.bitmapview.client;

final class SwatchChangeListener extends EventHandler {

    private ChannelEditor editor;

    SwatchChangeListener(ChannelEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void handle(SelectAllTextField event) {
        editor.applyNumberField(event);
        editor.updateButtons();
    }
}
