/*
 * Check box drawn only as an expand or collapse icon for one color channel. Its selected state
 * starts from the expanded argument, and it takes no keyboard focus.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;

import java.awt.Insets;

import javax.swing.JCheckBox;

final class ExpandCheckBox extends JCheckBox
{
	ChannelPanel panel;
	
	ColorChannel node;
	
	public ExpandCheckBox(ChannelPanel panel, final ColorChannel node, boolean expanded)
	{
		this.node = node;
		setSelected(expanded);
		setIcon(GuiUtils.loadIcon("expanded.gif",this));
		setSelectedIcon(GuiUtils.loadIcon("collapsed.gif",this));
		setMargin(new Insets(0,0,0,0));
		setFocusable(false);
	}
}
