/*
 * Loads the controller's document; any Exception is printed rather than rethrown, so the calling
 * thread keeps running.
 */
package com.valvonex.bitmapview.client;

/**
 * Task that loads the controller's document.
 */
final class StartupTask implements Runnable {
	private AnnotationSource controller;

	StartupTask(AnnotationSource controller) {
		this.controller = controller;
	}

	@Override
	public final void run() {
		try {
			controller.loadDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
