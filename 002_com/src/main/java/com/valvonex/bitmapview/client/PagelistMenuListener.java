/*
 * Stores the icon size picked in the pagelist popup as integer setting 34, and shows an error
 * dialog if storing fails.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Listener for the pagelist menu
 * 
 */
final class PagelistMenuListener implements ActionListener {

	private HeaderBar owner;
	
	PagelistMenuListener(HeaderBar owner) {
		this.owner = owner;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem)e.getSource();
        String action = item.getActionCommand();
        // The command is the item index from showPagelistMenu: 0 small, 1 medium, 2 large. Parsing
        // happens before the try, so a NumberFormatException here is not caught.
        int size = new Integer(action);
        try {
            owner.viewer.settings.setIntSetting(34, size);
        } catch (Throwable th) {
            UiUtils.showError(owner, Messages.getMessage("PagelistDisplayError"), th);
        }
     }
	
}
