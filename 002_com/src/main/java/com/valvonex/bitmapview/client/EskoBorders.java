/*
 * Creates shared border objects on first request and caches each in a static field, so later calls
 * return the same instance. Most are compounds with a painted border outside and one shared
 * BasicBorders.MarginBorder inside. Their insets are the painted border's insets plus the
 * component's margin. The dark outline border stands alone, and the toggle border uses a
 * ToggleMarginBorder as its inner part.
 */
package com.valvonex.bitmapview.client;

import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.basic.BasicBorders;

public final class EskoBorders {
    private static Border buttonBorder;
    private static Border contentBorder;
    private static Border darkOutlineBorder;
    private static Border plainBorder;
    private static Border raisedBorder;
    private static Border toggleBorder;
    private static Border menuBorder;
    /**
     * A single MarginBorder instance is shared as the inner part of the button, content, plain,
     * raised and menu compounds. It reads each component's own margin when asked, so sharing it is
     * possible.
     */
    private static BasicBorders.MarginBorder marginBorder;

    private static Border getButtonBorder() {
        if (buttonBorder == null) {
            Border border1 = new ButtonBorder();
            Border border2 = getMarginBorder();
            // Outer ButtonBorder, inner margin. For a button with text the insets are 5,8,5,8 plus
            // the button's margin on each side.
            buttonBorder = new BorderUIResource.CompoundBorderUIResource(border1, border2);
        }
        return buttonBorder;
    }

    private static Border getContentBorder() {
        if (contentBorder == null) {
            Border border1 = new ContentFrameBorder();
            Border border2 = getMarginBorder();
            contentBorder = new BorderUIResource.CompoundBorderUIResource(border1, border2);
        }
        return contentBorder;
    }

    private static Border getDarkOutlineBorder() {
        if (darkOutlineBorder == null) {
            darkOutlineBorder = new DarkOutlineBorder();
        }
        return darkOutlineBorder;
    }

    private static Border getPlainBorder() {
        if (plainBorder == null) {
            Border border1 = getMarginBorder();
            Border border2 = new PlainFrameBorder();
            // The frame border is passed first, so it stays outside the margin. This is the same
            // layering as the other compounds, even though the local variable names are swapped.
            plainBorder = new BorderUIResource.CompoundBorderUIResource(border2, border1);
        }
        return plainBorder;
    }

    private static Border getRaisedBorder() {
        if (raisedBorder == null) {
            Border border1 = getMarginBorder();
            Border border2 = new RaisedBorder();
            raisedBorder = new BorderUIResource.CompoundBorderUIResource(border2, border1);
        }
        return raisedBorder;
    }

    private static Border getToggleBorder() {
        if (toggleBorder == null) {
            Border border1 = new ButtonBorder();
            // Toggle buttons get their own margin border instead of the shared one, while keeping
            // the same painted ButtonBorder.
            Border border2 = new ToggleMarginBorder();
            toggleBorder = new BorderUIResource.CompoundBorderUIResource(border1, border2);
        }
        return toggleBorder;
    }

    private static Border getMarginBorder() {
        if (marginBorder == null) {
            marginBorder = new BasicBorders.MarginBorder();
        }
        return marginBorder;
    }

    private static Border getMenuBorder() {
        if (menuBorder == null) {
            Border border1 = new MenuBorder();
            Border border2 = getMarginBorder();
            menuBorder = new BorderUIResource.CompoundBorderUIResource(border1, border2);
        }
        return menuBorder;
    }

    public EskoBorders() {
        super();
    }
}
