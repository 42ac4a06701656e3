/*
 * Routes key events through a subclass by registering a dispatcher with the current focus manager,
 * so handleKeyEvent sees them before normal delivery, and offers static checks on what kind of
 * component holds focus. The dispatcher is registered from the constructor and stays active until
 * uninstall is called.
 */
package com.valvonex.libndy;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public abstract class KeyboardHandler {
    public abstract boolean handleKeyEvent(KeyEvent e);

    public KeyboardHandler() {
        installDispatcher();
    }

    KeyEventDispatcher dispatcher = null;

    private void installDispatcher() {
        if (dispatcher == null) {
            dispatcher = new KeyEventDispatcher() {
                public final boolean dispatchKeyEvent(KeyEvent e) {
                    // Returning true from handleKeyEvent ends dispatching, so no later dispatcher
                    // or the focused component sees the event.
                    return handleKeyEvent(e);
                }
            };
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
        }
    }

    /**
     * Calling it again after removal does nothing, because dispatcher is cleared.
     */
    public final void uninstall() {
        if (dispatcher != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
            dispatcher = null;
        }
    }

    /**
     * True only for multi-line text areas and editor panes, not single-line fields; false when the
     * focus owner is null.
     */
    public static boolean isTextAreaFocused() {
        final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        if (!(c instanceof JTextArea)
                && !(c instanceof JEditorPane))
            return false;
        return true;
    }

    public static boolean isTextComponentFocused() {
        final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        if (c instanceof JTextComponent)
            return true;
        return false;
    }

    /**
     * Covers lists, popup menus, combo boxes and combo box editors; the editor case matches only
     * when the focus owner itself implements ComboBoxEditor.
     */
    public static boolean isListLikeFocused() {
        final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        if (!(c instanceof JList)
                && !(c instanceof JPopupMenu)
                && !(c instanceof JComboBox)
                && !(c instanceof ComboBoxEditor)
                )
            return false;
        return true;
    }
}
