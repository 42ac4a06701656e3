package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Export button handler; saveFileAs reports any error from saving.
 */
final class SaveListener implements ActionListener
{
	/**
	 * Panel reference.
	 */
	private FilePanel panel;

	/**
	 * Construct handler.
	 * @param source 	Panel to save.
	 */
	SaveListener(FilePanel source)
	{
		panel = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		panel.saveFileAs();
	}

}
