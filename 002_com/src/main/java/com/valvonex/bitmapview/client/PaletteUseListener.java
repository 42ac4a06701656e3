package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Uses the stored palette colors for the selected entries.
 */
final class PaletteUseListener implements ActionListener {
    private PaletteUpdateDialog dialog;

    PaletteUseListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.onUsePalette(e);
    }
}
