package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that updates the owner's merge state.
 */
final class OwnerToggleListener implements ActionListener
{
    private FilePanel owner;

    OwnerToggleListener(FilePanel o) {
        owner = o;
    }

    public final void actionPerformed(ActionEvent e) {
        // Any action rereads the merge state, and the event itself is not inspected.
        owner.updateMergeState(true);
    }
}
