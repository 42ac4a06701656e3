package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

/**
 * Renderer for the entries of the document lists.
 */
final class DocumentListRenderer extends JLabel implements ListCellRenderer {

	private DocumentListPanel owner;

	/** 1 (current), 2 (diff) or 4 (cad) */
	int renderMode = 0;

	DocumentListRenderer(DocumentListPanel owner, int mode) {
		this.owner = owner;
		this.renderMode = mode;
		this.setOpaque(true);
		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.setVerticalAlignment(SwingConstants.CENTER);
		this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
	}

	private Icon requestIcon(String fileName, DocumentPage doc) {
		return owner.model.annotationLayer.requestImage(fileName, doc, owner.viewController);
	}

	private static String documentLabel(DocumentPage doc, String version) {
		String label = "<html><nobr><b>" + Messages.getMessage("WCProject") + "</b> "
				+ TextNode.escape(doc.getTitle())
				+ "</nobr><br><nobr><b>" + Messages.getMessage("WCDocument") + "</b> "
				+ TextNode.escape(doc.getDisplayName());
		if (version != null) {
			label = label + "</nobr><br><nobr><b>" + Messages.getMessage("WCVersion") + "</b> "
					+ TextNode.escape(version);
		}
		return label + "</nobr></html>";
	}

	public final Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		Component ret = null;

		if (value != null) {
			// Assign a background color.
			if (isSelected) {
				this.setBackground(list.getSelectionBackground());
				this.setForeground(list.getSelectionForeground());
			} else {
				this.setBackground(list.getBackground());
				this.setForeground(list.getForeground());
			}

			String label = "<html><i>Undefined</i></html>";
			Icon icon = null;

			try {
				if (value instanceof DocumentPage) {
					DocumentPage objectDoc = (DocumentPage) value;
					DocumentPage current = (DocumentPage) owner.model.currentPage;

					// Is the current entry the currently selected document?
					if (objectDoc.equals(current)) {
						if (this.renderMode == 2) {
							if (index == 0) {
								if (!isSelected) {
									label = "<html><b>"
											+ TextNode.escape(Messages.getMessage("DocumentListCompareTurnOff"))
											+ "</b></html>";
									icon = owner.viewCurrentIcon;
								} else if (!objectDoc.hasDiffFile()) {
									label = "<html><b>"
											+ TextNode.escape(Messages.getMessage("DocumentListCompareOff"))
											+ "</b></html>";
									icon = owner.viewCurrentIcon;
								} else {
									label = "<html><nobr><b>"
											+ TextNode.escape(Messages.getMessage("DocumentListCurrent"))
											+ "</b></nobr><br><nobr><b>" + Messages.getMessage("WCVersion") + "</b> "
											+ TextNode.escape(objectDoc.getDocVersionLabel())
											+ "</nobr></html>";
									icon = requestIcon(objectDoc.getImageFile(), objectDoc);
								}
							} else {
								SortableItem version = (SortableItem) objectDoc.getVersionChoices().get(index);
								label = "<html><nobr><b>"
										+ TextNode.escape(Messages.getMessage("DocumentListCompareCurrent"))
										+ "</b></nobr><br><nobr><b>" + Messages.getMessage("WCVersion") + "</b> "
										+ TextNode.escape(version.toString()) + "</nobr></html>";
								icon = requestIcon(version.displayText, objectDoc);
							}
						} else if (this.renderMode == 4) {
							// Overlayed CAD on top of images
							if (index == 0) {
								if (!isSelected) {
									label = "<html><b>"
											+ TextNode.escape(Messages.getMessage("DocumentListCadOverlayTurnOff"))
											+ "</b></html>";
									icon = owner.currentViewIcon;
								} else if (objectDoc.resolveCadFile(true) == null) {
									label = "<html><b>"
											+ TextNode.escape(Messages.getMessage("DocumentListCadOverlayOff"))
											+ "</b></html>";
									icon = owner.currentViewIcon;
								} else {
									label = "<html><b>" + Messages.getMessage("WCDocument") + "</b> "
											+ TextNode.escape(objectDoc.getCadDocName() != null
													? objectDoc.getCadDocName() : "CAD name not defined")
											+ "</nobr></html>";
									icon = requestIcon(objectDoc.resolveCadFile(true), objectDoc);
									if (icon == null || icon == owner.viewBothIcon)
										icon = owner.cadViewIcon;
								}
							} else {
								label = documentLabel(objectDoc, objectDoc.getDocVersionLabel());
								icon = requestIcon(objectDoc.getImageFile() != null
										? objectDoc.getImageFile() : objectDoc.resolveCadFile(true), objectDoc);
								if (icon == null || icon == owner.viewBothIcon)
									icon = owner.cadViewIcon;
							}
						} else {
							// Plain document entry
							label = documentLabel(objectDoc, objectDoc.getDocVersionLabel());
							icon = requestIcon(objectDoc.getImageFile() != null
									? objectDoc.getImageFile() : objectDoc.resolveCadFile(true), objectDoc);
							if (icon == null || icon == owner.viewBothIcon)
								icon = owner.cadViewIcon;
						}
					} else if (objectDoc.equals(current.getDiffBase()) && this.renderMode == 2) {
						// The entry is the document compared with
						SortableItem version;
						if (isSelected)
							version = current.getSelectedVersion();
						else
							version = (SortableItem) objectDoc.getVersionsList().get(index - objectDoc.sortOrder);
						label = documentLabel(objectDoc, version.toString());
						icon = requestIcon(version.displayText, objectDoc);
					} else if (objectDoc.equals(current.getCadBaseOrSelf()) && this.renderMode == 4) {
						// The entry is the overlayed CAD document
						SortableItem version;
						if (isSelected)
							version = current.getSelectedCadVersion();
						else if (objectDoc.sortOrder != -1 && index >= objectDoc.sortOrder)
							version = (SortableItem) objectDoc.getCadVersionList().get(index - objectDoc.sortOrder);
						else
							version = current.getSelectedCadVersion();
						label = documentLabel(objectDoc, version == null ? "No version available?!" : version.toString());
						icon = requestIcon(objectDoc.getImageFile(), objectDoc);
						if (icon == null || icon == owner.viewBothIcon)
							icon = owner.cadViewIcon;
					} else {
						label = documentLabel(objectDoc, null);
						icon = requestIcon(objectDoc.getImageFile(), objectDoc);
						if (icon == null || (objectDoc.getImageFile() == null && icon == owner.viewBothIcon))
							icon = owner.cadViewIcon;
					}
				} else if (value instanceof ImageSource) {
					label = "<html><b>" + TextNode.escape(value.toString()) + "</b></html>";
				} else {
					label = value.toString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Fall back to the default icon.
			if (icon == null)
				icon = owner.viewBothIcon;

			ret = this;
			this.setText(label);
			this.setToolTipText(label);
			this.setIcon(icon);
			this.setFont(list.getFont());
		}

		return ret;
	}
}
