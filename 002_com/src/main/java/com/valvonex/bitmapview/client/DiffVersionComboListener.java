package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DiffVersionComboListener implements ActionListener {

    DiffVersionComboListener(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onDiffVersionSelected();
    }

    private FileBackStageDialog owner;
}
