/*
 * Wraps an EditorCanvas in a panel with its own scroll bars and keeps them in step with the canvas
 * pan. Listeners set up in the constructor feed it. PanelViewListener sets contentSize and offset
 * from view changes and calls recalculateScrollBars, and ViewportResizeListener recalculates on
 * resize. ScrollBarListener turns bar movement into scrollTo calls. Every move goes through
 * adjustViewport, which anchors a pan on the canvas, and then moveArea2, which previews or commits
 * that pan. offset is shared by all of them: it is the content's top-left relative to the viewport
 * in screen pixels, so each bar's value is its negation.
 */
package com.valvonex.bitmapview.client;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import javax.swing.Box;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import com.valvonex.core.Log;

public final class CanvasScrollPanel extends JPanel
{
	PageState frame;
	EditorCanvas canvas; 

	JScrollBar horizontalBar   = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar verticalBar     = new JScrollBar(JScrollBar.VERTICAL);
	Component  corner          = Box.createRigidArea(new Dimension(16, 1));
	/**
	 * True only while recalculateScrollBars updates the bars, so the adjustment events it triggers
	 * preview the pan in moveArea2 instead of committing it.
	 */
	private boolean scrolling  = false;

	Point           contentSize        = new Point(0,0);
	/**
	 * Set while a bar is held with the mouse; PanelViewListener skips recalculating bars during a
	 * drag unless the scale changed.
	 */
	boolean            dragging        = false;
	Point                   offset     = new Point(0, 0);
	
	public CanvasScrollPanel(EditorCanvas canvas) {
		this.canvas = canvas;
		canvas.imageSource = this;
		setLayout(new BorderLayout());
		setBackground(canvas.getBackgroundColor());
		add(this.canvas);
		horizontalBar.setVisible(false);
		horizontalBar.setFocusable(false);
		verticalBar.setVisible(false);
		verticalBar.setFocusable(false);
		corner.setVisible(false);
		JPanel southPane = new JPanel(new BorderLayout());
		southPane.add(horizontalBar, BorderLayout.CENTER);
		southPane.add(corner, BorderLayout.EAST);
		add(southPane, BorderLayout.SOUTH);
		ScrollBarListener listener = new ScrollBarListener(this);
		horizontalBar.setMinimum(0);
		horizontalBar.addAdjustmentListener(listener);
		horizontalBar.addMouseListener(listener);
		horizontalBar.addMouseMotionListener(listener);
		verticalBar.setMinimum(0);
		verticalBar.addAdjustmentListener(listener);
		verticalBar.addMouseListener(listener);
		verticalBar.addMouseMotionListener(listener);
		add(verticalBar, BorderLayout.EAST);
		addComponentListener(new ViewportResizeListener(this));
		canvas.addHandler(new PanelViewListener(this));
	}

	public final void handleArrowKey(KeyEvent e)
	{
		boolean ctrl    = (e.getModifiers() & InputEvent.CTRL_MASK) != 0;
		boolean shift   = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;

		// Only Ctrl or Shift arrows scroll. Ctrl moves by the unit increment (a quarter viewport)
		// and Shift by the block increment (a whole viewport); Ctrl wins if both are held. Up and
		// Left raise offset, which moves the content down or right, and the new offset is
		// committed without clamping here.
		if (ctrl || shift)
		{
			adjustViewport(offset);
			switch (e.getKeyCode())
			{
				case KeyEvent.VK_UP   : offset.y += (ctrl ? verticalBar.getUnitIncrement() : verticalBar.getBlockIncrement()); break;
				case KeyEvent.VK_DOWN : offset.y -= (ctrl ? verticalBar.getUnitIncrement() : verticalBar.getBlockIncrement()); break;
				case KeyEvent.VK_RIGHT: offset.x -= (ctrl ? horizontalBar.getUnitIncrement() : horizontalBar.getBlockIncrement()); break;
				case KeyEvent.VK_LEFT:  offset.x += (ctrl ? horizontalBar.getUnitIncrement() : horizontalBar.getBlockIncrement()); break;
			}
			moveArea2(offset, true);
			canvas.repaintIfPending();
			e.consume();
		}
	}

    /**
     * A repaint is flagged only if some bar was visible, since hiding bars that are already hidden
     * changes no layout.
     */
    void hideScrollBars()
    {
    	boolean horOld  =         horizontalBar.isVisible();
    	boolean vertOld =         verticalBar.isVisible();
        horizontalBar.setVisible(false);
        verticalBar.setVisible(false);
        corner.setVisible(false);
        if ((horOld || vertOld)) canvas.repaintPending = true;
    }

    /**
     * Example: a 500x400 viewport with 600x390 content. 600 > 500 needs a horizontal bar, which
     * leaves a height of 384. 390 > 384 then needs a vertical bar too, which leaves a width of
     * 484. -offset.x then ranges over 0..116.
     */
    public final void recalculateScrollBars()
    {

    	boolean horNew;
    	boolean vertNew;
    	boolean horOld  =         horizontalBar.isVisible();
    	boolean vertOld =         verticalBar.isVisible();

		Rectangle bounds = getVisibleRect();
    	int aw           = bounds.width;
    	int ah           = bounds.height;

        // Each visible bar takes 16 pixels from the other axis, so a vertical bar can force a
        // horizontal one that was not needed at first.
        if (horNew  = contentSize.x > aw) ah -= 16;
        if (vertNew = contentSize.y > ah)
        {
        	aw -= 16;
            if ((! horNew) && (contentSize.x > aw))
            {
                horNew = true;
                ah -= 16;
            }
        }
        if (aw <= 0 || ah <= 0) return;

        // Set before any setValue or setModel call so the events those calls fire do not commit a
        // pan.
        scrolling = horNew || vertNew;

        if (horNew)
        { 
            // Clamps -offset.x to 0..contentSize.x - aw so the view never runs past either edge.
            // An axis without a bar keeps its offset unclamped.
            if (-offset.x + aw > contentSize.x)     offset.x = -(contentSize.x - aw);
            if (offset.x > 0)          offset.x = 0;
            // The model is kept when extent and maximum already match, and only its value moves.
            // Otherwise a new model is built with a block step of one viewport and a unit step of
            // a quarter viewport, each at least 1.
            if (horizontalBar.getModel().getExtent()  == aw &&  horizontalBar.getModel().getMaximum() == contentSize.x)
            {
                if (horizontalBar.getModel().getValue() != -offset.x)
                {
                	if (Log.enabled) Log.log("recalculateScrollBars: HOR setValue(" + (-offset.x) + ")");
                    horizontalBar.setValue(-offset.x);
                }
            }
            else
            {
            	if (Log.enabled) Log.log("recalculateScrollBars: HOR set DefaultBoundedRangeModel(" + (-offset.x) + ", " +aw + ", " + 0 + ", " + contentSize.x + ")");
                horizontalBar.setModel(new DefaultBoundedRangeModel(-offset.x, aw, 0, contentSize.x));
                horizontalBar.setBlockIncrement(Math.max(aw, 1));
                horizontalBar.setUnitIncrement(Math.max(aw / 4, 1));
                horizontalBar.setValueIsAdjusting(true);
            }
        }

        horizontalBar.setVisible(horNew);

        if (vertNew)
        {    	
            if (-offset.y + ah > contentSize.y) offset.y = -(contentSize.y - ah);
            if (offset.y > 0) offset.y = 0;
            if (verticalBar.getModel().getExtent()  ==  ah &&  verticalBar.getModel().getMaximum() == contentSize.y)
            {
                if (verticalBar.getModel().getValue() != -offset.y)
                {
                	if (Log.enabled) Log.log("recalculateScrollBars: VER setValue(" + (-offset.y) + ")");
                    verticalBar.setValue(-offset.y);
                }
            }
            else
            {
            	if (Log.enabled) Log.log("recalculateScrollBars: VER set DefaultBoundedRangeModel(" + (-offset.y) + ", " + ah + ", " + 0 + ", " + contentSize.y + ")");
                verticalBar.setModel(new DefaultBoundedRangeModel(-offset.y, ah, 0, contentSize.y));
                verticalBar.setBlockIncrement(Math.max(ah, 1));
                verticalBar.setUnitIncrement(Math.max(ah / 4, 1));
                verticalBar.setValueIsAdjusting(true);
            }
        }

        verticalBar.setVisible(vertNew);
        corner.setVisible(horNew && vertNew);
        scrolling = false;

        if ((horNew != horOld) ||  (vertNew != vertOld)) canvas.repaintPending = true;
        
    }
	
    /**
     * Does nothing while the canvas holds a non-zero pan, so a pan under way keeps its anchor.
     * Otherwise pos becomes the press point that later pans are measured from.
     */
    void adjustViewport(Point pos){

    	Point2D.Double offset = canvas.panOffset;

    	if (offset != null && (offset.getX() !=0 || offset.getY() !=0)) return;

    	canvas.setPressPoint(pos);

    }
    
    /**
     * When snap is set outside recalculation, the pan is committed and the method returns. In
     * every other case, including a failed commit, the canvas is only flagged for repaint.
     */
    private void moveArea2(Point offs, boolean snap)
    {
Log.log("moveArea(" + offs + ", " + snap + ")");

		canvas.updatePan(offs, snap);

       if (snap && ! scrolling)
       {
    		try {
    			canvas.commitPan();
    			return;
    		}
    		catch (Exception e){
    			e.printStackTrace();
    		}
       }
       canvas.repaintPending = true;
   }

	/**
	 * A null old reads both bars. A vertical or horizontal bar reads only its own axis and takes
	 * the other axis from offset. Moves of one pixel or less are ignored, so offset x -100 with a
	 * bar value of 101 does nothing. offset is stored only when snapping, so during a drag it
	 * remains the preview's anchor.
	 */
	void scrollTo(Adjustable old, boolean snap)
	{
		Point offs = null;
		if (old == null) offs = new Point(-horizontalBar.getValue(), -verticalBar.getValue());
		else if (old.getOrientation() == Adjustable.VERTICAL)   offs = new Point(offset.x, -verticalBar.getValue());
		else if (old.getOrientation() == Adjustable.HORIZONTAL) offs = new Point(-horizontalBar.getValue(), offset.y);

		if (offs != null && (Math.abs(offset.x - offs.x) > 1 || Math.abs(offset.y - offs.y) > 1))
			{
			moveArea2(offs, snap);
			if (snap) offset = offs;
			}
	}



}
