/*
 * Decodes a menu item's numeric action command into a channel and a tool index, then dispatches on
 * the tool index relative to the counts of diffPanel.menuLabels (L) and diffPanel.tooltips (T).
 * Below L it sets the highlight, L to L+T-1 applies a mode code, L+T toggles the filter, L+T+1
 * edits channels, and L+T+2 upward picks a color space.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class DiffToolListener implements ActionListener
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
	DiffToolListener(DiffModeBar parent, AnnotationSource source)
	{
		diffPanel = parent;
		viewer = source;
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		JMenuItem mi = (JMenuItem)e.getSource();
		String action = mi.getActionCommand();

		// Get value and channel information.
		int value = (new Integer(action)).intValue();
		// The high bits carry the channel and the low byte the tool; for example, 515 gives
		// channel 2 and tool 3.
		int channel = value / 256;
		int tool = value & 255;
		if (tool >= diffPanel.menuLabels.length
				 + diffPanel.tooltips.length + 2)
		{
				// The channel is replaced by the offset past L+T+2; with L=4 and T=3, tool 10
				// selects color space 1.
				channel = tool - (diffPanel.menuLabels.length
					+ diffPanel.tooltips.length + 2);

			// Change color space.
			try
			{
				diffPanel.filterPanel.applyColorSpace(channel);
				return;
			}
			catch (Exception x)
			{
				UiUtils.showError(diffPanel, Messages.getMessage("DiffColorSpaceError"), x);
				return;
			}
		}
		else if (tool == diffPanel.menuLabels.length
				 + diffPanel.tooltips.length + 1)
		{
			// Select channels.
			viewer.editChannels();
			diffPanel.applyMode(channel);
			return;
		}
		else if (tool == diffPanel.menuLabels.length + diffPanel.tooltips.length)
		{
			// Toggle parallel view.
			diffPanel.toggleFilter();
			diffPanel.applyMode(channel);
			return;
		}
		else if (tool >= diffPanel.menuLabels.length)
		{
			// With L=4, tool 5 applies modeCodes[1]; the decoded channel is not used on this path.
			diffPanel.applyMode(diffPanel.modeCodes[tool - diffPanel.menuLabels.length]);
			return;
		}

		// Change highlight.
		try
		{
			viewer.setHighlight(tool);
		}
		catch (Throwable x)
		{
			UiUtils.showError(diffPanel, Messages.getMessage("DiffHighlightError"), x);
		}
		// This still runs after a failed setHighlight, because the catch does not return.
		diffPanel.applyMode(channel);
	}

}
