/*
 * Switches the panel into single mode for the channel number carried in the clicked menu item's
 * action command. Any Throwable from setSingleMode is shown in an error dialog parented on the
 * panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class MenuChanSelectListener implements ActionListener {

    MenuChanSelectListener(BitmapViewPanel panel) {
        this.owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JMenuItem sourceMenuItem = (JMenuItem) e.getSource();
        String chan = sourceMenuItem.getActionCommand();
        // Parsing happens outside the try, so a non-numeric command throws NumberFormatException
        // to the caller instead of showing the error dialog.
        int channel = (new Integer(chan)).intValue();
        try {
            owner.setSingleMode(channel);
        } catch (Throwable t) {
            UiUtils.showError(owner, Messages.getMessage("ChanSingleError"), t);
        }
    }

    private BitmapViewPanel owner;
}
