/*
 * Opens a file through the owning header panel. It passes TRUE when Ctrl was not held and FALSE
 * when it was, so a Ctrl-click gives FALSE.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

final class FileOpenActionListener implements ActionListener {
	private FileHeaderPanel owner; 
	
	FileOpenActionListener(FileHeaderPanel parent) {
		super();
		this.owner = parent;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {
		final int mask = e.getModifiers();
		owner.openFile(Boolean.valueOf((mask & InputEvent.CTRL_MASK) == 0));
	}
}
