/*
 * Unfocusable, borderless check box used only as a tree connector icon. It is blank when not
 * visible, otherwise a last-child or plain child branch, and it shows the same icon when selected.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;

import java.awt.Insets;

import javax.swing.JCheckBox;

final class TreeIconCheckBox extends JCheckBox
{
	ChannelPanel panel;
	ColorChannel node;

	public TreeIconCheckBox(ChannelPanel panel, ColorChannel node, boolean visible, boolean last)
	{
		String icon;
		if (!visible)
			icon = "blank.gif";
		else if (last)
			icon = "childlast.gif";
		else
			icon = "child.gif";

		setIcon(GuiUtils.loadIcon(icon,this));
		setSelectedIcon(getIcon());
		setMargin(new Insets(0,0,0,0));
		setFocusable(false);
	}
}
