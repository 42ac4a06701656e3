/*
 * When the mouse leaves the text field while it lacks focus, hides the field and shows the label
 * with the field's text; a focused field stays open for typing.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

final class TextFieldExitHandler extends MouseAdapter
{
	private SelectAllTextField field;
	private JLabel label;
	private SliderPopup popup;

	TextFieldExitHandler(SliderPopup parent, SelectAllTextField field, JLabel label)
	{
		super();
		this.field = field;
		this.label = label;
	}


	@Override
	public final void mouseExited(MouseEvent e)
	{
		if (!field.hasFocus())
		{
			field.setVisible(false);
			label.setText(field.getText());
			label.setVisible(true);
		}
	}
}
