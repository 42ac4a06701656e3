/*
 * Refreshes the dialog's link and reset button states when a left-list selection change settles,
 * and skips events still marked as adjusting.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listen for selections in left channel list.
 *
 */
final class LeftSelectionListener implements ListSelectionListener {

    private ChannelMatchDialog dialog;
    private boolean busy;

    LeftSelectionListener(ChannelMatchDialog dialog) {
        this.dialog = dialog;
        busy = false;
    }

    @Override
    public final void valueChanged(final ListSelectionEvent e) {

        // busy makes the listener skip any event that arrives while an earlier one is still being
        // handled.
        if (busy) {
            return;
        }

        try {

            busy = true;
            final boolean adjusting = e.getValueIsAdjusting();
            if (!adjusting)
                dialog.updateButtonStates();

        } finally {
            // Clearing busy in finally keeps later events from being ignored if updateButtonStates
            // throws.
            busy = false;
        }

    }
}
