package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the add-file button: same call as the difference handler, but diff is false, so the main
 * file list is edited.
 */
final class AddFileListener implements ActionListener
{
	/**
	 * Panel reference.
	 */
	private FilePanel panel;

	/**
	 * Construct handler.
	 * @param source 	Panel to update.
	 */ 
	AddFileListener(FilePanel source)
	{
		panel = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// Force color setup menu when control pressed.
		panel.chooseDifferenceFiles((e.getModifiers() & ActionEvent.CTRL_MASK) != 0,
				true, false, true);
	}

}
