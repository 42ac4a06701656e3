/*
 * Cancel handler for the server selection dialog. It clears the dialog's confirmed flag before
 * disposing it, so code that reads the flag after the dialog closes sees it as not confirmed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelDialogListener implements ActionListener {
    private ServerSelectDialog dialog;

    CancelDialogListener(ServerSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.dialog.confirmed = false;
        this.dialog.dispose();
    }
}
