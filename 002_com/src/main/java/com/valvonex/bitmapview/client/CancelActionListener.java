/*
 * Button handler that closes its FilterDialog without touching the filter being edited.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
    private FilterDialog dialog;
    
    CancelActionListener(FilterDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
            // Disposing after hiding releases the dialog's native window resources.
            dialog.dispose();    
    }    
}
