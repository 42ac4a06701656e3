/*
 * One-shot thread: after two seconds, if a click is still pending and the flash deadline has
 * passed, it clears the pending click and repaints the canvas.
 */
package com.valvonex.bitmapview.client;

final class OverlayRepaintThread extends Thread {
    private BitmapCanvas view;

    // Constructor
    OverlayRepaintThread(BitmapCanvas view) {
        this.view = view;
    }

    // Run the thread
    @Override
    public final void run() {
        try {
            sleep(2000);
            
            if (view.clickPending && (System.currentTimeMillis() >= view.flashUntil)) {
                view.clickPending = false;
                view.repaint();
            }
        } catch (InterruptedException e) {
            // Just fall out
        }
    }
}
