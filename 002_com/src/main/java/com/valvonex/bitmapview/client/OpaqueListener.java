package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the opaque check box of the channel editor to the current channel.
 */
final class OpaqueListener implements ActionListener {
    private ChannelEditor editor;

    OpaqueListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.onOpaqueChanged();
    }
}
