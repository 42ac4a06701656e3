/*
 * Runs in the background and calls the ApprovalController's keepSessionAlive every 120 seconds
 * until owner.stopped is set. A MessageException counts as a lost session: the controller is
 * disabled, an error dialog is shown and the loop ends. An interrupt also ends the loop. Any other
 * failure is logged and retried after 5 seconds. When the loop ends normally, owner.worker is
 * cleared.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JOptionPane;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class SessionAliveThread extends Thread {
    private ApprovalController owner;

    SessionAliveThread(ApprovalController owner) {
        this.owner = owner;
    }

    public final void run() {
        int seconds = 120;

        this.setName("SessionAliveThread");

        do {
            try {
                Thread.sleep(seconds * 1000);
                owner.keepSessionAlive();
                // Success clears any earlier error text and restores the full 120-second interval
                // after a faster retry.
                owner.errorMessage = "";
                seconds = 120;
            } catch (MessageException e) {
                if (Log.enabled) {
                    Log.log("Session alive returned false: " + e.getMessage());
                }
                owner.disabled = true;
                UiUtils.showMessage(owner.frame, Messages.getMessage("WCSessionLostError"), Messages.getMessage("WCSessionLostTitle"), JOptionPane.ERROR_MESSAGE);
                owner.stopped = true;
            } catch (ThreadDeath t) {
                if (Log.enabled) {
                    Log.log("Session alive thread stopped!");
                }
                // ThreadDeath is rethrown so Thread.stop can still end the thread. In that case
                // owner.worker is not cleared.
                throw t;
            } catch (Throwable t) {
                owner.errorMessage = t.getMessage();
                if (t instanceof java.lang.InterruptedException) {
                    owner.stopped = true;
                } else {
                    if (Log.enabled) {
                        Log.log("Session alive thread failed with exception: " + t.toString());
                    } else {
                        System.out.println(t.toString());
                    }
                    // retry sooner after an unexpected failure
                    seconds = Math.min(5, seconds);
                }
            }
        } while (!owner.stopped);
        // Reached only after owner.stopped is true.
        owner.worker = null;
    }
}
