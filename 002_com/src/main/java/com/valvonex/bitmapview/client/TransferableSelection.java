package com.valvonex.bitmapview.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Annotation text on the clipboard, as HTML and as plain text.
 */
final class TransferableSelection implements Transferable {
    private static final DataFlavor HTML_FLAVOR =
        new DataFlavor("text/html;class=java.lang.String", "text/html");

    private static final DataFlavor[] FLAVORS = { HTML_FLAVOR, DataFlavor.stringFlavor };

    private AnnotationFrame2 owner;
    private String html;
    private String text;

    TransferableSelection(AnnotationFrame2 owner, String html, String text) {
        this.owner = owner;
        this.html = html;
        this.text = text;
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[]) FLAVORS.clone();
    }

    @Override
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        return HTML_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (HTML_FLAVOR.equals(flavor)) {
            return html;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return text;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
