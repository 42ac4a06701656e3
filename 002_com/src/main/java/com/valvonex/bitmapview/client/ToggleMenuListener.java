/*
 * Menu listener that treats a positive integer action command as a boolean option key, flips that
 * option and then refreshes the control panel's visibility.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class ToggleMenuListener implements ActionListener {
    private ComponentFactory controlPanel;

    ToggleMenuListener(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        JMenuItem source = (JMenuItem)event.getSource();
        int optionKey;
        // Zero and negative keys are skipped; for example, the command "12" flips option 12, which
        // reads as false when unset, so the first click stores true.
        if ((optionKey = new Integer(source.getActionCommand()).intValue()) > 0) {
            this.controlPanel.settings.setBoolSetting(optionKey, !this.controlPanel.settings.getBoolSetting(optionKey, false));
            this.controlPanel.updateVisibility();
        }

    }
}
