/*
 * Forwards a color patch click, with its event, to the channel editor's onColorPatchClick. The
 * editor is fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ColorPatchActionListener implements ActionListener {
    private ChannelEditor editor;

    ColorPatchActionListener(ChannelEditor editor) {
        this.editor = editor;
    }
    @Override
    public final void actionPerformed(ActionEvent event) {
        editor.onColorPatchClick(event);
    }
}
