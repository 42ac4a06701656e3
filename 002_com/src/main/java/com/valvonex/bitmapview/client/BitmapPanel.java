/*
 * Shows an AnnotationSource's annotations in a three-column JTable inside a scroll pane, with each
 * annotation taking two rows: a head row and a contents row below it. The constructor builds the
 * layout with a placeholder model, then reloadItems swaps in an AnnotationTableModel and a shared
 * CellRenderer. Each table resize runs ResizeListener, refitOnResize and then fitColumns, which
 * renders every row to measure it. The renderer writes the shared overflowed flag and row heights,
 * and fitColumns shrinks the column width until nothing overflows. Model and column changes are
 * synchronized on the table.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;

import com.valvonex.core.MessageException;

/**
 * Implements a list of Annotations.  Provides auto-sizing behaviour for the
 * list so it wraps and auto-fits according to available space.
 *
 */
public final class BitmapPanel extends JPanel {

  // *** initialisers ***

  public BitmapPanel(AnnotationSource source, int fontSize, boolean selectable, boolean useFilter) {

    reviewer = source;
    this.fontSize = fontSize;
    this.filter = useFilter;
    // Panels that are not selectable render in the Monospaced font, because CellRenderer picks its
    // font from this flag.
    this.monospaced = !selectable;
    initLayout();
    // Only selectable panels get single selection with a yellow highlight; other panels keep
    // JTable's default selection settings.
    if (selectable) {

      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setSelectionBackground(Color.yellow);
    }
    // Must run after initLayout, because it replaces the model of the table created there.
    reloadItems();
  }
  
  private void initLayout() {

    scrollPane = new JScrollPane();
    wrapPanel = new JPanel();
    tablePanel = new JPanel();
    table = new JTable();
    setLayout(new BorderLayout());
    scrollPane.setPreferredSize(new Dimension(300, 100));
    wrapPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
    // Placeholder of 15 rows by 3 unnamed columns, in which only column 2 is editable; reloadItems
    // replaces it straight away.
    table.setModel(new EditableTableModel(this,
      new Object[][] {
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null}
      },
      new String[] {
        "", "", ""
      }
    ));
    table.addComponentListener(new ResizeListener(this));
    tablePanel.add(table);
    table.getColumnModel().getColumn(0).setMinWidth(24);
    table.getColumnModel().getColumn(0).setPreferredWidth(24);
    table.getColumnModel().getColumn(0).setMaxWidth(24);
    table.getColumnModel().getColumn(1).setMinWidth(24);
    table.getColumnModel().getColumn(1).setPreferredWidth(24);
    table.getColumnModel().getColumn(1).setMaxWidth(24);
    wrapPanel.add(tablePanel);
    scrollPane.setViewportView(wrapPanel);
    this.add(scrollPane, BorderLayout.CENTER);
  }

	// *** Listeners ***

  void refitOnResize() {

    // Failures, including the MessageException for an overflow that can't be resolved, are printed
    // so they do not propagate out of the resize event.
    try {

      fitColumns(table.getWidth());
    } catch (Exception ex) {

      ex.printStackTrace();
    }
  }

  // *** Properties ***

  final JTable getTable() {

    return table;
  }

  final JScrollPane getScrollPane() {

    return scrollPane;
  }

  final JPanel getTablePanel() {

    return tablePanel;
  }

  final void scrollToItem(Annotation item) {

    if (items == null) return;
    JTable sellist = table;
    if (item != null) {

      for (int i=0; i<items.size(); i++) {

        // Matches on the root annotation's identity, so passing any annotation with the same root
        // selects that root's rows.
        if (((Annotation)items.get(i)).findRoot() == item.findRoot()) {

          // Each item takes two rows, a head row and a contents row, so select
          // the contents row (2*i + 1) and include the head row above it
          int row = 2*i + 1;
          sellist.setRowSelectionInterval(row, row);
          sellist.setColumnSelectionInterval(0, sellist.getColumnCount() - 1);
          // Joins the head and contents cells, so for item 3 the rectangle covers rows 6 and 7.
          Rectangle bounds = sellist.getCellRect(row - 1, 2, true);
          bounds.add(sellist.getCellRect(row, 2, true));
          // Clipping to the visible height keeps the top edge, the head row, in view when the pair
          // is taller than the viewport.
          if (bounds.height > sellist.getVisibleRect().height) {

            bounds.setSize(bounds.width, sellist.getVisibleRect().height);
          }
          // Scroll using the head label so it is always visible
          sellist.scrollRectToVisible(bounds);
          return;
        }
      }
    }
    // Reached when the item is null or not in the list.
    sellist.clearSelection();
  }

  final Annotation getItem(int row, boolean resolveStatus) {

    // Valid rows run from 0 to 2*size-1, and row/2 maps both rows of a pair to one item, so rows 4
    // and 5 both give item 2. A row of -1, meaning no selection, gives null.
    if (items == null || row < 0 || row >= 2*items.size()) return null;
    Annotation it = (Annotation)items.get(row/2);
    if (resolveStatus && it != null && it.isStatusAnnotation()) {

      it = reviewer.resolveStatus(it);
    }
    return it;
  }

  final Annotation getSelectedItem() {

    int selidx = table.getSelectedRow();
    return getItem(selidx, false);
  }

  final void reloadItems() {

    synchronized (table) {

      // The source is updated before its list is read, so the new model reflects the current
      // annotations.
      reviewer.updateAnnotations();
      // Create the table model and table
      items = reviewer.getAnnotations(filter);
      AnnotationTableModel model = new AnnotationTableModel(items);
      table.setModel(model);
      CellRenderer renderer = new CellRenderer(this, monospaced);
      table.getColumnModel().getColumn(0).setCellRenderer(renderer);
      table.getColumnModel().getColumn(1).setCellRenderer(renderer);
      table.getColumnModel().getColumn(2).setCellRenderer(renderer);
      // configure column widths
      table.getColumnModel().getColumn(0).setMinWidth(24);
      table.getColumnModel().getColumn(0).setPreferredWidth(24);
      table.getColumnModel().getColumn(0).setMaxWidth(24);
      table.getColumnModel().getColumn(1).setMinWidth(24);
      // Column 1 is capped at 24 only when the model reports it as fixed; otherwise it keeps only
      // the minimum width.
      if (model.isColumnFixed(1)) {

        table.getColumnModel().getColumn(1).setPreferredWidth(24);
        table.getColumnModel().getColumn(1).setMaxWidth(24);
      }
    }
  }

  final void fitColumns(int tableWidth) throws MessageException {

    final int TEXT_WIDTH_MARGIN = 48;
    // For example, a table width of 400 gives a text limit of 352.
    int newTextMW = tableWidth - TEXT_WIDTH_MARGIN;
    BitmapPanel sl = this;
    // A real change of width also resets the column to its default of 120, so each resize starts
    // shrinking again from the default.
    if (newTextMW != sl.textMaxWidth) {

      sl.setTextMaxWidth(newTextMW);
    }
    synchronized (table) {

      JTable sellist = table;
      // Resets every row to 20 pixels; the renderer then grows single rows as their content needs.
      sellist.setRowHeight(20);
      sellist.validate();
      TableCellRenderer renderer = sellist.getColumnModel().getColumn(0).getCellRenderer();
      // Each pass clears the flag and renders rows until one overflows, then shrinks the column
      // and starts again from row 0.
      do {

        overflowed = false;
        int row = 0;
        while (row < sellist.getRowCount()) {

          // Called directly rather than through painting, only for its side effects: the
          // overflowed flag and the row heights. All three columns share this renderer.
          Component rc = renderer.getTableCellRendererComponent(sellist, sellist.getModel().getValueAt(row, 2), false, false, row, 2);
          
          rc.repaint();
          if (overflowed) {

            // Maximum cell width has been exceeded, so attempt to reduce column width
            int totColWidth = ((AnnotationTableModel)sellist.getModel()).getTotalWidth();
            // The width shrinks to four-fifths each time, from 120 to 96, 76, 60 and so on, and
            // throws once it is 10 or less.
            if (totColWidth > minColumnWidth) {

              ((AnnotationTableModel)sellist.getModel()).setColumnWidth((totColWidth << 2)/5);
            } else {

              // Don't want to get into infinite loop or make column too small
              throw new MessageException("Table column width over-flow cannot be resolved. This can result in some data not being printed correctly!");
            }
            break;
          } else {

            row++;
          }
        }
        // Keeps the panel's width but matches its height to the table's new preferred height.
        tablePanel.setPreferredSize(new Dimension(tablePanel.getPreferredSize().width, table.getPreferredSize().height));
      } while (overflowed);
      scrollPane.validate();
      table.repaint();
    }
  }

  /**
   * Applies the same four-fifths reduction and the same limit as fitColumns.
   */
  private void fitColumnWidth() throws MessageException {

    int totColWidth = ((AnnotationTableModel)table.getModel()).getTotalWidth();
    if (totColWidth > minColumnWidth) {

      ((AnnotationTableModel)table.getModel()).setColumnWidth((totColWidth << 2)/5);
    } else {

      // Don't want to get into infinite loop or make column too small
      throw new MessageException("Table column width over-flow cannot be resolved. This can result in some data not being printed correctly!");
    }
  }

  private void applyColumnWidth() {

    ((AnnotationTableModel)table.getModel()).setColumnWidth(defaultColumnWidth);
  }

  private void setTextMaxWidth(int val) {

    if (val != textMaxWidth) {
      
      // Store the new text max width and reset the columns to their default width
      textMaxWidth = val;
      applyColumnWidth();
    }
  }

  // *** Data ***
  // Some constants
  private int minColumnWidth = 10;
  private int defaultColumnWidth = 120;
  int fontSize = 8;
  /**
   * Set by CellRenderer while fitColumns renders rows.
   */
  boolean overflowed;
  /**
   * Starts at the largest int, so no cell counts as overflowing before the first fit.
   */
  int textMaxWidth = Integer.MAX_VALUE;
  // Annotation contents
  private Vector items = null;
  private boolean monospaced;
  // Reference to review and parent data object
  AnnotationSource reviewer;
  // Swing components
  private JScrollPane scrollPane;
  private JPanel wrapPanel;
  private JPanel tablePanel;
  JTable table;

  private boolean filter;
}
