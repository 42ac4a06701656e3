/*
 * Popup listing units, which stores the chosen unit index in the panel source's unit settings.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import com.valvonex.core.ChoicePopup;

final class UnitChoiceDialog extends ChoicePopup {
    private UnitCheckListener listener;

    UnitChoiceDialog(UnitCheckListener listener, Object[] options, Component parent,
        int optionWidth, int initialIndex) {
        super(options, parent, optionWidth, 0);
        this.listener = listener;
    }

    @Override
    public final void onItemSelected(int index) {
        // A negative index stores nothing.
        if (index >= 0) {
            listener.infoPanel.source.settings.sync.setUnitIndex(index);
        }
    }
}
