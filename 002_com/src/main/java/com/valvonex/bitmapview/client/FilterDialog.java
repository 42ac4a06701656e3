/*
 * Modal dialog that edits a filter as a horizontal line of FilterEditorPanel rows. The constructor
 * either splits an existing filter into rows through populateRows or starts with one empty AUTHOR
 * row. Each change to the rows calls refresh, which joins the rows' filters with buildFilter,
 * updates the expression label and informs the optional FilterChangeListener. The button listeners
 * in the package reach into choices, renderer, rowsPanel and initialFilter directly; OK stores the
 * joined filter in initialFilter before closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
* The annotation filter editor.  This is a GUI for editing and creating
* new named annotation filters.
*
*/
public final class FilterDialog extends JDialog {
  static boolean verbose = false;
  /**
   * Maps each FilterTypeChoice to the list of filters a row may offer; handed unchanged to every
   * FilterEditorPanel.
   */
  HashMap choices;
  /**
   * The named filter being edited; OK replaces its inner filter with the one built from the rows.
   */
  NamedFilterNode initialFilter;
  ListCellRenderer renderer;
  private FilterChangeListener listener;

  private JPanel addPanel;
  private JButton addButton;
  private JPanel centerPanel;
  private JScrollPane scrollPane;
  /**
   * Holds the FilterEditorPanel rows, laid out left to right; package-visible so
   * ClearActionListener can empty it.
   */
  JPanel rowsPanel;
  private JPanel bottomPanel;
  private JPanel labelPanel;
  private JLabel expressionLabel;
  private JPanel buttonPanel;
  private JButton clearButton;
  private JButton okButton;
  private JButton cancelButton;
  
  
  /**
   * The modal argument is not used: super is called with true.
   */
  public FilterDialog(Frame parent, 
                      boolean modal, 
                      HashMap choices, 
                      NamedFilterNode newFilter, 
                      ListCellRenderer renderer,
                      FilterChangeListener listener) 
  throws MessageException {
    //modal=true
    super(parent, true);
    
    this.choices = choices;
    this.initialFilter = newFilter;
    this.renderer = renderer;
    this.listener = listener;
    
    setTitle(Messages.getMessage("AnnFilterEditTitle"));

    initComponents();
    
    // These replace the placeholder texts set in initComponents; the clear button keeps its fixed
    // "Clear" text.
    okButton.setText(Messages.getMessage("OkButton"));
    cancelButton.setText(Messages.getMessage("CancelButton"));

    addButton.setText(Messages.getMessage("AnnFilterAdd"));

    // The label shows the whole initial filter; no listener is notified during construction.
    if (newFilter != null) {
        //load initial filter to be edited
        populateRows(newFilter);
        
        updateExpressionLabel(newFilter);
    }
    else {
        // Without a filter the dialog starts with one empty AUTHOR row, flagged true as the first
        // row.
        rowsPanel.add(new FilterEditorPanel(this,
                                            choices,
                                            FilterTypeChoice.AUTHOR,
                                            null, //no initialFilter
                                            true,
                                            renderer));
    }
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    addPanel = new JPanel();
    addButton = new JButton();
    centerPanel = new JPanel();
    scrollPane = new JScrollPane();
    rowsPanel = new JPanel();
    bottomPanel = new JPanel();
    labelPanel = new JPanel();
    expressionLabel = new JLabel();
    buttonPanel = new JPanel();
    clearButton = new JButton();
    okButton = new JButton();
    cancelButton = new JButton();

    // Closing through the window frame disposes the dialog without touching initialFilter, as
    // Cancel does.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setMinimumSize(new Dimension(800, 400));
    addButton.setText("Add");
    addButton.addActionListener(new AddActionListener(this));

    addPanel.add(addButton);

    getContentPane().add(addPanel, BorderLayout.EAST);

    centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
    centerPanel.setLayout(new BorderLayout());

    scrollPane.setBorder(null);
    // Rows run along the line axis and vertical scrolling is off, so the scroll pane only scrolls
    // sideways.
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    rowsPanel.setLayout(new BoxLayout(rowsPanel,BoxLayout.LINE_AXIS));

    scrollPane.setViewportView(rowsPanel);

    centerPanel.add(scrollPane, BorderLayout.CENTER);

    getContentPane().add(centerPanel, BorderLayout.CENTER);

    bottomPanel.setLayout(new BorderLayout());

    // Sample text, replaced by updateExpressionLabel once a filter is loaded or a row changes.
    expressionLabel.setText("Filter Expression: (A OR B) and C");
    labelPanel.add(expressionLabel);

    bottomPanel.add(labelPanel, BorderLayout.WEST);

    clearButton.setText("Clear");
    clearButton.addActionListener(new ClearActionListener(this));

    buttonPanel.add(clearButton);

    okButton.setText("OK");
    okButton.addActionListener(new OkActionListener(this));

    buttonPanel.add(okButton);

    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new CancelActionListener(this));

    buttonPanel.add(cancelButton);

    bottomPanel.add(buttonPanel, BorderLayout.EAST);

    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    // pack sizes the dialog to its components, bounded below by the minimum size set above.
    pack();
  }
  
  /**
   * Same behaviour as AddActionListener, reporting a failure in an error box.
   */
  private void onAdd() {
      try {
        addRow();
      }
      catch (Exception ex) {
        UiUtils.showError(this, Messages.getMessage("ErrorTitle"), ex);
      }
  }

  /**
   * Like OkActionListener, stores the built filter in initialFilter, then hides and disposes the
   * dialog.
   */
  private void onOk() {
          //on OK, update the menu item name
          initialFilter.setFilter(buildFilter());

          setVisible(false);
          dispose();    
  }
  
  private void onCancel() {
          //on cancel, don't change anything
          setVisible(false);
          dispose();  
  }
  
  
  /**
   * Same steps as ClearActionListener: one empty AUTHOR row replaces all rows, then the label and
   * listener are refreshed.
   */
  private void onClear() {
            //rubout the current content without changing the name
            
            rowsPanel.removeAll();
            
            try {
                rowsPanel.add(new FilterEditorPanel(this,
                                          choices,
                                          FilterTypeChoice.AUTHOR,
                                          null, //no initialFilter
                                          true,
                                          renderer));
            }
            catch (Exception x) {
                UiUtils.showError(this, Messages.getMessage("ErrorTitle"), x);
            }
            
            refresh();

            validate();      
    
  }

  /**
   * Joins the filters of all rows and wraps them in a named custom filter.
   * 
   * @return the custom filter, or null if no row has a filter
   */
  final FilterExpression buildFilter() {
    // Rows are joined left to right: rows A, B, C give CompoundFilter(CompoundFilter(A, B), C),
    // each with operator 1, which populateRows splits back into rows.
    FilterExpression res = null;
    Component[] ca = rowsPanel.getComponents();
       
    for (int i = 0; i < ca.length; i++) {
        if (ca[i] instanceof FilterEditorPanel) {
            FilterExpression filter = 
                ((FilterEditorPanel) ca[i]).getFilter();
            
            // Rows whose getFilter returns null are skipped, so empty rows on both sides of B
            // yield just B.
            if (filter != null) {
                if (res != null) {
                    res = new CompoundFilter(res,
                                             filter,
                                             1,
                                             true,
                                             true);
                }
                else {
                    res = filter;
                }
            }
        }
    }

    if (res != null) {
        // The joined filter is wrapped in a node named with the AnnFilterCustom message.
        return new NamedFilterNode(Messages.getMessage("AnnFilterCustom"), res);
    }
    else {
        return null;
    }
  }

  private static void launchDemo() {
      EventQueue.invokeLater(new DemoLauncher());
  }

  /**
   * Strings longer than 80 characters are cut to their first 77 plus "...", giving 80; a
   * 100-character string ends up 80 long, shorter ones pass through.
   */
  private static String truncate(String str, int maxlen) {
        if (str.length() > 80) {
            str = str.substring(0, 77) + "...";
        }
        
        return str;
    }

  private void updateExpressionLabel(FilterExpression f) {
    // A null filter gives an empty expression, so the label shows only the message prefix.
    String exp = "";
    
    if (f != null) {
        exp = f.getDisplayText();
    }

    expressionLabel.setText(Messages.getMessage("AnnFilterExpression") 
                            + " " + truncate(exp, 80));
    // The tooltip carries the untruncated text.
    expressionLabel.setToolTipText(exp);
  }

  /**
   * Called after each row change; when no row yields a filter the listener receives null.
   */
  public final void refresh() {
      FilterExpression filter = buildFilter();

      updateExpressionLabel(filter);

      if (listener != null) {
          listener.onFilterChanged(filter);
      }
  }

  /**
   * Removes one row, then refreshes the label and listener before relaying out.
   */
  public final void removeRow(Component row) {
      rowsPanel.remove(row);

      refresh();

      validate();
  }

  /**
   * Add a filter row of the review state type.
   */
  public final void addRow() throws MessageException {
      // Added rows get the flag false, unlike the dialog's first row.
      rowsPanel.add(new FilterEditorPanel(this,
                                          choices,
                                          FilterTypeChoice.REVIEW_STATE,
                                          null, //no initialFilter
                                          false,
                                          renderer));        

      refresh();

      validate();
  }

  /**
   * Walks a filter tree: named nodes are unwrapped, compound nodes with operator 1 are split into
   * left and right, and anything else becomes one row; a custom node over ((A op1 B) op1 C) gives
   * rows A, B, C, while (A op2 B) stays one row.
   */
  private void populateRows(FilterExpression components)
      throws MessageException {
        if (components instanceof NamedFilterNode) {
            populateRows(((NamedFilterNode) components).getFilter());
        }
        else if (components instanceof CompoundFilter) {
            CompoundFilter list = (CompoundFilter) components;

            // Only operator 1, the one buildFilter uses to join rows, is split; the flag is true
            // only while the panel is still empty.
            if (list.getOperator() != 1) {
                //not the operator joining rows - present as a single row
                rowsPanel.add(new FilterEditorPanel(this,
                                                    choices,
                                                    FilterTypeChoice.AUTHOR,
                                                    components,
                                                    (rowsPanel.getComponentCount() == 0),
                                                    renderer));
            }
            else {
                // Left before right keeps the rows in the order buildFilter joined them.
                populateRows(list.getLeft());
                populateRows(list.getRight());
            }
        }
        else {
            rowsPanel.add(new FilterEditorPanel(this,
                                                choices,
                                                FilterTypeChoice.AUTHOR,
                                                components,
                                                (rowsPanel.getComponentCount() == 0),
                                                renderer));
        }
  }
}
