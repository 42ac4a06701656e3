/*
 * Calls the dialog's reloadFile on every action event it receives and ignores the event's source
 * and command.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshActionForwarder implements ActionListener {
    RefreshActionForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.reloadFile();
    }

    private FileBackStageDialog owner;
}
