/*
 * Reacts only to focus loss, and then just calls the static AnnotationFrame2.noOp without passing
 * along the event or the stored target.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusForwarder extends FocusAdapter {
	private AnnotationFrame2 target;

	FocusForwarder (AnnotationFrame2 target){
		this.target = target;
	}
	public final void focusLost(FocusEvent e) { 
		AnnotationFrame2.noOp();
	} 
}
