/*
 * Action listener that makes the section panel update which components are visible, then validates
 * the panel's parent so its layout accounts for them.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshActionListener implements ActionListener {

    private SectionPanel panel;

    RefreshActionListener(SectionPanel sectionpanel)
    {
	super();
	panel = sectionpanel;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
	panel.updateVisibility();
	panel.getParent().validate();
    }
}
