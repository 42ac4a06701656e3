package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Updates the cursor position of the status bar while the mouse moves.
 */
final class MouseMoveListener implements MouseMotionListener {
    private StatusBar bar;

    MouseMoveListener(StatusBar bar) {
        this.bar = bar;
    }

    /**
     * Drags also move the cursor, so the status bar keeps tracking it while a button is held.
     */
    @Override
    public final void mouseDragged(MouseEvent event) {
        bar.updateCursorPosition(event.getPoint());
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
        bar.updateCursorPosition(event.getPoint());
    }
}
