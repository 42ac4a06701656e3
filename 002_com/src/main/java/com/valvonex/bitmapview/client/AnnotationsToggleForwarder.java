/*
 * Relays each action event to the dialog's onAnnotationsToggled. The event object itself is not
 * passed on, so its source and command are never read.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AnnotationsToggleForwarder implements ActionListener {

    AnnotationsToggleForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onAnnotationsToggled();
    }

    private FileBackStageDialog owner;
}
