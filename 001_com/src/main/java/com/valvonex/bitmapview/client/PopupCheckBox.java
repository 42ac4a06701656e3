package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * The checkbox that triggers the popup menu. It shows a popup icon to the
 * right of its text.
 */
public class PopupCheckBox extends JCheckBox {

	/**
	 * The "popup" icon.
	 */
	static Icon popupIcon = null;

	/**
	 * Constructs the <code>PopupCheckBox</code>.
	 * @param text the menu text.
	 */
	PopupCheckBox(final String text) {
		super(text);

		// The text is placed on the left so the popup icon appears to its right.
		setHorizontalTextPosition(SwingConstants.LEFT);

		setFont(PPMetalTheme.createPlainFont());

		// The icon is loaded once and shared by all instances through the static field.
		if (popupIcon == null) {
			popupIcon = GuiUtils.loadIcon("popup.gif", this);
		}

		setIcon(popupIcon);

		setMargin(new Insets(0, 0, 0, 0));

		setFocusable(false);
	}
}
