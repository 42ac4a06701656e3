/*
 * Reads a menu item's action command as an integer and acts on it; only command 100 is handled.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class MenuCommandListener implements ActionListener
{

    private EditorCanvas owner;
    
    MenuCommandListener(EditorCanvas owner)
	{
        this.owner = owner;
	}

	public final void actionPerformed(ActionEvent ev)
	{
		JMenuItem mi = (JMenuItem)ev.getSource();
		String s = mi.getActionCommand();
		// A command that is not an integer throws NumberFormatException; unknown integers are
		// ignored.
		int action = new Integer(s).intValue();

		switch(action)
		{
			case 100:
				// Flips boolean setting 49; when it is unset, the current value falls back to
				// settings.smoothScroll.
				this.owner.settings.setBoolSetting(49, !this.owner.settings.getBoolSetting(49, this.owner.settings.smoothScroll));
				break;
		}

	}
}
