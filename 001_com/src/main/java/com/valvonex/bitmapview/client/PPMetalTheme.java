/*
 * Supplies a Swing Metal theme: a fixed palette of ColorUIResource constants is exposed through
 * static getters, and the MetalTheme overrides map the primary, secondary, text and menu roles
 * onto those constants. Fonts depend on a static flag set by the constructor. When the flag is
 * true, fonts use the Trebuchet MS family name. Otherwise the instance fonts are read from
 * swing.plaf.metal.* system properties through a privileged lookup, with Dialog fallbacks. Each
 * instance font is built on its first request and cached in a field, so the flag is read at that
 * moment rather than at construction.
 */
package com.valvonex.bitmapview.client;

import java.awt.Font;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalTheme;

/**
 * This class implements a "colorful" metal theme.
 */

public final class PPMetalTheme extends MetalTheme
{
    /**
     * Static, so it is shared by every theme instance and by the static font factories; the most
     * recent constructor call decides it for all of them.
     */
    private static boolean useTrebuchetFont = true;
    private static String dialogFontName = "Dialog";
    private static String primaryFontName = "Trebuchet MS";

    private static final ColorUIResource highlightBlue = new ColorUIResource(181, 190, 206);
    private static final ColorUIResource paleGray = new ColorUIResource(247, 247, 247);
    private static final ColorUIResource windowGray = new ColorUIResource(231, 232, 237);
    private static final ColorUIResource darkSlate = new ColorUIResource(82, 93, 107);
    private static final ColorUIResource darkText = new ColorUIResource(57, 73, 82);
    private static final ColorUIResource slateGray = new ColorUIResource(82, 93, 107);
    private static ColorUIResource unsetColorZero = new ColorUIResource(140, 154, 179);
    private static final ColorUIResource midBlue = new ColorUIResource(140, 154, 179);
    private static final ColorUIResource darkBlue = new ColorUIResource(111, 123, 143);
    private static final ColorUIResource yellowHighlight = new ColorUIResource(255,255,100);
    private static ColorUIResource unsetColorOne = new ColorUIResource(255, 0, 0);
    private static ColorUIResource unsetColorTwo = new ColorUIResource(0, 255, 0);
    private static ColorUIResource unsetColorThree = new ColorUIResource(0, 0, 255);
    private static ColorUIResource unsetColorFour = new ColorUIResource(0, 255, 255);
    private static ColorUIResource unsetColorFive = new ColorUIResource(255, 0, 255);
    private static ColorUIResource unsetColorSix = new ColorUIResource(255, 255, 0);
    private static ColorUIResource unsetColorSeven = new ColorUIResource(128, 0, 0);
    private static ColorUIResource unsetColorEight = new ColorUIResource(0, 128, 0);
    private static final ColorUIResource navyBlue = new ColorUIResource(0, 0, 128);

    /**
     * Static accessors let other classes reuse the palette without a theme instance; several names
     * share one constant, e.g. getPaleGray, getFrameGray, getFieldGray and the private
     * getLightGray all return paleGray (247,247,247).
     */
    public static ColorUIResource getPrimaryLight() { return highlightBlue; }
    public static ColorUIResource getMidBlue() { return midBlue; }

    private static ColorUIResource getLightGray() { return paleGray; }
    public static ColorUIResource getDarkText() { return darkText; }
    public static ColorUIResource getPaleGray() { return paleGray; }
    public static ColorUIResource getSlateGray() { return slateGray; }
    public static ColorUIResource getFrameGray() { return paleGray; }
    private static ColorUIResource getHighlightBlue() { return highlightBlue; }
    public static ColorUIResource getMenuDarkText() { return darkText; }
    public static ColorUIResource getDarkAccent() { return darkText; }
    private static ColorUIResource getDarkSlate() { return darkSlate; }
    public static ColorUIResource getDarkBlue() { return darkBlue; }
    public static ColorUIResource getLightBlue() { return highlightBlue; }
    public static ColorUIResource getWindowGray() { return windowGray; }
    private static ColorUIResource getBackgroundGray() { return windowGray; }
    public static ColorUIResource getSurfaceGray() { return windowGray; }
    public static ColorUIResource getYellowHighlight() { return yellowHighlight; }
    public static ColorUIResource getFieldGray() { return paleGray; }
    /**
     * Static font factories for callers outside the theme; the family follows the current static
     * flag, sizes are 11 pt plain, 12 pt bold and 11 pt italic, and each call returns a new
     * FontUIResource.
     */
    public static FontUIResource createPlainFont()
    {
        return new FontUIResource(useTrebuchetFont? primaryFontName : dialogFontName, Font.PLAIN, 11);
    }
    public static FontUIResource createBoldFont()
    {
        return new FontUIResource(useTrebuchetFont? primaryFontName : dialogFontName, Font.BOLD, 12);
    }
    public static FontUIResource createItalicFont()
    {
        return new FontUIResource(useTrebuchetFont? primaryFontName : dialogFontName, Font.ITALIC, 11);
    }

    /**
     * MetalTheme hooks for text and control colors; because ColorUIResource is a UIResource, Swing
     * replaces these values on a look-and-feel switch but keeps colors an application set
     * explicitly on a component.
     */
    public final ColorUIResource getWindowBackground() { return getWindowGray(); }
    public final ColorUIResource getControlInfo() { return getSlateGray(); }
    public final ColorUIResource getControlHighlight() { return getPaleGray(); }
    public final ColorUIResource getFocusColor() { return getPaleGray(); }
    public final ColorUIResource getSystemTextColor() { return getDarkSlate(); }
    public final ColorUIResource getInactiveSystemTextColor() { return getMidBlue(); }
    public final ColorUIResource getControlTextColor() { return getDarkText(); }
    public final ColorUIResource getInactiveControlTextColor() { return getMidBlue(); }
    public final ColorUIResource getUserTextColor() { return getDarkText(); }
    public final ColorUIResource getTextHighlightColor() { return getHighlightBlue(); }
    public final ColorUIResource getHighlightedTextColor() { return getDarkText(); }

    public final String getName() { return "PPMetal"; }

    /**
     * Sets only the shared font flag; the color fields below are instance initialisers that run
     * before this body and do not depend on it.
     */
    public PPMetalTheme(boolean trebuchet)
    {
        useTrebuchetFont = trebuchet;
    }

    /**
     * Each primary and secondary color is captured once per instance from the palette;
     * MetalLookAndFeel derives many component colors from getPrimary1-3 and getSecondary1-3, so
     * changing these fields recolors much of the UI.
     */
    private final ColorUIResource menuTextColor = getMenuDarkText();
    private ColorUIResource getMenuText() { return menuTextColor; }

    private final ColorUIResource primary1Color = getDarkSlate();
    protected final ColorUIResource getPrimary1() { return primary1Color; }

    private final ColorUIResource primary2Color = getMidBlue();
    protected final ColorUIResource getPrimary2() { return primary2Color; }

    private final ColorUIResource primary3Color = getHighlightBlue();
    protected final ColorUIResource getPrimary3() { return primary3Color; }

    private final ColorUIResource secondaryTextColor = getDarkText();
    private ColorUIResource getSecondaryText() { return secondaryTextColor; }

    private final ColorUIResource secondary1Color = getDarkSlate();
    protected final ColorUIResource getSecondary1() { return secondary1Color; }

    private final ColorUIResource secondary2Color = getWindowGray();
    protected final ColorUIResource getSecondary2() { return secondary2Color; }

    private final ColorUIResource secondary3Color = getPaleGray();
    protected final ColorUIResource getSecondary3() { return secondary3Color; }

    private final ColorUIResource inactiveAccentColor = navyBlue;
    private ColorUIResource getInactiveAccent() { return inactiveAccentColor; }

    /**
     * Built on first request and then reused, so later flag changes do not affect an instance that
     * has already created it; the non-Trebuchet default is Dialog bold 11, while the catch path
     * falls back to plain 11.
     */
    private FontUIResource controlFont;
    public final FontUIResource getControlTextFont() {
        if (controlFont == null) {
            try {
                if (useTrebuchetFont)
                    controlFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
                else {
                    // Font.getFont decodes the swing.plaf.metal.controlFont system property if it
                    // is set and returns the Dialog default otherwise.
                    Object font = lookupFont("swing.plaf.metal.controlFont", new Font("Dialog", Font.BOLD, 11));
                    controlFont = new FontUIResource((Font)font);
                }
            }
            catch (Exception e) { controlFont = new FontUIResource(dialogFontName, Font.PLAIN, 11); }
        }
        return controlFont;
    }

    private FontUIResource systemFont;
    public final FontUIResource getSystemTextFont() {
        if (systemFont == null) {
            try {
                if (useTrebuchetFont)
                    systemFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
                else {
                    Object font = lookupFont("swing.plaf.metal.systemFont", new Font("Dialog", Font.PLAIN, 11));
                    systemFont = new FontUIResource((Font)font);
                }
            }
            catch (Exception e) { systemFont = new FontUIResource(dialogFontName, Font.PLAIN, 11); }
        }
        return systemFont;
    }

    /**
     * Unlike the other lazily built fonts, the non-Trebuchet default here is 12 pt, while both the
     * Trebuchet branch and the catch fallback use 11 pt.
     */
    private FontUIResource userFont;
    public final FontUIResource getUserTextFont() {
        if (userFont == null) {
            try {
                if (useTrebuchetFont)
                    userFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 11));
                else
                {
                    Object font = lookupFont("swing.plaf.metal.userFont", new Font("Dialog", Font.PLAIN, 12));
                    userFont = new FontUIResource((Font)font);
                }
            }
            catch (Exception e) { userFont = new FontUIResource(dialogFontName, Font.PLAIN, 11); }
        }
        return userFont;
    }

    /**
     * Menu and window title text reuse the cached control font object, so all three share one
     * FontUIResource instance per theme.
     */
    public final FontUIResource getMenuTextFont() {
        return getControlTextFont();
    }

    public final FontUIResource getWindowTitleFont() {
        return getControlTextFont();
    }

    /**
     * Smallest font, 10 pt in every branch including the exception fallback, read from the
     * swing.plaf.metal.smallFont property when the flag is false.
     */
    private FontUIResource subFont;
    public final FontUIResource getSubTextFont() {
        if (subFont == null)
        {
            try
            {
                if (useTrebuchetFont)
                    subFont = new FontUIResource(new Font(primaryFontName, Font.PLAIN, 10));
                else
                {
                    Object font = lookupFont("swing.plaf.metal.smallFont", new Font("Dialog", Font.PLAIN, 10));
                    subFont = new FontUIResource((Font)font);
                }
            }
            catch (Exception e) { subFont = new FontUIResource(dialogFontName, Font.PLAIN, 10); }
        }
        return subFont;
    }

    /**
     * Reads a font from a system property under AccessController.doPrivileged, so when a security
     * manager is installed the read is checked against this class's permissions rather than every
     * caller's; getFont returns the fallback when the property is absent.
     */
    private Font lookupFont(final String name, final Font fallback)
    {
        Object obj = AccessController.doPrivileged(new PrivilegedAction() {
            public final Object run() {
                return Font.getFont(name, fallback);
            }
        });
        return (Font)obj;
    }

    /**
     * @return a color for menu backgrounds.
     */

    public final ColorUIResource getMenuBackground()
    {
        // Menus use secondary2, which is windowGray (231,232,237), the same value as the window
        // background.
        return getSecondary2();
    }
    /**
     * @return a color for menu foregrounds.
     */

    public final ColorUIResource getMenuForeground()
    {
        // Reads the field directly instead of getMenuText, both giving darkText; the selected
        // foreground below uses the same color, so a selected item differs from a normal one only
        // in its background.
        return menuTextColor;
    }
    /**
     * @return a color for the background of a selected menu item
     * @return color PRIMARY2.
     */

    public final ColorUIResource getMenuSelectedBackground()
    {
        return getPrimary2();
    }
    /**
     * @return a foreground color for a selected menu item
     */

    public final ColorUIResource getMenuSelectedForeground()
    {
        return menuTextColor;
    }
    /**
     * @return a color for the foreground of a disabled menu item
     * @return color SECONDARY1.
     */

    public final ColorUIResource getMenuDisabledForeground()
    {
        // Resolves to darkSlate (82,93,107), the same RGB as slateGray, which is used for control
        // info.
        return getSecondary1();
    }

}
