package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps the read-only "original" opaque check box of the channel editor at the channel's default.
 */
final class OriginalOpaqueListener implements ActionListener {
    private ChannelEditor editor;

    OriginalOpaqueListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.updateOpaqueBox();
    }
}
