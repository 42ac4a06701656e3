/*
 * When a text field gains focus, copies the editor's current channel into its history, then
 * selects all of the field's text. The value before editing is thereby kept. The event source must
 * be a JTextField, and focus loss does nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

final class FocusHandler extends FocusAdapter {
    private ChannelEditor editor;

    FocusHandler(ChannelEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void focusGained(FocusEvent e) {
        editor.history.copyFrom(editor.current);
        ChannelEditor.selectAllText((JTextField) e.getSource());
    }

    @Override
    public final void focusLost(FocusEvent e) {}
}
