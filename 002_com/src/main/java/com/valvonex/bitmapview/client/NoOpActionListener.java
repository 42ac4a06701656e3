/*
 * Action listener whose handler ignores every event and changes no state.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoOpActionListener implements ActionListener {
    private boolean enabled;

    @Override
    public final void actionPerformed(ActionEvent event) {}
}
