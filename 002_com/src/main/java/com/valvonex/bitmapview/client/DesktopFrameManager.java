/*
 * A desktop manager that turns the static EditorCanvas.enabled flag off while an internal frame is
 * dragged or resized, and back on when that ends. Resize begin and end are logged when Log.enabled
 * is set.
 */
package com.valvonex.bitmapview.client;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;

import com.valvonex.core.Log;

final class DesktopFrameManager extends DefaultDesktopManager {

	private MainWindow2 window;

	DesktopFrameManager(MainWindow2 owner) {
		super();
		this.window = owner;
	}

	private static void setEditorEnabled(boolean value) {
		EditorCanvas.enabled = value;
	}

	@Override
	public final void beginDraggingFrame(final JComponent f) {
		setEditorEnabled(false);
		super.beginDraggingFrame(f);
	}
	
	@Override
	public final void endDraggingFrame(final JComponent f) {
		setEditorEnabled(true);
		super.endDraggingFrame(f);
		// The repaint comes after super.endDraggingFrame, so the frame is already in its final
		// place when the window redraws; the end of a resize does not repaint.
		window.repaint();
	}

	@Override
	public final void beginResizingFrame(final JComponent f, final int direction) {
		if (Log.enabled) {
			Log.log("beginResizingFrame");
		}
		setEditorEnabled(false);
		super.beginResizingFrame(f, direction);
	}

	@Override
	public final void endResizingFrame(final JComponent f) {
		if (Log.enabled) {
			Log.log("endResizingFrame");
		}
		setEditorEnabled(true);
		super.endResizingFrame(f);
	}
}
