package com.valvonex.bitmapview.client;

import com.valvonex.core.TextNode;

/**
 * Implements filtering by the author of an annotation.
 */
public final class UserFilter extends FilterExpression {
    private String author;

    public UserFilter(String author) {
        this.author = author;
    }

    @Override
    public final boolean accepts(Annotation annotation) {
        if (author == null) {
            return true;
        }
        if (annotation.isStatusAnnotation() && !isEmpty()) {
            return false;
        }
        if (annotation.isCommentReply() && !isCompound()) {
            return false;
        }
        return author.equals(annotation.getLabel());
    }

    @Override
    public final String toString() {
        return author;
    }

    @Override
    public final String getDisplayText() {
        return "\"" + author + "\"";
    }

    @Override
    public final boolean isEmpty() {
        return true;
    }

    @Override
    public final boolean isCompound() {
        return true;
    }

    @Override
    public final FilterTypeChoice getType() {
        return FilterTypeChoice.AUTHOR;
    }

    @Override
    public final String getDetail() {
        return TextNode.escape(author);
    }
}
