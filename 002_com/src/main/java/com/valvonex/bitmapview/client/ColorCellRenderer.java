/*
 * Renders list cells as a label with a color swatch icon. Channel values show a swatch, a label
 * and a tooltip; ColorChannel values build these from their own label and HTML tooltip methods.
 * Other values show their toString text with no icon, and null values get a separate component.
 * The same label instance is reconfigured and returned for every non-null cell.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

class ColorCellRenderer extends JLabel implements ListCellRenderer {
	private boolean showDetails;
	private boolean boldHtml;
	/**
	 * Returned for null entries in place of this label, so empty slots draw as a separator rather
	 * than stale text from the previous cell.
	 */
	final Component emptyComponent = new SeparatorComponent();

	public ColorCellRenderer(boolean showDetails) {
		this(showDetails, false);
	}

	public ColorCellRenderer(boolean showDetails, boolean bold) {
		super();
		this.showDetails = showDetails;
		this.boldHtml = bold;
		// JLabel paints its background only when opaque, so without this the selection colours set
		// below would not show.
		setOpaque(true);
		setHorizontalAlignment(LEFT);
		setVerticalAlignment(CENTER);
	}

	/**
	* This is the only method defined by ListCellRenderer. We just
	* reconfigure the Jlabel each time we're called.
	*/
	@Override
	public Component getListCellRendererComponent(
		JList list, Object value, // value to display
		int index, // cell index
		boolean isSelected, // is the cell selected
		boolean cellHasFocus ) // the list and the cell have the focus
	{
		String label, tooltip;
		// Background is set before the swatch is built because createSwatchIcon paints its left
		// strip in the current background colour, matching the row's selected state.
		if (value == null) {
			return emptyComponent;
		} else if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setFont(list.getFont());
		if (value instanceof BaseChannel) {
			BaseChannel inchannel = (BaseChannel)value;
			setIcon(createSwatchIcon(inchannel.color));
			if (inchannel instanceof ColorChannel) {
				ColorChannel channel = (ColorChannel)inchannel;
				label = channel.getLabel(0, showDetails);
				tooltip = channel.toHtmlTooltip(null, true);
				// For multi-kind channels shown in bold: an HTML label has its opening tag
				// replaced by an opening tag plus bold, and is cut at its closing html tag, where
				// the bold ends. A plain label is escaped and wrapped whole in bold HTML.
				if (boldHtml && channel.isMultiKind()) {
					int scan = label.indexOf("<html>");
					if (scan != -1) {
						label = "<html><b>" + label.substring(scan + 6);
						scan = label.indexOf("</html>");
						if (scan != -1) {
							label = label.substring(0, scan) + "</b><html>";
						}
					} else {
						label = "<html><b>" + TextNode.escapeKeepSpaces(label, true) + "</b></html>";
					}
				}
			} else {
				label = inchannel.getDisplayName();
				// Tooltip is the name plus RGB, e.g. "Name (255, 0, 0)", with the localized Opaque
				// word appended when opaque.
				tooltip = inchannel.getDisplayName() + " ("
					+ inchannel.color.getRed() + ", "
					+ inchannel.color.getGreen() + ", "
					+ inchannel.color.getBlue() + ")"
					+ ((inchannel.opaque) ? " " + Messages.getMessage("Opaque") : "");
			}
			setText(label);
			setToolTipText(tooltip);
		} else {
			label = value.toString();
			setIcon(null);
			// The leading space offsets plain text, since these cells have no icon.
			setText(" " + label);
			setToolTipText(label);
		}
		return this;
	}

	/**
	 * Creates a color swatch icon of the specified color.
	 */
	final ImageIcon createSwatchIcon(Color patchColor) {
		// The icon is square-ish from the label's preferred height, e.g. height 16 gives a 16x14
		// image. The colour fills from x=2, leaving a 2-pixel background strip on the left.
		int iconWidth	= getPreferredSize().height;
		int iconHeight	= getPreferredSize().height - 2;
		BufferedImage bufferedImage = new BufferedImage(iconWidth, iconHeight,
						BufferedImage.TYPE_3BYTE_BGR);
		Graphics graphics	= bufferedImage.getGraphics();
		graphics.setColor(getBackground());
		graphics.fillRect(0, 0, iconWidth, iconHeight);
		graphics.setColor(patchColor);
		graphics.fillRect(2, 0, iconWidth - 2, iconHeight);
		graphics.dispose();
		return new ImageIcon(bufferedImage);
	}
}
