/*
 * Holds a run of plain text and turns it into flat text or escaped HTML, optionally wrapping lines
 * with inserted <br> tags using column state the caller carries across calls in a WrapState. The
 * reader constructor gathers buffer text from consecutive tokens of types 2, 4 and 5, skips other
 * types, and stops at type 1 or 3 without advancing past that token.
 */
package com.valvonex.libndy;

import java.io.IOException;

public final class TextNode extends Node2 {
    public String text;

    public TextNode(MarkupReader mr) throws IOException {
        StringBuffer buf = new StringBuffer();
        while (true) {
            switch (mr.type) {
                case 1:
                case 3:
                    text = buf.toString();
                    return;
                case 2:
                case 4:
                case 5: {
                    buf.append(mr.buffer.toString());
                    break;
                }
            }
            mr.next();
        }
    }

    public TextNode(String text) {
        this.text = text;
    }

    @Override
    public final String toFlatText() {
        final StringBuffer result = new StringBuffer(text);
        // Walks backwards so replacements that change length do not shift indexes still to visit;
        // each line break becomes two spaces, tabs stay and other control characters go, so
        // "a\r\nb" gives "a" then four spaces then "b".
        for (int i = result.length() - 1; i >= 0; i--) {
            final char c = result.charAt(i);
            switch (c) {
                case '\n':
                case '\r':
                    result.replace(i, i + 1, "  ");
                    break;
                case '\t':
                    break;
                default:
                    if (c < 32) result.replace(i, i + 1, "");
            }
        }
        return result.toString();
    }

    public static String escape(final String s) {
        return escapeInto(null, s, false, null);
    }

    public static String escape(final String s, boolean nonBreaking) {
        return escapeInto(null, s, nonBreaking, null);
    }

    private static String escapeWrapped(final StringBuffer buf, final String s, final WrapState state) {
        final String r = escapeInto(buf, s, false, state);
        return r;
    }

    /**
     * A null buffer gets a fresh one; a given buffer is appended to, and the returned string is
     * its whole contents, not just the new part.
     */
    private static String escapeInto(StringBuffer buf, final String s, final boolean nonBreaking, final WrapState state) {
        if (buf == null)
            buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case ' ':
                    buf.append(nonBreaking ? "&nbsp;" : " ");
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                case '"':
                    buf.append("&quot;");
                    break;
                default:
                    // Characters above 127 become numeric references, so é gives &#233;.
                    if (c > 127)
                        buf.append(new String("&#" + (int) c + ";"));
                    else if (c < 32) {
                        // Among control characters only tab, newline and carriage return are kept;
                        // the rest are dropped.
                        if (c == '\t' || c == '\n' || c == '\r')
                            buf.append(c);
                    } else
                        buf.append(c);
            }

            // lastBreakIndex marks the buffer position just after the latest whitespace, where a
            // <br> can be inserted; currentColumn counts one per source character however long its
            // escape.
            if (state != null) {
                if (state.preserveNewlines && c == '\n') {
                    buf.append("<br>");
                    state.currentColumn = 0;
                    state.lastBreakIndex = -1;
                } else if (Character.isWhitespace(c))
                    state.lastBreakIndex = buf.length();

                // At the limit the break goes at the last whitespace and the text after it starts
                // the new count, else the line is cut here; with maxColumns 3, "ab cd" becomes "ab
                // <br>cd" and the column ends at 2.
                if (state.currentColumn >= state.maxColumns) {
                    if (state.lastBreakIndex != -1 && state.lastBreakIndex < buf.length()) {
                        state.currentColumn = buf.length() - state.lastBreakIndex;
                        buf.insert(state.lastBreakIndex, "<br>");
                    } else {
                        buf.append("<br>");
                        state.currentColumn = 0;
                    }
                    state.lastBreakIndex = -1;
                } else {
                    if (Character.isWhitespace(c))
                        state.lastBreakIndex = buf.length();
                    state.currentColumn++;
                }
            }
        }
        return buf.toString();
    }

    @Override
    public final String toHtml() {
        return escape(text);
    }

    @Override
    public final String appendHtml(final StringBuffer sb, final WrapState state) {
        return escapeWrapped(sb, text, state);
    }

}
