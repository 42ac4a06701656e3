/*
 * Button handler that resets a FilterDialog to a single empty AUTHOR row, leaving the named filter
 * unchanged until OK is pressed.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ClearActionListener implements ActionListener {
    private FilterDialog dialog;
    
    ClearActionListener(FilterDialog dialog) {
        this.dialog = dialog;
    }
    
    public final void actionPerformed(ActionEvent e) {
        //rubout the current content without changing the name

        dialog.rowsPanel.removeAll();

        try {
            // Built like the dialog's own first row: no starting filter and the flag true, since
            // the panel was just emptied.
            dialog.rowsPanel.add(new FilterEditorPanel(dialog,
                                                       dialog.choices,
                                                       FilterTypeChoice.AUTHOR,
                                                       null, //no initialFilter
                                                       true,
                                                       dialog.renderer));
        }
        catch (Exception x) {
            UiUtils.showError(dialog, Messages.getMessage("ErrorTitle"), x);
        }

        // refresh rebuilds the label and notifies the listener from the single empty row; validate
        // then relays out the panel whose children changed.
        dialog.refresh();

        dialog.validate();        
    }    
}
