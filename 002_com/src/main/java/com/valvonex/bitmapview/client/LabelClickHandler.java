/*
 * On a click, hides a value label and shows its editable text field in its place, focusing the
 * field so typing starts at once; the exit and focus handlers swap them back.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

final class LabelClickHandler extends MouseAdapter
{
	private JLabel label;
	private SelectAllTextField field;
	private SliderPopup popup;

	LabelClickHandler(SliderPopup parent, JLabel label, SelectAllTextField field)
	{
		super();
		this.label = label;
		this.field = field;
	}

	@Override
	public final void mouseClicked(MouseEvent e)
	{
		label.setVisible(false);
		field.setVisible(true);
		field.requestFocus();
	}
}
