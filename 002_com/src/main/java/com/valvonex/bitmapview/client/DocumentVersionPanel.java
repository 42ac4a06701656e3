/*
 * Shows the workflow approval history of the session's current document in a Swing panel: document
 * name and description, a version selector, the selected version's fields, and a details area
 * whose layout depends on the history mode chosen in historyCombo. The constructor builds every
 * component, fills the combos, registers a listener with the session and loads the history, and
 * only then sets initialized, so selection changes made during setup are ignored by
 * onVersionSelected and onHistoryTypeChanged. refreshHistory fetches approval info when forced or
 * not cached, refills versionCombo and calls showVersion, which rebuilds detailsPanel from the
 * version's records. close unregisters the listener and removes the panel from its host; dockPanel
 * and floatPanel both close it and then report the new docked state to the session.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;
import com.valvonex.core.UiUtils;

/**
 * A document history panel (for workflowed reviews).
 */
public class DocumentVersionPanel extends JPanel {
  
  /**
   * The session.
   */
  AnnotationSource session;
  
  /**
   * The containing panel.
   */
  private PanelHost host;
  
  /**
   * The listener I registered with the session.
   */
  private ViewAdjuster documentListener;
  
  /**
   * The tool mode of the current session.
   */
  int status;
  
  /**
   * True once layout is created and everything is set up.
   */
  boolean initialized = false;

  private JButton closeButton;
  private JButton dockButton;
  private JButton refreshButton;
  /**
   * Index of the selected history mode, 0 to 3; showVersion maps 1 to the plain history view, 2
   * and 3 to merged views and anything else to the summary, and onHistoryTypeChanged saves it
   * under settings key 22.
   */
  JComboBox historyCombo;
  /**
   * Holds the version objects from the current document's approval info in list order;
   * refreshHistory selects the last one, and the back and forward methods step through it by
   * index.
   */
  JComboBox versionCombo;
  private JLabel documentLabel;
  private JLabel versionAuthorLabel;
  private JLabel descriptionLabel;
  private JLabel approvalDueDateLabel;
  private JLabel versionLabel;
  private JLabel approvalCycleLabel;
  private JLabel versionCommentLabel;
  private JLabel approvalStatusLabel;
  /**
   * Each label with a Value suffix is filled by refreshHistory or showVersion, while the matching
   * Label field holds the caption.
   */
  private JLabel approvalCycleValue;
  private JLabel approvalDueDateValue;
  private JLabel approvalStatusValue;
  private JLabel descriptionValue;
  private JLabel detailsLabel;
  private JLabel documentValue;
  private JLabel versionValue;
  private JLabel versionAuthorValue;
  private JLabel versionCommentValue;
  /**
   * Visible only when showVersion finds that the selected version's title differs from the
   * document's own version.
   */
  private JLabel warningLabel;
  private JPanel detailsPanel;
  private JPanel formPanel;
  private JPanel eastButtonPanel;
  private JPanel westButtonPanel;
  private JPanel southPanel;
  private JPanel historyPanel;
  private JPanel placeholderPanel;
  private JPanel contentPanel;
  private JPanel buttonBarPanel;
  private JPanel titleBar;
  private JScrollPane detailsScroll;

  /**
   * Creates a new document history panel.
   * @param session - The session that this panel will be bound to.
   * @param host - The containing panel, told when this panel closes.
   * @param docked - true if the panel will be placed in a docking border, false if it will
   * be in a floating window. This determines if the panel will be 
   * built with a title bar or with the button bar.
   */
  public DocumentVersionPanel(AnnotationSource session, PanelHost host, boolean docked) {  
    // The session and host are stored before anything else because close and refreshHistory, both
    // reachable from the constructor onward, use them.
    this.session = session;
    this.host = host;
    
    // Must run first: every component field used below is created inside buildLayout, so any
    // earlier access would hit null.
    this.buildLayout();

    // Fill the history combo box and restore the stored mode:
    String[] historyModes = {Messages.getMessage("WCHistSummary"), Messages.getMessage("WCHistDetailsApprover"),
        Messages.getMessage("WCHistDetailsDate"), Messages.getMessage("WCHistDetailsUser")};
    // The bound of 4 matches the length of historyModes, giving indices 0 to 3.
    for (int i = 0; i < 4; i++) {
      this.historyCombo.addItem(historyModes[i]);
    }
    // Restores the mode saved under settings key 22 by onHistoryTypeChanged, with 0 as the
    // fallback; JComboBox rejects an index outside 0 to 3 with an IllegalArgumentException.
    this.historyCombo.setSelectedIndex(session.settings.getOrPutInt(22, 0));

    // A docked panel gets its controls in the title bar and hides the bottom button bar; a
    // floating panel leaves the title bar empty and labels the button bar instead.
    if (docked) {
      // Docked panels get a title bar with their own buttons instead of the button bar:
      Color color = new Color(Theme.getTitleBarColor().getRGB());
      titleBar.setBackground(color);
      titleBar.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      // The collapse control is given contentPanel; getMaximumSize limits the panel to its
      // preferred height whenever contentPanel is hidden.
      SectionPanel collapseButton = new SectionPanel(true, null, new JComponent[]{contentPanel});
      titleBar.add(collapseButton);
      JLabel titleLabel = new JLabel(Messages.getMessage("DocumentHistoryTitle"));
      titleLabel.setForeground(Color.white);
      // A 2000-pixel maximum width lets the label take up the spare width in the X_AXIS BoxLayout,
      // which pushes the buttons added after it to the right edge.
      titleLabel.setMaximumSize(new Dimension(2000, 50));
      titleLabel.setFont(Theme.getTitleFont());
      titleBar.add(titleLabel);

      // The field is pointed at this title-bar button; the button created in buildLayout stays
      // inside the button bar, which is hidden at the end of this branch.
      refreshButton = new JButton();
      refreshButton.setIcon(UiUtils.loadIcon("Refresh16.png", this));
      refreshButton.setText("");
      refreshButton.setToolTipText(Messages.getMessage("PanelRefresh"));
      refreshButton.setFocusable(false);
      refreshButton.setBorderPainted(false);
      refreshButton.setPreferredSize(new Dimension(18, 18));
      refreshButton.setRolloverEnabled(true);
      refreshButton.setBackground(color);
      refreshButton.setAlignmentX(1.0F);
      refreshButton.addActionListener(new TitleRefreshListener(this));
      titleBar.add(refreshButton);
      titleBar.add(Box.createRigidArea(new Dimension(2, 10)));

      JButton floatButton = new JButton();
      floatButton.setIcon(UiUtils.loadIcon("Float16.png", this));
      floatButton.setText("");
      floatButton.setToolTipText(Messages.getMessage("PanelFloat"));
      floatButton.setFocusable(false);
      floatButton.setBorderPainted(false);
      floatButton.setPreferredSize(new Dimension(18, 18));
      floatButton.setRolloverEnabled(true);
      floatButton.setBackground(color);
      floatButton.setAlignmentX(1.0F);
      floatButton.addActionListener(new TitleFloatListener(this));
      titleBar.add(floatButton);
      titleBar.add(Box.createRigidArea(new Dimension(2, 10)));

      JButton titleCloseButton = new JButton();
      titleCloseButton.setIcon(UiUtils.loadIcon("Close16.png", this));
      titleCloseButton.setText("");
      titleCloseButton.setToolTipText(Messages.getMessage("PanelClose"));
      titleCloseButton.setFocusable(false);
      titleCloseButton.setBorderPainted(false);
      titleCloseButton.setPreferredSize(new Dimension(18, 18));
      titleCloseButton.setRolloverEnabled(true);
      titleCloseButton.setBackground(color);
      titleCloseButton.setAlignmentX(1.0F);
      titleCloseButton.addActionListener(new TitleCloseListener(this));
      titleBar.add(titleCloseButton);

      // Hiding the button bar leaves only the title-bar controls visible when docked.
      buttonBarPanel.setVisible(false);
    }

    else {
      // Set the text for the internationalized buttons:
      dockButton.setText(Messages.getMessage("PanelDock"));
      // refreshButton is still the button-bar button here because the docked branch did not run.
      refreshButton.setText(Messages.getMessage("PanelRefresh"));
      closeButton.setText(Messages.getMessage("PanelClose"));
    }

    // These localized captions replace the English defaults that buildLayout set.
    documentLabel.setText(Messages.getMessage("WCDocument"));
    descriptionLabel.setText(Messages.getMessage("WCDocDescription"));
    versionLabel.setText(Messages.getMessage("WCVersion"));
    versionAuthorLabel.setText(Messages.getMessage("WCVersionAuthor"));
    versionCommentLabel.setText(Messages.getMessage("WCVersionComment"));
    approvalCycleLabel.setText(Messages.getMessage("WCApprovalCycle"));
    approvalStatusLabel.setText(Messages.getMessage("WCApprovalStatus"));
    approvalDueDateLabel.setText(Messages.getMessage("WCApprovalDueDate"));
    detailsLabel.setText(Messages.getMessage("WCHistDetails"));

    // Init the combo boxes:
    versionCombo.setPrototypeDisplayValue("0123");  // sets the combo's width
    // Up to 20 versions are listed before the drop-down starts to scroll.
    versionCombo.setMaximumRowCount(20);

    // The session keeps this listener until unregisterListener runs, so a panel dropped without
    // close stays reachable from the session and keeps receiving its events. refreshHistory then
    // runs before initialized is set, and it calls showVersion itself, so the first load does not
    // rely on combo events.
    documentListener = new HistoryPanelListener(this);
    this.session.addAnnotationListener(documentListener);

    // Load the history:
    refreshHistory(false);

    // Enable.
    this.initialized = true;
  }
  
  /**
   * Limits the height to the preferred height while the content is hidden.
   */
  @Override
  public Dimension getMaximumSize() {
    // While the content is collapsed, the height is capped at the preferred height (the title
    // bar), so a layout that respects maximum sizes cannot stretch the empty panel; the width
    // limit is left as inherited.
    if (!this.contentPanel.isVisible()) {
      return new Dimension(super.getMaximumSize().width, this.getPreferredSize().height);
    }
    else {
      return super.getMaximumSize();
    }
  }

  /**
   * Cleans up refs so I can be gc'd.
   */
  public final void unregisterListener() {
    // Must be called before the panel is dropped; close does this and then removes the panel from
    // its host.
    session.removeAnnotationListener(documentListener);
  }


  /**
   * Cleanup and disposal.  The panel is finished.
   */
  public final void close() {
    // The listener is removed first so the session stops sending events to a panel that the host
    // is discarding.
    this.unregisterListener();
    this.host.removePanel(this);
  }
  
  /**
   * Creates the layout for the panel.
   */
  private void buildLayout() {
    new JPanel();
    titleBar = new JPanel();
    contentPanel = new JPanel();
    formPanel = new JPanel();
    documentLabel = new JLabel();
    documentValue = new JLabel();
    descriptionLabel = new JLabel();
    descriptionValue = new JLabel();
    versionLabel = new JLabel();
    versionValue = new JLabel();
    versionCombo = new JComboBox();
    warningLabel = new JLabel();
    versionAuthorLabel = new JLabel();
    versionAuthorValue = new JLabel();
    versionCommentLabel = new JLabel();
    versionCommentValue = new JLabel();
    approvalCycleLabel = new JLabel();
    approvalCycleValue = new JLabel();
    approvalStatusLabel = new JLabel();
    approvalStatusValue = new JLabel();
    approvalDueDateLabel = new JLabel();
    approvalDueDateValue = new JLabel();
    detailsLabel = new JLabel();
    historyCombo = new JComboBox();
    detailsScroll = new JScrollPane();
    detailsPanel = new JPanel();
    southPanel = new JPanel();
    historyPanel = new JPanel();
    buttonBarPanel = new JPanel();
    westButtonPanel = new JPanel();
    dockButton = new JButton();
    eastButtonPanel = new JPanel();
    refreshButton = new JButton();
    closeButton = new JButton();
    // The title bar goes NORTH, contentPanel CENTER and the button bar SOUTH, so hiding either bar
    // leaves the content in place.
    setLayout(new BorderLayout());

    titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
    add(titleBar, BorderLayout.NORTH);

    contentPanel.setLayout(new BorderLayout());

    // Two-column grid: captions sit in column 0, and values use REMAINDER to end the row, so the
    // next caption starts a new row; the version-related captions get a 12-pixel left inset to
    // indent them.
    formPanel.setLayout(new GridBagLayout());
    formPanel.setBorder(new EmptyBorder(new Insets(1, 5, 1, 5)));
    documentLabel.setText("Document:");
    GridBagConstraints constraints;
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.ipadx = 6;
    constraints.ipady = 6;
    constraints.anchor = GridBagConstraints.WEST;
    formPanel.add(documentLabel, constraints);

    GridBagConstraints constraints1;
    constraints1 = new GridBagConstraints();
    constraints1.gridwidth = GridBagConstraints.REMAINDER;
    constraints1.fill = GridBagConstraints.HORIZONTAL;
    constraints1.ipady = 6;
    constraints1.anchor = GridBagConstraints.WEST;
    formPanel.add(documentValue, constraints1);

    descriptionLabel.setText("Description:");
    GridBagConstraints constraints2;
    constraints2 = new GridBagConstraints();
    constraints2.gridx = 0;
    constraints2.ipadx = 6;
    constraints2.ipady = 6;
    constraints2.anchor = GridBagConstraints.WEST;
    formPanel.add(descriptionLabel, constraints2);

    GridBagConstraints constraints3;
    constraints3 = new GridBagConstraints();
    constraints3.gridwidth = GridBagConstraints.REMAINDER;
    constraints3.fill = GridBagConstraints.HORIZONTAL;
    constraints3.ipady = 6;
    constraints3.anchor = GridBagConstraints.WEST;
    formPanel.add(descriptionValue, constraints3);

    versionLabel.setText("Version:");
    GridBagConstraints constraints4;
    constraints4 = new GridBagConstraints();
    constraints4.gridx = 0;
    constraints4.ipadx = 6;
    constraints4.ipady = 6;
    constraints4.anchor = GridBagConstraints.WEST;
    formPanel.add(versionLabel, constraints4);

    // Unlike the other values this one does not end its row, so it lands in column 1 of row 2; the
    // combo below is placed explicitly in the same cell, and refreshHistory shows only one of the
    // two.
    GridBagConstraints constraints5;
    constraints5 = new GridBagConstraints();
    constraints5.ipadx = 6;
    constraints5.ipady = 6;
    constraints5.anchor = GridBagConstraints.WEST;
    formPanel.add(versionValue, constraints5);

    versionCombo.addActionListener(new HistoryClearForwarder(this));
    GridBagConstraints constraints6;
    constraints6 = new GridBagConstraints();
    constraints6.gridx = 1;
    constraints6.gridy = 2;
    constraints6.ipadx = 6;
    constraints6.anchor = GridBagConstraints.WEST;
    // Row 2 is the version row, after the document row (0) and the description row (1).
    formPanel.add(versionCombo, constraints6);

    GridBagConstraints constraints7;
    constraints7 = new GridBagConstraints();
    constraints7.gridx = 0;
    constraints7.gridwidth = GridBagConstraints.REMAINDER;
    constraints7.fill = GridBagConstraints.HORIZONTAL;
    constraints7.ipady = 6;
    constraints7.anchor = GridBagConstraints.WEST;
    constraints7.insets = new Insets(0, 12, 0, 0);
    // With gridx 0 and no gridy, the warning takes the row below the version row and spans the
    // full width.
    formPanel.add(warningLabel, constraints7);

    versionAuthorLabel.setText("Version Author:");
    GridBagConstraints constraints8;
    constraints8 = new GridBagConstraints();
    constraints8.gridx = 0;
    constraints8.ipadx = 6;
    constraints8.ipady = 6;
    constraints8.anchor = GridBagConstraints.WEST;
    constraints8.insets = new Insets(0, 12, 0, 0);
    formPanel.add(versionAuthorLabel, constraints8);

    GridBagConstraints constraints9;
    constraints9 = new GridBagConstraints();
    constraints9.gridx = 1;
    constraints9.gridwidth = GridBagConstraints.REMAINDER;
    constraints9.ipady = 6;
    constraints9.anchor = GridBagConstraints.WEST;
    formPanel.add(versionAuthorValue, constraints9);

    versionCommentLabel.setText("Version Comment:");
    GridBagConstraints constraints10;
    constraints10 = new GridBagConstraints();
    constraints10.gridx = 0;
    constraints10.ipadx = 6;
    constraints10.ipady = 6;
    constraints10.anchor = GridBagConstraints.WEST;
    constraints10.insets = new Insets(0, 12, 0, 0);
    formPanel.add(versionCommentLabel, constraints10);

    GridBagConstraints constraints11;
    constraints11 = new GridBagConstraints();
    constraints11.gridwidth = GridBagConstraints.REMAINDER;
    constraints11.fill = GridBagConstraints.HORIZONTAL;
    constraints11.ipady = 6;
    constraints11.anchor = GridBagConstraints.WEST;
    formPanel.add(versionCommentValue, constraints11);

    approvalCycleLabel.setText("Approval Cycle:");
    GridBagConstraints constraints12;
    constraints12 = new GridBagConstraints();
    constraints12.gridx = 0;
    constraints12.ipadx = 6;
    constraints12.ipady = 6;
    constraints12.anchor = GridBagConstraints.WEST;
    constraints12.insets = new Insets(0, 12, 0, 0);
    formPanel.add(approvalCycleLabel, constraints12);

    GridBagConstraints constraints13;
    constraints13 = new GridBagConstraints();
    constraints13.gridwidth = GridBagConstraints.REMAINDER;
    constraints13.ipady = 6;
    constraints13.anchor = GridBagConstraints.WEST;
    formPanel.add(approvalCycleValue, constraints13);

    approvalStatusLabel.setText("Approval Status:");
    GridBagConstraints constraints14;
    constraints14 = new GridBagConstraints();
    constraints14.gridx = 0;
    constraints14.ipadx = 6;
    constraints14.ipady = 6;
    constraints14.anchor = GridBagConstraints.WEST;
    constraints14.insets = new Insets(0, 12, 0, 0);
    formPanel.add(approvalStatusLabel, constraints14);

    // LEADING puts the status text before the icon that showVersion assigns.
    approvalStatusValue.setHorizontalTextPosition(SwingConstants.LEADING);
    GridBagConstraints constraints15;
    constraints15 = new GridBagConstraints();
    constraints15.gridwidth = GridBagConstraints.REMAINDER;
    constraints15.ipady = 6;
    constraints15.anchor = GridBagConstraints.WEST;
    formPanel.add(approvalStatusValue, constraints15);

    approvalDueDateLabel.setText("Approval Due Date:");
    GridBagConstraints constraints16;
    constraints16 = new GridBagConstraints();
    constraints16.gridx = 0;
    constraints16.ipadx = 6;
    constraints16.ipady = 6;
    constraints16.anchor = GridBagConstraints.WEST;
    constraints16.insets = new Insets(0, 12, 0, 0);
    formPanel.add(approvalDueDateLabel, constraints16);

    GridBagConstraints constraints17;
    constraints17 = new GridBagConstraints();
    constraints17.gridwidth = GridBagConstraints.REMAINDER;
    constraints17.ipady = 6;
    constraints17.anchor = GridBagConstraints.WEST;
    formPanel.add(approvalDueDateValue, constraints17);

    detailsLabel.setText("Details:");
    GridBagConstraints constraints18;
    constraints18 = new GridBagConstraints();
    constraints18.gridx = 0;
    constraints18.ipadx = 6;
    constraints18.ipady = 6;
    constraints18.anchor = GridBagConstraints.WEST;
    formPanel.add(detailsLabel, constraints18);

    historyCombo.addActionListener(new ForwardToDuAction800Listener(this));
    GridBagConstraints constraints19;
    constraints19 = new GridBagConstraints();
    constraints19.gridx = 1;
    constraints19.anchor = GridBagConstraints.WEST;
    // The combo does not end its row; the scroll pane's gridx 0 moves it to the next row.
    formPanel.add(historyCombo, constraints19);

    // The 80-pixel minimum height keeps the details area visible when the form is squeezed.
    detailsScroll.setMinimumSize(new Dimension(24, 80));
    detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
    detailsScroll.setViewportView(detailsPanel);
    GridBagConstraints constraints20;
    constraints20 = new GridBagConstraints();
    constraints20.gridx = 0;
    constraints20.gridwidth = GridBagConstraints.REMAINDER;
    // The weights of 1.0 give the scroll pane all spare space in both directions, so the value
    // rows keep their natural heights.
    constraints20.fill = GridBagConstraints.BOTH;
    constraints20.weightx = 1.0;
    constraints20.weighty = 1.0;
    constraints20.insets = new Insets(3, 0, 0, 0);
    formPanel.add(detailsScroll, constraints20);
    contentPanel.add(formPanel, BorderLayout.CENTER);

    southPanel.setLayout(new BorderLayout());
    southPanel.add(historyPanel, BorderLayout.CENTER);
    contentPanel.add(southPanel, BorderLayout.SOUTH);
    add(contentPanel, BorderLayout.CENTER);

    buttonBarPanel.setLayout(new BorderLayout());

    // These button-bar actions matter only for a floating panel; a docked panel hides this bar.
    dockButton.addActionListener(new ForwardToDuAction100Listener(this));
    westButtonPanel.add(dockButton);
    buttonBarPanel.add(westButtonPanel, BorderLayout.WEST);

    refreshButton.addActionListener(new ForwardToDuAction000Listener(this));
    eastButtonPanel.add(refreshButton);

    closeButton.addActionListener(new ForwardToDuAction200Listener(this));
    eastButtonPanel.add(closeButton);
    buttonBarPanel.add(eastButtonPanel, BorderLayout.EAST);
    add(buttonBarPanel, BorderLayout.SOUTH);
  }

  /**
   * Updates the version info and history details when a version is selected.
   */
  void onVersionSelected() {
    // Ignore during init:
    if (!this.initialized) {
      // Selections made while the constructor is still filling the combos are ignored.
      return;
    }
    // The selected item is null when the combo is empty; showVersion then clears the version
    // fields.
    this.showVersion((TopicNode)this.versionCombo.getSelectedItem());    
  }
  

  void historyBackActionPerformed(ActionEvent e) {
    // Stepping back does nothing at index 0, and stepping forward does nothing at the last index;
    // with 3 versions at index 2, forward leaves the selection unchanged.
    if (this.versionCombo.getSelectedIndex() > 0) {
      this.versionCombo.setSelectedIndex(this.versionCombo.getSelectedIndex() - 1);
    }
  }

  void historyForwardActionPerformed(ActionEvent e) {
    if (this.versionCombo.getSelectedIndex() < this.versionCombo.getItemCount() - 1) {
      this.versionCombo.setSelectedIndex(this.versionCombo.getSelectedIndex() + 1);
    }
  }

  /**
   * Updates history details in response to the history combo box state changing.  This
   * prompts a rebuild of the details panel.
   */
  void onHistoryTypeChanged() {
    // Ignore during init:
    if (!this.initialized) {
      // Changes made while the constructor restores the saved mode are not saved back or rendered.
      return;    
    }
    
    // Store the selected history mode in the settings:
    this.session.settings.setIntSetting(22, this.historyCombo.getSelectedIndex());
    
    // Only the layout of the details depends on the mode, so the current version is redrawn rather
    // than reloaded from the server.
    TopicNode version = (TopicNode)this.versionCombo.getSelectedItem();
    this.showVersion(version);    
  }

  /**
   * Docks this panel.
   */
  void dockPanel() {
    // The panel is closed before the session is told it is docked.
    this.close();
    this.session.toggleMarginsFlag();
    this.session.setHistoryDocked(true);
  }


  /**
   * Closes this panel and tells the session that it is not docked.
   */
  void floatPanel() {
    // Same as dockPanel but reports the undocked state.
    this.close();
    this.session.setHistoryDocked(false);
  }

  /**
   * Forces a version refresh back from the server.
   */
  void refresh() {
    // A forced refresh always asks the server again, even when approval info is already cached.
    refreshHistory(true);
  }
  

  /**
   * Reloads the document and version information.
   * @param force - true if the call to the server is forced (otherwise it is
   * only made when no approval info is cached).
   */
  void refreshHistory(boolean force) {
    // The tool mode is read on every refresh, so it is current whenever the details are rebuilt.
    this.status = this.session.getToolMode();
    DocumentPage documentPage = null;
    
    // Only a DocumentPage gets a server fetch and its name shown here; for any other page
    // documentPage stays null and the code below takes the no-history branch.
    if (this.session.currentPage instanceof DocumentPage) {
      documentPage = (DocumentPage)this.session.currentPage;
      // The display name goes through TextNode.escape before the html tags are added, so markup
      // characters in the name are shown as text.
      this.documentValue.setText("<html>" + TextNode.escape(documentPage.getDisplayName()) + "</html>");

      try {
        // Fetch from the server if forced or nothing is cached:
        if (force || (documentPage.approvalDetails == null)) {
          try {
            // The finally block clears the busy flag even if the fetch throws; the outer catch
            // then prints the error, shows a dialog, and the panel carries on with whatever
            // approval info the page holds.
            this.session.setBusy(true);
            this.session.session.fetchDocumentHistory();
          } 
          finally {
            this.session.setBusy(false);
          }
        }
      } 
      catch (Exception error) {
        error.printStackTrace();
        UiUtils.showError(this, Messages.getMessage("DocumentHistoryUpdateError"), error);
      }
    }
    
    // Details start hidden; showVersion shows them again only when the version yields at least one
    // record.
    this.setDetailsVisible(false);
    
    // Show details only in workflow modes and in mode 9:
    if ((ToolModes.isWorkflowMode(this.status) || (this.status == 9))
        && (documentPage != null)
        && (documentPage.approvalDetails != null)) {
      // A description that already contains an html tag in any letter case is used as-is,
      // otherwise it is escaped and wrapped; a null or empty description becomes an empty string.
      ApprovalInfo github = documentPage.approvalDetails;
      
      // Set up the description from the approval info:
      this.descriptionValue.setText((github.description != null) && (github.description.length() > 0)
                                ? (github.description.toLowerCase().indexOf("<html>") == -1 ?
                                   "<html>" + TextNode.escape(github.description) + "</html>" :
                                   github.description)
                                : "");
      // A null version list counts as 0 versions.
      int goatsChewedUp = ((github.versions == null) ? 0 : github.versions.size());
      // The single label shows 0 or 1 versions, and the combo shows 2 or more; for example, 3
      // versions show the combo with the third one selected.
      this.versionValue.setVisible(goatsChewedUp <= 1);
      this.versionCombo.setVisible(goatsChewedUp > 1);
      
      // Build the version combo box from the versions contained in the approval info:
      this.versionCombo.removeAllItems();
      if (goatsChewedUp > 0) {
        for (int i = 0; i < goatsChewedUp; i++) {
          this.versionCombo.addItem(github.versions.get(i));
        }
        
        // Select the last version:
        this.versionCombo.setSelectedItem(github.versions.get(goatsChewedUp - 1));
      }
      
      // ... and show the details of that version:
      TopicNode version = ((goatsChewedUp > 0)
                           ? (TopicNode)github.versions.get(goatsChewedUp - 1)
                           : null) ;
      // showVersion is called directly with the last version, so the details are rebuilt even when
      // the combo selection did not change.
      this.showVersion(version);
      
      // Tooltips repeat the full text, which helps when a long label is cut off.
      this.documentValue.setToolTipText(this.documentValue.getText());
      this.descriptionValue.setToolTipText(this.descriptionValue.getText());
      // Returning here skips the fallback below, which would otherwise blank the fields just
      // filled.
      return;

    }
    
    // Here if we're not displaying a history:
    this.documentValue.setText((!ToolModes.isWorkflowMode(this.status)) ?
                               "<html><b>" + TextNode.escape(Messages.getMessage("WCVersionWarning1")) + "</b></html>" :
                               "<html>" + TextNode.escape(this.session.currentPage.toString()) + "</html>");
    // Reached when the mode is neither a workflow mode nor 9, the page is not a DocumentPage, or
    // it has no approval info; the line above shows the bold warning message in non-workflow modes
    // and the page's string form otherwise.
    this.descriptionValue.setText("");
    
    // Only the empty version label is shown, with no combo.
    this.versionValue.setVisible(true);
    this.versionValue.setText("");
    this.versionCombo.setVisible(false);
    
    // A null version clears every version field and leaves detailsPanel empty.
    this.showVersion(null);

    this.documentValue.setToolTipText(this.documentValue.getText());
    this.descriptionValue.setToolTipText(this.descriptionValue.getText());
  }
  
  /**
   * Clears the cached approval info of the other open pages and reloads the history.
   */
  void clearVersionLinks() {
    // Cached approval info is cleared only when the session is connected and workflow is enabled;
    // the forced refresh at the end runs in every case.
    if (this.session.isConnected() && this.session.isWorkflowEnabled()) {
      // Clear the cache for all of the pages:
      if (!(this.session.isLocal()) || !this.session.session.stopped) {
        // The current page is skipped because the forced refresh at the end reloads it anyway.
        ImageSource current = this.session.currentPage;
        
        PageSequence cache = current.getPageSequence();
        // Setting approvalDetails to null on a page makes a later refreshHistory(false) for that
        // page fetch it from the server again. Entries that are null, not in the session's page
        // list, or not a DocumentPage are left alone.
        Vector pages = cache.cache;
        for (int i = 0; i < pages.size(); i++) {
          ImageSource page = (ImageSource)pages.get(i);
          
          // Skip the current document:
          if ((page != null) && (this.session.pages.contains(page)) && (page != current)) {
            if (page instanceof DocumentPage) {
              DocumentPage documentPage = (DocumentPage)page;
              documentPage.approvalDetails = null;
            }
          }
        }
      }
    }
    
    // ...and refresh:
    this.refreshHistory(true);
  }
  
  /**
   * Sets the visibility of the details fields.  Used to hide them when they're not needed.
   * @param visible
   */
  private void setDetailsVisible(boolean visible) {
    // The scroll pane itself stays visible, keeping its 80-pixel minimum height; only its border
    // switches between a theme-colored line and an empty border.
    this.detailsLabel.setVisible(visible);
    this.historyCombo.setVisible(visible);
    this.detailsPanel.setVisible(visible);
    this.detailsScroll.setBorder((visible ?
                                  javax.swing.BorderFactory.createLineBorder(Theme.getBorderColor()) :
                                  javax.swing.BorderFactory.createEmptyBorder()));
  }

  /**
   * Updates the details displayed for the provided version.
   * @param version
   */
  private void showVersion(TopicNode version) {
    // Starts false so that if an exception occurs before the check, the warning is hidden at the
    // end.
    boolean showWarning = false;
    try {
      // Old detail views are removed first so they do not pile up across calls.
      this.detailsPanel.removeAll();
      if (version != null) {
        // See if there's a "newer version" issue:
        DocumentPage documentPage = (DocumentPage)this.session.currentPage;
        ApprovalInfo github = documentPage.approvalDetails;

        // The warning is shown only when the title is set and differs from the page's document
        // version; for example, title "3" with document version "2" shows it, and a null title
        // never does.
        showWarning = ((version.title != null) && (!(version.title).equals(documentPage.getDocVersion())));
        this.versionValue.setText((version.title != null) ? version.title : "");
        
        this.warningLabel.setText((showWarning ?
                                   ("<html><b>" + TextNode.escape(Messages.getMessage("WCVersionWarning2")) + "</b></html>") :
                                   ""));
        // A null author is shown as the literal text "null", with an empty tooltip.
        this.versionAuthorValue.setText((version.author != null) ? version.author.toString() : "null");
        this.versionAuthorValue.setToolTipText((version.author != null) ? version.author.getHtmlDescription() : "");
        
        // The comment follows the same rule as the description: kept as-is when it contains an
        // html tag, escaped and wrapped otherwise, empty when null or empty.
        this.versionCommentValue.setText(((version.subtitle != null) && (version.subtitle.length() > 0))
                                         ? (version.subtitle.toLowerCase().indexOf("<html>") == -1 ?
                                            ("<html>" + TextNode.escape(version.subtitle) + "</html>") :
                                            version.subtitle)
                                         :"");

        this.approvalCycleValue.setText((version.url != null) ? version.url : "");
        
        // The status label shows the version's icon followed by the text of version.source.
        this.approvalStatusValue.setIcon(version.getIcon());
        this.approvalStatusValue.setText((version.source != null) ? version.source : "");
        
        this.approvalDueDateValue.setText((version.status != null) ? version.status.toString() : "");
        
        Vector detailsList = new Vector();  // Contains the info to go into the details panel:
        
        // Modes 2 and 3 flatten the children; the others add them as they are:
        if (version.children != null) {
          // In modes 2 and 3, each child record is expanded through expandParticipants and the
          // combined list is sorted in reverse natural order, so every element must be Comparable;
          // other modes keep the children as they are.
          if ((this.historyCombo.getSelectedIndex() == 2) || (this.historyCombo.getSelectedIndex() == 3)) {
            for (int i = 0; i < version.children.size(); i++) {
              ApprovalRecord hitechTurf = (ApprovalRecord)version.children.get(i);
              
              // Add the flattened children:
              detailsList.addAll(hitechTurf.expandParticipants(github));                
            }
            
            // Sort the flattened children in reverse order:
            Collections.sort(detailsList, Collections.reverseOrder());
          }
          
          else {            
            // In the other cases, just add the children to the details list:
            detailsList.addAll(version.children);
          }
        }
        
        // Visibility is decided from the children alone, before participant placeholders are added
        // and before the login filter removes any entries.
        this.setDetailsVisible(detailsList.size() > 0);
        
        // Placeholder records are added unless the version has no path or its path is "2", and
        // only when the approval info lists participants.
        if ((version.path != null) && 
            (!version.path.equals("2")) && 
            (github.participants != null)) {
          // Add records for participants that have none in this version:
          int docPermutation = (version.children == null) ? 0 : version.children.size();
          for (int i = 0; i < github.participants.size(); i++) {
            Principal actual = (Principal)github.participants.get(i);
            boolean found = false;
            for (int v = 0; v < docPermutation; v++) {
              ApprovalRecord child = (ApprovalRecord)version.children.get(v);
              // A child matches when it has the participant's key and either has no stage index or
              // the version's level; for example, with participants A and B and one matching child
              // for A, only B gets a record built.
              if (actual.getKey().equals(child.principal.getKey()) && ((child.stageIndex == null) || (child.stageIndex.equals(version.level)))) {
                found = true;
                break;
              }
            }
            
            if (!(found)) {
              detailsList.add(documentPage.buildApproval(actual, github));
            }
          }
        }
        
        // Keep only the user entries whose login matches one of the listed names:
        Vector dimvestWords = this.session.settings.overrides;
        // Walking from the end means remove(i) shifts only entries already checked. Only
        // user-principal records are filtered, and other principals always stay. A null login or
        // an empty name list removes the record, because display stays false.
        if ((dimvestWords != null) && (detailsList.size() > 0)) {
          for (int i = detailsList.size() - 1; i >= 0; i--) {
            ApprovalRecord details = (ApprovalRecord)detailsList.get(i);
            if (details.principal instanceof UserPrincipal) {
              UserPrincipal principal = (UserPrincipal)details.principal;
              boolean display = false;
              if (principal.getLogin() != null) {
                Enumeration oozingElements = dimvestWords.elements();
                while (oozingElements.hasMoreElements()) {
                  String confinedName = (String)oozingElements.nextElement();
                  
                  // Compare the normalized names:
                  String pattern = PreferenceStore.normalizeName(confinedName);
                  String actual = PreferenceStore.normalizeName(principal.getLogin());
                  
                  if (pattern.equals(actual)) {
                    display = true;
                    break;
                  }
                }
              }
              if (!(display)) {
                detailsList.remove(i);
              }
            }
          }
        }
        
        // Add the details panel for the selected history mode:
        if (detailsList.size() > 0) {
          // Mode 1 shows every record in the history view; modes 2 and 3 first merge duplicate
          // records and show them as a list or a history; mode 0 and any other index use the
          // summary.
          switch(this.historyCombo.getSelectedIndex()) {
          case 1:
            this.detailsPanel.add(new ApprovalHistoryPanel(detailsList));
            break;
          
          case 2:
            this.detailsPanel.add(new ApprovalListPanel(DocumentVersionPanel.mergeDuplicates(detailsList)));
            break;
            
          case 3:
            this.detailsPanel.add(new ApprovalHistoryPanel(DocumentVersionPanel.mergeDuplicates(detailsList)));
            break;
            
          default:
            this.detailsPanel.add(new ApprovalSummaryPanel(detailsList));
            break;
          }
        }
        
      }
      
      else {
        // With no version, every version field is cleared and detailsPanel stays empty after
        // removeAll.
        this.versionValue.setText("");
        this.warningLabel.setText("");
        this.versionAuthorValue.setText("");
        this.versionAuthorValue.setToolTipText("");
        this.versionCommentValue.setText("");
        this.approvalCycleValue.setText("");
        this.approvalStatusValue.setIcon(null);
        this.approvalStatusValue.setText("");
        this.approvalDueDateValue.setText("");
      }

    }
    
    catch (Exception error) {
      // The error is only printed; the layout refresh below still runs, so a partial update is
      // shown rather than nothing.
      error.printStackTrace();
    }
    
    // Validating and then hiding and reshowing detailsPanel makes Swing lay out and repaint its
    // new children, and leaves it visible.
    this.detailsPanel.validate();
    this.detailsPanel.setVisible(false);
    this.detailsPanel.setVisible(true);
    // The warning row is visible only when the version check above set showWarning.
    this.warningLabel.setVisible(showWarning);    
    this.formPanel.validate();
    
    // Make sure Tool Tips are updated correctly:
    this.warningLabel.setToolTipText(this.warningLabel.getText());
    this.versionCommentValue.setToolTipText(this.versionCommentValue.getText());
  }

  /**
   * Merges records with the same participant, timing and action, combining their comments.
   * @param itemsToPurge
   */
  private static Vector mergeDuplicates(Vector itemsToPurge) {
    // Keeps the first record of each group in the original order; a later record with the same
    // principal key, a date matching under date.matches, an equal status, and non-null comment
    // lists on both records has its comments appended to the kept record's own list in place and
    // is dropped. For example, A-approved-[c1], B, A-approved-[c2] on the same date give
    // A-approved-[c1, c2] and B. Records where either comment list is null are never merged.
    int length = itemsToPurge.size();
    Vector results = new Vector();
    for (int i = 0; i < length; i++) {
      ApprovalRecord record = (ApprovalRecord)itemsToPurge.get(i);
      boolean blech = false;
      for (int t = 0; t < results.size(); t++) {
        ApprovalRecord testing = (ApprovalRecord)results.get(t);
        if (testing.principal.getKey().equals(record.principal.getKey()) && 
            ((testing.date.matches(record.date))) &&
            (testing.status.equals(record.status)) &&
            (testing.comments != null) &&
            (record.comments != null)) {
          testing.comments.addAll(record.comments);
          blech = true;
          break;
        }
      }
      
      if (!(blech)) {
        results.add(record);
      }
    }
    return results;
  }

}
