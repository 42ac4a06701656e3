/*
 * Copies the editor's update-palette checkbox state into ChannelEditor's static paletteUpdate
 * flag, which all editors share.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleListener implements ActionListener {
    private ChannelEditor editor;

    ToggleListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ChannelEditor.paletteUpdate = editor.updatePaletteBox.isSelected();
    }

}
