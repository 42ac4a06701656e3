/*
 * Popup checkbox that pairs a JSlider with a text field and an optional label showing its value.
 * Slider integers become displayed values by dividing by scale, and typed values go back by
 * multiplying and rounding. The constructor attaches the wheel, change and show listeners, which
 * share the fromWheel and sliderRequested flags with this class.
 */
package com.valvonex.bitmapview.client;

import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public final class SliderPopup extends PopupCheckBox
{
	private int minimum;
	private int maximum;
	final JSlider slider;
	SelectAllTextField textField;
	JLabel valueLabel;

	boolean fromWheel = false;
	boolean sliderRequested = false;

	private final double scale;


	SliderPopup(String title, SelectAllTextField field)
	{
		// Defaults: scale 1, range 0 to 100, starting at 50, major ticks every 25 and minor every
		// 5, with ticks and labels painted.
		this(title, field, null, 1, 0, 100, 50, 25, 5, true, true);
	}

	SliderPopup(String title, SelectAllTextField field, JLabel label)
	{
		this(title, field, label, 1, 0, 100, 50, 25, 5, true, true);
	}

	SliderPopup(String title, SelectAllTextField field, JLabel label, double scale, int min, int max, int value, int major, int minor, boolean ticks, boolean labels)
	{
		super(title);

		textField = field;
		valueLabel = label;
		this.scale = scale;

		// With a label, the field starts hidden and the label shows the value; the handlers swap
		// the two on click, on mouse exit and on focus loss.
		if (label != null)
		{
			field.setVisible(false);
			field.addMouseListener(new TextFieldExitHandler(this, field, label));
			label.addMouseListener(new LabelClickHandler(this, label, field));
			field.addFocusListener(new TextFieldFocusHandler(this, field, label));
		}

		slider = new JSlider(SwingConstants.HORIZONTAL, min, max, value);
		if (major != 0)
			slider.setMajorTickSpacing(major);
		if (minor != 0)
			slider.setMinorTickSpacing(minor);
		slider.setPaintTicks(ticks);
		// A custom label table is built only when scale is not 1: scale 10 over 0 to 100 with
		// major 25 labels 0.0, 2.5, 5.0, 7.5 and 10.0.
		if (labels && scale != 1)
		{
			Hashtable table = new Hashtable();
			for (int ii = min; ii <= max; ii += major)
				table.put(ii, new JLabel(Double.toString(ii / scale)));
			slider.setLabelTable(table);
		}

		slider.setPaintLabels(labels);
		if (slider.getFont() != null)
		{
			Font font = slider.getFont().deriveFont((float)10);
			slider.setFont(font);
		}

		slider.addMouseWheelListener(new SliderWheelHandler(this));
		slider.addChangeListener(new SliderChangeHandler(this, scale));

		addActionListener(new PopupShowListener(this, label, field));
	}


	/**
	 * Sets the flag that stops PopupShowListener from showing the slider in its own popup.
	 */
	public final JSlider getSlider(boolean set)
	{
		sliderRequested = true;
		return slider;
	}


	public final void applyTextValue()
	{
		try
		{
			double value = textField != null ? Double.parseDouble(textField.getText()) : Double.parseDouble(valueLabel.getText());
			// Adding .5 rounds to the nearest unit: "7.46" with scale 10 gives 75.1, so 75. Text
			// that does not parse leaves the slider unchanged.
			slider.setValue((int)(value * scale + .5));
		}
		catch (NumberFormatException ex)
		{}
	}


	void setValueText(String value, boolean commit)
	{
		if (valueLabel != null)
			valueLabel.setText(value);

		if (textField != null)
		{
			textField.setText(value);

			if (commit && textField.commitHandler != null)
				textField.commitHandler.handle(textField);
		}
	}
}
