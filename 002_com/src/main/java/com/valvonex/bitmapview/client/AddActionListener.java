/*
 * Button handler that asks its FilterDialog to append a new filter row; a failure while building
 * the row is shown in an error box titled with the ErrorTitle message instead of propagating.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class AddActionListener implements ActionListener {
    private FilterDialog dialog;
    
    AddActionListener(FilterDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
        try {
            dialog.addRow();
        }
        catch (Exception ex) {
            UiUtils.showError(dialog, Messages.getMessage("ErrorTitle"), ex);
        }        
    }
}
