/*
 * Draws one row of colour swatches for every step-th item of a shared list, starting at
 * startIndex, and turns pointer positions into item selections. Cells are cellStep wide, but the
 * column of the selected item is drawn widened to cellWidth, so hit testing in selectFromX must
 * allow for the extra width right of it. The strip never stores a selection itself: it reports the
 * item index through the callback, and ViewController answers by calling setSelectedIndex on every
 * strip, which repaints. Columns past the end of the list are padded with white and get no label.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

public final class SwatchStrip extends JComponent
{
    /**
     * Absolute index into items of the selected entry, or -1 for none; it may name an item held by
     * another strip, in which case this strip only widens that column.
     */
    int selectedIndex = -1;
    private Vector items;
    int startIndex;
    /**
     * Item distance between neighbouring cells; selectedIndex / step gives the column only while
     * startIndex is below step, e.g. startIndex 2, step 4, item 10 gives column 2.
     */
    int step;
    /**
     * One colour per column, ceil(items.size() / step) of them, white where startIndex + i * step
     * runs past the list.
     */
    Color[] colors;
    private Image stripImage;
    ViewChangeListener callback;

    private int cellHeight = 30;
    /**
     * Width of the widened selected column; cellStep, the width of the other columns, starts equal
     * to it and the constructor can only shrink it.
     */
    int cellWidth  = 50;
    int cellStep = cellWidth;

    int offsetX = 5;
    private int offsetY = 5;
    private int rightMargin = 5;
    private int labelGap = 20;

    /**
     * Pointer x and column of a press inside the widened cell; both are -1 while no drag is
     * anchored.
     */
    int dragStartX = -1;
    int dragStartIndex = -1;

    public SwatchStrip
	(Vector items,
	int startIndex, int step,
	int maxWidth, int maxHeight, ViewChangeListener callback)
    {
	super();
	this.items = items;
	this.startIndex = startIndex;
	this.step = step;

	// Clamping to at least 1 pixel keeps the divisions by cellStep in selectFromX away from zero;
	// e.g. maxWidth 12 gives 12-pixel columns while the selected one stays 50 wide.
	this.cellStep   = Math.max(1, Math.min(cellStep, maxWidth));
	this.cellHeight = Math.max(1, Math.min(cellHeight, maxHeight));
	this.callback = callback;

	// Rounds up: 10 items with step 3 give 4 columns; for startIndex 2 they hold items 2, 5, 8 and
	// a white pad where 11 would be.
	this.colors = new Color[(items.size() + step - 1) / step];

	for (int i = 0; i < colors.length; i++)
	{
	    int index = startIndex + i * step;

	    if (index < items.size())
		colors[i] = ((BaseChannel) items.get(index)).color;
	    else
		colors[i] = Color.white;
	}

	// The strip is rendered once at the narrow cellStep width; paint slices this image around the
	// widened cell.
	this.stripImage =
	    buildStripImage(colors, cellHeight, cellStep);

	this.addMouseListener
	(
	    new StripMouseListener(this, callback)
	);

	this.addMouseMotionListener(new StripMotionListener(this));
    }

    public final void setSelectedIndex(int index)
    {
	// Repaints only on a real change, since the dialog pushes each selection to all strips.
	if (selectedIndex != index)
	{
	    selectedIndex = index;
	    repaint();
	}
    }

    void selectFromX(int x, boolean dragging)
    {
	int selectedCell;
	int index;
	// Column under x as if no cell were widened; integer division truncates toward zero.
	int cell = (x - offsetX) / cellStep;

	if (selectedIndex >= 0)
	{
	    selectedCell = selectedIndex / step;

	    // A drag counts whole cellStep moves from the anchor, so the widened cell does not skew
	    // it.
	    if (dragging)
		index = dragStartIndex + (x - dragStartX) / cellStep;
	    else
	    {
		// Left of the selected column the layout is unchanged; right of the widened cell columns
		// shift by cellWidth - cellStep, e.g. cellStep 12, cellWidth 50, column 3 spans 36 to 86,
		// so x - offsetX 90 gives (90 - 50 + 12) / 12 = 4.
		if (cell < selectedCell)
		    index = cell;
		else if (x - offsetX < selectedCell * cellStep + cellWidth)
		{
		    // Inside the widened selected cell: remember it as the drag anchor
		    dragStartIndex = selectedCell;
		    dragStartX = x;

		    // Pressing the widened column of a strip that does not hold the selected item moves
		    // the selection to this strip's item in that column.
		    if (startIndex + selectedCell * step != selectedIndex)
			callback.onQualityChanged(startIndex + selectedCell * step);
		    // Returning here keeps the anchor that the reset below would clear.
		    return;
		}
		else
		    index = (x - offsetX - cellWidth + cellStep) / cellStep;
	    }
	}
	else
	    index = cell;

	// Any non-drag event outside the widened cell drops the drag anchor.
	if (!dragging)
	{
	    dragStartIndex = -1;
	    dragStartX = -1;
	}

	// Clamps to existing columns, so a drag past either end sticks to the first or last one.
	if (index < 0)
	    index = 0;
	else if (index >= colors.length)
	    index = colors.length - 1;

	// Reports only a change; the selection is stored when the callback calls setSelectedIndex.
	if (startIndex + index * step != selectedIndex)
	    callback.onQualityChanged(startIndex + index * step);
    }

    public final void paint(Graphics g)
    {
	super.paint(g);

	if (selectedIndex == -1)
	{
	    // Show full preview

	    g.drawImage(stripImage,
		offsetX, offsetY, this);

	    // The preferred width reserves room for one cellWidth column; with no selection the spare
	    // band right of the image is blanked white.
	    if (cellWidth > cellStep)
	    {
		g.setColor(Color.WHITE);
		g.fillRect(
		    (colors.length) * cellStep + offsetX,
		    offsetY,
		    cellWidth - cellStep,
		    cellHeight);
	    }
	}
	else
	{
	    // Show selection highlighted

	    int selectedCell = selectedIndex / step;

	    // Draw before header
	    if (selectedCell > 0)
		g.drawImage(stripImage,
		    offsetX,
		    offsetY,
		    offsetX + selectedCell * cellStep,
		    offsetY + cellHeight,

		    0, 0,
		    selectedCell * cellStep, cellHeight,
		    this);

	    // Draw selected cell
	    g.setColor(colors[selectedCell]);

	    // The selected column is filled directly at full cellWidth instead of copied from the
	    // narrow image; the part after it is copied 1:1, shifted right by cellWidth - cellStep.
	    g.fillRect(selectedCell * cellStep + offsetX, offsetY,
		cellWidth, cellHeight);

	    // Draw after trailer
	    if (selectedCell < colors.length - 1)
		g.drawImage(stripImage,
		    offsetX + selectedCell * cellStep + cellWidth,
		    offsetY,
		    offsetX + (colors.length - 1) * cellStep +
			cellWidth,
		    offsetY + cellHeight,

		    (selectedCell + 1) * cellStep, 0,
		    colors.length * cellStep, cellHeight,
		    this);

	    // Draw the selected mark

	    g.setColor(Color.BLACK);

	    // Item this strip shows in the selected column; the outline is drawn only when it is the
	    // selected item itself, so just one strip is boxed.
	    int cellIndex = selectedCell * step + startIndex;

	    boolean needsHighlight =
		selectedIndex == cellIndex;

	    if (needsHighlight)
	    {
		// Draw highlight
		g.drawRect(
		    offsetX + selectedCell * cellStep - 1, offsetY - 1,
		    cellWidth + 2, cellHeight + 2);

		g.drawRect(
		    offsetX + selectedCell * cellStep, offsetY,
		    cellWidth, cellHeight);
	    }

	    // Draw the title

	    if (cellIndex >= 0 && cellIndex < items.size())
	    {
		BaseChannel item = (BaseChannel) items.get(cellIndex);

		if (item.name != null && item.name.length() != 0)
		{
		    // The label is bold only under the boxed item; other strips label the same column in
		    // plain type.
		    Font boldFont =
			new Font("SansSerif", (needsHighlight ? Font.BOLD : Font.PLAIN), 11);

		    FontMetrics metrics = g.getFontMetrics(boldFont);
		    Rectangle2D bounds = metrics.getStringBounds(item.name, g);

		    g.setFont(boldFont);

		    int x = offsetX + selectedCell * cellStep +
			cellWidth / 2 - (int) (bounds.getWidth() / 2);

		    // Keeps the label inside the component, e.g. a 60-pixel label centred on x 20 would
		    // start at -10 and is moved to 0.
		    if (x < 0)
			x = 0;
		    else if (x + (int) bounds.getWidth() >= getSize().getWidth())
			x = getSize().width - (int) bounds.getWidth();

		    g.drawString(item.name, x, cellHeight + labelGap);
		}
	    }

	}
    }

    public final Dimension getPreferredSize()
    {
	// Fits n - 1 narrow columns, one widened column and both margins, e.g. 10 columns at cellStep
	// 50 give 5 + 450 + 50 + 5 = 510.
	return new Dimension
	(
	    offsetX + (colors.length - 1) * cellStep +
	    cellWidth + rightMargin,
	    offsetY + cellHeight + labelGap
	);
    }

    public final Dimension getMinimumSize()
    {
	// Equal to the preferred size, so layouts cannot squeeze the strip below its drawn width.
	return getPreferredSize();
    }

    private static Image buildStripImage(Color[] colors, int cellHeight, int cellW)
    {
	int n = colors.length;

	// Each colour fills one cellW-wide band of an image with no alpha channel.
	Image stripImage = new BufferedImage(
	    n * cellW, cellHeight, BufferedImage.TYPE_3BYTE_BGR);

	Graphics g = stripImage.getGraphics();

	for (int i = 0; i < n; i++)
	{
	    g.setColor(colors[i]);
	    g.fillRect(i * cellW, 0, cellW, cellHeight);
	}

	// The image's Graphics is released once drawing is done.
	g.dispose();

	return stripImage;
    }

    private int indexAt(int x, boolean dragging)
    {
	int cell = (x - offsetX) / cellStep;

	if (selectedIndex >= 0)
	{
	    int selectedCell = selectedIndex / step;

	    if (dragging)
		cell = dragStartIndex + (x - dragStartX) / cellStep;
	    else
	    {
		if (cell >= selectedCell)
		{
		    if (x - offsetX < selectedCell * cellStep + cellWidth)
		    {
			dragStartIndex = selectedCell;
			dragStartX = x;
			return selectedCell;
		    }

		    cell = (x - offsetX - cellWidth + cellStep) / cellStep;
		}
	    }
	}

	if (!dragging)
	{
	    dragStartIndex = -1;
	    dragStartX = -1;
	}

	if (cell < 0)
	    cell = 0;
	else if (cell >= colors.length)
	    cell = colors.length - 1;

	return cell;
    }
}
