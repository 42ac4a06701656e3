package com.valvonex.bitmapview.client;

import java.awt.Graphics2D;

// Repainter runs within the SwingUtilities Event thread
final class BlinkRepaintTask implements Runnable { // Class implements an event dispatch thread runnable job to repaint the blinking handles
    private BlinkThread thread;
    
    // Constructor
    BlinkRepaintTask(BlinkThread thread) {
        this.thread = thread;
    }

    // Run
    @Override
    public final void run() {
        Graphics2D g;
        synchronized (thread.view.startHandle) {
            g = (Graphics2D)thread.view.getGraphics();
            if ((g != null) && BitmapCanvas.enabled) {
                thread.view.startHandle.paintMarchingAnts(g);
                thread.view.endHandle.paintMarchingAnts(g);
            }
            // Cleared on every run, even when no graphics were available or painting is disabled,
            // so the blink thread can queue the next repaint.
            thread.repaintPending = false;
        }
    }
}
