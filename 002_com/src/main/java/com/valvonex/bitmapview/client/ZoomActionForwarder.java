/*
 * Every action event received here becomes a call to the owning annotation list panel's onSave,
 * without looking at the event.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Forwards actions to the owning component **/
  final class ZoomActionForwarder implements ActionListener {
	  
    private AnnotationListPanel owner;

     ZoomActionForwarder(AnnotationListPanel owner) {
      this.owner = owner;
      
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      owner.onSave();
    }
  }
