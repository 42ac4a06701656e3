/*
 * Turns a press with a click count of two or more into setting this listener's mask bits in the
 * owning panel's viewMode. After setting them it refreshes the toolbar and notifies the panel's
 * parent listener, and any throwable is shown as an error over the panel.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import com.valvonex.core.Log;
import com.valvonex.core.UiUtils;

/** Sets a view mode bit of the owning panel upon a double click **/
final class ClickToggleListener extends MouseAdapter {
	
  private DocumentListPanel owner;
	
	private int mask;
	
  ClickToggleListener
    (DocumentListPanel owner, int mask) {
    this.owner = owner; 
		this.mask = mask;
  }
  
	@Override	
	public final void mousePressed(MouseEvent e) {
	  try {
	    // Once the bits are set, later presses return here, so the change and notification happen
	    // only once.
	    if ((owner.viewMode & mask) != 0) {
	      return;
	    }
	    if (Log.enabled) {
        Log.log("CLICK: press "+e.getClickCount());
      }
	    if (e.getClickCount() >= 2) {
	      owner.viewMode|= mask;
	      owner.refreshToolbar();
	      owner.parentListener.notifyChanged(owner);
	    }
	  }
	  catch (Throwable ex) {
	    UiUtils.showError(owner, null, ex);
	  }
  }
	
}
