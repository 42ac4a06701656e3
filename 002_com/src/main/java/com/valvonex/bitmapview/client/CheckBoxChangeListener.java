/*
 * Change listener that writes a section panel's selected state into the control panel's settings
 * under the option key fixed at construction, so each bound panel needs its own instance carrying
 * its own key.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class CheckBoxChangeListener implements ChangeListener {
    private int optionKey;
    private ComponentFactory controlPanel;

    CheckBoxChangeListener(ComponentFactory controlPanel, int optionKey) {
        super();
        this.controlPanel = controlPanel;
        this.optionKey = optionKey;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        SectionPanel source = (SectionPanel)event.getSource();
        this.controlPanel.settings.setBoolSetting(this.optionKey, source.isSelected());
    }

}
