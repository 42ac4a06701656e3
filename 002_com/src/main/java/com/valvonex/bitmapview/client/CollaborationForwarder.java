/*
 * Calls the dialog's startCollaboration on every action event it receives, without looking at the
 * event's source or command.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CollaborationForwarder implements ActionListener {

    CollaborationForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.startCollaboration();
    }

    private FileBackStageDialog owner;
}
