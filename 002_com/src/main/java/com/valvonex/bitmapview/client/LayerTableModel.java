/*
 * Presents a vector of styled layers as a two-column check-box table. Visibility is read from and
 * written to the layers themselves. The model only caches allSelected, the state of the row 0 box.
 * updateSelectAll recomputes it when the layers are replaced, and setValueAt keeps it current on
 * edits. Column -1 serves each layer's color to the color cell editor.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.valvonex.bitmapview.client.esvg.Styled;

// Row 0 is the "select all" row; the layers follow from row 1 on
final class LayerTableModel extends AbstractTableModel {

    private String header;
    /**
     * May be null, in which case the table has no rows at all, not even row 0.
     */
    private Vector layers;
    private boolean allSelected = false;
    private CadViewOptionsPanel panel;

    public LayerTableModel(CadViewOptionsPanel panel, Vector layers, String header) {
        this.panel = panel;
        this.layers = layers;
        this.header = header;
        this.updateSelectAll();
    }

    public final void setLayers(Vector styleds) {
        this.layers = styleds;
        this.updateSelectAll();
    }

    /**
     * Sets allSelected true only if every Styled element is visible, and a null or empty vector
     * counts as all selected. The scan stops at the first hidden layer; e.g. visible, hidden,
     * visible gives false after the second element.
     */
    private boolean updateSelectAll() {
        boolean result = true;
        if (this.layers != null) {
            Enumeration e = this.layers.elements();

            while (true) {
                Object element;
                do {
                    if (!e.hasMoreElements()) {
                        this.allSelected = result;
                        return result;
                    }
                } while (!((element = e.nextElement()) instanceof Styled));

                Styled styled = (Styled) element;
                if (!styled.isVisible()) {
                    result = false;
                    break;
                }
            }
        }

        this.allSelected = result;
        return result;
    }

    public final int getColumnCount() {
        return 2;
    }

    public final int getRowCount() {
        // One extra row for the select-all row; e.g. 3 layers give 4 rows.
        return this.layers == null ? 0 : this.layers.size() + 1;
    }

    public final Object getValueAt(int row, int column) {
        if (row == 0) {
            switch (column) {
                case 0:
                    return allSelected;
                case 1:
                    return this.header;
                default:
                    return null;
            }
        } else {
            try {
                // Layers are stored without the offset, so row 1 reads element 0.
                Styled styled = (Styled) this.layers.get(row - 1);
                switch (column) {
                    case -1:
                        Color color = styled.getColor();
                        return color;
                    case 0:
                        return styled.isVisible();
                    case 1:
                        return styled.getLabel();
                    default:
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Rows after 0 yield Integer 0 for any column other than -1, 0 and 1.
            return 0;
        }
    }

    /**
     * The Boolean and String classes make a JTable use a check box for column 0 and text for
     * column 1.
     */
    public final Class getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            default:
                return null;
        }
    }

    /**
     * Both real columns report editable, so a JTable will start its cell editors on them.
     */
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    public final void setValueAt(Object object, int row, int column) {
        boolean changed = false;
        if (row == 0) {
            if (column == 0) {
                // Checking the row 0 box pushes the new value to every layer; repeating the
                // current value does nothing.
                boolean value = ((Boolean) object).booleanValue();
                if (this.allSelected != value) {
                    this.allSelected = value;
                    Enumeration e = this.layers.elements();

                    while (e.hasMoreElements()) {
                        Styled styled;
                        // Only layers whose visibility differs are touched, so changed becomes
                        // true only if at least one layer flips.
                        if ((styled = (Styled) e.nextElement()).isVisible() != this.allSelected) {
                            styled.setVisible(this.allSelected);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            Styled styled = (Styled) this.layers.get(row - 1);
            if (column == 0) {
                boolean b = ((Boolean) object).booleanValue();
                if (styled.isVisible() != b) {
                    styled.setVisible(b);
                    changed = true;
                    // With dragging set, the clicked layer ends up visible even when it was just
                    // unchecked. allSelected is then true only when that layer is the whole list.
                    if (this.panel.dragging) {
                        // Show only the clicked layer
                        Enumeration e = this.layers.elements();

                        while (e.hasMoreElements()) {
                            Styled styled1;
                            (styled1 = (Styled) e.nextElement()).setVisible(styled1 == styled);
                        }

                        this.allSelected = this.layers.size() == 1;
                    } else if (this.allSelected != b) {
                        boolean check;
                        if (b) {
                            check = true;
                            Enumeration remaining = this.layers.elements();

                            while (remaining.hasMoreElements()) {
                                Styled styled1;
                                if (!(styled1 = (Styled) remaining.nextElement()).isVisible()) {
                                    check = false;
                                    break;
                                }
                            }

                            if (check) {
                                this.allSelected = true;
                            }
                        } else {
                            this.allSelected = false;
                        }
                    }
                }
            }
        }

        // Listeners are notified only when a layer's visibility actually changed, so a write to
        // column 1 never fires an event.
        if (changed) {
            this.fireTableDataChanged();
        }

    }
}
