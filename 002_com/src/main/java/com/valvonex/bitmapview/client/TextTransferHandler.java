package com.valvonex.bitmapview.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

/**
 * Drag and drop and clipboard transfers of the annotation text, through the
 * copy and paste code of the annotation frame.
 */
final class TextTransferHandler extends TransferHandler {
    private AnnotationFrame2 owner;

    TextTransferHandler(AnnotationFrame2 owner) {
        this.owner = owner;
    }

    @Override
    public final int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    @Override
    protected final Transferable createTransferable(JComponent c) {
        try {
            return owner.copySelection((JTextPane) c, owner.commandRunning, COPY);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final void exportDone(JComponent c, Transferable data, int action) {
        if (action == MOVE && data != null && ((JTextPane) c).isEditable()) {
            ((JTextPane) c).replaceSelection("");
        }
    }

    @Override
    public final boolean canImport(JComponent c, DataFlavor[] flavors) {
        if (!(c instanceof JTextPane) || !((JTextPane) c).isEditable()) {
            return false;
        }
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean importData(JComponent c, Transferable t) {
        if (!canImport(c, t.getTransferDataFlavors())) {
            return false;
        }
        try {
            owner.pasteTransferable((JTextPane) c, t, owner.commandRunning);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
