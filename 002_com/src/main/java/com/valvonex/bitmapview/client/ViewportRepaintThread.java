/*
 * One-shot thread: after two seconds, if rulers are shown and the highlight deadline has passed,
 * it turns off highlighting and repaints the canvas. An interruption skips both steps.
 */
package com.valvonex.bitmapview.client;

final class ViewportRepaintThread extends Thread {
    private BitmapCanvas view;

    // Constructor
    ViewportRepaintThread(BitmapCanvas view) {
        this.view = view;
    }

    // Run the thread
    @Override
    public final void run() {
        try {
            sleep(2000);

            if (view.showRulers && (System.currentTimeMillis() >= view.highlightUntil)) {
                view.setHighlighted(false, false, false);
                view.repaint();
            }
        } catch (InterruptedException e) {
            // Just fall out
        }
    }
}
