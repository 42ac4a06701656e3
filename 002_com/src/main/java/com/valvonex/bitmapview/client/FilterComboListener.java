/*
 * Passes each action on the filter combo box to the owning frame, which applies filter and
 * threshold together.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;



final class FilterComboListener implements ActionListener {


    private DiffAdjustFrame frame;


    FilterComboListener(DiffAdjustFrame f) {
        frame = f;
    }


    /**
     * Apply the new filter selection.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // A threshold field that fails to parse raises the error message here too, even if only
        // the filter changed.
        frame.applyThreshold();
    }
}
