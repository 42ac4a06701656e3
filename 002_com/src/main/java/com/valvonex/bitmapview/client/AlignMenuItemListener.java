/*
 * Turns a chosen popup item into an align mode and applies it on the AlignPanel, showing any
 * failure in an error dialog over the panel's owner component.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class AlignMenuItemListener implements ActionListener {

    private AlignPanel panel;

    AlignMenuItemListener(AlignPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public final void actionPerformed(ActionEvent evt) {

        String selected = ((JMenuItem) evt.getSource())
                .getActionCommand();
        // The action command holds the mode value that showAlignMenu wrote for the item, for
        // example "4" for the centered anchor.
        int mode = new Integer(selected).intValue();
        try
        {
            this.panel.applyAlign(mode);
        }
        catch (Throwable e)
        {
            UiUtils.showError(this.panel.ownerComponent,
                    Messages.getMessage("AlignChangeError"), e);
        }
    }
}
