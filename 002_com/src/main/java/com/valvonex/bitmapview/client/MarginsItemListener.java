package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Routes margins menu picks: 0..3 set the margins, 4..7 store
 * setting 46 and reload the current page, 8 and above select a
 * margin style.
 */
final class MarginsItemListener implements ActionListener {
    private ToolbarPanel controller;

    MarginsItemListener(ToolbarPanel controller) {
        this.controller = controller;
    }

    @Override
    public final void actionPerformed(ActionEvent a) {

        JMenuItem menuitem = (JMenuItem) a.getSource();
        String item = menuitem.getActionCommand();//zero-based index in margins tool popup
        // Parsed outside the try; a non-numeric command throws without showing the error dialog.
        int itemnum = new Integer(item);
        try {
            // Ranges are tested from the top down, so 8 and up never reach the lower branches: 9
            // picks style 1, 6 stores 2 in setting 46, and negatives do nothing.
            if (itemnum >= 8) {
                //8 -> 0, etc
                controller.documentState.setMarginStyle(itemnum - 8); //set new style
            } else if (itemnum >= 4) {
                controller.settings.setIntSetting(46, itemnum - 4);
                controller.documentState.showPage(controller.documentState.currentPage, false); //force refresh
            } else if (itemnum >= 0) {
                controller.documentState.setMargins(itemnum);
            }

        } catch(Throwable e1)
        {
            UiUtils.showError(controller, Messages.getMessage("ToolMarginsError"), e1);
        }
    }
}
