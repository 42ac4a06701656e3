package com.valvonex.bitmapview.client;

import com.valvonex.libndy.MarkupReader;
import com.valvonex.libndy.TextNode;

import java.io.IOException;

/**
 * Filter that matches annotations by the status stored for a name.
 */
public final class InkRef extends StatusFilter {

	static final String US_TAG = "us";

	static final String REV_TAG = "rev";

	private String inkName;

	/**
	 * Constructs the <code>InkRef</code>.
	 * @param status the status to match.
	 * @param inkName the name whose status is checked.
	 */
	public InkRef(final String status, final String inkName) {
		super(status);
		this.inkName = inkName;
	}

	/**
	 * Constructs the <code>InkRef</code> from markup.
	 * @param reader the reader positioned on the filter content.
	 * @throws IOException if reading fails.
	 */
	public InkRef(final MarkupReader reader) throws IOException {
		// Starts with an empty name and status. Child elements read before the end of the filter
		// content replace them.
		super("");
		inkName = "";

		while (true) {
			// Type 1, or type 3 with the closing flag set, ends reading. All other types are
			// stepped over.
			switch (reader.type) {

			case 1: {
				return;
			}

			case 3: {
				if (reader.closing) {
					return;
				}

				final String name = reader.name;
				reader.next();

				if (name.equals(US_TAG)) {
					inkName = reader.readText();

				} else if (name.equals(REV_TAG)) {
					status = reader.readText();
				}

				// Consumes the rest of the element, so tags other than us and rev are skipped as a
				// whole.
				reader.skipToEndTag(name);
				break;
			}

			default:
				break;
			}

			reader.next();
		}
	}

	@Override
	public final boolean matches(final Annotation annotation) {
		// A null status matches any annotation that has some status stored for the name.
		if (annotation.getStatusOf(inkName) != null) {
			if (status != null) {
				return annotation.getStatusOf(inkName).equals(status);
			}

			return true;
		}

		return false;
	}

	@Override
	public final String toString() {
		return inkName + " " + super.toString();
	}

	@Override
	public final String getValue() {
		return "\"" + inkName + "\" " + super.getValue();
	}

	@Override
	public final AnnFilterType getType() {
		return AnnFilterType.INK;
	}

	@Override
	public final String getDetail() {
		final StringBuffer sb = new StringBuffer();
		// The name is escaped here. The rev part comes from the superclass detail.
		sb.append("<").append(US_TAG).append(">").append(TextNode.escape(inkName)).append("</").append(US_TAG).append(">");
		sb.append("<").append(REV_TAG).append(">").append(super.getDetail()).append("</").append(REV_TAG).append(">");
		return sb.toString();
	}
}
