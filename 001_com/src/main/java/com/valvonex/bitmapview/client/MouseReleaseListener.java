package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouseReleased events to an <code>AnnotationDialog</code>.
 */
final class MouseReleaseListener extends MouseAdapter {

	final Formatters.AnnotationDialog dialog;

	/**
	 * Constructs the <code>MouseReleaseListener</code>.
	 * @param dialog the <code>Formatters.AnnotationDialog</code>
	 */
	MouseReleaseListener(final Formatters.AnnotationDialog dialog) {
		super();
		this.dialog = dialog;
	}

	/**
	 * Passes each release event to the dialog's handler. Other mouse events keep the MouseAdapter
	 * defaults, which do nothing.
	 */
	@Override
	public final void mouseReleased(final MouseEvent event) {
		Formatters.AnnotationDialog.access$1800(dialog, event);
	}
}
