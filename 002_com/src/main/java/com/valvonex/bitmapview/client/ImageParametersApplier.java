/*
 * Runs on the Swing event thread: it marks the owner's parameter thread as cancelled, applies the
 * fetched parameters using that thread's pending list and flags, then finishes the load.
 */
package com.valvonex.bitmapview.client;

final class ImageParametersApplier implements Runnable {
	private ImageParameterThread thread;
	private CollaborationResponse parameters;

	ImageParametersApplier(ImageParameterThread thread, CollaborationResponse parameters)
	{
		this.thread = thread;
		this.parameters = parameters;
	}

	@Override
	public final void run() {
		try {
			thread.owner.paramThread.cancelled = true;

			AnnotationSource.applyParameters(
				thread.owner,
				parameters,
				thread.pending,
				thread.keepPosition,
				thread.autoFit
			);

			AnnotationSource.finishParameterLoad(thread.owner);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
