/*
 * Drives the bridges button. A click flips the bridges flag and keeps the current bitmap mode. A
 * popup trigger opens a four-entry radio menu, and the panel's bridge menu listener handles the
 * choice made there.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

final class ViewMenuMouseListener extends MouseHandler2 {

    private CadViewOptionsPanel panel;

    ViewMenuMouseListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(MouseEvent event) {
        try {
            this.panel.setBridges(!this.panel.viewSettings.sbFlag, this.panel.viewSettings.bitmapMode);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public final void onPopup(MouseEvent event) {
        try {
            // The document's look and feel is swapped while the menu is built and shown. The
            // finally block restores it even if building the menu fails.
            this.panel.document.swapLookAndFeel();
            JPopupMenu menu = new JPopupMenu();
            // Entry 0 means off; the others map to bitmap mode + 1
            int selected = 0;
            if (this.panel.viewSettings.sbFlag) {
                // E.g. bridges on with bitmap mode 1 checks entry 2, while bridges off checks
                // entry 0.
                selected = this.panel.viewSettings.bitmapMode + 1;
            }

            for (int i = 0; i < 4; ++i) {
                JMenuItem menuItem = menu.add(new JRadioButtonMenuItem(this.panel.bridgeLabels[i], i == selected));
                // Each entry's action command is its index, which the menu listener turns back
                // into an on/off state and a mode.
                menuItem.setActionCommand(String.valueOf(i));
                menuItem.addActionListener(this.panel.bridgeMenuListener);
            }

            // Opens the menu at the button's right edge, level with its top.
            menu.show(this.panel.bridgesButton, this.panel.bridgesButton.getWidth(), 0);
        } finally {
            this.panel.document.restoreLookAndFeel();
        }

    }
}
