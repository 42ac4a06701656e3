/*
 * Carries line-wrapping progress between TextNode HTML appends: the column limit, characters on
 * the current line, the buffer position of the last break point (-1 for none), and whether
 * newlines become <br>.
 */
package com.valvonex.libndy;

public final class WrapState {
    private WrapState(final int maxColumns) {
        this.maxColumns = maxColumns;
        lastBreakIndex = -1;
        currentColumn = 0;
        preserveNewlines = false;
    }
    public int maxColumns;
    public int currentColumn;
    public int lastBreakIndex;
    public boolean preserveNewlines;

    public WrapState(final int maxColumns, boolean preserveNewlines) {
        this.maxColumns = maxColumns;
        this.preserveNewlines = preserveNewlines;
        currentColumn = 0;
        lastBreakIndex = -1;
    }
}
