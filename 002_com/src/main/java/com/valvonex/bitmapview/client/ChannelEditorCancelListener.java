/*
 * Forwards a cancel button action to the channel editor's onCancel, ignoring the event. The editor
 * is fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ChannelEditorCancelListener implements ActionListener {
    private ChannelEditor editor;

    ChannelEditorCancelListener(ChannelEditor editor) {
        this.editor = editor;
    }
    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.onCancel();
    }
}
