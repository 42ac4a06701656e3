/*
 * Sets ChannelEditor's shared static color chooser back to the editor's current channel color,
 * replacing whatever color was picked in it.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ColorResetListener implements ActionListener {
    private ChannelEditor editor;

    ColorResetListener(ChannelEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ChannelEditor.colorChooser.setColor(editor.current.color);
    }
}
