/*
 * Sets the panel's view mode from a menu choice: the item's action command is parsed as an integer
 * and offset by 2.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class ZoomMenuListener implements ActionListener {

    private CadViewOptionsPanel panel;

    ZoomMenuListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        JMenuItem menuItem = (JMenuItem) event.getSource();
        String command = menuItem.getActionCommand();
        Integer index = new Integer(command);

        try {
            // E.g. command 0 selects view mode 2 and command 1 selects mode 3; failures inside
            // setViewMode are printed.
            this.panel.setViewMode(index + 2);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
