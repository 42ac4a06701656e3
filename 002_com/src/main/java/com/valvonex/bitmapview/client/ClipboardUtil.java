/*
 * Reads and writes the clipboard through the JNLP ClipboardService, looking the service up again
 * on every call. Reading the raw Transferable swallows any failure and yields null. Writing, and
 * reading plain text, turn any failure into a MessageException that carries the cause's message.
 */
package com.valvonex.bitmapview.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.jnlp.ClipboardService;
import javax.jnlp.ServiceManager;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;

public final class ClipboardUtil {

	/**
	 * Returns null instead of throwing when the lookup or the read fails, for instance when the
	 * program was not started through JNLP, because every Throwable is caught.
	 */
	public static Transferable getClipboardContents() {
		Transferable transferable = null;

		try {
			Log.log("Clipboard getTransferable");
			ClipboardService clipboardservice = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");
			transferable = clipboardservice.getContents();
			Log.log("Clipboard getTransferable; contents: " + transferable);
		} catch (Throwable e) {
			Log.log("Clipboard services not available.");
		}
		return transferable;
	}

	public static void setClipboardContents(Transferable transferable)
			throws MessageException {
		try {
			ClipboardService clipboardservice = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");
			clipboardservice.setContents(transferable);
		} catch (Throwable e) {
			System.err.println("Clipboard services (copy) not available.");
			throw new MessageException(
					"Clipboard services (copy) not available: "
							+ e.getMessage());
		}
	}

	private static void setClipboardText(String s) throws MessageException {
		setClipboardContents(new StringSelection(s));
	}

	private static String getClipboardText() throws MessageException {
		try {
			ClipboardService clipboardservice = (ClipboardService) ServiceManager
					.lookup("javax.jnlp.ClipboardService");
			Transferable transferable = clipboardservice.getContents();
			// Content without a string flavor makes getTransferData throw, and a null transferable
			// fails here too; both end in the catch as a MessageException rather than a null
			// return.
			Object obj = transferable
					.getTransferData(DataFlavor.stringFlavor);
			if (obj == null || !(obj instanceof String)) {
				return null;
			} else {
				return obj.toString();
			}
		} catch (Throwable e) {
			System.err.println("Clipboard services (paste) not available.");
			throw new MessageException(
					"Clipboard services (paste) not available: "
							+ e.getMessage());
		}
	}
}
