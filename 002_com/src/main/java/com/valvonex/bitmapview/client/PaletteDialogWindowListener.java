/*
 * When the palette dialog's window is being closed, calls closeDialog. That method hides and
 * disposes the dialog without recording any selection.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PaletteDialogWindowListener extends WindowAdapter {
    private PaletteUpdateDialog dialog;

    PaletteDialogWindowListener(PaletteUpdateDialog dialog) {
        super();
        this.dialog = dialog;
    }

	@Override
	public final void windowClosing(WindowEvent e) {
        dialog.closeDialog();
	}
}
