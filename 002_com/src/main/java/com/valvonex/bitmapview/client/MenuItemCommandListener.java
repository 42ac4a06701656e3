package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Handles the layer menu items of the tools panel.
 *
 */
final class MenuItemCommandListener implements ActionListener
{
	private ToolsPanel view;
	
	MenuItemCommandListener(ToolsPanel view)
	{
		this.view = view;
	}
	
	/**
	 * Commands below 1000 toggle the bits given by the command value in setting 48;
	 * higher commands clear setting 49. The panel is refreshed afterwards.
	 */
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		JMenuItem menuItem = (JMenuItem)event.getSource();
		String command = menuItem.getActionCommand();
	int commandId = new Integer(command).intValue();
		// Negative commands change no setting but still refresh the panel.
		if (commandId >= 0)
		{
			if (commandId < 1000)
			{
				int comparisonMask = 48;
				// 123 is the fallback value when setting 48 has none.
				int layerFlags = view.viewer.getOrPutInt(comparisonMask, 123);
				// XOR flips only the bits set in the command, e.g. flags 5 with command 4 give 1.
				layerFlags ^= commandId;
				view.viewer.setIntSetting(comparisonMask, layerFlags);
			}
			else
			{
				int comparisonMask = 49;
				view.viewer.setBoolSetting(comparisonMask, false);
			}
		}
		view.updateVisibility();
	}
}
