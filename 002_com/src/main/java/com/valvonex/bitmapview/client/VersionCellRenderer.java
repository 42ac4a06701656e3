/*
 * Renders DocumentPage entries in the file combo with one reused opaque label, coloured by
 * selection and given the page's full label as text and tooltip. Other values leave the label as
 * it was last set.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

final class VersionCellRenderer extends JLabel implements ListCellRenderer
{
	private DocumentToolbar owner;

	public VersionCellRenderer(DocumentToolbar parent)
	{
		owner = parent;
		setOpaque(true);
		setHorizontalAlignment(LEFT);
	}


	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		if (value instanceof DocumentPage)
		{
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			DocumentPage page = (DocumentPage)value;
			// Index -1 is the closed combo's own display, which gets the same true flag that
			// refresh() uses.
			String name = page.getFullLabel(index == -1, owner.viewer.getToolMode(), owner.viewer.getViewState().viewMode);

			// HTML text is left as it is, since a leading space would stop Swing from treating it
			// as HTML; plain text gets one space of padding.
			if ( name.startsWith("<html>"))
			{
				setVerticalAlignment(SwingConstants.CENTER);
			}
			else
			{
				setVerticalAlignment(SwingConstants.CENTER);
				name = ' ' + name;
			}

			setFont(list.getFont());
			setText(name);
			setToolTipText(name);
		}

		return this;
	}
}
