/*
 * Holds three integer page constants, numbered 0 through 2.
 */
package com.valvonex.bitmapview.client;

public final class PageFlags
{
	public static final int PAGE_FIRST 		= 0x0000;
	public static final int PAGE_SECOND 	= 0x0001;
	public static final int PAGE_THIRD 		= 0x0002;
}
