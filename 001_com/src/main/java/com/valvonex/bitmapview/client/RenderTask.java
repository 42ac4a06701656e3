package com.valvonex.bitmapview.client;

/**
 * Runnable that applies the result of the server render request to the UI.
 */
final class RenderTask implements Runnable {

	/**
	 * the <code>RenderResult</code> to process.
	 */
	final RenderResult result;

	final ServerImageRequest request;

	/**
	 * Constructs the <code>RenderTask</code>.
	 * @param request the request that produced the result.
	 * @param result the <code>RenderResult</code>.
	 */
	RenderTask(final ServerImageRequest request, final RenderResult result) {
		this.request = request;
		this.result = result;
	}

	/**
	 * Marks the parameter thread done before applying the result, then stops it. Exceptions are
	 * printed and not rethrown.
	 */
	public final void run() {
		try {
			request.viewer.paramThread.done = true;

			PageViewer.access$000(request.viewer, result, request.bool, request.tagBool, request.forceInt);

			request.viewer.stopParamThread();

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}
}
