package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Merge toggle handler; passes false so updateMergeState stores the new merge choice.
 */
final class MergeToggleListener implements ActionListener
{
	/**
	 * Parent panel reference.
	 */
	private FilePanel panel;

	/**
	 * Construct handler.
	 * @param source  Panel to update.
	 */
	MergeToggleListener(FilePanel source)
	{
		panel = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		panel.updateMergeState(false);
	}

}
