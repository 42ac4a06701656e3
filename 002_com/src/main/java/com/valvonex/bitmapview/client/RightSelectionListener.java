/*
 * Updates the dialog's button states after a right-list selection change is final, and ignores
 * events whose value is still adjusting.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listen for selections in right channel list.
 *
 */
final class RightSelectionListener implements ListSelectionListener {

    private ChannelMatchDialog dialog;
    private boolean busy;

    RightSelectionListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
        busy = false;
    }

    @Override
    public final void valueChanged (ListSelectionEvent e) {
        // While busy is set, a nested or overlapping event returns at once instead of running the
        // update again.
        if (busy) {
            return;
        }

        try {

            busy = true;
            final boolean adjusting = e.getValueIsAdjusting();
            if (!adjusting)
                dialog.updateButtonStates();

        } finally {
            // Resetting busy in finally means an exception from updateButtonStates cannot block
            // all later events.
            busy = false;
        }
        return;
    }

}
