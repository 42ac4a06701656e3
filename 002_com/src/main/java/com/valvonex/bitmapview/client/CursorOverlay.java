package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Draws a cursor marker with a readout of its coordinates.
 * 
 */
public final class CursorOverlay
{
	/**
	 * Reference to the Canvas owning this.
	 *
	 * @invariant owner != null
	 */
	private BitmapCanvas owner;

	/**
	 * The cursor position in page coordinates, or null if none.
	 */
	Point2D point;

	/**
	 * Current index in the unit list.  This is kept from one call to paint().
	 */
	private int unitIndex;

	/**
	 * Set up to paint the cursor.  You still have to tell
	 * the cursor where to draw itself.
	 *
	 * @param owner the Canvas which will be drawn on.
	 *
	 * @requires owner != null
	 */
	public CursorOverlay(BitmapCanvas owner)
	{
		this.owner = owner;

		point = null;

		unitIndex = 0;
	}

	/**
	 * @return the internal point.
	 */
	final Point2D getPoint()
	{
	    return point;
	}

    /**
     * Get the screen coordinates for the internal point in the correct place
     * for the owner Canvas.
     *
     * @return the point in screen coordinates.
     */
    private Point getScreenPoint()
    {
        Point out = owner.viewState.toScreenPoint(point);
        return out;
    }

    /**
     * Compare the stored point with the given one.
     *
     * @param p1 point to compare.
     *
     * @return true if the points match else false.
     */
    final boolean matches(Point2D p1)
    {
        if (point == null)
        {
            // Two null points match; a null argument never matches a stored point.
            if (p1 == null) return true; else return false;
        }
            else return point.equals(p1);
    }

	/**
	 * Actually set up the point.
	 *
	 * @param p the point in current page coordinates as returned
	 * by toPage().
	 */
	final void setPoint(Point2D p)
	{
		this.point = p;
	}

	/**
	 * Paint the cursor at the stored point, if any.
	 *
	 * @param g graphics context for the drawing.
	 * @param reuseUnit true if the stored unit should be used again,
	 *   false to fetch the current unit from the settings.
	 *
	 * @requires g != null
	 */
	final void paint(Graphics g, boolean reuseUnit)
	{
        // Nothing is drawn until setPoint() has given a position.
        if (this.point == null) return;

		g.setColor(Color.black);
		// In XOR mode a second identical paint erases the first; setPaintMode() at the end
		// restores normal drawing.
		if(owner.xorDrawing)
			g.setXORMode(Color.white);

		Point point = getScreenPoint();
		// The box is centred on the point; with handleSize 7 it spans x - 3 to x + 4.
		g.drawRect(point.x - (handleSize / 2), point.y - (handleSize / 2),
			handleSize, handleSize);
		// Cloned so the transform below leaves the stored page point unchanged.
		Point2D pos = (Point2D) this.point.clone();
		owner.getTransform().transform(pos, pos);
        PageState view = owner.viewState.getView();
		// unitIndex survives between calls; with reuseUnit the unit from the previous paint is
		// kept even if the setting has changed.
		MeasureUnits settings = owner.settings.sync;

		// Check if unit index needs to change.
		if(!reuseUnit) unitIndex = settings.getUnitIndex();

		// Build the positions to print.
		String xs =
			" " + (MeasureUnits.getUnitLabels(false))[unitIndex];
		String point1 = Messages.getMessage("XLabel") + "  " +
			settings.formatValueForUnit(pos.getX(), view.resX, true,
				unitIndex) +
			xs;
		String point2 = Messages.getMessage("YLabel") + "  " +
			settings.formatValueForUnit(pos.getY(), view.resY, true,
				unitIndex) +
			xs;

		g.setFont(new Font("SansSerif", Font.BOLD, 11));

		// Labels start right of the box; with handleSize 7 the baselines are at y - 2 and y + 10,
		// 12 pixels apart.
		g.drawString(point1, point.x + handleSize, point.y + 12 - (handleSize * 2));
		g.drawString(point2, point.x + handleSize, point.y + 24 - (handleSize * 2));

		g.setPaintMode();
	}

	/**
	 * Size of the cursor box.
	 */
	private static int handleSize = 7;
}
