package com.valvonex.bitmapview.client;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * The fonts and colours of the viewer's panels, taken from the theme.
 */
public final class FontCatalog
{
    private FontCatalog()
    {
    }

    public static FontUIResource getFont() { return Theme.getTitleFont(); }
    public static FontUIResource getTitleFont() { return Theme.getTitleFont(); }
    public static FontUIResource labelFont() { return Theme.getFont(); }
    public static FontUIResource swatchFont() { return Theme.getItalicFont(); }

    public static ColorUIResource getColor() { return Theme.getAccentColor(); }
    public static ColorUIResource getPanelColor() { return Theme.getAccentColor(); }
    public static ColorUIResource getTitleBackground() { return Theme.getAccentColor(); }
    public static ColorUIResource backgroundColor() { return Theme.getAccentColor(); }
    public static ColorUIResource getBarColor() { return Theme.getAccentColor(); }
    public static ColorUIResource getBorderColor() { return Theme.getThumbBorderColor(); }
    public static ColorUIResource getFrameColor() { return Theme.getFrameColor(); }
    public static ColorUIResource getSeparatorColor() { return Theme.getSeparatorColor(); }
    public static ColorUIResource getPanelBackground() { return Theme.getWindowColor(); }

    /** The default background of the view window. */
    public static ColorUIResource getWindowBackground() { return Theme.getDefaultColor(); }
    public static ColorUIResource background() { return Theme.getDefaultColor(); }
    public static ColorUIResource defaultColor() { return Theme.getDefaultColor(); }
}
