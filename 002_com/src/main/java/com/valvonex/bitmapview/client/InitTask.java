/*
 * A Runnable that asks the shared UiUtils host to refresh, printing any exception instead of
 * letting it escape run.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.UiUtils;

final class InitTask implements Runnable {

	private MainWindow2 window;

	InitTask(MainWindow2 owner) {
		super();
	}

	@Override
	public final void run() {
		try {
			UiUtils.host.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
