package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/** Displays the lists of annotations and reviews. */
public class AnnotationListPanel extends JPanel {

  /** A reference to the parent viewer. */
  AnnotationSource viewer;

  /** The host that holds this panel. */
  private PanelHost host;

  /** A listener that keeps the viewer and table synchronized. */
  private ViewAdjuster listener;

  /** A listener that may fire after settings are changed. */
  private UpdateListener updateListener;

  /** The table view on the annotations in the current document. */
  BitmapPanel table;

  private int pendingIndex;

  /** The annotation mode at the last refresh. */
  int annotMode;

  /** The annotation index at the last refresh. */
  int annotIndex;

  /** A flag that disables the effect of selection events. */
  boolean ignoreSelection = false;

  /** A flag that tracks whether the combo box filters are initialized. */
  boolean filtersReady = false;

  /** The renderer for the filter combo box items. */
  private ListCellRenderer filterRenderer;

  /** The time of the last refresh of the filter list. */
  Date lastUpdate = new Date();

  private JButton closeButton;

  private JButton floatButton;

  private JButton dockButton;

  private JButton refreshButton;

  /** The filter edit button. */
  JButton editButton;

  /** The toggle button for the lock (sticky filter) option. */
  JToggleButton lockButton;

  /** The check box for the Fit View option. */
  JCheckBox fitViewCheck;

  /** The check box for the Show Selected Popup option. */
  JCheckBox showPopupCheck;

  /** The check box for the Show Selected option. */
  JCheckBox showSelectedCheck;

  private JLabel filterLabel;

  /** The combo box for annotation filters. */
  JComboBox filterCombo;

  private JPanel buttonPanel;

  private JPanel dockPanel;

  private JPanel centerPanel;

  private JPanel bottomPanel;

  /**
   * Filled only for a floating panel; docked, it stays empty.
   */
  private JPanel headerPanel;

  private JPanel checkPanel;

  private JPanel filterRow;

  private JPanel northPanel;

  /** The panel for the annotation mode toolbar. */
  private JPanel toolbarPanel;

  /** The panel for selecting a Review source document. */
  private JPanel sourcePanel;

  /** The panel showing a summary of the current filtered view */
  private JPanel feedbackPanel;

  /** The label showing a summary of the current filtered view */
  private JLabel feedbackLabel;

  /** Instantiates an annotation list panel with the given bitmap viewer. */
  public
  AnnotationListPanel(AnnotationSource yourViewer, PanelHost yourHost,
                      boolean isFloating) {
    viewer = yourViewer;
    host = yourHost;
    buildUi();

    // Apply custom themes if appropriate
    if (isFloating) {
      // Color(int) ignores the alpha bits of getRGB(), so the background is an opaque copy of the
      // accent color.
      Color bgColor = new Color(Theme.getAccentColor().getRGB());
      headerPanel.setBackground(bgColor);
      headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

      // Add a title button that collapses the panel
      SectionPanel tb;
      // The section panel toggles centerPanel, whose visibility getMaximumSize treats as the
      // collapsed state.
      tb = new SectionPanel(true, null, new JComponent[] {centerPanel});
      headerPanel.add(tb);

      // Add a title label
      JLabel l = new JLabel(Messages.getMessage("DocumentAnnotationTitle"));
      l.setForeground(Color.white);
      // A JLabel's maximum size defaults to its preferred size; raising it lets the label take the
      // spare width in the X_AXIS box and pushes the buttons after it to the right.
      l.setMaximumSize(new Dimension(2000, 50));
      l.setFont(Theme.getTitleFont());
      headerPanel.add(l);

      // Add a refresh button to the new header panel
      refreshButton.setIcon(UiUtils.loadIcon("Refresh16.png", this));
      refreshButton.setText("");
      refreshButton.setToolTipText(Messages.getMessage("PanelRefresh"));
      refreshButton.setFocusable(false);
      refreshButton.setBorderPainted(false);
      refreshButton.setPreferredSize(new Dimension(18, 18));
      refreshButton.setRolloverEnabled(true);
      refreshButton.setBackground(bgColor);
      refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
      // Adding refreshButton here moves it out of buttonPanel, since a Swing component has only
      // one parent; the listener attached in buildUi goes with it.
      headerPanel.add(refreshButton);

      // Add a gap between the refresh and float buttons
      headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

      // Add a float button to the new header panel
      floatButton.setIcon(UiUtils.loadIcon("Float16.png", this));
      floatButton.setText("");
      floatButton.setToolTipText(Messages.getMessage("PanelFloat"));
      floatButton.setFocusable(false);
      floatButton.setBorderPainted(false);
      floatButton.setPreferredSize(new Dimension(18, 18));
      floatButton.setRolloverEnabled(true);
      floatButton.setBackground(bgColor);
      floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
      floatButton.addActionListener(new ToolbarActionForwarder(this));
      headerPanel.add(floatButton);

      // Add a gap between the float and close buttons
      headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

      // Add a close button to the new header panel
      closeButton.setIcon(UiUtils.loadIcon("Close16.png", this));
      closeButton.setText("");
      closeButton.setToolTipText(Messages.getMessage("PanelClose"));
      closeButton.setFocusable(false);
      closeButton.setBorderPainted(false);
      closeButton.setPreferredSize(new Dimension(18, 18));
      closeButton.setRolloverEnabled(true);
      closeButton.setBackground(bgColor);
      closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
      // closeButton likewise leaves buttonPanel, so the hidden bottom panel keeps only the dock
      // button.
      headerPanel.add(closeButton);

      // Hide the bottom panel in the floating case
      bottomPanel.setVisible(false);
    }
    else {
      dockButton.setText(Messages.getMessage("PanelDock"));
      refreshButton.setText(Messages.getMessage("PanelRefresh"));
      closeButton.setText(Messages.getMessage("PanelClose"));
    }

    // Create the Document listener to link with the viewer and settings
    listener = new DocumentViewListener(this, viewer);
    viewer.addListener(listener);
    updateListener = new ModelChangeListener(this);
    // Key 54 must match the key in unregisterListeners, or the update listener stays registered
    // with the settings.
    viewer.settings.addListener(54, updateListener);
    TableMouseListener mouseListener = new TableMouseListener(this);
    table.getScrollPane().addMouseListener(mouseListener);
    table.getTable().addMouseListener(mouseListener);
    table.getTable().getSelectionModel().addListSelectionListener
      (new RowSelectionListener(this, viewer));

    // Populate the annotation list and filter items
    refresh();

  } // constructor

  /** Get the maximum size, but only consider the preferred height if collapsed. */
  public Dimension getMaximumSize() {
    // Collapsed, the height is capped at the preferred height so a vertical box layout does not
    // stretch the panel over empty space; the width limit is unchanged.
    if (!centerPanel.isVisible()) {
      return new Dimension
        (super.getMaximumSize().width, getPreferredSize().height);

    } else {
      return super.getMaximumSize();
    }
  } // getMaximumSize


  /** Removes event registrations for this panel. */
  public final void unregisterListeners() {
    viewer.removeListener(listener);
    viewer.settings.removeListener
      (54, updateListener);
  } // unregisterListeners


  /** Removes event listeners and detaches this panel from its host. */
  public final void dispose() {
    // Only the viewer and settings listeners are unregistered; the mouse and selection listeners
    // sit on this panel's own table.
    unregisterListeners();
    host.removePanel(this);
  } // dispose


  /** Initializes the UI for this panel. */
  private void buildUi() {
    table = new BitmapPanel(viewer, 11, true, true);
    table.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 1));
    headerPanel = new JPanel();
    centerPanel = new JPanel();
    bottomPanel = new JPanel();
    dockPanel = new JPanel();
    dockButton = new JButton();
    buttonPanel = new JPanel();
    checkPanel = new JPanel();
    filterRow = new JPanel();
    northPanel = new JPanel();
    toolbarPanel = new AnnotationModePanel(viewer);
    sourcePanel = new ReviewSourcePanel(viewer);
    feedbackPanel = new JPanel();
    refreshButton = new JButton();
    closeButton = new JButton();
    floatButton = new JButton();
    editButton = new JButton();
    lockButton = new JToggleButton();
    showSelectedCheck = new JCheckBox();
    showPopupCheck = new JCheckBox();
    fitViewCheck = new JCheckBox();
    filterLabel = new JLabel();
    filterCombo = new JComboBox<Object>();
    feedbackLabel = new JLabel();

    // Lay out the panel's components
    setLayout(new BorderLayout());
    this.add(headerPanel, "North");
    headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
    centerPanel.setLayout(new BorderLayout());
    checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
    checkPanel.add(fitViewCheck);
    checkPanel.add(showSelectedCheck);
    checkPanel.add(showPopupCheck);
    centerPanel.add(checkPanel, "South");
    centerPanel.add(table, "Center");
    this.add(centerPanel, "Center");
    bottomPanel.setLayout(new BorderLayout());
    dockButton.addActionListener(new SearchActionForwarder(this));
    dockPanel.add(dockButton);
    bottomPanel.add(dockPanel, "West");
    refreshButton.addActionListener(new ZoomActionForwarder(this));
    buttonPanel.add(refreshButton);
    closeButton.addActionListener(new RotateActionForwarder(this));
    buttonPanel.add(closeButton);
    bottomPanel.add(buttonPanel, "East");
    this.add(bottomPanel, "South");

    // Configure the components
    fitViewCheck.setText(Messages.getMessage("AnnListFitView"));
    // Keys 42, 43, 51 and 68 are read elsewhere in this class with the same defaults (true, true,
    // true, false); a changed default must change at every read.
    fitViewCheck.setSelected(viewer.settings.getBoolSetting(42,
                                                        true));
    fitViewCheck.addActionListener(new SortActionForwarder(this));

    showSelectedCheck.setText(Messages.getMessage("AnnListShowSel"));
    showSelectedCheck.setSelected
      (viewer.settings.getBoolSetting(43, true));
    showSelectedCheck.addActionListener(new PrintActionForwarder(this));

    showPopupCheck.setText(Messages.getMessage("AnnListShowSelPopup"));
    showPopupCheck.setSelected
      (viewer.settings.getBoolSetting(51, true));
    showPopupCheck.addActionListener(new ExportActionForwarder(this));

    filterLabel.setText(Messages.getMessage("AnnFilterOn"));
    filterLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
    // The combo is sized from eleven X characters instead of measuring every item, so its width
    // stays fixed as the filter list changes.
    filterCombo.setPrototypeDisplayValue("XXXXXXXXXXX");
    filterCombo.addActionListener(new CloseActionForwarder(this));
    filterCombo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
    filterCombo.setMaximumRowCount(25);
    filterRenderer = new ItemCellRenderer(this);
    filterCombo.setRenderer(filterRenderer);

    // Read the keep-filter flag
    boolean keep = viewer.settings.getBoolSetting(68, false);

    // Create the view lock toggle button
    lockButton.setFocusable(false);
    lockButton.setRolloverEnabled(true);
    lockButton.addActionListener(new MenuActionForwarder(this));
    lockButton.setIcon(UiUtils.loadIcon("Lock16.gif", this));
    lockButton.setSelectedIcon(UiUtils.loadIcon("Lock16Sel.gif", this));
    lockButton.setPreferredSize(new Dimension(18, 18));
    lockButton.setMaximumSize(new Dimension(18, 18));
    lockButton.setText("");
    lockButton.setToolTipText
      (Messages.getMessage((keep ? "AnnFilterLockTT2" : "AnnFilterLockTT")));
    lockButton.setSelected(keep);

    // Order the components for viewing
    filterRow.setLayout(new BoxLayout(filterRow, BoxLayout.X_AXIS));
    filterRow.setAlignmentX(Component.LEFT_ALIGNMENT);
    filterRow.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 1));
    filterRow.add(lockButton);
    filterRow.add(filterLabel);
    filterRow.add(filterCombo);

    // Add an edit button
    editButton.setFocusable(false);
    lockButton.setRolloverEnabled(true);
    editButton.addActionListener(new ButtonActionForwarder(this));
    editButton.setIcon(UiUtils.loadIcon("edittext16.png", this));
    editButton.setPreferredSize(new Dimension(18, 18));
    editButton.setMaximumSize(new Dimension(18, 18));
    editButton.setToolTipText(Messages.getMessage("AnnFilterEdit"));
    // Hidden until a negated filter is chosen; onFilterSelected and showFilterDialog toggle it.
    editButton.setVisible(false);
    filterRow.add(editButton);

    northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
    northPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    toolbarPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 2));
    northPanel.add(toolbarPanel);
    sourcePanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 2));
    northPanel.add(sourcePanel);
    northPanel.add(filterRow);
    feedbackPanel.setLayout(new BoxLayout(feedbackPanel, BoxLayout.X_AXIS));
    feedbackPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    feedbackPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 2));
    feedbackPanel.add(feedbackLabel);
    northPanel.add(feedbackPanel);
    centerPanel.add(northPanel, "North");

  } // buildUi

  /** Sizes the annotation text column to fill the available width. */
  private void fitTable() {
    // A 300-pixel-wide panel gives w = 282; before the panel is laid out getWidth() is 0 and w is
    // -18.
    int w = this.getWidth() - 18;
    table.getTablePanel().setPreferredSize
      (new Dimension(w, table.getTablePanel().getPreferredSize().height));
    table.getScrollPane().remove(table.getTablePanel());
    // Setting the view again makes the viewport pick up the preferred size set above.
    table.getScrollPane().setViewportView(table.getTablePanel());
    try {
      // A failed fit is printed and ignored; the scroll pane is still validated.
      table.fitColumns(w);
    } catch (MessageException ex) {
      System.out.println(ex.toString());
    }
    table.getScrollPane().validate();
  } // fitTable


  /** Updates the visibility of the filter and its dependent options. */
  final void updateFilterVisibility() {
    // Enable the popup option unless Show Selected is enabled.
    showPopupCheck.setEnabled(!viewer.settings.getBoolSetting(43, true));

    // Show the popup option and the filter only for annotation index 0.
    showPopupCheck.setVisible(annotIndex == 0);
    filterRow.setVisible(annotIndex == 0);
  } // updateFilterVisibility


  /** Selects the given row in the parent bitmap viewer. */
  void selectRow(int index) {
    boolean fitView = viewer.settings.getBoolSetting(42, true);
    selectRow(index, fitView);
  } // selectRow

  /** Selects the given row in the parent bitmap viewer. */
  private void selectRow(int index, boolean popup) {
    if (ignoreSelection) {
      return;
    }
    Annotation current;
    // Index -1 means no table row is selected; then the call returns unless the current annotation
    // exists and isFromFile, in which case it goes on with -1.
    if ((index == -1) &&
        (((current = viewer.getCurrentAnnotation()) == null) ||
         !current.isFromFile())) {
      // Keep the current selection when no row is selected
      return;
    }
    // Select a current annotation from model and redraw
    Annotation selected = table.getItem(index, true);
    viewer.selectAnnotation(selected, true, true, popup, false, true);
    viewer.getViewerWindow().navigator.repaint();
  } // selectRow


  /** Selects the current row in the parent bitmap viewer, if available. */
  final void selectCurrentRow() {
    int index = table.getTable().getSelectedRow();
    Annotation selected;
    // Skipped when getItem gives null; the popup flag is always true here, whatever setting 51
    // holds.
    if ((selected = table.getItem(index, true)) != null) {
      // Select a different annotation, then reselect the current one
      viewer.selectAnnotation
        (null, true, true, true, false, true);
      viewer.selectAnnotation
        (selected, true, true, true, false, true);
    }
  } // selectCurrentRow


  /** Performs the action for the Fit View option. */
  void onFitViewToggled() {
    boolean selected = fitViewCheck.isSelected();
    // The setting is written only when it differs from the box, so an action event with no change
    // stores nothing.
    if (viewer.settings.getBoolSetting(42, true) != selected) {
      if (selected) {
        // Select the current row to center the view
        selectCurrentRow();
      }
      viewer.settings.setBoolSetting(42, selected);
    }
  } // onFitViewToggled


  /** Performs the action for the Show Selected option. */
  void onShowSelectedToggled() {
    boolean selected = showSelectedCheck.isSelected();
    if (viewer.settings.getBoolSetting(43, true) != selected) {
      viewer.settings.setBoolSetting(43, selected);
      // Must follow the write, because updateFilterVisibility reads setting 43.
      updateFilterVisibility();
    }
  } // onShowSelectedToggled


  /** Performs the action for the Show Selected Popup option. */
  void onShowPopupToggled() {
    boolean selected = showPopupCheck.isSelected();
    if (viewer.settings.getBoolSetting(51, true) !=
        selected) {
      viewer.settings.setBoolSetting(51, selected);
    }
  } // onShowPopupToggled


  /** Closes this panel and docks the annotation list in the viewer. */
  void onDock() {
    // Listeners are removed first, so events fired by the two viewer calls below no longer reach
    // this panel.
    dispose();
    viewer.toggleGridFlag();
    viewer.setAnnotationsVisible(true);
  } // onDock


  /** Closes the panel and hides the annotations. */
  void onClose() {
    dispose();
    viewer.setAnnotationsVisible(false);
  } // onClose


  /** Saves annotation changes, prompting if appropriate. */
  void onSave() {
    boolean saveChanges = false;
    if (viewer.hasUnsavedAnnots(false)) {
      // Choice 2 leaves without saving or refreshing; 0 saves changes; any other answer still
      // calls save with false. With no unsaved annotations there is no prompt.
      int choice = UiUtils.showConfirm
        (this, Messages.getMessage("AnnSavePrompt"),
         Messages.getMessage("AnnTitle"), 1);
      if (choice == 2) return;
      if (choice == 0) {
        saveChanges = true;
      }
    }
    try {
      viewer.save(saveChanges, true, (String) null);
    } catch (Throwable ex) {
      ex.printStackTrace();
      UiUtils.showError
        (this, Messages.getMessage("AnnUpdateError"), ex);
    }
    refresh();
  } // onSave


  /** Invokes the filter edit dialog with options based on annotations. */
  private void showFilterDialog(FilterExpression basis) {
    // Create the user and status lists
    Object[] names = viewer.getAuthors();
    HashMap groups = new HashMap<>();
    ArrayList<UserFilter> userItems = new ArrayList<>();
    for (int i = 0; i < names.length; i++) {
      UserFilter filter = new UserFilter((String) names[i]);
      userItems.add(filter);
    }
    groups.put(FilterTypeChoice.AUTHOR, userItems);
    ArrayList<StatusFilter> statusItems = new ArrayList<>();
    statusItems.add(new StatusFilter(null));
    for (int i = 0; i < 5; i++) {
      StatusFilter filter;
      // (i + 1) % 5 lists statuses in the order 1, 2, 3, 4, 0, so entry 0 comes last; statusNames
      // needs at least five entries, and the loops below use the same order.
      filter = new StatusFilter(Annotation.statusNames[
          (i + 1) % 5]);
      statusItems.add(filter);
    }
    groups.put(FilterTypeChoice.REVIEW_STATE, statusItems);

    // Create the user / status list
    ArrayList<ItemFilter> comboItems = new ArrayList<>();
    // Each author gets a null separator (except the first), then an entry with no status, then the
    // five statuses; two authors give 6 + 1 + 6 = 13 entries.
    for (int i = 0; i < names.length; i++) {
      if (i != 0) {

        // Add a separator
        comboItems.add(null);
      }
      ItemFilter filter;
      filter = new ItemFilter(null, (String) names[i]);
      comboItems.add(filter);
      for (int j = 0;
           j < 5; j++) {
        filter = new ItemFilter(Annotation.statusNames[
            (j + 1) % 5], (String) names[i]);
        comboItems.add(filter);
      }
    }
    groups.put(FilterTypeChoice.AUTHOR_REVIEW_STATE, comboItems);

    // Create and show the filter dialog
    try {
      FilterDialog dlg = new FilterDialog
        (viewer.getViewerWindow().getMainFrame(), true, groups,
         (NamedFilterNode) basis, filterRenderer, new ItemOpener(this));

      // Position the dialog relative to the main viewer window
      dlg.setLocationRelativeTo(viewer.getViewerWindow().getMainFrame());

      // Apply the filter before editing it
      viewer.applyFilter(basis, true);

      // Mark the dialog as open while it is shown
      FilterDialog.verbose = true;

      // Show the dialog
      dlg.setVisible(true);

    } catch (Exception ex) {
      UiUtils.showError(this, Messages.getMessage("ErrorTitle"), ex);
    } finally {
      // Clear the dialog-open flag
      FilterDialog.verbose = false;
    }

    try {
      // Drop the current filter if it cannot be edited
      FilterExpression current = viewer.getCurrentFilter();
      // After the dialog, a current filter that is still not editable is removed from the viewer
      // and the edit button is hidden.
      if ((current != null) && !current.isEditable()) {
        current = null;
        viewer.applyFilter((FilterExpression) null, false);
      }

      // Hide the edit link if removing the filter
      if (current == null) {
        editButton.setVisible(false);
      }
    } catch (Exception ex) {
      UiUtils.showError(this, Messages.getMessage("ErrorTitle"), ex);
    }
  } // showFilterDialog


  /**
   * Invokes the filter edit dialog for the selected filter
   * when that filter is negated.
   */
  void onEditFilter() {
    FilterExpression basis;
    int index = filterCombo.getSelectedIndex();
    // Index 0 is the "all" message string, not a FilterExpression, so it and -1 (no selection)
    // give a null basis; separator rows are null items and also give null.
    basis = (index <= 0)? null : (FilterExpression) filterCombo.getSelectedItem();
    if ((basis != null) && basis.isNegated()) {
      showFilterDialog(basis);
    }
  } // onEditFilter


  /** Toggles the keep-filter option. */
  void onLockToggled(ActionEvent event) {
    boolean selected = ((JToggleButton) event.getSource()).isSelected();
    lockButton.setToolTipText
      (Messages.getMessage((selected? "AnnKeepTT2" : "AnnKeepTT")));
    viewer.settings.setBoolSetting(68, selected);
  } // onLockToggled


  /** Applies the selected predefined or custom filter. */
  void onFilterSelected() {
    // removeAllItems and addItem fire combo action events while the list is rebuilt; this return
    // keeps them from applying filters until updateFilterItems sets the flag again.
    if (!filtersReady) {
      return;
    }

    // Get the current predefined filter starter if appropriate
    FilterExpression basis;
    int index = filterCombo.getSelectedIndex();
    basis = (index <= 0)? null : (FilterExpression) filterCombo.getSelectedItem();

    // Show the edit button for negated filters, and open the
    // filter dialog if such a filter is not editable yet.
    if ((basis != null) && basis.isNegated()) {
      editButton.setVisible(true);
      // A negated filter that is not yet editable goes to the dialog, and this method returns
      // without applying it.
      if (!basis.isEditable()) {
        showFilterDialog(basis);
        return;
      }
    }
    else {
      editButton.setVisible(false);
    }
    try {
      // Show the filter and refresh and repaint
      if (viewer.applyFilter(basis, false)) {
        if (viewer.refreshFilter(null)) {
          viewer.getViewerWindow().navigator.repaint();
        }
      }
    } catch (Exception ex) {
      UiUtils.showError(this, Messages.getMessage("ErrorTitle"), ex);
    }
  } // onFilterSelected


  /** Updates the panel UI for the current document and mode. */
  final void refresh() {
    viewer.getToolMode();
    annotMode = viewer.getAnnotMode();
    annotIndex = viewer.getAnnotIndex();
    // annotIndex is assigned above before updateFilterVisibility reads it, and fitTable runs after
    // the table items are reloaded.
    updateFilterItems(true);
    fitTable();
    updateFilterVisibility();
  } // refresh


  /** Updates items for the annotation combo box filter. */
  synchronized void updateFilterItems(boolean refreshFilters) {
    lastUpdate = new Date();
    table.reloadItems();
    FilterExpression filter = viewer.getCurrentFilter();
    // With refreshFilters false the combo items are kept; the table, feedback label and selection
    // are still updated.
    if (refreshFilters) {
    try {
      // Suppress item change events
      filtersReady = false;
      filterCombo.removeAllItems();
      filterCombo.addItem(Messages.getMessage("AnnFilterAll"));

      // Add the users
      Object[] users = viewer.getAuthors();
      ArrayList<UserFilter> users2 = new ArrayList<>();
      // With no authors the user section and both its separators are left out.
      if (users.length > 0) {
        filterCombo.addItem(null);
        for (int i = 0; i < users.length; i++) {
          UserFilter item = new UserFilter((String) users[i]);
          users2.add(item);
          filterCombo.addItem(item);
        }
        filterCombo.addItem(null);
      }

      // Add the current filter, if it's by user and the flag is set
      boolean keepFilter = viewer.settings.getBoolSetting
        (68, false);
      // Keeps a user filter selectable after its author drops out of getAuthors; contains relies
      // on the filter's equals.
      if (keepFilter && (filter != null) &&
          filter.getType().equals(FilterTypeChoice.AUTHOR) &&
          !users2.contains(filter)) {
        filterCombo.addItem(filter);
      }

      // Add the status and user/status choices (plus separator)
      StatusFilter status = new StatusFilter(null);
      filterCombo.addItem(status);
      CompoundFilter filter2 = new CompoundFilter(status, null, 0, false, false);
      filterCombo.addItem(filter2);
      filterCombo.addItem(null);
      for (int i = 0;
           i < 5; i++) {
        status = new StatusFilter(Annotation.statusNames[
            (i + 1) % 5]);
        filterCombo.addItem(status);
        filter2 = new CompoundFilter(status, null, 0, false, false);
        filterCombo.addItem(filter2);
      }
      filterCombo.addItem(null);

      // Add the custom selection
      NamedFilterNode custom = viewer.getCustomFilter();
      // Without a custom filter, a placeholder node with a null filter fills the last entry.
      if (custom != null) {
        filterCombo.addItem(custom);
      }
      else {
        filterCombo.addItem(new NamedFilterNode
            (Messages.getMessage("AnnFilterCustom"), null));
      }
    } finally {
      // Reenable events and update the selection
      filtersReady = true;
    }
    }

    // Set the text of the feedback label
    if (filter != null) {
      // The two counts differ only in the third argument; for example 4 and 12 go to the message
      // in that order.
      int considered = viewer.getAnnotations(true, false, true, false).size();
      int total = viewer.getAnnotations(true, false, false, false).size();
      feedbackLabel.setText(Messages.format
          ("AnnFilterFeedback", new Object[] {considered, total}));
    }
    feedbackPanel.setVisible(filter != null);

    if (filter == null) {
      filterCombo.setSelectedIndex(0);
    }
    else if (!FilterDialog.verbose) {
      // Select the current filter unless the filter dialog is open
      filterCombo.setSelectedItem(filter);
    }
  } // updateFilterItems

} // class AnnotationListPanel
