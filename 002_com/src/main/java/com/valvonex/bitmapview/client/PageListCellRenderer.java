/*
 * Renders page combo entries from each page's label and icon.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

final class PageListCellRenderer
extends DefaultListCellRenderer
{
	private PageListView view;

	PageListCellRenderer(PageListView view) {
	}

    @Override
    public final Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {

        super.getListCellRendererComponent(
            list, value, index,
            isSelected, cellHasFocus
        );

        // Values that are neither ImageSource nor String keep the default text and icon from
        // super.
        if (value instanceof ImageSource) {
            ImageSource image = (ImageSource)value;
            Icon icon = null;
            String name = image.getLabel();
            // Index -1 is the closed combo display, where the text is cut one character before the
            // last '('. For example, 'Page 3 (scan)' becomes 'Page 3'. A '(' at position 0 is left
            // alone.
            if (index == -1) {
                // the closed combo box drops the trailing parenthesised part
                if (name.lastIndexOf("(") > 0) {
                    name = name.substring(0, name.lastIndexOf("(")-1);
                }
            }
            setText(name);

            // Falls back to the annotation icon when the page has no document icon.
            if ((icon = image.getDocIconOrNull()) == null) {
                icon = image.getAnnotationIcon();
            }
            setIcon(icon);
        } else if (value instanceof String) {
            setText((String)value);
            setIcon(null);
        }
        return this;
    }
}
