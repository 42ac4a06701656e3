/*
 * Change listener that asks the navigator to snapshot its state with a false flag on every slider
 * change; any throwable is printed to standard error instead of propagating out of the listener.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeListener implements ChangeListener {
    private ComponentFactory controlPanel;

    SliderChangeListener(ComponentFactory controlPanel) {
        super();
        this.controlPanel = controlPanel;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        try {
        	this.controlPanel.navigator.snapshotState(false);
            return;
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
}
