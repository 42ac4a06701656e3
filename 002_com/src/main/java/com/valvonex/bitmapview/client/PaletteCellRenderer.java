package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.valvonex.core.Messages;

/**
 * Renders a palette entry with its color swatch, its state and a tooltip
 * comparing it with the stored palette entry.
 */
final class PaletteCellRenderer extends ColorCellRenderer implements ListCellRenderer {
	private PaletteUpdateDialog dialog;

	/**
	 * Create new palette cell renderer.
	 */
	PaletteCellRenderer(PaletteUpdateDialog dialog) {
		super(false);
		this.dialog = dialog;
	}

	/**
	 * Configure the renderer.
	 */
	@Override
	public final Component getListCellRendererComponent(JList list, Object val,
			int idx, boolean selected, boolean focus) {
		if (val == null) return emptyComponent;
		BaseChannel t = (BaseChannel)val;

		// Use selection colors if selected
		if (selected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// Create icon and label
		ImageIcon icon = createSwatchIcon(t.color);
		String n = t.displayName();
		setIcon(icon);
		BaseChannel tc = null;
		if (dialog.paletteSink != null)
			tc = dialog.paletteSink.getEntry(n);
		String label = null;
		if (tc != null) {
			label = n + "  (" + Messages.getMessage("PaletteItemChanged") + ")";
		} else {
			label = n + "  (" + Messages.getMessage("PaletteItemNew") + ")";
		}
		setText(label);
		setFont(list.getFont());
		String s = "(" + t.color.getRed() + ", " + t.color.getGreen() + ", " + t.color.getBlue() + ")" +
				(t.opaque ? " " + Messages.getMessage("Opaque") : "");
		if (tc != null) {
			s = "<html>&nbsp;" + t.displayName() + "<br>&nbsp;&nbsp;File: " + s + "<br>&nbsp;&nbsp;Palette: " +
					"(" + tc.color.getRed() + ", " + tc.color.getGreen() + ", " + tc.color.getBlue() + ")" +
					(tc.opaque ? " " + Messages.getMessage("Opaque") : "") + "</html>";
		} else {
			s = t.displayName() + " " + s;
		}
		setToolTipText(s);
		return this;
	}
}
