/*
 * A Metal toggle-button look that paints the selected state in SectionPanel's shared base color;
 * the owner argument is ignored.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

final class ColorToggleButtonUI extends javax.swing.plaf.metal.MetalToggleButtonUI
{
	ColorToggleButtonUI(SectionPanel owner)
	{
	}
	protected final Color getSelectColor()
	{
    	return SectionPanel.baseColor;
	}
}
