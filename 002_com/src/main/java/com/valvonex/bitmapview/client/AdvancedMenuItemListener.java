/*
 * Handles clicks on the diff panel's context menu. The item's action command is parsed as a
 * setting id, and a positive id has its boolean setting flipped. Id 402 also rebuilds the panel's
 * grid, so the advanced rows appear or disappear.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class AdvancedMenuItemListener implements ActionListener {
    private DiffPanel panel;

    AdvancedMenuItemListener(final DiffPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        final JMenuItem menuItem = (JMenuItem) evt.getSource();
        final String actionCommand = menuItem.getActionCommand();
        // An action command that is not numeric makes new Integer throw NumberFormatException
        // here.
        final int settingId = new Integer(actionCommand);

        if (settingId > 0) {
            // toggle the menu setting and relayout when the advanced options change
            panel.viewer.settings.setBoolSetting(settingId, !panel.viewer.settings.getBoolSetting(settingId, false));

            // Only 402 changes the layout, because it is the setting relayout reads to decide
            // whether to show the enhance, filter and hsv rows.
            if (settingId == 402) {
                panel.relayout();
            }
        }
    }
}
