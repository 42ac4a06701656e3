package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.jnlp.ClipboardService;
import javax.jnlp.ServiceManager;

/**
 * Class used to work with the Java Web Start Clipboard Services.
 */
public final class Clipboard {

	/**
	 * Will return a String stored on the clipboard.
	 * 
	 * @return a <code>String</code>. <br>
	 * Will return <code>null</code> if there is no string on the clipboard, or
	 * when the current clipboard content is not a string.
	 * @throws FormattedException when reading from the clipboard failed.
	 */
	private static String getText() throws FormattedException {

		// Any Throwable, including a missing JNLP service, is caught below and rethrown as a
		// FormattedException that carries the cause's message.
		try {
			final ClipboardService cs = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");

			final Transferable tc = cs.getContents();
			final Object o = tc.getTransferData(DataFlavor.stringFlavor);
			return (o != null && o instanceof String) ? o.toString() : null;

		} catch (final Throwable t) {
			System.err.println("Clipboard services (paste) not available.");
			throw new FormattedException(
					"Clipboard services (paste) not available: "
							+ t.getMessage());
		}
	}

	/**
	 * Stores a <code>String</code> on the clipboard.
	 * @param text the <code>String<code> to be stored on the clipboard.
	 * @throws FormattedException when copying to the clipboard failed.
	 */
	private static void setText(final String text) throws FormattedException {
		// The text is wrapped in a StringSelection so it takes the same JNLP path, and raises the
		// same exception, as setContents.
		final Transferable selection = new StringSelection(text);
		setContents(selection);
	}

	/**
	 * Returns the current clipboard contents.
	 * @return a <code>Transferable<code>, or <code>null</code> when the
	 * clipboard service is not available.
	 */
	public static Transferable getContents() {
		// Unlike the copy methods, failures here are only logged and reported as a null return, so
		// callers must check for null.
		try {
			DebugLog.log("Clipboard getTransferable");
			final ClipboardService cs = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");
			final Transferable tf = cs.getContents();
			DebugLog.log("Clipboard getTransferable; contents: " + tf);
			return tf;

		} catch (final Throwable t) {
			DebugLog.log("Clipboard services not available.");
			return null;
		}
	}

	/**
	 * Copies a Transferable to the clipboard..
	 * @param contents the <code>Transferable<code> to copy to the clipboard.
	 * @throws FormattedException when copying to the clipboard failed.
	 */
	public static void setContents(final Transferable contents) throws FormattedException {

		// Every Throwable from the lookup or the copy is wrapped in a FormattedException. Running
		// outside Web Start fails here.
		try {
			final ClipboardService cs = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");
			
			cs.setContents(contents);

		} catch (final Throwable t) {
			System.err.println("Clipboard services (copy) not available.");
			throw new FormattedException(
					"Clipboard services (copy) not available: "
							+ t.getMessage());
		}
	}
}
