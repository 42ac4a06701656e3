package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Never saves the entries to the palette.
 */
final class PaletteSaveNeverListener implements ActionListener {
    private PaletteUpdateDialog dialog;

    PaletteSaveNeverListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.onSaveNever();
    }
}
