package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog without a selection.
 */
final class PaletteCancelListener implements ActionListener {
    private PaletteUpdateDialog dialog;

    PaletteCancelListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.hideDialog();
    }
}
