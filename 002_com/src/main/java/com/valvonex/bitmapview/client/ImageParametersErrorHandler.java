/*
 * Reports a failed parameter request on the event thread. It cancels the owner's parameter thread,
 * shows the error against the viewer window and finishes the load. It then shows a new ImageSource
 * built from the current rotation index.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ImageParametersErrorHandler implements Runnable {
	private ImageParameterThread thread;
	private Throwable error;

	ImageParametersErrorHandler(ImageParameterThread thread, Throwable error)
	{
		this.thread = thread;
		this.error = error;
	}

	@Override
	public final void run() {
		try {
			thread.owner.paramThread.cancelled = true;

			UiUtils.showError(
				thread.owner.viewerWindow,
				Messages.format("ServerImageParmsError",
					new Object[] { thread.owner.currentPage.getName() }),
				error
			);

			AnnotationSource.finishParameterLoad(thread.owner);

			thread.owner.showPage(
				new ImageSource(thread.owner.settings.rotationIndex),
				false
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
