package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Applies the menu entry chosen by its action command index.
 */
final class MenuItemListener implements ActionListener {
    private AnnotationToolbar menu;

    /**
     * Creates the listener.
     *
     * @param	menu the owning toolbar
     */
    MenuItemListener(AnnotationToolbar menu) {
        this.menu = menu;
    }

    /**
     * Sets the sort type or the sort qualifier depending on the index.
     *
     * @param	ae the action event
     */
    @Override
    public final void actionPerformed(ActionEvent ae) {
        int index;
        String actionCommand = ((JMenuItem) ae.getSource()).getActionCommand();
        // The action command must be a decimal index; any other text throws NumberFormatException.
        index = new Integer(actionCommand);
        // Indexes below the sort label count pick a sort type, higher ones a date qualifier. With
        // three sort labels, command "4" selects date sort index 1.
        if (index < menu.sortLabels.length) {
            menu.setSortIndex(index);
            // Navigation is redone with the new sort only while the next button is enabled.
            if (menu.nextButton.isEnabled()) {
                menu.navigateAnnotation(menu.sortIndex, false);
            }
        } else {
            menu.setDateSortIndex(index - menu.sortLabels.length);
        }
    }
}
