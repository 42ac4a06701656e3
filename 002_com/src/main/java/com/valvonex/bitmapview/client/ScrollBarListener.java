/*
 * Turns mouse and adjustment events from both scroll bars into panel moves. A press anchors the
 * pan and starts a drag. Adjustments during a drag only preview, and the release commits both axes
 * from the bars and ends the drag. Adjustments outside a drag, such as those fired by setValue in
 * recalculateScrollBars, anchor and snap at once.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final class ScrollBarListener implements AdjustmentListener, MouseListener, MouseMotionListener {

		private CanvasScrollPanel owner = null;

		public ScrollBarListener(CanvasScrollPanel owner){
			this.owner = owner;
		}

		@Override public final void mouseMoved(MouseEvent e){}
		@Override public final void mouseDragged(MouseEvent e){}
		@Override public final void mouseEntered(MouseEvent e)	{	}
		@Override public final void mouseExited(MouseEvent e)	{	}
		@Override public final void mouseClicked(MouseEvent e)	{	}

		@Override public final void mousePressed(MouseEvent e)
		{
			owner.adjustViewport(owner.offset);
			owner.dragging = true;
		}

		@Override public final void mouseReleased(MouseEvent e)
		{
			owner.scrollTo(null, true);
			owner.dragging = false;
			owner.canvas.repaintIfPending();
		}

		@Override public final void adjustmentValueChanged(AdjustmentEvent e) // move image with scrollbar
		{
			if (!owner.dragging) owner.adjustViewport(owner.offset);
			owner.scrollTo(e.getAdjustable(), !owner.dragging);
			owner.canvas.repaintIfPending();
		}
	}
