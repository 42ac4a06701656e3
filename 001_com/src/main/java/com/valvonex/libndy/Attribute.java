/*
 * Holds one tag attribute's name and XML-unescaped value, as MarkupReader parses a tag.
 */
package com.valvonex.libndy;

public final class Attribute {

	public String name;
	/**
	 * Empty string when the attribute is written without '='.
	 */
	public String value;
	MarkupReader markupReader;

	public Attribute(MarkupReader markupReader, String name, String value) {
		this.name = name;
		this.value = value;
	}

}
