/*
 * Clears the caliper dialog's list selection on every key press, whatever the key. The dialog is
 * fixed at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyPressHandler extends KeyAdapter {
    private CaliperDialog sourceWindow;

    KeyPressHandler(CaliperDialog sourceWindow) {
        super();
        this.sourceWindow = sourceWindow;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        sourceWindow.clearListSelection();
    }
}
