package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
    private ChannelEditor editor;

    CancelActionListener(ChannelEditor editor) {
        this.editor = editor;
    }
    @Override
    public final void actionPerformed(ActionEvent event) {
        ChannelEditor.onCancelClick(editor, event);
    }
}
