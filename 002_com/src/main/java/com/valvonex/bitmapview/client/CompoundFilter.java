package com.valvonex.bitmapview.client;

import java.io.IOException;

import com.valvonex.core.MarkupReader;

/**
 * A filter that combines one or two other filters with a NOT, AND
 * or OR operator, so that filters can be composed into trees.
 */
public final class CompoundFilter extends FilterExpression {
	private static String	OP_TAG		= "op";
	private static String	FILTER_TAG2	= "f";
	private static String	STATUS_TAG	= "st";
	private static String	REPLY_TAG	= "rp";
	private static int		OP_NONE	= -1;
	private static int		OP_NOT	=  0;
	private static int		OP_AND	=  1;
	private static int		OP_OR	=  2;

	private int			 operator;
	private FilterExpression	 left;
	private FilterExpression	 right;
	private boolean		 includeFirst;
	private boolean		 includeSecond;

	public CompoundFilter(FilterExpression left, FilterExpression right, int operator,
						boolean truthy, boolean reply) {
		this.operator		= operator;
		this.left			= left;
		this.right			= right;
		this.includeFirst	= truthy;
		this.includeSecond	= reply;
	}

	public CompoundFilter(MarkupReader reader) throws IOException {
		operator	= OP_NONE;
		right		= left = null;
		while (true) {
			switch (reader.tokenType) {
			case 1:
				return;
			case 3:
				if (reader.isClosing) {
					return;
				}
				String tag = reader.tagName;
				reader.next();
				if (tag.equals(OP_TAG)) {
					this.operator = (int)Long.parseLong(reader.readText());
				} else if (tag.equals(STATUS_TAG)) {
					this.includeFirst = reader.readText().equals("1");
				} else if (tag.equals(REPLY_TAG)) {
					this.includeSecond = reader.readText().equals("1");
				} else if (tag.equals(FILTER_TAG2)) {
					FilterExpression item = FilterExpression.readFilter(reader);
					if (left == null) {
						left = item;
					} else {
						right = item;
					}
				}
				reader.skipToEndTag(tag);
				break;
			default:
			}
			reader.next();
		}
	}

	/*
	* @see FilterExpression#accepts(Annotation)
	*/
	@Override
	public final boolean accepts(Annotation annotation) {
		if (annotation.isStatusAnnotation() && !this.includeFirst) {
			return false;
		}
		if (annotation.isCommentReply() && !this.includeSecond) {
			return false;
		}
		switch (operator) {
		case 0:
			return !left.accepts(annotation);
		case 1:
			return (left.accepts(annotation) && right.accepts(annotation));
		case 2:
			return (left.accepts(annotation) || right.accepts(annotation));
		default:
			//-: Pass-through: only the left operand is used.
			return left.accepts(annotation);
		}
	}

	/**
	 * Avoids nuisance grouping with parentheses in the case that the
	 * operand is a compound filter with the same operator, such as
	 * (x AND y AND z) or (x OR y OR z):
	 */
	private String wrapOperand(FilterExpression operand) {
		if (operand instanceof CompoundFilter) {
			if (((CompoundFilter)operand).operator != operator) {
				return "(" + operand.toString() + ")";
			}
		}
		return operand.toString();
	}

	@Override
	public final String getDisplayText() {
		switch (operator) {
		case 0:
			return "NOT " + wrapOperand(left);
		case 1:
			return wrapOperand(left) + " AND " + wrapOperand(right);
		case 2:
			return wrapOperand(left) + " OR " + wrapOperand(right);
		default:
			return left.toString();
		}
	}

	@Override
	public final String toString() {
		return getDisplayText();
	}

	/**
	 * Returns whether this filter accepts status annotations.
	 */
	@Override
	public final boolean isEmpty() {
		return this.includeFirst;
	}

	/**
	 * Returns whether this filter accepts comment replies.
	 */
	@Override
	public final boolean isCompound() {
		return this.includeSecond;
	}

	@Override
	public final FilterTypeChoice getType() {
		return FilterTypeChoice.COMPLEX;
	}

	/**
	 * Produces the XML representation of this compound filter --
	 * embeds the operator and both operand elements.
	 */
	@Override
	public final String getDetail() {
		StringBuffer buff = new StringBuffer();
		buff.append("<").append(OP_TAG).append(">").append(this.operator).append("</").append(OP_TAG).append(">");
		buff.append("<").append(STATUS_TAG).append(">").append(this.includeFirst ? 1 : 0).append("</").append(STATUS_TAG).append(">");
		buff.append("<").append(REPLY_TAG).append(">").append(this.includeSecond ? 1 : 0).append("</").append(REPLY_TAG).append(">");
		buff.append("<").append(FILTER_TAG2).append(">").append(this.left.toXml()).append("</").append(FILTER_TAG2).append(">");
		if (this.right != null) {
			buff.append("<").append(FILTER_TAG2).append(">").append(this.right.toXml()).append("</").append(FILTER_TAG2).append(">");
		}
		return buff.toString();
	}

	public final int getOperator() {
		return operator;
	}

	public final FilterExpression getLeft() {
		return left;
	}

	public final FilterExpression getRight() {
		return right;
	}
}
