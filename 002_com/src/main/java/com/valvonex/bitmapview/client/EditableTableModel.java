/*
 * A DefaultTableModel over the given rows and column names in which only the third column, index
 * 2, is editable, as editableColumns sets.
 */
package com.valvonex.bitmapview.client;

import javax.swing.table.DefaultTableModel;

final class EditableTableModel extends DefaultTableModel {

  private BitmapPanel owner;

  EditableTableModel(BitmapPanel owner, Object[][] data, Object[] columnNames) {

    super(data, columnNames);
  }

  @Override
  public final boolean isCellEditable(int row, int column) {

    return editableColumns[column];
  }

  private boolean[] editableColumns = {false, false, true};
}
