/*
 * Flips integer setting 36 in the preference store when the picked menu item's action command
 * parses to 0; other numbers do nothing. Failures inside the try appear in an error dialog owned
 * by the tool panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Toggles the percentage tool setting when item 0 is picked; other
 * values are ignored.
 */
final class ToolToggleItemListener implements ActionListener {
    private ToolPanel window;
    private PreferenceStore prefs;

    ToolToggleItemListener(ToolPanel window, PreferenceStore prefs) {
        this.window = window;
        this.prefs = prefs;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {
        JMenuItem menuitem = (JMenuItem) a.getSource();
        String item = menuitem.getActionCommand();
        // Parsing runs before the try, so a non-numeric command escapes this handler instead of
        // reaching the dialog.
        int tool = new Integer(item);
        try {
            if (tool == 0) {
                // A read of 0 writes 1; any other read, such as 1 or 7, writes 0.
                int toggle = prefs.getOrPutInt(36, 1) == 0 ? 1 : 0; //toggle
                prefs.setIntSetting(36, toggle);
            }
        } catch(Throwable e1)
        {
            UiUtils.showError(window, Messages.getMessage("ToolPercentageSetupError"), e1);
        }
    }
}
