package com.valvonex.bitmapview.client;

import java.awt.Font;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalTheme;

/**
 * The viewer's metal theme: its colours and fonts.
 */
public final class Theme extends MetalTheme
{
    private static boolean customFont = true;
    private static final String dialogFontName = "Dialog";
    private static final String customFontName = "Trebuchet MS";

    private static final ColorUIResource highlightBlue = new ColorUIResource(181, 190, 206);
    private static final ColorUIResource paleGray = new ColorUIResource(247, 247, 247);
    private static final ColorUIResource windowGray = new ColorUIResource(231, 232, 237);
    private static final ColorUIResource darkSlate = new ColorUIResource(82, 93, 107);
    private static final ColorUIResource darkText = new ColorUIResource(57, 73, 82);
    private static final ColorUIResource midBlue = new ColorUIResource(140, 154, 179);
    private static final ColorUIResource darkBlue = new ColorUIResource(111, 123, 143);
    private static final ColorUIResource yellowHighlight = new ColorUIResource(255, 255, 100);
    private static final ColorUIResource white = new ColorUIResource(255, 255, 255);

    public Theme(boolean customFont)
    {
        configure(customFont);
    }

    /**
     * Chooses between the viewer's own font and the dialog font.
     */
    public final void configure(boolean customFont)
    {
        Theme.customFont = customFont;
        controlFont = null;
        systemFont = null;
        userFont = null;
        subFont = null;
    }

    public static ColorUIResource getBorderColor() { return midBlue; }
    public static ColorUIResource getDisabledColor() { return midBlue; }
    public static ColorUIResource getDefaultColor() { return highlightBlue; }
    public static ColorUIResource getFallbackFillColor() { return paleGray; }
    public static ColorUIResource getOutlineColor() { return highlightBlue; }
    public static ColorUIResource getButtonPressedColor() { return darkSlate; }
    public static ColorUIResource getButtonRolloverColor() { return midBlue; }
    public static ColorUIResource getButtonSelectedColor() { return darkBlue; }
    public static ColorUIResource getButtonDefaultColor() { return highlightBlue; }
    public static ColorUIResource getButtonFocusColor() { return darkText; }
    public static ColorUIResource getScrollBarBackground() { return windowGray; }
    public static ColorUIResource getThumbColor() { return paleGray; }
    public static ColorUIResource getThumbBorderColor() { return darkSlate; }
    public static ColorUIResource getToggleSelectColor() { return windowGray; }
    public static ColorUIResource getToolTipBackground() { return yellowHighlight; }
    public static ColorUIResource getDefaultHeaderColor() { return highlightBlue; }
    public static ColorUIResource getDisabledBackground() { return paleGray; }
    public static ColorUIResource getAccentColor() { return highlightBlue; }
    public static ColorUIResource getTitleBarColor() { return highlightBlue; }
    public static ColorUIResource getViewportBackground() { return paleGray; }
    public static ColorUIResource panelColor() { return windowGray; }
    static ColorUIResource getFrameColor() { return midBlue; }
    static ColorUIResource getSeparatorColor() { return highlightBlue; }
    static ColorUIResource getWindowColor() { return windowGray; }

    private static String fontName()
    {
        return customFont ? customFontName : dialogFontName;
    }

    public static FontUIResource getFont() { return new FontUIResource(fontName(), Font.PLAIN, 11); }
    public static FontUIResource getLabelFont() { return getFont(); }
    public static FontUIResource getPopupFont() { return getFont(); }
    public static FontUIResource getReadoutFont() { return getFont(); }
    public static FontUIResource getTitleFont() { return new FontUIResource(fontName(), Font.BOLD, 12); }
    static FontUIResource getItalicFont() { return new FontUIResource(fontName(), Font.ITALIC, 11); }

    public final String getName() { return "PPMetal"; }

    public final ColorUIResource getWindowBackground() { return windowGray; }
    public final ColorUIResource getControlInfo() { return darkSlate; }
    public final ColorUIResource getControlHighlight() { return paleGray; }
    public final ColorUIResource getFocusColor() { return paleGray; }
    public final ColorUIResource getSystemTextColor() { return darkSlate; }
    public final ColorUIResource getInactiveSystemTextColor() { return midBlue; }
    public final ColorUIResource getControlTextColor() { return darkText; }
    public final ColorUIResource getInactiveControlTextColor() { return midBlue; }
    public final ColorUIResource getUserTextColor() { return darkText; }
    public final ColorUIResource getTextHighlightColor() { return highlightBlue; }
    public final ColorUIResource getHighlightedTextColor() { return darkText; }

    protected final ColorUIResource getPrimary1() { return darkSlate; }
    protected final ColorUIResource getPrimary2() { return midBlue; }
    protected final ColorUIResource getPrimary3() { return highlightBlue; }
    protected final ColorUIResource getSecondary1() { return darkSlate; }
    protected final ColorUIResource getSecondary2() { return windowGray; }
    protected final ColorUIResource getSecondary3() { return paleGray; }
    protected final ColorUIResource getWhite() { return white; }

    public final ColorUIResource getMenuBackground() { return getSecondary2(); }
    public final ColorUIResource getMenuForeground() { return darkText; }
    public final ColorUIResource getMenuSelectedBackground() { return getPrimary2(); }
    public final ColorUIResource getMenuSelectedForeground() { return darkText; }
    public final ColorUIResource getMenuDisabledForeground() { return getSecondary1(); }

    private FontUIResource controlFont;
    public final FontUIResource getControlTextFont()
    {
        if (controlFont == null)
        {
            controlFont = createFont("swing.plaf.metal.controlFont", Font.BOLD, 11, 11);
        }
        return controlFont;
    }

    private FontUIResource systemFont;
    public final FontUIResource getSystemTextFont()
    {
        if (systemFont == null)
        {
            systemFont = createFont("swing.plaf.metal.systemFont", Font.PLAIN, 11, 11);
        }
        return systemFont;
    }

    private FontUIResource userFont;
    public final FontUIResource getUserTextFont()
    {
        if (userFont == null)
        {
            userFont = createFont("swing.plaf.metal.userFont", Font.PLAIN, 12, 11);
        }
        return userFont;
    }

    public final FontUIResource getMenuTextFont() { return getControlTextFont(); }
    public final FontUIResource getWindowTitleFont() { return getControlTextFont(); }

    private FontUIResource subFont;
    public final FontUIResource getSubTextFont()
    {
        if (subFont == null)
        {
            subFont = createFont("swing.plaf.metal.smallFont", Font.PLAIN, 10, 10);
        }
        return subFont;
    }

    private static FontUIResource createFont(String property, int dialogStyle, int dialogSize, int size)
    {
        try
        {
            if (customFont)
            {
                return new FontUIResource(new Font(customFontName, Font.PLAIN, size));
            }
            return new FontUIResource(lookupFont(property, new Font(dialogFontName, dialogStyle, dialogSize)));
        }
        catch (Exception e)
        {
            return new FontUIResource(dialogFontName, Font.PLAIN, size);
        }
    }

    private static Font lookupFont(final String name, final Font fallback)
    {
        return (Font) AccessController.doPrivileged(new PrivilegedAction() {
            public final Object run() {
                return Font.getFont(name, fallback);
            }
        });
    }
}
