/*
 * Shows the reader's screen sets as a table with a visibility checkbox and a named color swatch
 * per row, inside a scroll pane whose height the user drags and which is saved in reader setting
 * 131. The visible rows form an int bit mask. A checkbox toggle fires the model,
 * ScreenSetsTableListener computes selectionMask, and setSpreadMode stores the mask and writes it
 * into a copy of the reader's ViewTransform as scrmsk. Reader notifications come back through
 * ScreenSetsViewStateListener.
 */
package com.valvonex.bitmapview.client;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import com.valvonex.bitmapview.client.esvg.Styled;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class ScreenSetsPanel extends JPanel {
   private EditorCanvas setsSource;
   AnnotationSource reader = null;
   /**
    * Last mask handled by setSpreadMode, so a repeated mask returns early; it starts at -1, which
    * is also the mask with every bit set.
    */
   int spreadMode = -1;
   private static final int ROW_HEIGHT = 18;
   private Vector rows;
   JScrollPane scrollPane;
   private JLabel resizeHandle;
   private JLabel legendLabel;
   /**
    * Point of the last press on the resize handle, written by ResizeMouseAdapter and read by the
    * drag listener.
    */
   Point dragOrigin = new Point(0, 0);
   long currentPage = -1L;
   private ScreenSetsTable table;
   PageTableModel tableModel;

   public ScreenSetsPanel(AnnotationSource reader, EditorCanvas setsSource) {
      this.reader = reader;
      this.tableModel = new PageTableModel(this.rows, Messages.getMessage("ViewXScreenSetsAllLabel"));
      this.tableModel.addTableModelListener(new ScreenSetsTableListener(this));
      this.table = new ScreenSetsTable(this, (byte)0);
      this.table.setModel(this.tableModel);
      this.table.setTableHeader(null);
      this.table.setRowHeight(ROW_HEIGHT);
      this.table.setAlignmentX(0.0F);
      this.table.setRowSelectionAllowed(false);
      this.table.setBackground(this.getBackground());
      EyeCheckBox checkbox;
      (checkbox = new EyeCheckBox()).addMouseListener(new CheckboxPressAdapter(this));
      TableColumn column;
      (column = this.table.getColumnModel().getColumn(0)).setMinWidth(20);
      column.setMaxWidth(20);
      column.setCellEditor(new DefaultCellEditor(checkbox));
      column.setCellRenderer(new CheckboxCellEditor(this));
      TableColumn column1;
      (column1 = this.table.getColumnModel().getColumn(1)).setCellEditor(new ScreenSetColorCellEditor(this));
      column1.setCellRenderer(new ScreenSetColorCellEditor(this));
      this.resizeHandle = new JLabel(UiUtils.loadIcon("resizeCorner.png", this));
      this.resizeHandle.addMouseListener(new ResizeMouseAdapter(this));
      this.resizeHandle.addMouseMotionListener(new ScreenSetsResizeDragListener(this));
      this.legendLabel = new JLabel("<html><p>" + Messages.getMessage("ViewXScreenSetsLegend") + "</p></html>");
      this.setLayout(new BoxLayout(this, 1));
      this.setAlignmentX(0.0F);
      this.scrollPane = new JScrollPane(this.table);
      this.scrollPane.setAlignmentX(0.0F);
      // Cursor type 9 is the standard south-resize cursor.
      this.resizeHandle.setCursor(new Cursor(9));
      this.add(this.scrollPane);
      this.add(Box.createRigidArea(new Dimension(0, 4)));
      this.add(this.resizeHandle);
      this.add(this.legendLabel);
      setsSource.addHandler(new PageChangeListener(this));
      // Reader-dependent setup runs only when a reader is given; an exception from the first
      // layout is printed, and construction still completes.
      if(this.reader != null) {
         this.reader.addListener(new ScreenSetsViewStateListener(this));

         try {
            this.refreshLayout(false);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   void refreshLayout(boolean allPages) {
      // Restores the saved height (setting 131, default 75) without snapping.
      this.setPanelHeight(this.reader.settings.getIntSetting(131, 75), false);
      if(!allPages) {
         this.rebuildRows();
         TableColumn column;
         (column = this.table.getColumnModel().getColumn(1)).getCellEditor().cancelCellEditing();
         this.table.repaint();
      }

   }

   void onPageChanged(long mask) {
      // A repeated mask is ignored; a new one rebuilds rows only for a server-backed reader with
      // an approval page.
      if(mask != this.currentPage) {
         this.currentPage = mask;
         if(this.reader.isServerBacked() && this.reader.hasApprovalPage()) {
            this.rebuildRows();
         }
      }

   }

   public final void rebuildRows() {
      Vector screenSets;
      // A null or empty list leaves rows null, which hides the table and resize handle; otherwise
      // each NamedColor is wrapped in a new TintedColorEntry.
      if((screenSets = this.reader.getScreenSets()) != null && screenSets.size() > 0) {
         this.rows = new Vector();

         for(Iterator iterator = screenSets.iterator(); iterator.hasNext(); this.rows.add(new TintedColorEntry((NamedColor)iterator.next()))) {
            ;
         }
      } else {
         this.rows = null;
      }

      this.tableModel.setItems(this.rows);
      this.table.revalidate();
      this.table.repaint();
      this.scrollPane.setVisible(this.rows != null);
      this.resizeHandle.setVisible(this.rows != null);
   }

   final void setPanelHeight(int height, boolean adjusting) {
      // Height 0 fits all rows plus one spare, so 4 rows give 3 + 5 * 18 = 93; with adjusting, the
      // height rounds to the nearest whole row, so 50 gives 3 + 56 / 18 * 18 = 57.
      if(height == 0) {
         height = 3 + (this.rows == null?1:this.rows.size() + 1) * ROW_HEIGHT;
      } else if(adjusting) {
         // snap to whole rows
         height = 3 + (height - 3 + 9) / ROW_HEIGHT * ROW_HEIGHT;
      }

      // Equal minimum and maximum heights pin the scroll pane in the vertical BoxLayout; its width
      // stays at least 155.
      this.scrollPane.setMaximumSize(new Dimension(32767, height));
      this.scrollPane.setMinimumSize(new Dimension(155, height));
      // Every height change, drags included, is written back to setting 131.
      this.reader.settings.setIntSetting(131, height);
      this.revalidate();
   }

   @Override
   public final Dimension getPreferredSize() {
      Dimension size;
      return (size = super.getMinimumSize());
   }

   final int selectionMask() {
      // Bits are first set for hidden rows and then inverted, so visible rows and every bit past
      // the row count end up set; three rows with only row 1 hidden give ~0b010, which is -3.
      int rid = 0;
      if(this.rows != null) {
         for(int i = 0; i < this.rows.size(); ++i) {
            Styled styled;
            if(!(styled = (Styled)this.rows.get(i)).isVisible()) {
               rid |= 1 << i;
            }
         }
      }

      rid = ~rid;
      return rid;
   }

   public final void setSpreadMode(int mode) throws MessageException, IOException, InterruptedException, URISyntaxException {
      int i;
      // Returning on an unchanged mask stops the loop through the model listener and the reader's
      // applyState.
      if(this.spreadMode == mode) {
         return;
      }

      // Stored before rows change and the model fires, so a nested call with the same mask hits
      // the early return.
      this.spreadMode = mode;
      // Rows are rewritten only when the mask differs from what they already show; bit i sets the
      // visibility of row i.
      if(this.rows != null && this.selectionMask() != mode) {
         for(i = 0; i < this.rows.size(); ++i) {
            Styled styled;
            (styled = (Styled)this.rows.get(i)).setVisible((mode & 1 << i) != 0);
         }

         this.tableModel.setItems(this.rows);
         this.tableModel.fireTableDataChanged();
      }

      if(this.reader != null) {
         ViewTransform transform;
         (transform = this.reader.getViewTransform().copy()).scrmsk = mode;
         this.reader.applyViewTransform(transform);
      }

   }

   void applyState(ViewTransform transform) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if(transform.scrmsk != this.spreadMode) {
         this.setSpreadMode(transform.scrmsk);
      }

   }

}
