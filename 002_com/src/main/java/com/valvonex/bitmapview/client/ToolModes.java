package com.valvonex.bitmapview.client;

/**
 * Static predicates on the display and comparison mode codes of a page view.
 */
public final class ToolModes {

	private ToolModes() {
	}

	/** Modes 0 and 10: the current document alone, with its layers. */
	public static boolean supportsLayers(int mode) {
		return (mode == 0) || (mode == 10);
	}

	public static boolean isOverlayMode(int mode) {
		return supportsLayers(mode);
	}

	public static boolean isLabelMode(int mode) {
		return supportsLayers(mode);
	}

	public static boolean showsCurrent(int mode) {
		return supportsLayers(mode);
	}

	public static boolean hasSecondRegion(int mode) {
		return supportsLayers(mode);
	}

	/** Modes 1 and 11: the previous document alone. */
	public static boolean isHalftone(int mode) {
		return (mode == 1) || (mode == 11);
	}

	public static boolean isDirectMode(int mode) {
		return isHalftone(mode);
	}

	public static boolean isTextMode(int mode) {
		return isHalftone(mode);
	}

	public static boolean showsPrevious(int mode) {
		return isHalftone(mode);
	}

	public static boolean hasFirstRegion(int mode) {
		return isHalftone(mode);
	}

	/** Modes 2 to 4: both documents overlaid. */
	public static boolean usesHalftone(int mode) {
		return (mode == 2) || (mode == 3) || (mode == 4);
	}

	public static boolean isSpotMode(int mode) {
		return usesHalftone(mode);
	}

	public static boolean hasLayerTint(int mode) {
		return usesHalftone(mode);
	}

	/** Mode 5: side by side. */
	public static boolean isStandard(int mode) {
		return mode == 5;
	}

	public static boolean isPrimaryMode(int mode) {
		return isStandard(mode);
	}

	public static boolean isMultiPane(int mode) {
		return isStandard(mode);
	}

	/** Modes 6 and 8: separations. */
	public static boolean isSecondaryMode(int mode) {
		return (mode == 6) || (mode == 8);
	}

	public static boolean isActive(int mode) {
		return isSecondaryMode(mode);
	}

	/** Modes 0 and 9, in which the document history of the current document is shown. */
	public static boolean isWorkflowMode(int mode) {
		return isReviewMode(mode);
	}

	/** Modes that show a single document: 0, 1, 9, 10 and 11. */
	public static boolean isSingleLayer(int mode) {
		return supportsLayers(mode) || isHalftone(mode) || (mode == 9);
	}

	/** Modes 0 and 9, in which the current document can be reviewed. */
	public static boolean isReviewMode(int mode) {
		return (mode == 0) || (mode == 9);
	}

	/** Whether the mode allows approvals; modes of the same category share the approval controls. */
	public static boolean toCategory(int mode) {
		return (mode == 0) || (mode == 9);
	}

	public static boolean isValidMode(int mode) {
		return (mode == 0) || (mode == 9);
	}
}
