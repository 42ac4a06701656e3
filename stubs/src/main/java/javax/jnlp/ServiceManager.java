/*
 * Stand-in for javax.jnlp.ServiceManager of the Java Web Start API (javaws.jar / jnlp.jar,
 * no longer shipped with the JDK and not on Maven Central). Only lookup(String) is provided.
 * It offers the one service the viewer asks for, "javax.jnlp.ClipboardService", working on
 * the system clipboard as Java Web Start's does; every other service is reported unavailable.
 */
package javax.jnlp;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public final class ServiceManager {

	private ServiceManager() {
	}

	public static Object lookup(String name) throws UnavailableServiceException {
		if ("javax.jnlp.ClipboardService".equals(name))
			return new SystemClipboardService();
		throw new UnavailableServiceException("uninitialized");
	}

	/** The clipboard service on the system clipboard. */
	private static final class SystemClipboardService implements ClipboardService {

		private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		@Override
		public Transferable getContents() {
			return clipboard.getContents(null);
		}

		@Override
		public void setContents(Transferable contents) {
			clipboard.setContents(contents, null);
		}
	}
}
