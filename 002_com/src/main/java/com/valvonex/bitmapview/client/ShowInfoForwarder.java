/*
 * Passes each action event on to the dialog's showInfo, which receives the event object itself
 * rather than a bare signal.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowInfoForwarder implements ActionListener {
    ShowInfoForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.showInfo(e);
    }

    private FileBackStageDialog owner;
}
