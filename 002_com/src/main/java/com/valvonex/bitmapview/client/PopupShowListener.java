/*
 * Handles a SliderPopup checkbox action. It first applies the typed or labelled value to the
 * slider and swaps an open text field back to its label. It then shows the slider in a shared
 * popup placed left of the value display and attaches a PopupAutoHider to it.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

final class PopupShowListener implements ActionListener
{
	private JLabel label;
	private SelectAllTextField field;
	final SliderPopup popup;


	PopupShowListener(SliderPopup parent, JLabel label, SelectAllTextField field)
	{
		popup = parent;
		this.label = label;
		this.field = field;
	}


	@Override
	public final void actionPerformed(ActionEvent e)
	{
		popup.applyTextValue();

		if (label != null && !label.isVisible())
		{
			field.setVisible(false);
			label.setVisible(true);
		}

		JCheckBox checkBox = (JCheckBox)e.getSource();
		// Skipped once getSlider has handed the slider out, and while the checkbox is hidden.
		if (checkBox.isVisible() && !popup.sliderRequested)
		{
			popup.slider.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(ComponentFactory.separatorColor),
																						BorderFactory.createEmptyBorder(2, 2, 0, 2)));

			int x = checkBox.getLocationOnScreen().x;
			int y = checkBox.getLocationOnScreen().y;

			// The popup's left edge goes 205 pixels left of the visible label or field; a label at
			// screen x 600 gives 395.
			if (label != null && label.isVisible())
				x = label.getLocationOnScreen().x - 200 - 5;
			else if (field != null && field.isVisible())
				x = field.getLocationOnScreen().x - 200 - 5;

			// Clamped to at least 20: a field at x 150 gives -55, which becomes 20.
			x = x < 20 ? 20 : x;

			Popup popper = PopupFactory.getSharedInstance().getPopup(checkBox, popup.slider, x, y);
			popup.slider.addMouseListener(new PopupAutoHider(this, popper));
			popper.show();
		}
	}
}
