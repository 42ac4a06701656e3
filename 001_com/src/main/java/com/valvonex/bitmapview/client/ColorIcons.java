/*
 * Draws square swatch icons: the outer colour fills the whole square, and the inner colour fills a
 * centred square half its size. A null colour is painted in the frame grey and gets no light-blue
 * border. At size 20 the inner square starts at (5,5) and is 10 pixels wide.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.plaf.ColorUIResource;

public final class ColorIcons {
	
	public static Color getDefaultColor() {
		return PPMetalTheme.getPrimaryLight();
	}
	
	public static Color getFallbackColor() {
		return Color.white;
	}


	private static ImageIcon createSwatchIcon(Color outerColor, Color innerColor, int size) {
		
		int width = size;
		int height = size;
		
		// This image type has no alpha channel, so every pixel is opaque and the first fill covers
		// the whole image.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = image.getGraphics();
		
		ColorUIResource frameColor = PPMetalTheme.getFrameGray();
		ColorUIResource borderSelMark = PPMetalTheme.getLightBlue();
		
		g.setColor((outerColor != null) ? outerColor : frameColor);
		g.fillRect(0, 0, width, height);
		if (outerColor != null) {
			g.setColor(borderSelMark);
			// The size minus one keeps the one-pixel border inside the image.
			g.drawRect(0, 0, width-1, height-1);
		}
		
		g.setColor((innerColor != null) ? innerColor : frameColor);
		g.fillRect(width / 4, height / 4, width / 2, height / 2);
		if (innerColor != null) {
			g.setColor(borderSelMark);
			g.drawRect(width / 4, width / 4, width / 2 - 1, height / 2 - 1);
		}
		
		g.dispose();

		return new ImageIcon(image);
	}
	
	public static ImageIcon createSwatchIcon(Color outerColor, Color innerColor) {
		return createSwatchIcon(outerColor, innerColor, 20);
	}

	
	public static ImageIcon createSwatchIconForMode(int type, Color outerColor, Color innerColor) {
		// 0 drops the outer color, 1 the inner one, 2 keeps both; anything else uses the defaults
		switch (type) {
		case 0 :
			outerColor = null;
			break;
		case 1 :
			innerColor = null;
			break;
		case 2 :
			break;
		// Any other mode, for example 5, gives the theme's light primary outside and white inside.
		default :
			outerColor = getDefaultColor();
			innerColor = getFallbackColor();
			break;
		}
		
		return createSwatchIcon(outerColor, innerColor, 20);
	}
}
