/*
 * Passes each action event on to the dialog's toggleDistortion, which receives the event object
 * itself, including its source.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FitToWidthForwarder implements ActionListener {

    FitToWidthForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.toggleDistortion(e);
    }

    private FileBackStageDialog owner;
}
