/*
 * Mirrors slider moves into the popup's text. While dragging, or after a wheel step, the text
 * changes at once but the commit waits for a SliderUpdateThread, and each newer move cancels the
 * older thread. When a non-wheel adjustment ends, the value commits at once and any pending thread
 * is cancelled.
 */
package com.valvonex.bitmapview.client;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeHandler implements ChangeListener
{
	final SliderPopup popup;

	private StoppableThread pending;
	private long lastUpdate;
	private double scale;

	SliderChangeHandler(SliderPopup parent, double value)
	{
		popup = parent;
		scale = value;
		pending = null;
		lastUpdate = System.currentTimeMillis();
	}


	private void schedule(String text, long delay)
	{
		if (pending != null)
			pending.cancelled = true;
		pending = new SliderUpdateThread(this, 500, text);
		pending.start();
	}


	@Override
	public final void stateChanged(ChangeEvent e)
	{
		JSlider slider = (JSlider)e.getSource();
		int value = slider.getValue();

		// Converts slider units to the displayed value: 75 with scale 10 gives "7.5".
		String text = Double.toString(value / scale);

		boolean update = false;

		// force immediate update after adjustment stops
		update = !slider.getValueIsAdjusting() && !popup.fromWheel;
		// Cleared after each read, so only the change from a single wheel step counts as a wheel
		// move.
		popup.fromWheel = false;

		popup.setValueText(text, update);

		if (update)
		{
			if (pending != null)
				pending.cancelled = true;
			lastUpdate = System.currentTimeMillis();
		}
		else		// delayed update while adjusting or after a wheel move
		{
			schedule(text, 500);
		}
	}
}
