package com.valvonex.bitmapview.client;

import java.awt.Component;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Worker thread calling the server to check if the curent document
 * contains BarcodeGV.
 */
final class BarcodeGVEstimationThread extends Thread {
	private AnnotationSource owner;
	private String source;
	private Component parent;
	private boolean showWait;

	/**
	 * @param   owner   The AnnotationSource instance that spawned this
	 *                  thread.
	 * @param   source  The request sent to the server.
	 * @param   parent  The Component to use as the parent for generated
	 *                  message windows.
	 * @param   showWait    If set to true the refresh timer is restarted
	 *                      when the thread is done.
	 */
	BarcodeGVEstimationThread(AnnotationSource owner, String source, Component parent, boolean showWait) {
		this.owner = owner;
		this.source = source;
		this.parent = parent;
		this.showWait = showWait;
	}

	/** Does the actual work */
	@Override
	public final void run() {
		this.setName("BarcodeGVEstimationThread");
		try {
			CollaborationResponse response = owner.server.openStream(9, source);
			owner.channelsPanel.setBarcodes(response.barcodeMap);
		} catch (ThreadDeath e) {
			if (Log.enabled) {
				Log.log("Estimate barcode GV thread stopped!");
			}
			// ThreadDeath is rethrown instead of reported, so stopping the thread ends it without
			// an error dialog.
			throw e;
		} catch (Throwable e) {
			// Every other failure, Errors included, ends up in an error dialog and goes no
			// further.
			UiUtils.showError(parent, Messages.getMessage("BarcodeError"), e);
		} finally {
			// Runs on success, failure and stop alike, so the busy flag is always cleared.
			owner.setBusy(false);
			if (showWait) {
				owner.refreshTimer.restart();
			}
		}
	}
}
