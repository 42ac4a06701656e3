/*
 * Closes the text field whenever it loses focus, giving the label the field's text as typed and
 * showing the label in its place.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;

final class TextFieldFocusHandler extends FocusAdapter
{
	private SelectAllTextField field;
	private JLabel label;
	private SliderPopup popup;

	TextFieldFocusHandler(SliderPopup parent, SelectAllTextField field, JLabel label)
	{
		super();
		this.field = field;
		this.label = label;
	}


	@Override
	public final void focusLost(FocusEvent e)
	{
		field.setVisible(false);
		label.setText(field.getText());
		label.setVisible(true);
	}
}
