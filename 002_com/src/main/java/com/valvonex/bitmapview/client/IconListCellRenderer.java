package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws list cell with an icon
 */
final class IconListCellRenderer implements ListCellRenderer
{
	// Fields
	private JLabel label = new JLabel();
	/**
	 * One label is reused for every cell, so each call overwrites its text and icon before
	 * returning it.
	 */
	private ApprovalPanel owner;

	/**
	 * Create cell renderer
	 */
	IconListCellRenderer(ApprovalPanel panel)
	{
	}

	/**
	 * Retrieve the component that should be used for each cell in the combo box
	 *
	 * Return value: Label component
	 */
	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index,
		boolean isSelected, boolean cellHasFocus)
	{
		// The value must not be null, since toString is called on it before any type check.
		label.setText(value.toString());
		if (value instanceof KeyValueItem)
		{
			KeyValueItem item = (KeyValueItem)value;
			label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			// The item key picks the icon; non-key values get the icon for a null key.
			label.setIcon(DocumentPage.loadIconLarge(item.key, this));
		}
		else
		{
			label.setIcon(DocumentPage.loadIconLarge(null, this));
		}
		return label;
	}
}
