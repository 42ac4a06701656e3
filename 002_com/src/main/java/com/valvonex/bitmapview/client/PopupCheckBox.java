/*
 * A check box that shows its text to the left of a shared popup image, which replaces the usual
 * box. It uses no margin and never takes focus.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import com.valvonex.core.UiUtils;

public class PopupCheckBox extends JCheckBox 
{
    static private Icon popupIcon = null;
    
    PopupCheckBox(String text)
    {
    	super(text);
        this.setHorizontalTextPosition(SwingConstants.LEFT);
        this.setFont(Theme.getPopupFont());
        // The image is loaded on the first construction and then shared by every instance.
        if (popupIcon == null)
        {
        	popupIcon = UiUtils.loadIcon("popup.gif", this);
        }
        this.setIcon(popupIcon);
        this.setMargin(new Insets(0, 0, 0, 0));
        this.setFocusable(false);
    }
}
