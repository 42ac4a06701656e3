/*
 * Flips name visibility by passing the negation of the view settings' sonFlag to setNamesVisible
 * on each action, printing any exception instead of letting it escape.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleActionListener implements ActionListener {

    private CadViewOptionsPanel panel;

    ToggleActionListener(CadViewOptionsPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        try {
            this.panel.setNamesVisible(!this.panel.viewSettings.sonFlag);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
