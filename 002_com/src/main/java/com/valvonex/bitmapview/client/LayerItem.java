package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.plaf.ColorUIResource;

import com.valvonex.core.Messages;

public class LayerItem 
{
	public static Color getDefaultColor()
	{
		return Theme.getDefaultColor();
	}

	public static Color getBackgroundColor()
	{
		return Color.white;
	}
	
	public static ImageIcon createSwatchIcon(Color fill, Color stroke, int side)
	{
		// The image is always 20×20, and TYPE_3BYTE_BGR has no alpha. A null colour is therefore
		// painted with the fallback fill colour instead of being transparent.
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = image.getGraphics();
		
		// Fill background for alpha legend visuals
		
		ColorUIResource defaultColor = Theme.getFallbackFillColor();
		ColorUIResource outlineColor = Theme.getOutlineColor();
		
		g.setColor(fill == null ? defaultColor : fill);
		g.fillRect(0, 0, 20, 20);
		
		// Draw outline for fill color if not transparent
		if (fill != null)
		{
			g.setColor(outlineColor);
			// drawRect covers width+1 pixels, so 19 gives the full 20 px border, from pixel 0 to
			// 19.
			g.drawRect(0, 0, 19, 19);
		}
		
		// Now draw stroke color
		g.setColor(stroke == null ? defaultColor : stroke);
		// The inner 10 px square starts at 5, leaving a 5 px margin on every side of the 20 px
		// image.
		g.fillRect(5, 5, 10, 10);

		// Draw outline for stroke color if not transparent
		if (stroke != null)
		{
			g.setColor(outlineColor);
			// Pixels 5 to 14 match the inner square filled above.
			g.drawRect(5, 5, 9, 9);
		}

		g.dispose();
		
		return new ImageIcon(image);
	}
	
	public static ImageIcon createSwatchIcon(Color fill, Color stroke)
	{
		return createSwatchIcon(fill, stroke, 20);
	}
	
	public static ImageIcon createModeIcon (int renderMode, Color fill, Color stroke)
	{
		// 1 shows fill only, 0 stroke only, and 2 both as given. Any other value replaces both
		// arguments with the default colour and white.
		switch (renderMode)
		{
			case 1:
			{
				// Viewing as fill mode
				stroke = null;
				break;
			}
			case 0:
			{
				// Viewing as stroked mode
				fill = null;
				break;
			}
			case 2:
			{
				// Viewing as transparent stroke and fill 
				break;
			}
			default:
			{
				// Default colors
				fill = Theme.getDefaultColor();
				stroke = Color.white; 
				break;
			}
		}

		return createSwatchIcon(fill, stroke, 20);
	}

	/**
	 * Display name of the layer
	 */
	public String name;
	
	public String description;


    public String tooltip;

    public boolean enabled;

    public String iconName;
    
    public String altText;
    
    public int index;
    
    public LayerItem()
    {
    	
    }
	/**
	 * Alternative constructor
	 */
	public LayerItem(String n, String d, String t)
	{
		name = n;
		description = d;
		tooltip = t;
		enabled = false;
		iconName = null;
		altText = null;
		// index -1 here, while the no-argument constructor leaves it at 0.
		index = -1;
	}
	
	public LayerItem(LayerItem item)
	{
		this();
		copyFrom(item);
	}
	
	public void copyFrom(LayerItem item)
	{
		name = item.name;
		description = item.description;
		tooltip = item.tooltip;
		enabled = item.enabled;
		iconName = item.iconName;
		altText = item.altText;
		index = item.index;
	}
	
	@Override
	public String toString()
	{
		return getLabel();
	}
	
	/*
	 * Pretty printable value for UI representation 
	 */
	public String getLabel()
	{
		return name;
	}
	
	/*
	 * Pretty printable value for UI representation 
	 */
	public String getDescription()
	{
		return (description == null ? "" : description);
	}
	
	/*
	 * Pretty printable value for UI representation 
	 */
	public String getTooltip()
	{
		return (tooltip == null ? "" : tooltip);
	}

	
	/*
	 * Mode lookup
	 */
	public static String lookupLabel(String value) 
	{
		// A null value throws a NullPointerException, and an empty value is returned unchanged.
		if (!value.isEmpty())
		{
			// Localize the value
			String key = new StringBuilder("LayersPST.").append(value.toUpperCase()).toString();
			// Example: "fill" becomes the key "LayersPST.FILL". A result equal to the key counts
			// as no binding, and the original value is returned.
			String result = Messages.getMessage(key);
			
			if (!result.equals(key))
			{
				// Found a message binding, set result
				value = result;
			}
		}
		
		return value;
	}
}
