/*
 * Sends each key press to ChannelEditor's static onBackspace and each key release to this editor's
 * onTypeAhead, passing the events on unchanged.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyHandler extends KeyAdapter {
    private ChannelEditor editor;

    KeyHandler(ChannelEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        ChannelEditor.onBackspace(e);
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        editor.onTypeAhead(e);
    }
}
