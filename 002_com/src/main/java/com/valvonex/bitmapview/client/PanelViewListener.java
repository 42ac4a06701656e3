/*
 * Reacts to canvas view changes by converting page rectangles to screen pixels and handing the
 * panel a new content size and offset before its bars are recalculated. Colour changes reset the
 * panel background.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.PointRect;

final class PanelViewListener extends ViewListener {

	private CanvasScrollPanel owner = null;

	PanelViewListener(CanvasScrollPanel owner){
		this.owner = owner;
	}

	@Override
	public final void onViewChanged(PageState v){
        OutlineStyle out = owner.canvas.viewState;
        PointRect rect;

            PageState fresh = out.getView();
            if (fresh == null) return;
            // v's rectangle is shifted back by any pending pan, so the bars follow the committed
            // position.
            DoubleRect area = DoubleRect.copyOf(v.getRect());
            Point2D.Double  offset = owner.canvas.panOffset;
            if (offset != null && (offset.getX() != 0.0 || offset.getY() != 0.0))
            {
                area.translateX(-owner.canvas.panOffset.x);
                area.translateY(-owner.canvas.panOffset.y);
            }
            rect = out.toScreenRect(area);
         // An empty screen rectangle hides the bars and skips every other update.
         if (rect.height() == 0 || rect.width() == 0)
        {
            owner.hideScrollBars();
            return;
        }

        PointRect u0 = out.toScreenRect(DoubleRect.copyOf(fresh.getRect()));

            rect.normalize();
        
            u0.normalize();


            owner.contentSize  = new Point(u0.width(), u0.height());
            // offset is the fresh view's top-left minus v's, in pixels, with both rectangles
            // normalized.
            owner.offset = new Point(u0.topLeft.x - rect.topLeft.x, u0.topLeft.y - rect.topLeft.y);
       
        boolean differentScale = (owner.frame == null ) || (owner.frame.resX != v.resX) || (owner.frame.resY != v.resY);
        
        owner.frame = v.copy((Vector) null);
       
        // During a bar drag the bars are left alone unless the resolution changed, or unless frame
        // is unset, as on the first call.
        if (differentScale || ! owner.dragging)
        {
            owner.recalculateScrollBars();
        }
    }

    @Override
    public final void onColorChanged(Color c)
    {
        owner.setBackground(c);
    }

}
