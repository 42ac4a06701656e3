/*
 * Applies a choice from the bridges menu, whose action command is a numeric index: 0 turns bridges
 * off, and any other index i turns them on with mode i - 1.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class RotateMenuListener implements ActionListener {

    private CadViewOptionsPanel panel;

    RotateMenuListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        JMenuItem menuItem = (JMenuItem) event.getSource();
        String command = menuItem.getActionCommand();
        Integer index = new Integer(command);

        try {
            // E.g. command 3 gives setBridges(true, 2), while command 0 gives setBridges(false,
            // -1).
            this.panel.setBridges(index != 0, index - 1);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
}
