package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * One row of the filter dialog: a type combo, an "is"/"is NOT" operator and a multi-select list of
 * filter instances of the chosen type. getFilter turns the selection into an OR tree, wrapped in
 * NOT when "is NOT" is chosen.
 */
public final class FilterEditorPanel extends JPanel {
   /**
    * Maps each FilterTypeChoice to an ArrayList of filter instances. addFilterToList appends to
    * these lists, so the caller's map is changed.
    */
   private HashMap filtersByType;
  FilterDialog controller;
  
  FilterTypeChoice selectedType = null;
  /**
   * Keeps onTypeChanged from reloading the list and refreshing the dialog while the constructor
   * fills and selects the type combo.
   */
  boolean initialized = false;
  private JButton deleteButton;
  private JButton insertButton;
  private JComboBox operatorCombo;
  JComboBox typeCombo;
  private JLabel andLabel;
  private JList filterList;
  private JPanel deletePanel;
  private JPanel comboPanel;
  private JPanel editorPanel;
  private JPanel insertPanel;
  
  private JPanel andPanel;
  private JScrollPane listScroll;
 
/** Creates a new instance of FilterEditorPanel */
public FilterEditorPanel(FilterDialog controller, HashMap filtersByType, FilterTypeChoice selectedType, FilterExpression initialFilter, boolean lastVisibleRow, ListCellRenderer listRenderer) throws MessageException {
  this.controller = controller;
  this.filtersByType = filtersByType;
  
  buildComponents();
  
  operatorCombo.setSelectedIndex(0);
  
  if (lastVisibleRow)
  {
    // no AND on last row
    andPanel.setVisible(false);
  }
  if (lastVisibleRow) // filters can never be deleted unless there are multiple
        // rows
  {
    deleteButton.setVisible(false);
  }
  insertPanel.setVisible(false); // no INSERT yet
  
  
  // fill type combo
  typeCombo.removeAllItems();
  // Combo order follows HashMap iteration, so it is not fixed.
  Iterator iter = filtersByType.keySet().iterator();
  while(iter.hasNext())
  {
    Object filtType = iter.next();
    typeCombo.addItem(filtType);
  }
  
  if (listRenderer != null)
    filterList.setCellRenderer(listRenderer);
  
  // An initial filter wins over selectedType. The row's type is then taken from the first plain
  // filter in the tree.
  if (initialFilter != null)
  {
    // fill list with all instances of type
    // set selected instances in list
    addFilterToList(initialFilter);
  }
  else if (selectedType != null)
  {
    // new row; select type in combo, fill in instance list
    typeCombo.setSelectedItem(selectedType);
    this.loadListForType( selectedType );
    this.selectedType = selectedType;
  }
  
  initialized = true;
}

/**
 * Walks a CompoundFilter tree. Operator 0 (NOT) sets "is NOT" and descends left, operator 2 (OR)
 * descends both sides, and any other operator is skipped. Each leaf selects its matching list
 * entry. Throws MessageException when a leaf's type has no instance list.
 */
private void addFilterToList(FilterExpression plainFilter) throws MessageException {
  // find in list, and select
  if (plainFilter instanceof CompoundFilter)
  {
    // it could be an OR tree, or a NOT tree
    CompoundFilter compFilt = (CompoundFilter)plainFilter;
    if (compFilt.getOperator() == 0) // NOT
    {
      // mark NOT tag, then add left
      operatorCombo.setSelectedIndex(1);
      addFilterToList(compFilt.getLeft());
    }
    else if (compFilt.getOperator() == 2) // OR
    {
      // add left, then add right
      addFilterToList(compFilt.getLeft());
      addFilterToList(compFilt.getRight());
    }
  }
  else
  {
    boolean found = false;
    // not an OR tree; single filter w/o NOT
    // find it on our list
    // make sure our instance list is loaded with the right type
    if (selectedType == null)
    {
      // The first leaf fixes the type, and every later leaf is looked up in that type's list.
      selectedType = plainFilter.getType();
      typeCombo.setSelectedItem(selectedType);
      loadListForType( selectedType );
    }
    if (selectedType != null)
    {
      ArrayList instances = (ArrayList)this.filtersByType.get(selectedType);
      if (instances != null)
      {
        found = true;
        // find the filter (adding it if missing) and add it to the selection
        int foundIndex = instances.indexOf(plainFilter);
        if (foundIndex < 0)
        {
          // A missing filter is appended to the shared list and the list data is reset.
          // setListData clears the selection, so the selection is saved first and restored after.
          foundIndex = instances.size();
          instances.add( plainFilter );
          int[] selectedIndices = filterList.getSelectedIndices();
          filterList.removeAll();
          filterList.setListData( instances.toArray() );
          if (selectedIndices.length > 0)
            filterList.setSelectedIndices(selectedIndices);
        }
        // Adds to the selection without dropping earlier entries, so each OR leaf stays selected.
        filterList.addSelectionInterval(foundIndex, foundIndex);
      }
    }
    
    // Also reached when the leaf's type is null or has no list in filtersByType.
    if (!found)
      throw new MessageException( "Error: Filter not of known type: " + 
                                 plainFilter.getType() );
  }
}

/**
 * For selections A, B, C this returns OR(OR(A,B),C), or NOT of that with "is NOT". Returns null
 * when nothing is selected, and NOT is then not applied. Selected values that are not
 * FilterExpressions are skipped.
 */
public FilterExpression getFilter()
{
  // start with OR tree
  FilterExpression filter = null;
  // or with selected items in this combo box
  Object[] selVals = this.filterList.getSelectedValues();
  if (selVals.length > 0)
  {
    for (int i = 0; i < selVals.length; i++)
    {
      if (selVals[i] instanceof FilterExpression)
      {
        if (filter == null)
          filter = (FilterExpression)(selVals[i]);
        else
          filter = new CompoundFilter( filter, (FilterExpression)selVals[i], 2, true, true ); // OR
      }
    }
  }
  // then NOT
  if ((filter != null) && (this.operatorCombo.getSelectedIndex() == 1))
    filter = new CompoundFilter( filter, null, 0, false, false ); // NOT
  return filter;
}


private void loadListForType(FilterTypeChoice filterType)
{
  filterList.removeAll(); // clear all references to client objects first
  if (filterType != null)
  {
    ArrayList data = (ArrayList)filtersByType.get(filterType);
    if (data != null)
      filterList.setListData(data.toArray());
  }
}


private void refresh()
{
  this.controller.refresh();
}

/** This method is called from within the constructor to
 * initialize the form.
 * WARNING: Do NOT modify this code. The content of this method is
 * always regenerated by the Form Editor.
 */
private void buildComponents() {//GEN-BEGIN:initComponents
  editorPanel = new JPanel();
  comboPanel = new JPanel();
  typeCombo = new JComboBox();
  operatorCombo = new JComboBox();
  deletePanel = new JPanel();
  deleteButton = new JButton();
  listScroll = new JScrollPane();
  filterList = new JList();
  andPanel = new JPanel();
  andLabel = new JLabel();
  insertPanel = new JPanel();
  insertButton = new JButton();

  setLayout(new BorderLayout());

  editorPanel.setLayout(new BorderLayout());

  comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.LINE_AXIS));

  // Placeholder items. The constructor clears them and adds the map's keys.
  typeCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
  typeCombo.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent evt) {
  onTypeChanged();
  }
  }
  );

  comboPanel.add(typeCombo);

  operatorCombo.setModel(new DefaultComboBoxModel(new String[] { "is", "is NOT" }));
  operatorCombo.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent evt) {
  onOperatorChanged();
  }
  }
  );

  comboPanel.add(operatorCombo);

  editorPanel.add(comboPanel, BorderLayout.NORTH);

  deleteButton.setText("Delete");
  deleteButton.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent evt) {
  onDelete();
  }
  }
  );

  deletePanel.add(deleteButton);

  editorPanel.add(deletePanel, BorderLayout.SOUTH);

  listScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  filterList.setModel(new AbstractListModel() {
    private String[] items = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};
    public int getSize() { return items.length; }
    public Object getElementAt(int i) { return items[i]; }
  });


  filterList.addListSelectionListener(new ListSelectionListener() {
  public void valueChanged(ListSelectionEvent evt) {
  onSelectionChanged();
  }
  }
  );

  listScroll.setViewportView(filterList);

  editorPanel.add(listScroll, BorderLayout.CENTER);

  add(editorPanel, BorderLayout.CENTER);

  andLabel.setText("AND");
  andPanel.add(andLabel);

  add(andPanel, BorderLayout.WEST);

  insertButton.setText("Insert");
  insertButton.addActionListener(new ActionListener() {
  public void actionPerformed(ActionEvent evt) {
  onInsert();
  }
  }
  );

  insertPanel.add(insertButton);

  add(insertPanel, BorderLayout.LINE_END);

}//GEN-END:initComponents

/**
 * Ignored until construction ends. Afterwards a type change reloads the list, which drops the
 * selection, and asks the dialog to refresh.
 */
private void onTypeChanged() {//GEN-FIRST:event_onTypeChanged
  if (initialized)
  {
    selectedType = (FilterTypeChoice)this.typeCombo.getSelectedItem();
    this.loadListForType( selectedType );
    this.refresh();
  }
}//GEN-LAST:event_onTypeChanged

private void onDelete() {//GEN-FIRST:event_onDelete
  this.controller.removeRow(this);
}//GEN-LAST:event_onDelete

private void onInsert() {//GEN-FIRST:event_onInsert
  try {
    // Any failure from addRow is shown in an error dialog instead of leaving the event handler.
    this.controller.addRow();
  } catch (Exception ex) {
    UiUtils.showError(this, Messages.getMessage("ErrorTitle"), ex);
  }
}//GEN-LAST:event_onInsert

private void onOperatorChanged() {//GEN-FIRST:event_onOperatorChanged
  refresh();
}//GEN-LAST:event_onOperatorChanged

private void onSelectionChanged() {//GEN-FIRST:event_onSelectionChanged
  refresh();
}//GEN-LAST:event_onSelectionChanged
 
}
