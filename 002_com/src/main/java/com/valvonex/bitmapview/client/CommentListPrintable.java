package com.valvonex.bitmapview.client;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTable;

/**
 * Prints the comment list of the annotation overview, on the whole page or,
 * for a split page, on the half of the page beside the printed image.
 */
final class CommentListPrintable implements Printable
{
    /** Gap of 5 mm between the image and the list on a split page. */
    private static final double SPLIT_GAP = 14.173228346456694;

    private Printable tablePrintable;
    private boolean splitPage = false;

    CommentListPrintable(JTable table, int mode, MessageFormat header, MessageFormat footer)
    {
        tablePrintable = table.getPrintable(JTable.PrintMode.values()[mode], header, footer);
    }

    final void setSplitPage(boolean split)
    {
        splitPage = split;
    }

    @Override
    public final int print(Graphics graphics, PageFormat pageFormat, int page) throws PrinterException
    {
        if (!splitPage)
            return tablePrintable.print(graphics, pageFormat, page);

        // The image takes the upper or left half; the list gets the other half
        double x = pageFormat.getImageableX();
        double y = pageFormat.getImageableY();
        double w = pageFormat.getImageableWidth();
        double h = pageFormat.getImageableHeight();
        if (w < h)
        {
            y += (h + SPLIT_GAP) / 2.0;
            h = (h - SPLIT_GAP) / 2.0;
        }
        else
        {
            x += (w + SPLIT_GAP) / 2.0;
            w = (w - SPLIT_GAP) / 2.0;
        }

        // Set the half as imageable area, in the unrotated coordinates of the paper
        PageFormat half = (PageFormat) pageFormat.clone();
        Paper paper = half.getPaper();
        switch (half.getOrientation())
        {
        case PageFormat.LANDSCAPE:
            paper.setImageableArea(y, paper.getHeight() - x - w, h, w);
            break;
        case PageFormat.REVERSE_LANDSCAPE:
            paper.setImageableArea(paper.getWidth() - y - h, x, h, w);
            break;
        default:
            paper.setImageableArea(x, y, w, h);
            break;
        }
        half.setPaper(paper);

        return tablePrintable.print(graphics, half, page);
    }
}
