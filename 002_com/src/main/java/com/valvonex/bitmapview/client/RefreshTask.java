/*
 * A Runnable that puts the window's session into refreshing state. Any exception, including one
 * from a missing session, is printed instead of thrown.
 */
package com.valvonex.bitmapview.client;

final class RefreshTask implements Runnable {

	private MainWindow2 window;

	RefreshTask(MainWindow2 owner) {
		super();
		this.window = owner;
	}

	@Override
	public final void run() {
		try {
			window.session.setRefreshing(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
