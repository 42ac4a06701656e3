/*
 * Splits a string at each occurrence of a delimiter character and hands out the parts in order,
 * one per nextElement call, with position marking where the next part begins.
 */
package com.valvonex.core;

import java.util.Enumeration;

/**
 * Enumerates the parts of a string separated by a delimiter character.
 */
public final class DelimitedEnumeration implements Enumeration
{
	private String source;
	private char delimiter;
	private int position = 0;
	
	@Override
	public final Object nextElement()
	{
		int separatorPos;
		// When no delimiter is left, the part runs to the end of the string. Example: "a,b" gives
		// "a" then "b", and ",a" gives "" first. A trailing delimiter adds no empty part because
		// hasMoreElements is then false.
		if ( (separatorPos = source.indexOf( (int)delimiter, position )) == -1 )
			separatorPos = source.length();
		if ( separatorPos < position ) {
			return null;
		}
		String result = source.substring( position, separatorPos );
		position = separatorPos + 1 ;
		return result;
	}

	@Override
	public final boolean hasMoreElements()
	{
		return position < source.length() ? true : false;
	}

	public DelimitedEnumeration( String source, char delimiter )
	{
		this.source = source;
		this.delimiter = delimiter;
	}

}
