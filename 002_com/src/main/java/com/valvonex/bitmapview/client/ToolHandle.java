/*
 * Draws a selection outline as marching ants on a BitmapCanvas. setOutline clips the shape to the
 * visible area and builds two dashed stroke areas whose dashes fill each other's gaps. Each
 * paintMarchingAnts call fills them with black and white swapped from the previous call, so the
 * pattern seems to move. clear drops both areas so that nothing is painted.
 */
package com.valvonex.bitmapview.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.PointRect;
import com.valvonex.core.UiUtils;

final class ToolHandle
{
	private BitmapCanvas canvas;

    // marching ants stuff
    //
    private Area outerArea;
    private Area innerArea;
    private boolean alternate;

	ToolHandle(BitmapCanvas owner)
	{
		this.canvas = owner;
		this.outerArea = null;   // store reference to this outline
        this.innerArea = null;   // store reference to this outline
        this.alternate = true;   // toggles between odd & even patterns
	}

	final void setOutline(Shape sNew, OutlineStyle os)
	{
		// Without a style that has a current view, no outline is built and the previous areas are
		// kept.
		if (os == null || os.currentView == null)
			return;

		PointRect visibleRect = new PointRect(this.canvas.getVisibleRect());
		DoubleRect clipRect = new DoubleRect(visibleRect.topLeft.x, visibleRect.topLeft.y, visibleRect.bottomRight.x, visibleRect.bottomRight.y);
		Shape s = UiUtils.clipShape(sNew, clipRect);
        // A shape that clips to nothing, with zero width and height, also leaves the previous
        // areas in place.
        if (s.getBounds().width == 0 && s.getBounds().height == 0)
			return;          // clip area excludes drag area

        // marching ants effect
    	float[] dash = {(float)(2.0), (float)(6.0)};		// use some values to make the shape look nice...
        // The dashes are 2 pixels on and 6 off, a period of 8.
        BasicStroke bs = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f);
        // Phase 4 puts this stroke's dashes at 4 to 6 along each period, in the middle of the
        // first stroke's gap from 2 to 8.
        BasicStroke bs2 = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dash, 4.0f);
        this.outerArea = this.canvas.getVisibleArea(bs.createStrokedShape(s), false);
        this.innerArea = this.canvas.getVisibleArea(bs2.createStrokedShape(s), false);
        // Each new outline starts on the frame with white outer dashes and black inner dashes.
        this.alternate = true;
	}

    final void clear()
    {
    	this.outerArea = null;   // clear marching ants
        this.innerArea = null;
    }

    final void paintMarchingAnts(Graphics2D g)
    {
        if (this.outerArea != null)
        {
        	// We'll switch off anti-aliasing...
        	Object antiAliasSetting = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        	// Antialiasing is turned off so the one-pixel dashes stay hard-edged; the saved hint
        	// is restored after painting.
        	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            if (this.alternate == true)
            {
                g.setPaintMode();
                g.setColor(Color.white);
                g.fill(this.outerArea);
                g.setColor(Color.black);
                g.fill(this.innerArea);

                // In XOR mode the inner dashes are merged into outerArea after the first frame,
                // and alternate stays false from then on. Each later XOR fill swaps black and
                // white on both dash sets at once.
                if (this.canvas.xorDrawing == true)
                    this.outerArea.add(this.innerArea);
                this.alternate = false;
            }
            else
            {
            	if (this.canvas.xorDrawing == true)
                {
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    g.fill(this.outerArea);
                }
                else
                {
                    // Without XOR, the colors are painted swapped and alternate flips back, so
                    // frames toggle between the two color assignments.
                    g.setPaintMode();
                    g.setColor(Color.black);
                    g.fill(this.outerArea);
                    g.setColor(Color.white);
                    g.fill(this.innerArea);
                    this.alternate = true;
                }
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasSetting);	// restore
        }
    }
}
