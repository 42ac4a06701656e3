package com.valvonex.bitmapview.client;

import java.io.IOException;

import com.valvonex.core.MarkupReader;
import com.valvonex.core.TextNode;

/**
 * Filter that matches annotations by the status a given user has set on them.
 */
public final class ItemFilter extends StatusFilter {
    private static String USER_TAG = "us";
    private static String REVIEW_TAG = "rev";

    private String user;

    public ItemFilter(String status, String user) {
        super(status);
        this.user = user;
    }

    public ItemFilter(MarkupReader r) throws IOException {
        super("");
        user = "";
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

                if (tag.equals(USER_TAG)) {
                    user = r.readText();
                }
                else if (tag.equals(REVIEW_TAG)) {
                    statusName = r.readText();
                }

                r.skipToEndTag(tag);
            }

            r.next();
        }
    }

    @Override
    public final boolean accepts(Annotation annotation) {
        String status = annotation.getStatusOf(user);
        if (status != null) {
            if (statusName != null) {
                return status.equals(statusName);
            }
            return true;
        }
        return false;
    }

    @Override
    public final String toString() {
        return user + " " + super.toString();
    }

    @Override
    public final String getDisplayText() {
        return "\"" + user + "\" " + super.getDisplayText();
    }

    @Override
    public final FilterTypeChoice getType() {
        return FilterTypeChoice.AUTHOR_REVIEW_STATE;
    }

    @Override
    public final String getDetail() {
        StringBuffer buf = new StringBuffer();
        buf.append("<" + USER_TAG + ">").append(TextNode.escape(user))
            .append("</" + USER_TAG + ">");
        buf.append("<" + REVIEW_TAG + ">").append(super.getDetail())
            .append("</" + REVIEW_TAG + ">");
        return buf.toString();
    }
}
