/*
 * A checkbox whose icon is the color swatch of a ColorChannel. For an active channel that is given
 * a drop listener, the box is both a drag source and a drop target. Dragging sends the channel's
 * saved index as a text transfer, and uses the swatch as the drag image when the platform supports
 * one. While a drag hovers over the box its label turns bold, and a drop is passed on to the
 * shared listener. A second constructor builds a plain swatch that always shows its label, with no
 * model and no drag support.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.ImageIcon;

import com.valvonex.core.Messages;

/*
*	GUI class for a swatch representing an ink color,
*	with drag-and-drop capabilities for changing their order.
*/
final class DraggableColorCheckBox
    extends javax.swing.JCheckBox
    implements java.awt.dnd.DragGestureListener, java.awt.dnd.DragSourceListener, DropTargetListener
{
    /**
     * The fixed 16 by 16 swatch size is used for every icon and also sets the drag hot spot.
     */
    private static int iconWidth = 16;
    private static int iconHeight = 16;
    ColorChannel model = null;
    private java.awt.dnd.DragSource dragSource = null;
    private java.awt.dnd.DropTarget dropTarget = null;
    private java.awt.dnd.DropTargetListener dropListener = null;
	private boolean textEnabled = false;

	public DraggableColorCheckBox(ColorChannel model,
		int flags,
		boolean includeAlpha,
		boolean highlightDangerousParts,
		DropTargetListener dropListener,
		boolean translucent,
		boolean mac)
    {
        super("", null, /* isChecked */false);

		// highlightDangerousParts is kept as textEnabled, so it decides whether refreshLabels sets
		// any text at all; flags picks which label getLabel returns.
		this.textEnabled = highlightDangerousParts;
        this.model = model;
        this.dropListener = dropListener;
        this.setIcon(createColorIcon(model.opaque, model.color));
        this.setMargin(new Insets(0,0,0,0));
        this.setFont(FontCatalog.labelFont());
        this.setFocusable(false);

		this.refreshLabels(flags, includeAlpha, translucent, mac);

        // Inactive channels stop here, so they get neither a drag source nor a drop target and
        // keep the default cursor.
        if (model.isActive() == false)
            return;

        // Drag and drop is set up only when a drop listener is supplied, because drop forwards
        // every accepted drop to it.
        if (dropListener != null)
        {
            dragSource = new java.awt.dnd.DragSource();
            dragSource.createDefaultDragGestureRecognizer(
                this,      // component where drag originates
                java.awt.dnd.DnDConstants.ACTION_MOVE,  // actions
                this); // drag gesture listener

                // Registering this box as its own drop target routes the DropTargetListener
                // callbacks below to it; the move cursor shows that it can be dragged.
                dropTarget = new java.awt.dnd.DropTarget(this, this);  // component, listener
                this.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        }
    }

    /** Creates a color swatch for the dialog
     */
    public DraggableColorCheckBox(String whatLabel, boolean white, Color c, boolean unused)
    {
        // The white and unused arguments are ignored: the swatch is always built with isAoColor
        // false, and the label is always shown.
        super(whatLabel, null, /* isChecked */true);
		this.textEnabled = true;
        this.setIcon(createColorIcon(false, c));
        this.setMargin(new Insets(0,0,0,0));
        this.setFont(FontCatalog.swatchFont());
		this.setFocusable(false);
    }

    /**
     * Creates a transparency icon or a plain color icon
     */
    public static ImageIcon createColorIcon(boolean isAoColor, Color c)
    {
        return ColorChannel.createSwatch(isAoColor, c, iconWidth, iconHeight);
    }

    public final void refreshLabels(int whatLabel, boolean includeAlpha, boolean translucent, boolean mac)
    {
		// Text is replaced only when labels are enabled, but the tooltip is always rebuilt.
		if (this.textEnabled)
			this.setText(this.model.getLabel(whatLabel, translucent));

		// The extra hint appears only when includeAlpha is set. Its message key is chosen by
		// MainApplet.isMac(), while the mac argument only goes to toHtmlTooltip.
		String tt3 = (includeAlpha) ? Messages.getMessage(MainApplet.isMac() ? "ChanEditColorLabelMacTT" : "ChanEditColorLabelTT") : null;
		this.setToolTipText(this.model.toHtmlTooltip(tt3, mac));
    }

    public final void dragGestureRecognized(java.awt.dnd.DragGestureEvent dge)
    {
        if (model.isActive() == false)
            return;

        // The drop side receives only the saved index as a string, not the channel object.
        Transferable t = new StringSelection(String.valueOf(model.getSavedIndex()));

        // If the platform refuses to start the drag and throws InvalidDnDOperationException, the
        // gesture is dropped without notice.
        try
        {
            if (java.awt.dnd.DragSource.isDragImageSupported() == true)
            {
    			Image anIcon = ((ImageIcon)this.getIcon()).getImage();
				// The hot spot is at 5/8 of the icon; for 16 by 16 that is (10, 10), just below
				// and to the right of the swatch center.
				dge.startDrag(java.awt.dnd.DragSource.DefaultMoveDrop, anIcon, new Point(iconWidth * 5 / 8, iconHeight * 5 / 8), t, this);
            }
            else
            {
                dge.startDrag(java.awt.dnd.DragSource.DefaultMoveDrop, t);
            }
        }
        catch (java.awt.dnd.InvalidDnDOperationException e)
		{
        }
    }

    public final void dragEnter(java.awt.dnd.DragSourceDragEvent dsde) {}    // not needed
    public final void dragOver(java.awt.dnd.DragSourceDragEvent dsde) {}   // not needed
    public final void dragExit(java.awt.dnd.DragSourceEvent dse) {}        // not needed
    public final void dropActionChanged(java.awt.dnd.DragSourceDragEvent dsde) {}  // not needed
    public final void dragDropEnd(java.awt.dnd.DragSourceDropEvent dsde) {}        // not needed

    /**
     * The bold font marks this box as the current drop target; dragExit and drop set labelFont
     * again.
     */
    public final void dragEnter(DropTargetDragEvent dtde)
    {
        if (model.isActive() == false)
            return;

        this.setFont(this.getFont().deriveFont(Font.BOLD));
    }

    public final void dragOver(DropTargetDragEvent dtde) {}   // not needed

    public final void dragExit(DropTargetEvent dte)
    {
        if (model.isActive() == false)
            return;

        this.setFont(FontCatalog.labelFont());
    }

    public final void dropActionChanged(DropTargetDragEvent dtde) {}    // not needed

    public final void drop(DropTargetDropEvent dtde)
    {
        // Drops onto inactive channels are ignored and not forwarded.
        if (model.isActive() == false)
            return;

        this.setFont(FontCatalog.labelFont());
		// The font is reset before forwarding, so the highlight is gone even if the listener
		// throws.
		this.dropListener.drop(dtde);
    }
}
