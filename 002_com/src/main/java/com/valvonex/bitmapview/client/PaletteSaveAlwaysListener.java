package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves all entries to the palette from now on.
 */
final class PaletteSaveAlwaysListener implements ActionListener {
    private PaletteUpdateDialog dialog;

    PaletteSaveAlwaysListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.onSaveAlways();
    }
}
