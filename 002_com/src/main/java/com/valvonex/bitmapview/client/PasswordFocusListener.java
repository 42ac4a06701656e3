/*
 * Selects the whole content of the owning panel's password field each time it gains focus, so
 * typing replaces the earlier entry.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PasswordFocusListener extends FocusAdapter
{
	private PasswordPanel panel;
	
	PasswordFocusListener(PasswordPanel p)
	{
		panel = p;
	}
	
    @Override
    public final void focusGained(FocusEvent e)
    {
		
		// Select all Password field text, if any
    	int passwordLength = panel.passwordField.getPassword().length;
    	
    	// An empty field leaves the selection unchanged.
    	if (passwordLength > 0)
    	{
    		panel.passwordField.setSelectionStart(0);
    		panel.passwordField.setSelectionEnd(passwordLength);
    	}
    }
}
