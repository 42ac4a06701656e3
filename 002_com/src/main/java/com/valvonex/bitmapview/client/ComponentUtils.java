package com.valvonex.bitmapview.client;

import java.awt.Color;

/**
 * Static predicates on the comparison, layout and key codes used by the panels.
 */
public final class ComponentUtils {

	private ComponentUtils() {
	}

	/** Modes 10 and 11: blinking between the documents. */
	public static boolean isBlinkMode(int mode) {
		return (mode == 10) || (mode == 11);
	}

	public static boolean isBlinkingDiffMode(int mode) {
		return isBlinkMode(mode);
	}

	/** Modes 2 to 4: the overlay sub-modes of the comparison. */
	public static boolean isSubMode(int mode) {
		return (mode == 2) || (mode == 3) || (mode == 4);
	}

	public static boolean isDiffMode(int mode) {
		return isSubMode(mode);
	}

	public static boolean isToolModeAllowed(int mode) {
		return isSubMode(mode);
	}

	public static boolean isFixedPage(int mode) {
		return isSubMode(mode);
	}

	/** Mode 5: side by side. */
	public static boolean isSplitMode(int mode) {
		return mode == 5;
	}

	public static boolean isChannelMode(int mode) {
		return isSplitMode(mode);
	}

	public static boolean isInputKey(int code) {
		return code == 5;
	}

	/** Modes 6 and 8: separations. */
	public static boolean isSeparationMode(int mode) {
		return (mode == 6) || (mode == 8);
	}

	public static boolean isMaskKey(int code) {
		return isSeparationMode(code);
	}

	/** Every mode but 0, 1 and 9. */
	public static boolean isColorSpaceMode(int mode) {
		return (mode != 0) && (mode != 1) && (mode != 9);
	}

	/** Modes 1 and 11: only the previous document is shown. */
	public static boolean isFirstHidden(int mode) {
		return (mode == 1) || (mode == 11);
	}

	public static boolean isTextToolMode(int mode) {
		return isFirstHidden(mode);
	}

	/** Modes 0 and 10: only the current document is shown. */
	public static boolean isSecondHidden(int mode) {
		return (mode == 0) || (mode == 10);
	}

	public static boolean isMeasureToolMode(int mode) {
		return isSecondHidden(mode);
	}

	public static boolean isUntitled(int mode) {
		return isSecondHidden(mode);
	}

	/** Modes 7 and 8. */
	public static boolean isLineToolMode(int mode) {
		return (mode == 7) || (mode == 8);
	}

	/** Modes 0 and 9, in which the current document is reviewed alone. */
	public static boolean isApprovalAllowed(int mode) {
		return (mode == 0) || (mode == 9);
	}

	public static boolean isValidMode(int mode) {
		return (mode == 0) || (mode == 9);
	}

	/** True for modes other than 0, 1, 9, 10 and 11, in which the annotations are hidden. */
	public static boolean isHidden(int mode) {
		return !(isSecondHidden(mode) || isFirstHidden(mode) || (mode == 9));
	}

	public static boolean suppressesLayers(int mode) {
		return isHidden(mode);
	}

	/** Modes 0, 5 and 10, in which the current document is on screen with its layers. */
	public static boolean isValidToolMode(int mode) {
		return isSecondHidden(mode) || isSplitMode(mode);
	}

	/** True if the colour is closer to black than to white. */
	public static boolean isDark(Color color) {
		return (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 < 128;
	}
}
