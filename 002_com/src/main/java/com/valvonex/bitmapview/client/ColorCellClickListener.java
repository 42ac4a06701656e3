/*
 * When the color cell's label is pressed, toggles the check box of the row the editor last
 * prepared by flipping the Boolean in model column 0.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ColorCellClickListener extends MouseAdapter {

    private ColorCellEditor editor;
    private CadViewOptionsPanel panel;

    ColorCellClickListener(ColorCellEditor editor, CadViewOptionsPanel panel) {
        this.editor = editor;
    }

    public final void mousePressed(MouseEvent event) {
        Object value;
        // If that row holds no Boolean in column 0, the press is ignored.
        if ((value = this.editor.table.getModel().getValueAt(this.editor.row, 0)) instanceof Boolean) {
            this.editor.table.getModel().setValueAt(((Boolean) value).booleanValue() ? Boolean.FALSE : Boolean.TRUE, this.editor.row, 0);
        }

    }
}
