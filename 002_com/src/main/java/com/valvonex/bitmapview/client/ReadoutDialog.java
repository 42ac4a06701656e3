/*
 * Floating internal frame on the viewer desktop's popup layer that shows a row per color channel,
 * an optional sum line, a status row and an annotate button. setItems rebuilds the rows and
 * setLine fills them. setDisplayed shows the frame at the page point held in offset, which
 * placeFromBounds can compute from a region. lastPosition is null while the frame is hidden. After
 * a user drag, the component listener writes offset back and stamps lastMoveTime.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Internal frame showing per-channel readout values, a sum line and a button
 * to create an annotation from the readout.
 */
public final class ReadoutDialog extends JInternalFrame {
	/**
	 * Holds one label per item in setItems order, made even for channels that get no row;
	 * checkBoxes holds null in those slots.
	 */
	private JLabel[] labels = null;
	private JCheckBox[] checkBoxes;
	/**
	 * Viewer point where the frame was last placed; null while hidden.
	 */
	Point lastPosition = null;
	EditorCanvas viewer;
	BitmapViewPanel source;
	/**
	 * Time of the latest user move; setDisplayed leaves the location alone for 100 ms after it.
	 */
	Date lastMoveTime = null;
	/**
	 * Page-space anchor, converted to a viewer point each time the frame is shown.
	 */
	java.awt.geom.Point2D.Double offset = new java.awt.geom.Point2D.Double();
	private JButton annotateButton;
	private JLabel statusLabel;
	private JLabel sumLabel;
	JPanel buttonPanel;
	private JPanel listPanel;
	private JPanel topPanel;
	private JPanel sumPanel;
	private JSeparator separator1;
	private JSeparator separator2;

	/**
	 * Closing goes through ReadoutFrameListener to setDisplayed(false), so the close box hides the
	 * frame instead of disposing it.
	 */
	public ReadoutDialog(BitmapViewPanel source, EditorCanvas viewer, AnnotationSource annotationSource) {
		super();
		this.viewer = viewer;
		this.source = source;
		viewer.desktop.add(this, JLayeredPane.POPUP_LAYER);
		initComponents();
		annotateButton.setText(Messages.getMessage("AnnFromReadout"));
		annotateButton.setIcon(UiUtils.loadIcon("Rectangle20.png",this));
		this.addComponentListener(new ReadoutComponentListener(this));
		this.addInternalFrameListener(new ReadoutFrameListener(this));
		annotationSource.addAnnotationListener(new ReadoutStateListener(this));
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
	}

	private void updateButtonVisibility() {
		int aB = this.viewer.document.getToolMode();
		boolean flag = this.viewer.settings.showToolbar && !this.viewer.settings.isSuspended() && (aB == 0 || aB == 9);
		this.buttonPanel.setVisible(flag);
	}

	// Rebuilds the list of channel lines
	final void setItems(Vector items, int defaultImage, long defaultFormat, boolean defaultDisplayCmyk, boolean defaultElideCustomColors, MouseListener eyedropperMouseAdapter, ActionListener checkAdapter) {
		// removeAll also drops separator1 and sumPanel, so the sum stays hidden until setLine
		// passes sum text.
		listPanel.removeAll();
		labels = null;
		if (items != null) {
			labels = new JLabel[items.size()];
			checkBoxes = new JCheckBox[items.size()];
			// a second vector keeps the shown channels sorted by index
			Vector v = new Vector();
			int lineIndex = 0;
			for (Enumeration<ColorChannel> enumeration = items.elements(); enumeration.hasMoreElements(); lineIndex++) {
				ColorChannel channel = enumeration.nextElement();
				JLabel label = new JLabel();
				label.addMouseListener(eyedropperMouseAdapter);
				label.setFont(Theme.getReadoutFont());
				label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				labels[lineIndex] = label;
				// Only channels whose supportsLabel(defaultImage) is false get a row; for the
				// rest, the label exists but is never added.
				if (!channel.supportsLabel(defaultImage)) {
					DraggableColorCheckBox swatch = new DraggableColorCheckBox(channel, defaultImage, false, false, null, defaultDisplayCmyk, defaultElideCustomColors);
					JPanel swatchPanel = new JPanel(new BorderLayout());
					swatchPanel.setBorder(new EmptyBorder(0,0,0,0));
					swatchPanel.add(swatch, BorderLayout.WEST);

					JPanel labelCheckPanel = new JPanel();
					labelCheckPanel.setLayout(new BoxLayout(labelCheckPanel, BoxLayout.X_AXIS));
					labelCheckPanel.add(label);

					JCheckBox check = new JCheckBox();
					check.addActionListener(checkAdapter);
					check.setMargin(new Insets(0,0,0,0));
					labelCheckPanel.add(check);

					checkBoxes[lineIndex] = check;
					swatchPanel.add(labelCheckPanel, BorderLayout.EAST);
					// j counts shown channels with an index at most this one, so rows stay sorted.
					// For example, shown [1,3,5] plus a new 3 gives j = 2, placing it after the
					// existing 3.
					int j = 0;
					for (int alreadyShown = 0; (alreadyShown < v.size()) && (((ColorChannel) v.get(alreadyShown)).index <= channel.index); alreadyShown++) {
						j++;
					}
					v.add(j, channel);
					// The panel position matches v because removeAll left only these rows in
					// listPanel.
					listPanel.add(swatchPanel, j);
				}
			}
		}
		// Every check starts inactive; setLine later marks at most one active.
		for (int i = 0; checkBoxes != null && i < checkBoxes.length; i++) {
			if (checkBoxes[i] != null) {
				checkBoxes[i].setIcon(source.inactiveIcon);
			}
		}
		refreshLayout();
	}

	/**
	 * Needs labels built by setItems from non-null items; a lineIndex of labels.length or more
	 * means the sum line.
	 */
	final void setLine(int lineIndex, String text, String tooltip, boolean lastLine) {
		if (lineIndex < labels.length) {
			JLabel column;
			if ((column = labels[lineIndex]) != null && column.isVisible()) {
				labels[lineIndex].setText(text);
				labels[lineIndex].setToolTipText(tooltip);
				labels[lineIndex].setSize(labels[lineIndex].getPreferredSize());
			}
		}
		else { // set the sum
			// Removing and re-adding keeps the separator and sum at the bottom; null text leaves
			// them out.
			listPanel.remove(separator1);
			listPanel.remove(sumPanel);
			if (text != null) {
				sumLabel.setText(text);
				listPanel.add(separator1);
				listPanel.add(sumPanel);
			}
		}
		// With lastLine false, the first check whose label has text other than the ChanNoValue
		// message turns active and all others turn inactive. For example, texts "", "12", "40"
		// give inactive, active, inactive. With lastLine true the icons are left alone.
		if (!lastLine) {
			for (int columnNumber = 0; columnNumber < checkBoxes.length; columnNumber++) {
				if (checkBoxes[columnNumber] != null) {
					String columnText = labels[columnNumber].getText();
					boolean columnUsed = (columnText.length() > 0) && (!columnText.equals(Messages.getMessage("ChanNoValue")));
					checkBoxes[columnNumber].setIcon((lastLine || (!columnUsed)) ? source.inactiveIcon : source.activeIcon);
					if (columnUsed) {
						lastLine = true; }
					// once we find a check with a column value, subsequent columns should be clear
				}
			}
		}
	}

	final void clear() {
		setStatus(null, null, null);
	}

	/**
	 * The row is shown only for a non-null text or icon; with both null the old content stays but
	 * is hidden.
	 */
	final void setStatus(String text, Icon icon, String tooltip) {
		boolean showPanel;
		if ((showPanel = (text!=null) || (icon!=null))) {
			statusLabel.setText(text);
			statusLabel.setIcon(icon);
			statusLabel.setToolTipText(tooltip);
		}
		topPanel.setVisible(showPanel);
		separator2.setVisible(showPanel);
	}

	/**
	 * validate runs first so the preferred size counts rows just added or removed.
	 */
	final void refreshLayout() {
		validate();
		setSize(getPreferredSize());
	}

	final void setOffset(double xParam, double yParam) {
		offset.setLocation(xParam, yParam);
	}

	// Anchors the dialog at the top right corner (in screen space) of the given bounds
	final void placeFromBounds(java.awt.geom.Point2D.Double start, java.awt.geom.Point2D.Double end) {
		Point2D.Double workStart = (Point2D.Double) start.clone();
		Point2D.Double workEnd = (Point2D.Double) end.clone();
		// Both corners go to screen space, where max x and min y give the top-right corner
		// whatever the page orientation; the inverse then maps it back. If the transform doubles
		// coordinates, page (10,50) and (40,20) become (20,100) and (80,40), so the result is page
		// point (40,20).
		AffineTransform affineTransform = this.viewer.viewState.buildTransform(null);
		affineTransform.transform(workStart, workStart);
		affineTransform.transform(workEnd, workEnd);
		Point2D.Double result = new Point2D.Double(Math.max(workStart.x, workEnd.x), Math.min(workStart.y, workEnd.y));
		try {
			affineTransform.createInverse().transform(result, result);
			setOffset(result.getX(), result.getY());
		}
		catch (java.awt.geom.NoninvertibleTransformException nite) {
			nite.printStackTrace();
			// Without an inverse, max x and min y are taken straight from the page coordinates.
			setOffset(Math.max(start.getX(), end.getX()), Math.min(start.getY(), end.getY()));
		}
	}

	final void setDisplayed(boolean display) {
		if (display) {
			OutlineStyle viewState;
			// When this point equals lastPosition, clamping and moving are skipped.
			Point where = (viewState = this.viewer.viewState).toScreenPoint(this.offset);
			final boolean locationChanged =
				((this.lastPosition == null) || !(this.lastPosition.equals(where)));
			if (locationChanged) {
				// The right and bottom checks run last, so a frame larger than the viewer gets a
				// negative coordinate. A 120-wide frame at x 250 in a 300-wide viewer moves to
				// 180.
				if (where.x < 0) {
					where.x = 0;
				}
				if (where.y < 0) {
					where.y = 0;
				}
				Dimension canvas = this.viewer.getSize();
				if ((where.x + getSize().width) > (canvas.width)) {
					where.x = canvas.width - getSize().width;
				}
				if ((where.y + getSize().height) > (canvas.height)) {
					where.y = canvas.height - getSize().height;
				}
				// Within 100 ms of a user move the location is not set, but lastPosition still
				// updates.
				if ((lastMoveTime == null) || (lastMoveTime.getTime() + 100 < (new Date()).getTime())) {
					// The frame lives in desktop coordinates, so the point is shifted by the
					// viewer's screen origin minus the desktop's.
					if (this.viewer.document.getWindowMode() != 0) {
						try {
							Point o = this.viewer.desktop.getLocationOnScreen();
							Point v = this.viewer.getLocationOnScreen();
							Point newAbsLocation = (Point) where.clone();
							newAbsLocation.translate(v.x - o.x, v.y - o.y);
							this.setLocation(newAbsLocation);
						}
						catch (IllegalComponentStateException icse) {
							// thrown when the viewer is not showing on screen
							this.setVisible(false);
							this.lastPosition = null;
							return;
						}
					} else {
						this.setLocation(where);
					}
				}
				if (!where.equals(lastPosition)) {
					if (Log.enabled) {
						Log.log("moveDialog(): Readout dialog position is now " + where + " before: " + this.lastPosition);
					}
					this.lastPosition = where;
				}
			}
			this.setVisible(true);
		} else {
			if (this.lastPosition != null) {
				this.setVisible(false);
				this.lastPosition = null;
			}
		}
	}

	/**
	 * Does the same conversion as ReadoutComponentListener.componentMoved: frame location to a
	 * page offset, with a repaint on change.
	 */
	private void syncOffset() {
		Point v, o, where;
		this.lastMoveTime = new Date();
		where = this.getLocation();
		if (this.viewer.document.getWindowMode() != 0) {
			o = this.viewer.desktop.getLocationOnScreen();
			v = this.viewer.getLocationOnScreen();
			where.translate(o.x - v.x, o.y - v.y);
		}
		if (!where.equals(lastPosition) && lastPosition != null) {
			if (Log.enabled) {
				Log.log("Readout dialog position is now " + where + " before: " + this.lastPosition);
			}
			if (!this.offset.equals(this.viewer.viewState.toPage(where))) {
				this.offset = this.viewer.viewState.toPage(where);
				if (this.viewer != null) {
					this.viewer.repaint();
				}
			}
		}
	}

	private void initComponents()
	{
        topPanel = new JPanel();
        statusLabel = new JLabel();
        separator2 = new JSeparator();
        listPanel = new JPanel();
        separator1 = new JSeparator();
        sumPanel = new JPanel();
        sumLabel = new JLabel();
        buttonPanel = new JPanel();
        annotateButton = new JButton();

        setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        setClosable(true);
        topPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));

        statusLabel.setText("status");
        statusLabel.setHorizontalTextPosition(SwingConstants.LEADING);
        topPanel.add(statusLabel);

        getContentPane().add(topPanel, BorderLayout.PAGE_START);

        getContentPane().add(separator2, BorderLayout.LINE_END);

        listPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        listPanel.setMinimumSize(new Dimension(200, 80));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        // separator1 and sumPanel start in the list, but setItems removes them.
        listPanel.add(separator1);

        sumPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 12));
        sumPanel.setLayout(new BorderLayout());

        sumLabel.setText("sum");
        sumPanel.add(sumLabel, BorderLayout.EAST);

        listPanel.add(sumPanel);

        getContentPane().add(listPanel, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        annotateButton.setBorderPainted(false);
        annotateButton.setFocusable(false);
        annotateButton.setMargin(new Insets(2, 2, 2, 2));
        annotateButton.setRolloverEnabled(true);
        annotateButton.addActionListener(new ReadoutActionListener(this));
        buttonPanel.add(annotateButton);

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        pack();
    }

	private void submitInput() {
		String p;
		if ((p = this.source.getReadoutText(false)) != null) {
			try {
				if (this.viewer.searchAndSelect(p, false)) {
					this.viewer.settings.setBoolSetting(101, true);
					this.viewer.document.refresh();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
