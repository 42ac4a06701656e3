package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

/**
 *  Listens for resize and show events on the pagelist content panel and
 *  resizes the pagelist elements.
 */
final class PageListPanelResizeListener extends ComponentAdapter {

	private final PageListPanel panel;

	PageListPanelResizeListener(PageListPanel pageListPanel) {
		super();
		this.panel = pageListPanel;
	}

	@Override
	public final void componentResized(ComponentEvent e) {
		if (DebugLog.debugEnabled) {
			DebugLog.log("Pagelist panel resized");
		}
		 this.panel.resizeElements();
		 
			SwingUtilities.invokeLater(new Runnable() {
			 
			 @Override
			 public void run() {
				 panel.scrollToSelectedElement();
			 }});
	}
	 
	@Override
	public final void componentShown(ComponentEvent e) {
		if (DebugLog.debugEnabled) {
			DebugLog.log("Pagelist panel shown");
		}
		this.panel.resizeElements();
		
		/* scroll so that the currently selected item is visible */
		SwingUtilities.invokeLater(new Runnable() {
			 
			 @Override
			 public void run() {
				 panel.scrollToSelectedElement();
			 }
			});
	}
}
