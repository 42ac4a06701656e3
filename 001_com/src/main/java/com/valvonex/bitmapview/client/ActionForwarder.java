package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actionPerformed events to an <code>AnnotationDialog</code>.
 */
final class ActionForwarder implements ActionListener {

	final Formatters.AnnotationDialog dialog;

	/**
	 * Constructs the <code>ActionForwarder</code>.
	 * @param dialog the <code>AnnotationDialog</code>
	 */
	ActionForwarder(final Formatters.AnnotationDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Passes the event unchanged to the dialog's handler. This class holds no state besides the
	 * dialog reference.
	 */
	public final void actionPerformed(final ActionEvent event) {
		Formatters.AnnotationDialog.access$1700(dialog, event);
	}
}
