/*
 * Forwards a file selection action to the channel editor's onFileSelected, ignoring the event. The
 * editor is fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FileSelectActionListener implements ActionListener {
    private ChannelEditor editor;

    FileSelectActionListener(ChannelEditor editor) {
        this.editor = editor;
    }
    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.onFileSelected();
    }
}
