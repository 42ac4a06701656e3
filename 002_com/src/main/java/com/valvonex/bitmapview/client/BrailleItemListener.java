package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Handles braille-menu picks: action 0 toggles the braille setting;
 * values of 100 and above select a new braille page index, update the
 * toggle's tooltip and print the current page.
 */
final class BrailleItemListener implements ActionListener {
    private ToolPanel window;
    private PreferenceStore prefs;

    BrailleItemListener(ToolPanel window, PreferenceStore prefs) {
        this.window = window;
        this.prefs = prefs;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        JMenuItem menuitem = (JMenuItem) a.getSource();
        String item = menuitem.getActionCommand();
        // Parsed outside the try; a non-numeric command throws without showing the error dialog.
        int language = new Integer(item);
        try {
            // Command 0 toggles; 100 and up store page command minus 100, so 103 stores 3; 1 to 99
            // and negatives do nothing.
            if (language == 0) {
                prefs.setIntSetting(58, prefs.getOrPutInt(58, 1) == 0 ? 1 : 0); //toggle
            } else if (language >= 100) {
                //set braille page to new value
                prefs.setIntSetting(61, language - 100); //0-based
                // By this point setting 61 is already written, so if the tooltip or printing
                // fails, the new page stays stored.
                window.brailleToggle.setToolTipText(window.brailleTooltip());
                window.printBraille();
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(window, Messages.getMessage("BrailleError"), e1);
        }
    }
}
