/*
 * Makes Enter act like the server selection dialog's OK button by calling doClick, which fires
 * that button's own action listeners. Key release and typed events do nothing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class EnterKeyListener implements KeyListener {
    private ServerSelectDialog dialog;

    EnterKeyListener(ServerSelectDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            this.dialog.okButton.doClick();
        }
    }

    @Override
    public final void keyReleased(KeyEvent e) {}

    @Override
    public final void keyTyped(KeyEvent e) {}
}
