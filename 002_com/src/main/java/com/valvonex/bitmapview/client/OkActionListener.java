/*
 * Button handler that, when the dialog has a named filter to edit, replaces its inner filter with
 * the one built from the rows, possibly null, then hides and disposes the dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkActionListener implements ActionListener {
    private FilterDialog dialog;
    
    OkActionListener(FilterDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
             //on OK, update the menu item name
            if (dialog.initialFilter != null)
                dialog.initialFilter.setFilter(dialog.buildFilter());
            
            dialog.setVisible(false);
            dialog.dispose();      
    }    
}
