package com.valvonex.bitmapview.client;

/**
 * Static predicates on the comparison mode of a page: which documents it brings on screen.
 */
public final class FileTypes {

	private FileTypes() {
	}

	/**
	 * True if the comparison mode shows the previous document together with the current one,
	 * so that the CAD layers and classes of both documents apply: every mode but 0 (current alone),
	 * 1 (previous alone) and 9.
	 */
	public static boolean hasSecondaryCad(int mode) {
		return (mode != 0) && (mode != 1) && (mode != 9);
	}
}
