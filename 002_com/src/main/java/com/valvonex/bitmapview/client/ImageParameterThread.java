/*
 * Fetches image parameters for a page from the server off the event thread and hands them to
 * Swing. Each pass checks the cancelled flag, requests the parameters, then blocks in
 * invokeAndWait while ImageParametersApplier applies them. A SocketException is retried after a
 * one-second pause while retries remain; any other failure goes to ImageParametersErrorHandler
 * through invokeLater. The owner's busy state is cleared on every exit.
 */
package com.valvonex.bitmapview.client;

import java.net.SocketException;
import java.util.Vector;

import javax.swing.SwingUtilities;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.NetworkUtil;

final class ImageParameterThread extends Thread {
	/**
	 * Read only at the top of each pass, so a request already sent still runs through to the
	 * applier.
	 */
	public boolean cancelled = false;

	final AnnotationSource owner;
	boolean keepPosition;
	boolean autoFit;
	Vector pending;

	private String path;

	ImageParameterThread(AnnotationSource owner, String path, Vector pending,
		boolean keepPosition, boolean autoFit)
	{
		this.owner = owner;
		this.path = path;
		this.pending = pending;
		this.keepPosition = keepPosition;
		this.autoFit = autoFit;
	}

	@Override
	public final void run() {
		try {
			this.setName("ImageParameterThread");
			int retries = NetworkUtil.maxRetries;

			while (true) {
				try {
					if (cancelled) {
						return;
					}

					CollaborationResponse parameters = owner.server.openStream(5, path);
					SwingUtilities.invokeAndWait(new ImageParametersApplier(this, parameters));

					return;
				} catch (ThreadDeath e) {
					if (Log.enabled) {
						Log.log("ImageParameterThread stopped (1)!");
					}
					throw e;
				} catch (InterruptedException ignored) {
					if (Log.enabled) {
						Log.log("ImageParameterThread interrupted (1)!");
					}
				} catch (Throwable e) {
					// With maxRetries of 3, the fourth SocketException is no longer retried and
					// reaches the error handler.
					if (retries > 0 && e instanceof SocketException) {
						if (Log.enabled) {
							Log.log("SocketException catched in ImageParameterThread; " +
							"will retry " + retries + " more times: " + e.toString());
						}
						retries--;
						try {
							this.sleep(1000L);
						} catch (ThreadDeath ee) {
							if (Log.enabled) {
								Log.log("ImageParameterThread thread stopped (2)!");
							}
							throw ee;
						} catch (Throwable ee) {
						}
					} else {
						if (Log.enabled) {
							Log.log(Messages.format("ServerImageParmsError",
									new Object[] { owner.currentPage.getName() }));
						}
						SwingUtilities.invokeLater(new ImageParametersErrorHandler(this, e));
						return;
					}
				}
			}
		} finally {
			owner.setBusy(false);
		}
	}
}
