package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Accepts the selected entries.
 */
final class PaletteOkListener implements ActionListener {
    private PaletteUpdateDialog dialog;

    PaletteOkListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.confirmSelection();
    }
}
