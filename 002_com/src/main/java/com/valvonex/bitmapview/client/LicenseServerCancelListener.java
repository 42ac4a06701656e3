package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LicenseServerCancelListener implements ActionListener {
    
    private LicenseServerDialog dialog;


    /**
     * Constructor, pass in the link to the calling object
     */
    LicenseServerCancelListener(LicenseServerDialog dlg) {
        dialog = dlg;
    }


    /**
     * Pass on the button action to current class.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.cancel();
    }
    
}
