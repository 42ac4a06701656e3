/*
 * Renders entries of the header panel's file list. Image sources show their toString text and
 * their own tooltip, and plain strings show themselves as text and tooltip. Any other value keeps
 * whatever the default renderer set.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import com.valvonex.core.TextNode;

final class TrackListCellRenderer extends DefaultListCellRenderer {

	private FileHeaderPanel owner;

	TrackListCellRenderer(final FileHeaderPanel parent) {
		super();
		owner = parent;
	}

	/**
	 * Shows image sources by name; the default source is shown in bold
	 * in the closed combo box unless the theme is dark.
	 */
	@Override
	public final Component getListCellRendererComponent(final JList list,
		final Object value, final int index, final boolean isSelected,
		final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected,
			cellHasFocus);
		if (value instanceof ImageSource) {
			final ImageSource source = (ImageSource) value;
			String text = source.toString();
			// An empty name is replaced with one space, so the cell still has text to lay out.
			if (text.length() == 0) {
				text = " ";
			}
			// Index -1 is the closed combo box's display area. There, a source with a difference
			// file is shown in bold, using escaped HTML, unless the canvas background is dark.
			if (index == -1) {
				if (source.hasDiffFile() && !ComponentUtils
						.isDark(owner.canvas.getBackgroundColor())) {
					text = "<html><b>"
							+ TextNode.escapeKeepSpaces(text, true)
							+ "</b></html>";
				}
			}
			setText(text);
			setToolTipText(source.getTooltip());
		} else if (value instanceof String) {
			final String item = ((String) value).toString();
			setText(item);
			setToolTipText(item);
		}
		return this;
	}

}
