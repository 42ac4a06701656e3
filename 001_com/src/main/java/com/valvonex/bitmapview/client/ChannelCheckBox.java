/*
 * A checkbox that shows a colour swatch and label for one colour channel, and acts as both the
 * start and the end of a drag of that channel. The first constructor sets the icon, label and
 * tooltip, and wires drag-and-drop only for an active channel when a drop listener is given. A
 * drag carries the channel's saved index as text. While a drag hovers over the box its font turns
 * bold, and a drop restores the plain font and passes the event to the shared drop listener.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

final class ChannelCheckBox extends JCheckBox 
	implements DragGestureListener, DragSourceListener, DropTargetListener {
		
	final static int ICON_WIDTH = 16;
	final static int ICON_HEIGHT = 16;

	ColorChannel channel = null;
	DragSource dragSource = null;
	DropTarget dropTarget;
	DropTargetListener dropListener = null;
	
	private boolean showText;

	
	/**
	 * The channel's opaque flag and colour decide the swatch, and fileItem and the flags are
	 * passed straight on to updateLabel.
	 */
	public ChannelCheckBox(ColorChannel channel, int fileItem,
			boolean defaultLanguage, boolean showText, DropTargetListener dropListener, boolean longLabel,
			boolean tooltipOnly) {
		// The text starts empty and is set only by updateLabel when showText is true.
		super("", null, false); //$NON-NLS-1$
		
		this.showText = showText;
		
		this.channel = channel;
		this.dropListener = dropListener;
		setIcon(createIcon(channel.opaque, channel.color));
		setMargin(new Insets(0, 0, 0, 0));
		setFont(PPMetalTheme.createPlainFont());
		
		setFocusable(false);
		
		updateLabel(fileItem, defaultLanguage, longLabel, tooltipOnly);
		
		// Inactive channels, or a missing listener, get no drag recogniser and no drop target, so
		// the box stays a plain checkbox; this also keeps drop() from reaching a null listener.
		if (this.channel.isActive() && dropListener != null) {
			// This handles drags from this checkbox
			dragSource = new DragSource();
			dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
			// This handles drops onto this checkbox
			new DropTarget(this, this);
			setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		}
	}
	
	/**
	 * Builds a swatch checkbox with its own text and an italic font but no channel, label update
	 * or drag-and-drop wiring.
	 */
	public ChannelCheckBox(String text, boolean selected, Color selectionColor, boolean showText) {
		super(text, null, selected);
		this.showText = showText;
		setIcon(createIcon(false, selectionColor));
		setMargin(new Insets(0, 0, 0, 0));
		setFont(PPMetalTheme.createItalicFont());
		
		setFocusable(false);
	}
		
	
	public static ImageIcon createIcon(boolean visible, Color selectionColor) {
		return ColorChannel.createSwatch(visible, selectionColor, ICON_WIDTH, ICON_HEIGHT);
	}
	
	
	/**
	 * The tooltip details are added only for the default language, with a separate message key on
	 * a Mac.
	 */
	public final void updateLabel(int fileItem, boolean defaultLanguage, boolean longLabel, boolean tooltipOnly) {
		if (showText) {
			setText(channel.getLabel(fileItem, longLabel));
		}
		
		String tooltipDetails = null;
		if (defaultLanguage) {
			tooltipDetails = (Messages.getMessage(MainApplet.isMac() ? "ChanEditColorLabelMacTT" : "ChanEditColorLabelTT")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setToolTipText(channel.toHtmlTooltip(tooltipDetails, tooltipOnly));
	}
	

	/**
	 * The payload is the saved index as a decimal string, so index 3 travels as "3".
	 */
	public final void dragGestureRecognized(DragGestureEvent event) {
		if (!channel.isActive()) {
			return;
		}
		
		StringSelection transferable = new StringSelection(String.valueOf(channel.getSavedIndex()));
		try {
			// Where drag images are supported the swatch image follows the cursor, offset by 10
			// pixels on each axis.
			if (DragSource.isDragImageSupported()) {
				event.startDrag(DragSource.DefaultMoveDrop, ((ImageIcon)getIcon()).getImage(), new Point(10, 10), transferable, this);
			} else {
				event.startDrag(DragSource.DefaultMoveDrop, transferable);
			}
		} catch (InvalidDnDOperationException dndoe) {
			// invalid gesture
		}		
	}	

	/**
	 * The drag-source callbacks are required by the interface and do nothing here.
	 */
	public final void dragEnter(DragSourceDragEvent event) {
	}

	public final void dragOver(DragSourceDragEvent event) {
	}

	public final void dragExit(DragSourceEvent event) {
	}

	public final void dropActionChanged(DragSourceDragEvent event) {
	}

	public final void dragDropEnd(DragSourceDropEvent event) {
	}

	public final void dragEnter(DropTargetDragEvent event) {
		if (!channel.isActive()) {
			return;
		}
		// The bold font is the hover feedback, and dragExit or drop sets the plain font again.
		setFont(getFont().deriveFont(Font.BOLD));
	}

	public final void dragOver(DropTargetDragEvent event) {
	}

	public final void dragExit(DropTargetEvent event) {
		if (!channel.isActive()) {
			return;
		}
		setFont(PPMetalTheme.createPlainFont());
	}

	public final void dropActionChanged(DropTargetDragEvent event) {
	}

	public final void drop(DropTargetDropEvent event) {
		if (!channel.isActive()) {
			return;
		}
		setFont(PPMetalTheme.createPlainFont());
		// Reading the transferred index and acting on it are left to the shared listener.
		dropListener.drop(event);
	}
}
