/*
 * Supplies a look and feel built on Metal. The constructor installs a Theme as Metal's current
 * theme, and getDefaults builds a fresh UIDefaults table on every call. The table is filled in
 * Metal's order: class defaults, then system colors, then component defaults. The scroll bar and
 * split pane UI class names go in before the component defaults. Borders, icons, split-pane
 * colors, key bindings and the tooltip background go in after, so they replace the values Metal
 * just set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

public final class EskoLookAndFeel extends MetalLookAndFeel {
    private Theme theme = null;
    public EskoLookAndFeel(boolean defaultThemeSet) {
        if (theme == null) {
            theme = new Theme(defaultThemeSet);
        } else {
            theme.configure(defaultThemeSet);
        }
        // setCurrentTheme is static in MetalLookAndFeel. The theme becomes the one that static
        // color getters such as getControlDarkShadow, used by the borders, read from.
        this.setCurrentTheme(theme);
    }

    public final javax.swing.UIDefaults getDefaults() {
        UIDefaults uidDef = new UIDefaults();
        this.initClassDefaults(uidDef);
        this.initSystemColorDefaults(uidDef);
        {
            // UI class entries are fully qualified class names, which Swing loads by name when it
            // creates a component's UI delegate.
            final String mbkPREF = "com.valvonex.bitmapview.client.";
            uidDef.put("ScrollBarUI", mbkPREF + "PPScrollBarUI");
            uidDef.put("SplitPaneUI", mbkPREF + "PPSplitPaneUI");
        }
        this.initComponentDefaults(uidDef);
        {
            // One ButtonBorder serves both button kinds. It keeps no per-component state and reads
            // the button's model on each paint.
            final ButtonBorder mbkBB = new ButtonBorder();
            uidDef.put("Button.border", mbkBB);
            uidDef.put("ToggleButton.border", mbkBB);
            uidDef.put("TitledBorder.border", BorderFactory.createLineBorder(Theme.getBorderColor()));
            uidDef.put("InternalFrame.border", new InternalFrameBorder());
            uidDef.put("InternalFrame.closeIcon", EskoLookAndFeel.createIcon(16));
        }
        // makeIcon loads the image lazily, resolving the path against this class's package.
        uidDef.put("OptionPane.errorIcon", makeIcon(getClass(), "images/Error.gif"));
        uidDef.put("OptionPane.informationIcon", makeIcon(getClass(), "images/Inform.gif"));
        uidDef.put("OptionPane.warningIcon", makeIcon(getClass(), "images/Warn.gif"));
        uidDef.put("OptionPane.questionIcon", makeIcon(getClass(), "images/Question.gif"));
        uidDef.put("SplitPane.background", theme.getControlHighlight());
        uidDef.put("SplitPane.highlight", theme.getControlHighlight());
        uidDef.put("SplitPane.darkShadow", theme.getControlHighlight());
        // Entries alternate keystroke and action name. Arrow and keypad arrow keys move the
        // divider, HOME and END jump to its limits, F12 starts a keyboard resize and F11 toggles
        // focus.
        uidDef.put("SplitPane.ancestorInputMap", new UIDefaults.LazyInputMap(new Object[]{"UP", "negativeIncrement", "DOWN", "positiveIncrement", "LEFT", "negativeIncrement", "RIGHT", "positiveIncrement", "KP_UP", "negativeIncrement", "KP_DOWN", "positiveIncrement", "KP_LEFT", "negativeIncrement", "KP_RIGHT", "positiveIncrement", "HOME", "selectMin", "END", "selectMax", "F12", "startResize",
                "F11", "toggleFocus"}));
        uidDef.put("ToolTip.background", Theme.getToolTipBackground());
        return uidDef;
    }

    public final String getDescription() {
        return "Acme Viewer Look And Feel by AcmeGraphics (c) 2006-2010 AcmeGraphics";
    }

    public final String getID() {
        return super.getID();
    }

    public final String getName() {
        return "Acme Viewer Look And Feel";
    }

    public final boolean isNativeLookAndFeel() {
        return false;
    }

    /**
     * Returning true lets UIManager install this look and feel on any platform.
     */
    public final boolean isSupportedLookAndFeel() {
        return true;
    }

    private static Icon createIcon(int iconSize) {
        return new CloseIcon(16);
    }
}
