/*
 * Forwards each action event, such as a button press, to the owning dialog's updateAlignment and
 * ignores the event itself.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AlignmentForwarder implements ActionListener {
    AlignmentForwarder(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updateAlignment();
    }

    private FileBackStageDialog owner;
}
