/*
 * Pairs one attribute name with its entity-decoded value, as built by MarkupReader.readAttribute.
 */
package com.valvonex.core;

public final class HtmlAttribute
{
	public String name;
	public String value;
	private MarkupReader owner;
	
	public HtmlAttribute( MarkupReader owner, String name, String value  )
	{
		this.name = name;
		this.value = value;
	}
}
