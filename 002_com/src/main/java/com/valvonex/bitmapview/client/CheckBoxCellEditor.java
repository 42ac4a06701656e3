/*
 * Serves one shared EyeCheckBox as both the renderer and the editor of the visibility column,
 * setting its tick from the row's column 0 value each time the component is requested.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Check box editor and renderer for the visibility column.
 */
final class CheckBoxCellEditor extends AbstractCellEditor
    implements TableCellEditor, TableCellRenderer
  {
  private ClientHost owner;

  /**
   * One box serves every row: each request resets its tick before the table paints or edits with
   * it.
   */
  private final EyeCheckBox checkBox = new EyeCheckBox();

  public CheckBoxCellEditor(ClientHost table)
    { super(); }

  @Override
  public final Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
    // The tick comes from column 0 of the model, not from value. A non-Boolean value leaves the
    // box showing whatever the previously requested row set.
    if (value instanceof Boolean)
      {
      TableModel model = table.getModel();
      Boolean isVisible = (Boolean) model.getValueAt(row, 0);
      checkBox.setSelected(isVisible.booleanValue());
      }
    return checkBox;
    }

  @Override
  public final Object getCellEditorValue()
    { return checkBox.isSelected(); }

  @Override
  public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column)
    { return getTableCellEditorComponent(table, value, isSelected, row, column); }
  }
