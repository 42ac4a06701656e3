/*
 * Polls every 300 ms. When the canvas has gone more than 250 ms without painting, it queues a
 * BlinkRepaintTask on the Swing event thread. It stops once the canvas sets blinkOn, then clears
 * the canvas's worker.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;
import javax.swing.SwingUtilities;

final class BlinkThread extends Thread {
    final BitmapCanvas view;
    boolean repaintPending = false;

    // Constructor
    BlinkThread(BitmapCanvas bc) {
        view = bc;
    }

    // Run the thread
    @Override
    public final void run() {
        setName("BlinkThread");
        
        do {
            try {
                // The queued task resets repaintPending, so only one repaint is waiting at a time.
                if (!repaintPending && ((System.currentTimeMillis() - view.lastPaintTime) > 250)) {
                    repaintPending = true;
                    SwingUtilities.invokeLater(new BlinkRepaintTask(this));
                }

                sleep(300);
            } catch (ThreadDeath e) {
                if (Log.enabled) {
                    Log.log("Blink thread stopped!");
                }
                
                // Rethrown so the thread can stop; other failures clear the flag and keep looping.
                throw(e);
            } catch (InterruptedException e) {
                if (Log.enabled) {
                    Log.log("Blink thread interrupted - restart: " + e);
                }

                repaintPending = false;
            } catch (Throwable e) {
                if (Log.enabled) {
                    Log.log("Blink thread exception: " + e);
                }
                
                repaintPending = false;
            }
        } while (!view.blinkOn);
        
        if (view.worker != null) {
            synchronized (view.worker) {
                view.worker = null;
            }
        }
    }
}
