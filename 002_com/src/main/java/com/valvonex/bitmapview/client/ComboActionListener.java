/*
 * Passes combo box action events, unchanged, to the channel editor's onComboChanged. The editor is
 * fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ComboActionListener implements ActionListener {
    private ChannelEditor editor;

    ComboActionListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
    	editor.onComboChanged(event);
    }
}
