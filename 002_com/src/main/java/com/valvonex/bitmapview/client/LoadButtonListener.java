/*
 * Passes a click on the load button to the dialog, keeping the event so its Shift modifier can
 * pick the list view.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoadButtonListener implements ActionListener
{
    private ViewController dialog;

    LoadButtonListener(ViewController dialog)
    {
	this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e)
    {
	dialog.browseForBook(e);
    }
}
