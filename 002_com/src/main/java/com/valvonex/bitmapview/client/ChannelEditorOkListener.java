/*
 * Forwards an OK button action to the channel editor's onOk, ignoring the event. The editor is
 * fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChannelEditorOkListener implements ActionListener {
    private ChannelEditor editor;

    ChannelEditorOkListener(ChannelEditor editor) {
        this.editor = editor;
    }
    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.onOk();
    }
}
