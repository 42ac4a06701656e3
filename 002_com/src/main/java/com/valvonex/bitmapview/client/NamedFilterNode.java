package com.valvonex.bitmapview.client;

import java.io.IOException;

import com.valvonex.core.MarkupReader;
import com.valvonex.core.TextNode;

/**
 * A named filter: a user-defined filter with a display name, wrapping
 * another filter (or none, which accepts everything).
 */
public final class NamedFilterNode extends FilterExpression {
    private static String NAME_TAG = "name";
    private static String FILTER_TAG2 = "f";

    private String name;
    private FilterExpression filter;

    public NamedFilterNode(String name, FilterExpression filter) {
        this.name = name;
        this.filter = filter;
    }

    public NamedFilterNode(MarkupReader r) throws IOException {
        name = null;
        filter = null;
        while (true) {
            if (r.tokenType == 1) {
                return;
            }

            if (r.tokenType == 3) {
                if (r.isClosing) {
                    return;
                }

                String tag = r.tagName;

                r.next();

                if (tag.equals(NAME_TAG)) {
                    name = r.readText();
                }
                else if (tag.equals(FILTER_TAG2)) {
                    filter = FilterExpression.readFilter(r);
                }

                r.skipToEndTag(tag);
            }

            r.next();
        }
    }

    public final void setFilter(FilterExpression filter) {
        this.filter = filter;
    }

    public final FilterExpression getFilter() {
        return filter;
    }

    @Override
    public final boolean accepts(Annotation annotation) {
        if (filter == null) {
            return true;
        }
        return filter.accepts(annotation);
    }

    @Override
    public final String toString() {
        return name;
    }

    @Override
    public final String getDisplayText() {
        if (filter != null) {
            return filter.getDisplayText();
        }
        return "?";
    }

    @Override
    public final String getExpression() {
        return name + " " + getDisplayText();
    }

    @Override
    public final boolean isEmpty() {
        if (filter == null) {
            return true;
        }
        return filter.isEmpty();
    }

    @Override
    public final boolean isCompound() {
        if (filter == null) {
            return true;
        }
        return filter.isCompound();
    }

    @Override
    public final boolean isNegated() {
        return true;
    }

    @Override
    public final boolean isEditable() {
        return filter != null;
    }

    @Override
    public final FilterTypeChoice getType() {
        return FilterTypeChoice.CUSTOM;
    }

    @Override
    public final String getDetail() {
        StringBuffer buf = new StringBuffer();
        buf.append("<" + NAME_TAG + ">").append(TextNode.escape(name))
            .append("</" + NAME_TAG + ">");
        if (filter != null) {
            buf.append("<" + FILTER_TAG2 + ">").append(filter.toXml())
                .append("</" + FILTER_TAG2 + ">");
        }
        return buf.toString();
    }
}
