package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Sets the viewer's tool mode from a split menu item. The item's action command must be an integer
 * string.
 */
final class DiffSplitListener implements ActionListener
{
	/**
	 * Reference to parent view.
	 */
	private AnnotationSource viewer;

	/**
	 *  Reference to parent.
	 */
	private DiffModeBar diffPanel;

	/**
	 * Construct handler.
	 * @param parent  Parent for messages.
	 * @param source  Viewer to control.
	 */ 
	DiffSplitListener(DiffModeBar parent, AnnotationSource source)
	{
		diffPanel = parent;
		viewer = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		JMenuItem mi = (JMenuItem)e.getSource();
		String action = mi.getActionCommand();

		// Get split mode from command.
		int mode = (new Integer(action)).intValue();
		try
		{
			viewer.setBusy(true);
			// A command value of 1 selects tool mode 8; any other value selects 6.
			viewer.setToolMode(mode == 1 ? 8 : 6);
		}
		catch (Throwable x)
		{
			UiUtils.showError(diffPanel, Messages.getMessage("DiffSplitError"), x);
		}
		finally
		{
			// Busy is cleared even when setting the mode fails.
			viewer.setBusy(false);
		}
	}

}
