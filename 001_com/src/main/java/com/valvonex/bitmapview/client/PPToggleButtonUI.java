/*
 * Metal toggle button look that fills selected buttons with the theme's surface gray.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;

import javax.swing.plaf.metal.MetalToggleButtonUI;

public class PPToggleButtonUI extends MetalToggleButtonUI 
{
    @Override
	protected Color getSelectColor() 
    {
		return PPMetalTheme.getSurfaceGray();
	}
}
