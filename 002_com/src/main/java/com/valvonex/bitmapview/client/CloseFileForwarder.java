/*
 * Calls the dialog's closeFile on every action event it receives and ignores the event's source
 * and command.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseFileForwarder implements ActionListener {

    CloseFileForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.closeFile();
    }

    private FileBackStageDialog owner;
}
