/*
 * Check box for a group of bits of one color channel. The flags are always kept masked, and the
 * box is selected when any masked bit is set. A lighter eye icon marks a group that is only partly
 * set.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

final class FlagCheckBox extends JCheckBox
{
	ChannelPanel panel;
	ColorChannel node;
	long mask;
	long flags;
	
	public FlagCheckBox(ChannelPanel panel, final ColorChannel node, long mask, long flags)
	{
		this.node = node;
		this.mask = mask;
		setIcon(GuiUtils.loadIcon("empty.gif",this));
		setMargin(new Insets(0,0,0,0));
		setFocusable(false);
		setFlags(flags);
	}

	private boolean isMixed()
	{
		return (flags != 0) && (flags != mask);
	}

	public final boolean isAllSet()
	{
		return flags == mask;
	}

	/**
	 * Keeps only flags & mask; for example mask 0b110 with flags 0b011 stores 0b010, which is
	 * mixed, so the light icon is used. The selected icon is refreshed only when the stored value
	 * changes, by re-reading the overridden getSelectedIcon.
	 */
	public final void setFlags(long flags)
	{
		if (this.flags != (flags & mask))
		{
			this.flags = flags & mask;
			setSelectedIcon(getSelectedIcon());
		}
		setSelected(this.flags != 0);
	}
	
	@Override
	public final Icon getSelectedIcon()
	{
		return GuiUtils.loadIcon( ((isMixed() ? "eye-light.png" : "eye.gif")), this);
	}
}
