/*
 * Receives candidate views once the canvas image is ready. With a view state holding current and
 * cached views and at least one candidate, it stores and scores them, then schedules setZoomLevel
 * on the event dispatch thread. It also resets panning and the cursor and marks a repaint. A
 * throwable becomes the canvas label instead, and any pending repaint is flushed at the end.
 */
package com.valvonex.bitmapview.client;

import java.awt.Point;
import java.util.Vector;

import javax.swing.SwingUtilities;

import com.valvonex.core.Log;

final class ImageReadyListener
  implements ViewCallback {

  final BitmapCanvas owner;

  ImageReadyListener(BitmapCanvas owner) {
    this.owner = owner;
  }

  @Override
  public final void setItems
    (Vector viewCandidates,
    boolean emptyRegion) {
    try {
    	if (owner.viewState == null) {
    	  return;
    	}
    	if (owner.viewState.currentView == null) {
    	  return;
    	}
	      if (owner.viewState.cachedView == null) {
	        return;
	      }
      PageState region =
        owner.viewState.currentView;
      PageState imageRegion2 =
        owner.viewState.cachedView;

      int count2 = viewCandidates.size();
      if (count2 > 0) {
	    	if (Log.enabled) {
	        Log.log("Image is ready"+
            ". Mode: "+owner.mode+
            ". "+count2+" views available");
      }
      owner.items = viewCandidates;
	  // Only the lowest score is kept; with an empty region nothing is scored and 100 is passed
	  // on.
	  int viewBest = 100;
      if (!emptyRegion) {
		    	for (int viewIndex = 0;
            viewIndex < viewCandidates.size();
            viewIndex++) {
          ImageView view =
            (ImageView)viewCandidates.get(viewIndex);
			  PageState regionEffective =
          region;
            if (region.resX > imageRegion2.resX
	          	  && !owner.document.isVisible
                (region)) {
              // use the cached view when the region has the higher
              // resolution and is not visible
              regionEffective = imageRegion2;
            }
	          // The score drops 10 per natural-log unit of aspect distance: a distance of 1 gives
	          // 100 and about 2.72 gives 90. Distances below 1 score above 100 and are capped by
	          // the min.
	          int viewGood = (int)
	            (100 - 10 * Math.log
                (view.aspectDistance
                  (regionEffective)));
	          viewBest = Math.min(viewBest, viewGood);
	        }
	      } // !emptyRegion

		    SwingUtilities.invokeLater
          (new ViewportUpdater(this, viewBest));

      owner.panOffset.setLocation(0.0, 0.0);
      owner.repaintPending = true;
      owner.cursorOverride = false;
      owner.updateCursor((Point) null);

		}
		} catch (Throwable e) {
		  e.printStackTrace();
		  owner.label = e.toString();
		  owner.repaintPending = true;
		}
		owner.repaintIfPending();

	}

  @Override
  public final int getCount() {
    // Only modes 3 and 0 report 1000; any other mode reports 0.
    if (owner.mode != 3
    && owner.mode
        != 0) {
      return 0;
    }
    return 1000;
  }

  @Override
  public final int getSelectionIndex
    (boolean zoomIn) {
    return owner.getStyleCode(zoomIn);
  }

}
