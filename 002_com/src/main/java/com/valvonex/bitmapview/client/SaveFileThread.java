package com.valvonex.bitmapview.client;

import java.awt.Component;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Worker thread calling the server to save the current document.
 */
final class SaveFileThread extends Thread {
	private AnnotationSource owner;
	private String path;
	private Component parent;
	private boolean showWait;

	/**
	 * @param   owner   The AnnotationSource instance that spawned this
	 *                  thread.
	 * @param   path    The request sent to the server.
	 * @param   parent  The Component to use as the parent for generated
	 *                  message windows.
	 * @param   showWait    If set to true the refresh timer is restarted
	 *                      when the thread is done.
	 */
	SaveFileThread(AnnotationSource owner, String path, Component parent, boolean showWait) {
		this.owner = owner;
		this.path = path;
		this.parent = parent;
		this.showWait = showWait;
	}

	/** Does the actual work */
	@Override
	public final void run() {
		this.setName("SaveFileThread");
		try {
			// The response is not used; only a failure matters here.
			owner.server.openStream(9, path);
		} catch (ThreadDeath e) {
			if (Log.enabled) {
				Log.log("Save file thread stopped!");
			}
			// ThreadDeath is rethrown, so a stopped save ends without an error dialog.
			throw e;
		} catch (Throwable e) {
			UiUtils.showError(parent, Messages.getMessage("FileSaveError"), e);
		} finally {
			// Runs on success, failure and stop alike, so the busy flag is always cleared.
			owner.setBusy(false);
			if (showWait) {
				owner.refreshTimer.restart();
			}
		}
	}
}
