/*
 * Supplies printing pages with an unknown page count, handing out one shared PagePrintable for
 * every page index.
 */
package com.valvonex.bitmapview.client;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

final class PrintablePages implements Pageable
{
	private PageFormat pageFormat;
	private Printable printable;
	final PrintSetupDialog owner;


	public PrintablePages(PrintSetupDialog downer, PageFormat pff)
	{
		owner = downer;
		pageFormat = pff;
		printable = new PagePrintable(this, downer);
	}


	public final int getNumberOfPages()
	{
		return -1; // Pageable.UNKNOWN_NUMBER_OF_PAGES
	}


	public final PageFormat getPageFormat(int pageIndex)
	{
		// The page index is ignored, and the stored format is validated by the owner's printer job
		// on each call.
		return owner.printerJob.validatePage(pageFormat);
	}


	public final Printable getPrintable(int pageIndex)
	{
		return printable;
	}
}
