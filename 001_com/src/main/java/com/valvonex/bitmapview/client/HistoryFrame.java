/*
 * Hosts a DocumentHistoryPanel inside a modal internal frame whose title comes from the
 * DocumentHistoryTitle message. The panel reports back through a PanelListener: attaching grows
 * the frame to at least the panel's minimum size, and detaching hides and disposes the frame.
 * Closing the frame unregisters the panel's listener before the inherited close handling runs.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

public final class HistoryFrame extends ModalInternalFrame {
	DocumentHistoryPanel historyPanel;			
	
	@SuppressWarnings("hiding")
	public HistoryFrame(ImageViewController controller, JDesktopPane desktop) {
		super(	false,
				desktop,
				Messages.getString("DocumentHistoryTitle"),
				controller.getFrame().getOwningFrame(),
				true,
				false);

		historyPanel = new DocumentHistoryPanel(controller, new PanelListener() {

			@Override
			public void attachPanel(JPanel panel) {
				// Each dimension grows only when it is below the panel's minimum. For example, a
				// 300x200 frame with a 400x150 minimum becomes 400x200 before pack runs.
				if ( getSize().width < panel.getMinimumSize().width ||
						 getSize().height < panel.getMinimumSize().height ) {
					
						setSize(new Dimension(Math.max(getSize().width, panel.getMinimumSize().width),
									 Math.max(getSize().height, panel.getMinimumSize().height)));
					 
					 pack();
				}
				 
			}

			@Override
			public void detachPanel(JPanel panel) {
				setVisible(false);
				dispose();
			}}, false);
		
		getContentPane().add(historyPanel);
		
		packWindow();
	}
	
	/**
	 * Unregisters the history panel's listener before the frame closes.
	 */
	@Override
	public final void onFrameClosing(InternalFrameEvent e) {
		// The listener is unregistered first, so the panel stops receiving events before the frame
		// goes through its normal close.
		historyPanel.unregisterListener();
		super.onFrameClosing(e);
	}

	/**
	 * Returns the history panel.
	 */
	public final DocumentHistoryPanel getHistoryPanel() {
		return historyPanel;
	}
	
	/**
	 * Packs the window.
	 */
	private void packWindow() {
		pack();
	}
	
}
