/*
 * Flips integer setting 55 in the preference store when the picked menu item's action command
 * parses to 0, and reports any failure in an error dialog tied to the tool panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Toggles the barcode setting when item 0 is picked; other values are
 * ignored.
 */
final class BarcodeToggleListener implements ActionListener {
    private ToolPanel window;
    private PreferenceStore prefs;

    BarcodeToggleListener(ToolPanel window, PreferenceStore prefs) {
        this.window = window;
        this.prefs = prefs;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        JMenuItem menuitem = (JMenuItem) a.getSource();
        String item = menuitem.getActionCommand();
        // Parsing runs before the try, so a non-numeric command throws out of this handler instead
        // of reaching the error dialog; the source must also be a JMenuItem.
        int language = new Integer(item);
        try {
            if (language == 0) {
                // A read of 0 writes 1 and any other read writes 0, so a stored 5 becomes 0.
                prefs.setIntSetting(55, prefs.getOrPutInt(55, 1) == 0 ? 1 : 0); //toggle
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(window, Messages.getMessage("BarcodeError"), e1);
        }
    }
}
