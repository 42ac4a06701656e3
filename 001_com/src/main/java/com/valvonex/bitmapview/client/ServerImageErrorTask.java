package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

/**
 * Runnable that reports an error that occurred during the server image
 * parameters request and then selects a new page.
 */
final class ServerImageErrorTask implements Runnable {

	/**
	 * The Throwable to process.
	 */
	final Throwable error;

	final ServerImageRequest request;

	/**
	 * Constructs the <code>ServerImageErrorTask</code>.
	 * @param request the request that failed.
	 * @param error the error that occurred.
	 */
	ServerImageErrorTask(final ServerImageRequest request, final Throwable error) {
		this.request = request;
		this.error = error;
	}

	public final void run() {
		try {
			// Marks the parameter thread done first, then reports the error with the current
			// page's view region in the message.
			request.viewer.paramThread.done = true;

			GuiUtils.showError(request.viewer.parent, Messages.format(
					"ServerImageParmsError", new Object[] { request.viewer.currentPage.getViewRegion() }), error);

			request.viewer.stopParamThread();

			// Falls back to a new page built from the document page info. Exceptions here are only
			// printed.
			request.viewer.selectPage(new Page(request.viewer.document.pageInfo), false);

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
}
