/*
 * Shows a floating readout panel over the image viewer, with one row per channel entry (a value
 * label and a check box), an optional sum row, and a button that turns the current readout into an
 * annotation. Callers fill the rows with setEntries and update their text with setEntryText. They
 * place the panel with setScaledPosition or setScaledBounds and then call updatePosition, which
 * maps the stored image position to viewer coordinates and clamps it inside the viewer. When the
 * user drags the panel, onMoved maps its location back to image coordinates, and a 100 ms window
 * keeps updatePosition from pulling it back.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public final class AnnotationReadoutDialog extends JInternalFrame {
	private JButton actionButton;
	private JLabel sumLabel;
	private JPanel buttonPanel;
	private JPanel listPanel;
	private JPanel sumPanel;
	private JSeparator separator;

	/**
	 * Time of the last move seen by onMoved; updatePosition makes no automatic placement within
	 * 100 ms of it.
	 */
	private Date lastMoveTime;
	/**
	 * Last viewer-relative position chosen by updatePosition; it is null after updatePosition
	 * hides the panel.
	 */
	private Point lastPosition;
	/**
	 * Anchor in image coordinates, turned into a screen position with view.toScreen and rewritten
	 * from drags in onMoved.
	 */
	private Point2D.Double scaledPosition;

	/**
	 * Indexed by entry position as passed to setEntries; checkBoxes uses the same indexing but
	 * holds null where no row was built.
	 */
	private JLabel[] labels;
	private JCheckBox[] checkBoxes;
	private ImageViewPanel viewer;
	private ReadoutSource source;
	
	public AnnotationReadoutDialog(ReadoutSource source, ImageViewPanel viewer, ImageViewController controller) {
		super();
		
		labels = null;
		lastPosition = null;
		lastMoveTime = null;
		scaledPosition = new Point2D.Double();

		this.viewer = viewer;
		this.source = source;

		// Placed on the viewer's popup layer so the panel floats above the image inside the
		// viewer's layered pane.
		viewer.layeredPane.add(this, JLayeredPane.POPUP_LAYER);

		buildUi();

		actionButton.setText(Messages.get("AnnFromReadout"));
		actionButton.setIcon(GuiUtils.loadIcon("Rectangle20.png", this));
		addComponentListener(new ComponentAdapter() {
			public final void componentMoved(ComponentEvent e) {
				onMoved();
			}
			public final void componentResized(ComponentEvent e) {
			}	
			public final void componentShown(ComponentEvent e) {
				updateVisibility();
			}
		});

		addInternalFrameListener(new InternalFrameAdapter() {
			// Closing goes through updatePosition(false) so lastPosition is cleared along with
			// hiding; with DO_NOTHING_ON_CLOSE below, the frame is not disposed and
			// updatePosition(true) can show it again.
			public final void internalFrameClosing(final InternalFrameEvent e) {
				AnnotationReadoutDialog.this.updatePosition(false);
			}
		});
		
		// The button's visibility depends on the current image, so it is checked again on each new
		// index.
		controller.addListener(new ImageViewListener() {
			@Override public final void setIndex(int newIndex) throws Exception {
				updateVisibility();
			}
		});

		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * Shows the annotation button only while an image is available, the viewer is not busy and
	 * CodeChecks.isZeroOrNine accepts the controller's diff mode; the rows are not affected.
	 */
	private void updateVisibility() {
		int mode = this.viewer.controller.getDiffModeValue();
		boolean visible =
			viewer.state.imageAvailable &&
			!viewer.state.isBusy() &&
			CodeChecks.isZeroOrNine(mode);
		
		this.buttonPanel.setVisible(visible);
	}
	
	final void setEntries(Vector scaleEntries, int jobType, long printerType, boolean vectorFrames, boolean coordinatesInCm, MouseListener l, ActionListener a) {
		// removeAll also drops the separator and sum row built in buildUi; setEntryText adds them
		// back when it gets sum text.
		this.listPanel.removeAll();
		this.labels = null;

		if (scaleEntries != null) {
			this.labels = new JLabel[scaleEntries.size()];
			this.checkBoxes = new JCheckBox[scaleEntries.size()];
			
			// Create a vector to store the particular order of the entries in the list box:
			Vector indices = new Vector();
			int i = 0;
			for (Enumeration e = scaleEntries.elements(); e.hasMoreElements(); i++) {
				ColorChannel channel = (ColorChannel)e.nextElement();
				
				// Always add a label and keep a pointer in an array:
				JLabel valueLabel = new JLabel();
				// Every entry gets a label, even one that gets no row, so labels stays indexed by
				// entry position.
				valueLabel.addMouseListener(l);
				valueLabel.setFont(PPMetalTheme.createPlainFont());
				valueLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				this.labels[i] = valueLabel;
				
				// A row is built only when isSupported returns false for the job type; other
				// entries keep a detached label and a null check box.
				if (!channel.isSupported(jobType)) {
					ChannelCheckBox colorLabel = new ChannelCheckBox(
						channel, jobType, false, false, null, vectorFrames, coordinatesInCm
					);

					// Create a panel with the color name on the left side and any values on the right side:
					JPanel entryPanel = new JPanel(new BorderLayout());
					entryPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
					entryPanel.add(colorLabel, BorderLayout.WEST);

					JPanel buttonLabelPanel = new JPanel();
					buttonLabelPanel.setLayout(new BoxLayout(buttonLabelPanel, BoxLayout.X_AXIS));
					buttonLabelPanel.add(valueLabel);

					JCheckBox box = new JCheckBox();
					box.addActionListener(a);
					box.setMargin(new Insets(0, 0, 0, 0));
					buttonLabelPanel.add(box);
					this.checkBoxes[i] = box;
					
					entryPanel.add(buttonLabelPanel, BorderLayout.EAST);

					// Find the correct position for the new panel according to the channel order:
					int addIndex = 0;
					// Insertion by channelIndex: with rows for indices 2 and 5 present, a channel
					// with index 3 gets addIndex 1; an equal index goes after the existing ones.
					for (int index = 0; index < indices.size(); index++) {
						ColorChannel otherColor = (ColorChannel)indices.get(index);
						if (otherColor.channelIndex <= channel.channelIndex)
							addIndex++;
						else 
							break;
					}

					// indices matches the panel's children one to one, since the panel was emptied
					// above, so one addIndex serves both.
					indices.add(addIndex, channel);
					this.listPanel.add(entryPanel, addIndex);
				}
			}
		}

		// Every built check box starts with the empty icon; setEntryText later decides which one
		// gets the popup icon.
		for (int i = 0; this.checkBoxes != null && i < this.checkBoxes.length; i++) {
			if (this.checkBoxes[i] != null)
				this.checkBoxes[i].setIcon(this.source.popupEmptyIcon);
		}
		
		refreshLayout();
	}

	final void setEntryText(int entryIndex, String text, String tooltip, boolean noMoreIcons) {
		// An index past the label array addresses the sum row, not a channel row.
		if (entryIndex < this.labels.length) {
			JLabel l = this.labels[entryIndex];
			if (l != null && l.isVisible()) {
				this.labels[entryIndex].setText(text);
				this.labels[entryIndex].setToolTipText(tooltip);
				this.labels[entryIndex].setSize(this.labels[entryIndex].getPreferredSize());
			}
		} else {
			// Colors sum text:
			this.listPanel.remove(this.separator);
			this.listPanel.remove(this.sumPanel);
			
			if (text != null) {
				this.sumLabel.setText(text);
				this.listPanel.add(this.separator);
				this.listPanel.add(this.sumPanel);
			}
		}
		
		// The popup icon goes to the first row, in array order, whose label holds text other than
		// the ChanNoValue message, and every other row gets the empty icon; labels "", "12%" and
		// "40%" give empty, popup, empty.
		if (!noMoreIcons) {
			for (int i = 0; i < this.checkBoxes.length; i++) {
				if (this.checkBoxes[i] != null) {
					String entryText = this.labels[i].getText();
					boolean noValue = entryText.length() > 0 && !entryText.equals(Messages.get("ChanNoValue"));

					this.checkBoxes[i].setIcon(noMoreIcons || !noValue ?
						this.source.popupEmptyIcon :
						this.source.popupIcon);

					if (noValue)
						noMoreIcons = true;
				}
			}
		}
	}
	
	final void refreshLayout() {
		// Layout runs before sizing so the frame fits the rows and sum line currently present.
		validate();
		setSize(getPreferredSize());
	}
	
	final void setScaledPosition(double scaledX, double scaledY) {
		this.scaledPosition.setLocation(scaledX, scaledY);
	}
	
	/**
	 * Anchors the panel at the rectangle's top-right corner as seen on screen: both corners go
	 * through the view transform, the largest x and smallest y are taken, and the result is mapped
	 * back to image coordinates; screen corners (100, 50) and (300, 200) give the image point
	 * under (300, 50).
	 */
	final void setScaledBounds(Point2D.Double topLeft, Point2D.Double bottomRight) {
		// Clones are transformed in place so the caller's points stay unchanged.
		Point2D.Double topRight = (Point2D.Double)topLeft.clone();
		Point2D.Double bottomLeft = (Point2D.Double)bottomRight.clone();
		
		// Scale and normalize points:
		AffineTransform transform = this.viewer.view.createTransform((AffineTransform)null);
		
		transform.transform(topRight, topRight);
		transform.transform(bottomLeft, bottomLeft);
		
		topRight = new Point2D.Double(
			Math.max(topRight.x, bottomLeft.x),
			Math.min(topRight.y, bottomLeft.y));

		try {
			transform.createInverse().transform(topRight, topRight);
			setScaledPosition(topRight.getX(), topRight.getY());
		} catch (NoninvertibleTransformException ex) {
			ex.printStackTrace();
			setScaledPosition(Math.max(topLeft.getX(), bottomRight.getX()), Math.min(topLeft.getY(), topLeft.getY()));
		}
	}
	
	final void updatePosition(boolean show) {
		if (show) {
			Point pos = this.viewer.view.toScreen(this.scaledPosition);
			
			if (this.lastPosition == null || !this.lastPosition.equals(pos)) {
				// Clamping keeps the panel in the viewer: with an 800-pixel-wide viewer, a
				// 200-pixel-wide panel at x 700 moves to x 600.
				if (pos.x < 0) pos.x = 0;
				if (pos.y < 0) pos.y = 0;
				
				Dimension pageSize = this.viewer.getSize();
				Dimension dialogSize = getSize();

				if (pos.x + dialogSize.width > pageSize.width)
					pos.x = pageSize.width - dialogSize.width;

				if (pos.y + dialogSize.height > pageSize.height)
					pos.y = pageSize.height - dialogSize.height;

				// If dialog has been movev ignore automatic moves for 100 ms (indicator lagging behind):
				if (this.lastMoveTime == null || this.lastMoveTime.getTime() + 100 < new Date().getTime()) {
					// At a non-zero zoom level the position is shifted by the screen offset
					// between the viewer and the layered pane, since setLocation works in the
					// parent's coordinates; at zoom level 0 it is used as is.
					if (this.viewer.controller.getZoomLevel() != 0) {
						try {
							Point pnlLoc = this.viewer.layeredPane.getLocationOnScreen();
							Point pageLoc = this.viewer.getLocationOnScreen();
	
							Point screenPos = (Point)pos.clone();
							screenPos.translate(pageLoc.x - pnlLoc.x, pageLoc.y - pnlLoc.y);
	
							setLocation(screenPos);
						} catch (IllegalComponentStateException e) {
							// This might happen is the desktop pane's parent is already removed.
							setVisible(false);
							// Clearing lastPosition lets the next updatePosition(true) place the
							// panel afresh.
							this.lastPosition = null;
							return;
						}
					} else {
						setLocation(pos);
					}
				}
			}
			
			// lastPosition is recorded even when the 100 ms window skipped the move, so that
			// position is not tried again until the anchor changes.
			if (!pos.equals(this.lastPosition)) {
				if (DebugLog.debugEnabled)
					DebugLog.log("moveDialog(): Readout dialog position is now " + pos + " before: " + this.lastPosition);

				this.lastPosition = pos;
			}
			
			this.setVisible(true);
		} else {
			// Checking lastPosition makes repeated hide calls do nothing.
			if (this.lastPosition != null) {
				this.setVisible(false);
				this.lastPosition = null;
			}
		}
	}

	/**
	 * Stamps lastMoveTime, undoes the shift that updatePosition applies, and if the result differs
	 * from lastPosition, makes it the new image anchor and repaints the viewer.
	 */
	private void onMoved() {
		this.lastMoveTime = new java.util.Date();
		Point dlgPos = getLocation();
		
		if (this.viewer.controller.getZoomLevel() != 0) {
			Point pnlLoc = this.viewer.layeredPane.getLocationOnScreen();
			Point pageLoc = this.viewer.getLocationOnScreen();
			dlgPos.translate(pnlLoc.x - pageLoc.x, pnlLoc.y - pageLoc.y);
		}
		
		// Dialog was moved away from its last known position.
		if (!dlgPos.equals(this.lastPosition) && this.lastPosition != null) {
			if (DebugLog.debugEnabled)
				DebugLog.log("Readout dialog position is now " + dlgPos + " before: " + this.lastPosition);

			if (!this.scaledPosition.equals(this.viewer.view.toImage(dlgPos))) {
				this.scaledPosition = this.viewer.view.toImage(dlgPos);
				if (this.viewer != null)
					this.viewer.repaint();
			}
		}
	}
	
	/**
	 * Builds the list with a separator and a right-aligned sum row, and the centred action button
	 * below it; setEntryText replaces the sum text.
	 */
	private void buildUi() {
        listPanel = new JPanel();
        separator = new JSeparator();
        sumPanel = new JPanel();
        sumLabel = new JLabel();
        buttonPanel = new JPanel();
        actionButton = new JButton();

        setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        setClosable(true);
        listPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        listPanel.setMinimumSize(new Dimension(200, 80));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));

        listPanel.add(separator);

        sumPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 12));
        sumPanel.setLayout(new BorderLayout());

        sumLabel.setText("sum");
        sumPanel.add(sumLabel, BorderLayout.EAST);

        listPanel.add(sumPanel);

        getContentPane().add(listPanel, BorderLayout.CENTER);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        actionButton.setBorderPainted(false);
        actionButton.setFocusable(false);
        actionButton.setMargin(new Insets(2, 2, 2, 2));
        actionButton.setRolloverEnabled(true);
        actionButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                applyAnnotation();
            }
        });

        buttonPanel.add(actionButton);

        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        pack();
	}
	
	private void applyAnnotation() {		
		// If the viewer creates an annotation from the readout text, option 101 is set on the
		// viewer state and the controller executes; failures are printed, not passed on.
		String tooltip = this.source.buildTooltip(false);
		if (tooltip != null)
			try {
				// Create an annotation from the current readout.
				if (this.viewer.createAnnotation(tooltip, false)) {
					this.viewer.state.setOption(101, true);
					this.viewer.controller.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
