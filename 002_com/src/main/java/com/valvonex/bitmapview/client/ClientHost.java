/*
 * Shows two stacked layer tables, each with a drag corner beneath it, and keeps their visibility
 * check boxes in step with a PageMargins record that is saved to the AnnotationSource. refresh
 * derives three lists from the document's channels: a parent/child tree for the top table, entries
 * grouped by description with tooltip children for the bottom table, and a table-less list of "-2"
 * channels. Visibility travels as int masks. The three apply methods write a mask into their items
 * and copy selection between matching entries, and a change on one side fires the other table's
 * model, whose listener calls back in. Each apply method returns at once when its stored mask
 * already matches, and that early return ends the back-and-forth.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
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

public final class ClientHost extends JPanel
  {
  private EditorCanvas eventHub;

  /**
   * Supplies the channels, settings and saved state. It may be null, in which case the constructor
   * neither listens to it nor loads from it.
   */
  AnnotationSource document = null;

  /**
   * Holds the top, bottom and extra visibility masks (left, center and header margins) and the
   * combined hidden-icon mask (inner margin), which is saved back to the document.
   */
  private PageMargins layerState = new PageMargins();

  /**
   * The height of a list item.
   */
  private static final int ROW_HEIGHT = 18;

  /**
   * Row lists behind the top and bottom tables. They are null until refresh runs or while the
   * document has no channels, and each refresh replaces them with new Vectors.
   */
  Vector topLayers, bottomLayers;

  /**
   * Channels whose altText is "-2", each at depth 0. They have no table but take part in the
   * masks.
   */
  private Vector extraLayers;
  private boolean pending;

  /**
   * Package-visible so the resize listeners can read the pane's current height.
   */
  JScrollPane topScrollPane;

  private JLabel topResizeCorner;

  JScrollPane bottomScrollPane;

  private JLabel bottomResizeCorner;

  /**
   * The start point of a drag.
   */
  Point dragOrigin = new Point(0,0);

  private NotifyingTable topTable;

  private NotifyingTable bottomTable;

  /**
   * Package-visible so the table mouse listeners can set single-select mode.
   */
  PageTableModel topModel;

  PageTableModel bottomModel;

  public ClientHost(AnnotationSource document, EditorCanvas hub)
    {
    this.document = document;
    // topLayers is still null here; refresh later hands the real list to the model through
    // setItems.
    topModel = new PageTableModel(topLayers, Messages.getMessage("LayersAllLayers")); //$NON-NLS-1$
    topModel.addTableModelListener(new TopTableModelListener(this));

    topTable = new NotifyingTable(this);
    topTable.setModel(topModel);
    topTable.setTableHeader(null);
    topTable.setRowHeight(ROW_HEIGHT);
    topTable.setAlignmentX(Component.LEFT_ALIGNMENT);
    topTable.setRowSelectionAllowed(false);
    topTable.setBackground(getBackground());

    // A separate check box serves as the editor, so TopTableMouseListener sees presses on it;
    // CheckBoxCellEditor only renders.
    EyeCheckBox topEyeBox = new EyeCheckBox();
    topEyeBox.addMouseListener(new TopTableMouseListener(this));

    // The first column holds the visibility check box.
    TableColumn column = topTable.getColumnModel().getColumn(0);
    // Setting both minimum and maximum to 20 pixels (row height plus two) pins the visibility
    // column to that width.
    column.setMinWidth(ROW_HEIGHT+2);
    column.setMaxWidth(ROW_HEIGHT+2);
    column.setCellEditor(new DefaultCellEditor(topEyeBox));
    column.setCellRenderer(new CheckBoxCellEditor(this));

    column = topTable.getColumnModel().getColumn(1);
    // Column 1 shows the entry label; reload cancels any edit still open in it.
    column.setCellEditor(new LabelCellEditor(this));
    column.setCellRenderer(new LabelCellEditor(this));

    topResizeCorner = new JLabel(UiUtils.loadIcon("resizeCorner.png", this)); //$NON-NLS-1$
    topResizeCorner.addMouseListener(new TopResizeMouseListener(this));
    topResizeCorner.addMouseMotionListener(new TopResizeMotionListener(this));

    bottomModel = new PageTableModel(bottomLayers, Messages.getMessage("LayersAllTypes")); //$NON-NLS-1$
    bottomModel.addTableModelListener(new BottomTableModelListener(this));

    bottomTable = new NotifyingTable(this);
    bottomTable.setModel(bottomModel);
    bottomTable.setTableHeader(null);
    bottomTable.setRowHeight(ROW_HEIGHT);
    bottomTable.setAlignmentX(Component.LEFT_ALIGNMENT);
    bottomTable.setRowSelectionAllowed(false);
    bottomTable.setBackground(getBackground());

    EyeCheckBox bottomEyeBox = new EyeCheckBox();
    bottomEyeBox.addMouseListener(new BottomTableMouseListener(this));

    // The first column holds the visibility check box.
    column = bottomTable.getColumnModel().getColumn(0);
    column.setMinWidth(ROW_HEIGHT+2);
    column.setMaxWidth(ROW_HEIGHT+2);
    column.setCellEditor(new DefaultCellEditor(bottomEyeBox));
    column.setCellRenderer(new CheckBoxCellEditor(this));

    column = bottomTable.getColumnModel().getColumn(1);
    column.setCellEditor(new LabelCellEditor(this));
    column.setCellRenderer(new LabelCellEditor(this));

    bottomResizeCorner = new JLabel(UiUtils.loadIcon("resizeCorner.png", this)); //$NON-NLS-1$
    bottomResizeCorner.addMouseListener(new BottomResizeMouseListener(this));
    bottomResizeCorner.addMouseMotionListener(new BottomResizeMotionListener(this));

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setAlignmentX(Component.LEFT_ALIGNMENT);

    topScrollPane = new JScrollPane(topTable);
    topScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    bottomScrollPane = new JScrollPane(bottomTable);
    bottomScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    topResizeCorner.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
    bottomResizeCorner.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));

    // Vertical order in the BoxLayout: the table, a 4-pixel gap, then its resize corner, first for
    // the top table and then for the bottom one.
    add(topScrollPane);
    add(Box.createRigidArea(new Dimension(0, 4)));
    add(topResizeCorner);
    add(bottomScrollPane);
    add(Box.createRigidArea(new Dimension(0, 4)));
    add(bottomResizeCorner);

    // The hub handler is added even without a document; DocumentChangeListener then calls
    // applyState or refresh when the view changes.
    hub.addHandler(new DocumentChangeListener(this));
    if (document!=null)
      {
      document.addListener(new SettingsListener(this));
      // Load failures are printed, so construction still finishes.
      try
        { reload(false); }
      catch (Exception ex)
        { ex.printStackTrace(); }
      }
    }

  /**
   * Applies the saved state, restores both pane heights from settings 132 and 133 (83 when unset)
   * without row snapping, and, unless quiet, rebuilds the lists.
   */
  void reload(boolean quiet)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    applyState(document.savedState);
    setTopHeight(this.document.settings.getIntSetting(132, 83), false);
    setBottomHeight(this.document.settings.getIntSetting(133, 83), false);
    if (!quiet)
      {
      refresh();
      // Cancelling the column 1 editors drops any label edit still open, since the rows under it
      // have just been rebuilt.
      TableColumn column = topTable.getColumnModel().getColumn(1);
      column.getCellEditor().cancelCellEditing();
      topTable.repaint();
      column = bottomTable.getColumnModel().getColumn(1);
      column.getCellEditor().cancelCellEditing();
      bottomTable.repaint();
      }
    }

  /**
   * Pushes the three stored masks into the lists with notify false, so nothing is saved, then
   * recomputes the combined mask.
   */
  void applyState(PageMargins state)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    applyTopSelection(state.getLeftMargin(), false);
    applyBottomSelection(state.getCenterMargin(), false);
    applyExtraSelection(state.getHeaderMargin(), false);
    pushState();
    }

  /**
   * Rebuilds the three layer lists from the document's channels and updates
   * the tables showing them.
   */
  public final void refresh()
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    // Top list, first pass: each top-level channel (altText "-1") is inserted before the first
    // entry whose index is not lower. For example, indexes 4 then 2 end up in the order 2, 4.
    if (document.hasChannels())
      {
      topLayers = new Vector();
      Vector channels = document.getChannelList();
      for (Iterator chIter = channels.iterator(); chIter.hasNext();)
        {
        LayerItem channel = (LayerItem) chIter.next();
        if ("-1".equals(channel.altText)) //$NON-NLS-1$
          { // This is a top-level entry.
          int ix = 0;
          for (Iterator tileIter = topLayers.iterator(); tileIter.hasNext();)
            {
            IndentedItem tile = (IndentedItem) tileIter.next();
            if(tile.index >= channel.index) break;
            ++ix;
            }
          topLayers.add(ix, new IndentedItem(channel, 0));
          }
        }
      // Children are then placed in passes, each under the entry whose iconName equals the child's
      // altText. Passes stop once every channel is placed or a pass places none, so a channel
      // whose parent never appears is left out. With no top-level channel, no pass runs at all.
      boolean somethingAdded = (topLayers.size()>0);
      while (somethingAdded && topLayers.size() < channels.size())
        { // Keep placing children under their parents until nothing more can be placed.
        somethingAdded = false;
        for (Iterator chIter = channels.iterator(); chIter.hasNext();)
          { // Check each channel...
          LayerItem channel = (LayerItem) chIter.next();
          boolean targetIncluded = false;
          // iconName is the key: a channel whose iconName is already listed is skipped.
          for (Iterator layerIter = topLayers.iterator(); layerIter.hasNext();)
            { // ...against the layers in the list...
            if (channel.iconName.equals(((IndentedItem)layerIter.next()).iconName))
              {targetIncluded = true; break;}
            }
          if (!targetIncluded)
            {
            int ix = 0;
            for (Iterator layerIter = topLayers.iterator(); layerIter.hasNext();)
              { // ...and look for its parent.
              IndentedItem layer = (IndentedItem) layerIter.next();
              ++ix;
              if (layer.iconName.equals(channel.altText))
                {
                // Starting just after the parent, skip siblings (same altText) with a lower index,
                // stopping at the first entry that is not a sibling. For example, siblings at
                // indexes 1 and 3 put a new index 2 between them.
                while (ix < topLayers.size())
                  { // Find the position to insert it.
                  IndentedItem item = (IndentedItem) topLayers.get(ix);
                  if (item.altText==null?channel.altText!=null:!item.altText.equals(channel.altText))
                    break;
                  if(item.index >= channel.index)
                    break;
                  ++ix;
                  }
                topLayers.add(ix, new IndentedItem(channel, layer.depth+1));
                somethingAdded = true;
                // The break right after the insert is needed because layerIter must not be
                // advanced once topLayers has changed.
                break;
                }
              }
            }
          }
        }
      }
    else
      { // No channels, so there are no layers to show.
      topLayers = null;
      }
    topModel.setItems(topLayers);
    topTable.revalidate();
    topTable.repaint();
    // The top pane hides only when there are no channels; an empty list is still shown.
    topScrollPane.setVisible(topLayers!=null);
    topResizeCorner.setVisible(topLayers!=null);

    if (document.hasChannels())
      {
      bottomLayers = new Vector();
      Vector channels = document.getChannelList();
      for (Iterator chIter = channels.iterator(); chIter.hasNext();)
        {
        LayerItem channel = (LayerItem) chIter.next();

        // Entries already listed are merged.
        boolean targetIncluded = false;
        // Bottom entries merge on equal, non-null description and tooltip. A single disabled
        // occurrence is enough to clear the merged entry's selection.
        for (Iterator layerIter = bottomLayers.iterator(); layerIter.hasNext();)
          { // If it isn't already included...
          IndentedItem item = (IndentedItem) layerIter.next();
          if (item.description != null && item.description.equals(channel.description) && item.tooltip != null && item.tooltip.equals(channel.tooltip))
            { // A disabled occurrence deselects the merged entry.
            if (!channel.enabled)
              item.selected = false;
            targetIncluded = true; break;
            }
          }

        if (!targetIncluded)
          { // Add it in the correct place.
          if ("-2".equals(channel.altText) && (!channel.tooltip.isEmpty() || !channel.description.isEmpty())) //$NON-NLS-1$
            {
            // First, we make sure the parent entry is included:
            int ix = 0;
            for (Iterator layerIter = bottomLayers.iterator(); layerIter.hasNext();)
              { // We check to see if the parent entry is included.
              IndentedItem layer = (IndentedItem) layerIter.next();
              // ix ends just past the matching group entry, so a new child goes straight below its
              // group, ahead of earlier children. With no match, ix equals the list size.
              ++ix;
              if (layer.description.equals(channel.description))
                {
                if (!channel.enabled) layer.selected = false;
                break;
                }
              }
            // ix also equals the size when the group is the last entry, so the lastElement check
            // tells that case apart and avoids adding a second group entry.
            if (ix>=bottomLayers.size() && (bottomLayers.isEmpty() || !((IndentedItem) bottomLayers.lastElement()).description.equals(channel.description)))
              { // Insert the parent, then update the insertion position
                // to be after it.
              bottomLayers.add(ix, new IndentedItem("", channel.description, null, 0, channel.enabled)); //$NON-NLS-1$
              ++ix;
              }
            // Now, we add the actual entry.
            bottomLayers.add(ix, new IndentedItem("", channel.description, channel.tooltip, 1, channel.enabled)); //$NON-NLS-1$
            }
          else if (!"-2".equals(channel.altText) && (channel.tooltip != null && !channel.tooltip.isEmpty() || channel.description != null && !channel.description.isEmpty())) //$NON-NLS-1$
            {
            // First, we make sure the parent entry is included:
            int ix = 0;
            for (Iterator layerIter = bottomLayers.iterator(); layerIter.hasNext();)
              { // We check to see if the parent entry is included.
              IndentedItem layer = (IndentedItem) layerIter.next();
              ++ix;
              if (layer.description.equals(channel.description))
                {
                if (!channel.enabled) layer.selected = false;
                break;
                }
              }
            if (ix>=bottomLayers.size() && (bottomLayers.isEmpty() || !((IndentedItem) bottomLayers.lastElement()).description.equals(channel.description)))
              { // Insert the parent, then update the insertion position
                // to be after it.
              bottomLayers.add(ix, new IndentedItem("", channel.description, null, 0, channel.enabled)); //$NON-NLS-1$
              ++ix;
              }
            // Now, we add the actual entry, if there is one.
            if (channel.tooltip != null && !channel.tooltip.isEmpty())
              bottomLayers.add(ix, new IndentedItem("", channel.description, channel.tooltip, 1, channel.enabled)); //$NON-NLS-1$
            }
          }
        }
      }
    else
      { // No channels, so there are no layers to show.
      bottomLayers = null;
      }
    bottomModel.setItems(bottomLayers);
    bottomTable.revalidate();
    bottomTable.repaint();
    // Unlike the top pane, the bottom pane also hides when its list is empty.
    bottomScrollPane.setVisible(bottomLayers!=null && bottomLayers.size()>0);
    bottomResizeCorner.setVisible(bottomLayers!=null && bottomLayers.size()>0);

    if (document.hasChannels())
      {
      extraLayers = new Vector();
      Vector channels = document.getChannelList();
      for (Iterator chIter = channels.iterator(); chIter.hasNext();)
        {
        LayerItem channel = (LayerItem) chIter.next();
        if ("-2".equals(channel.altText)) //$NON-NLS-1$
          {
          extraLayers.add(new IndentedItem(channel, 0));
          }
        }
      }
    else
      { // No channels, so there are no layers to show.
      extraLayers = null;
      }
    // syncState rewrites every mask from the new lists and saves without notify.
    syncState();
    }

  /* package */ final void setTopHeight(int setting, boolean clamp)
    {
    // A setting of 0 means fit: one row per entry plus one, plus 3 pixels, so 4 entries give
    // 3+5*18=93. With clamp, the height rounds to the nearest whole row, so 50 becomes
    // 3+((47+9)/18)*18=57.
    if (setting==0)
      setting = 3 + ((topLayers==null?1:topLayers.size()+1) * ROW_HEIGHT);
    else if (clamp)
      setting = 3 + ((((setting - 3) + (ROW_HEIGHT/2))/ROW_HEIGHT) * ROW_HEIGHT);
    // Equal minimum and maximum heights pin the pane's height in the BoxLayout, while its width
    // stays at 155 or more. The result is stored as setting 132.
    topScrollPane.setMaximumSize(new Dimension(32767, setting));
    topScrollPane.setMinimumSize(new Dimension(155, setting));
    document.settings.setIntSetting(132, setting);
    revalidate();
    }

  /* package */ final void setBottomHeight(int setting, boolean clamp)
    {
    // Same sizing as setTopHeight, but counting bottom entries and storing the result as setting
    // 133.
    if (setting==0)
      setting = 3 + ((bottomLayers==null?1:bottomLayers.size()+1) * ROW_HEIGHT);
    else if (clamp)
      setting = 3 + ((((setting - 3) + (ROW_HEIGHT/2))/ROW_HEIGHT) * ROW_HEIGHT);
    bottomScrollPane.setMaximumSize(new Dimension(32767, setting));
    bottomScrollPane.setMinimumSize(new Dimension(155, setting));
    document.settings.setIntSetting(133, setting);
    revalidate();
    }

  /**
   * BoxLayout's minimum height sums the children's minimums, so the panel prefers exactly the
   * pinned pane heights plus the gaps and corners.
   */
  @Override
  public final Dimension getPreferredSize()
    {
    // The minimum size doubles as the preferred size.
    Dimension result = super.getMinimumSize();
    return result;
    }

  /**
   * Clears bit ix for each hidden entry and sets every other bit, including bits past the end of
   * the list. For example, three entries with entry 1 hidden give ~0b010 = -3, and a null list
   * gives -1. Java masks shift counts to five bits, so entries 0 and 32 share a bit.
   */
  private static int buildMask(Vector styledList)
    {
    int result = 0;
    if (styledList!=null)
      {
      for (int ix = 0; ix<styledList.size(); ++ix)
        {
        Styled current = (Styled) styledList.get(ix);
        if (!current.isVisible())
          result |= (1<<ix);
        }
      }
    return ~result;
    }

  int getTopMask()
    { return buildMask(topLayers); }

  int getBottomMask()
    { return buildMask(bottomLayers); }

  private int getExtraMask()
    { return buildMask(extraLayers); }

  /**
   * Writes flags into the top entries' visibility, then copies changed selections from top entries
   * with details to matching locked or highlighted bottom entries and to those entries' linked
   * children.
   */
  final void applyTopSelection(int flags, boolean notify)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    // This early return, taken when the stored mask already matches, is what ends the round trip
    // through the two model listeners.
    if (layerState.getLeftMargin()==flags)
      return;

    boolean changed = false;

    layerState.setLeftMargin(flags);
    if (getTopMask()!=flags)
      {
      for (int ix = 0; ix<topLayers.size(); ++ix)
        {
        Styled current = (Styled) topLayers.get(ix);
        // A set bit ix means entry ix is visible.
        current.setVisible((flags & (1<<ix))!=0);
        }
      topModel.setItems(topLayers);
      topModel.fireTableDataChanged();
      }

    for (Iterator iter1 = topLayers.iterator(); iter1.hasNext();)
      {
      IndentedItem topRenderer = (IndentedItem) iter1.next();
      if (topRenderer.hasDetails())
        {
        for (Iterator iter2 = bottomLayers.iterator(); iter2.hasNext();)
          {
          IndentedItem bottomRenderer = (IndentedItem) iter2.next();
          if ((bottomRenderer.isLocked() || bottomRenderer.isHighlighted()) &&
                bottomRenderer.getDescription().equals(topRenderer.getDescription()) &&
                bottomRenderer.getTooltip()    .equals(topRenderer.getTooltip()))
            {
            if (bottomRenderer.selected != topRenderer.selected)
              { // Something has changed.
              boolean differenceElsewhere = false;
              // Selecting is copied to the bottom entry only when every other top entry with the
              // same description and tooltip is also selected; deselecting is always copied. For
              // example, if A is selected and B is not, and both match X, then X stays unselected.
              if (topRenderer.selected)
                { // Another top entry for the same bottom entry may disagree.
                for (Iterator iter3 = topLayers.iterator(); iter3.hasNext();)
                  {
                  IndentedItem secondaryRenderer = (IndentedItem) iter3.next();

                  if (!secondaryRenderer.equals(topRenderer) &&
                      bottomRenderer.getDescription().equals(secondaryRenderer.getDescription()) &&
                      bottomRenderer.getTooltip()    .equals(secondaryRenderer.getTooltip()))
                    {
                    if (topRenderer.selected != secondaryRenderer.selected)
                      {
                      differenceElsewhere = true;
                      break;
                      }
                    }
                  }
                }
              if (!differenceElsewhere)
                {
                bottomRenderer.selected = topRenderer.selected;
                changed = true;
                }

              // Now, we update the visibility of the entries linked to the bottom entry.
              boolean anyHidden = false;
              for (Iterator iter3 = bottomLayers.iterator(); iter3.hasNext();)
                {
                Styled childRenderer = (Styled) iter3.next();
                if (bottomRenderer.description.equals(childRenderer.getLinkTarget()) &&
                    childRenderer.isLocked() && childRenderer.isVisible() != bottomRenderer.selected)
                  anyHidden = true;
                }
              boolean state = topRenderer.selected && !anyHidden;
              for (Iterator iter3 = bottomLayers.iterator(); iter3.hasNext();)
                {
                Styled childRenderer = (Styled) iter3.next();
                if (childRenderer.isHighlighted())
                  if (bottomRenderer.description.equals(childRenderer.getLinkTarget()) && state != childRenderer.isVisible())
                    {
                    changed = true;
                    childRenderer.setVisible(state);
                    }
                }
              }
            }
          }
        }
      }

    // On a change, the bottom model fires and reaches applyBottomSelection through
    // BottomTableModelListener; in that case nothing is pushed or saved here.
    if (changed)
      {
      bottomModel.setItems(bottomLayers);
      bottomModel.fireTableDataChanged();
      }
    else
      {
      pushState();
      // When notify is false, as it is from applyState, the state is not saved back.
      if (document != null && notify)
        document.saveState(layerState, true);
      }
    }

  /**
   * Mirrors applyTopSelection: writes flags into bottom visibility, then copies each locked or
   * highlighted bottom entry's selection to the top and extra entries with the same description
   * and tooltip.
   */
  final void applyBottomSelection(int flags, boolean notify)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    if (layerState.getCenterMargin()==flags)
      return;

    boolean changed = false;

    layerState.setCenterMargin(flags);
    if (getBottomMask()!=flags)
      {
      for (int ix = 0; ix<bottomLayers.size(); ++ix)
        {
        Styled current = (Styled) bottomLayers.get(ix);
        current.setVisible((flags & (1<<ix))!=0);
        }
      bottomModel.setItems(bottomLayers);
      bottomModel.fireTableDataChanged();
      }

    for (Iterator iter1 = bottomLayers.iterator(); iter1.hasNext();)
      {
      IndentedItem bottomRenderer = (IndentedItem) iter1.next();
      if (bottomRenderer.isLocked() || bottomRenderer.isHighlighted())
        {
        for (Iterator iter2 = topLayers.iterator(); iter2.hasNext();)
          {
          IndentedItem topRenderer = (IndentedItem) iter2.next();
          if (bottomRenderer.getDescription().equals(topRenderer.getDescription()) &&
              bottomRenderer.getTooltip()    .equals(topRenderer.getTooltip()))
            if (topRenderer.selected != bottomRenderer.selected)
              {
              topRenderer.selected = bottomRenderer.selected;
              changed = true;
              }
          }
        // Extra entries are updated but do not count as a change, since they have no table to
        // refresh.
        for (Iterator iter3 = extraLayers.iterator(); iter3.hasNext();)
          {
          IndentedItem secondaryRenderer = (IndentedItem) iter3.next();
          if (bottomRenderer.getDescription().equals(secondaryRenderer.getDescription()) &&
              bottomRenderer.getTooltip()    .equals(secondaryRenderer.getTooltip()))
            if (secondaryRenderer.selected != bottomRenderer.selected)
              {
              secondaryRenderer.selected = bottomRenderer.selected;
              }
          }
        }
      }

    // A change fires the top model, which reaches applyTopSelection through TopTableModelListener.
    if (changed)
      {
      topModel.setItems(topLayers);
      topModel.fireTableDataChanged();
      }
    else
      {
      pushState();
      if (document != null && notify)
        document.saveState(layerState, true);
      }
    }

  /**
   * Extra entries have no model, so the mask is written straight into them and only the combined
   * mask is recomputed.
   */
  private void applyExtraSelection(int flags, boolean notify)
    {
    if (layerState.getHeaderMargin()==flags)
      return;

    layerState.setHeaderMargin(flags);
    if (getExtraMask()!=flags)
      {
      for (int ix = 0; ix<extraLayers.size(); ++ix)
        {
        Styled current = (Styled) extraLayers.get(ix);
        current.setVisible((flags & (1<<ix))!=0);
        }
      }
    pushState();
    }

  /**
   * Each unselected entry with an iconName sets the bit numbered by that iconName read as a
   * decimal integer; for example, "5" sets bit 5. Integer.valueOf throws on any other text.
   */
  private static int buildHiddenMask(Vector displayList)
    {
    int result = 0;
    if (displayList!=null)
      {
      for (int ix = 0; ix<displayList.size(); ++ix)
        {
        IndentedItem current = (IndentedItem) displayList.get(ix);
        if (current.iconName != null)
          {
          if (!current.selected)
            result |= (1 << (Integer.valueOf(current.iconName)).intValue());
          }
        }
      }
    return result;
    }

  /**
   * Complement of the hidden bits from all three lists, so a cleared bit marks an icon hidden in
   * any list. With nothing hidden, the result is -1.
   */
  private int getCombinedMask()
    { return ~(buildHiddenMask(bottomLayers) | buildHiddenMask(topLayers) | buildHiddenMask(extraLayers)); }

  /**
   * Only the inner margin changes here; the apply methods have already set the other three masks.
   */
  private void pushState()
    { layerState.setInnerMargin(getCombinedMask()); }

  /**
   * Runs after refresh: rebuilds every mask from the lists' own visibility, sets both the inner
   * and data margins to the combined mask, and saves with the flag false.
   */
  private void syncState()
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    layerState.setLeftMargin(buildMask(topLayers));
    layerState.setCenterMargin(buildMask(bottomLayers));
    layerState.setHeaderMargin(buildMask(extraLayers));
    layerState.setInnerMargin(getCombinedMask());
    layerState.setDataMargin(getCombinedMask());
    if (document != null)
      document.saveState(layerState, false);
    }
  }
