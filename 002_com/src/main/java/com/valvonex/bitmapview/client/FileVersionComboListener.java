package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FileVersionComboListener implements ActionListener {

    FileVersionComboListener(FileBackStageDialog dialog) {
        owner = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.onFileVersionSelected();
    }

    private FileBackStageDialog owner;
}
