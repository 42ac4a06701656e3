/*
 * Builds a Swing side panel of three thumbnail lists: session documents (bit 1), comparison
 * channels (bit 2) and CAD channels (bit 4). Each list shows all its entries or only the
 * selection, depending on its bit in viewFlags. Double clicks and toggle buttons change those
 * bits, after which refreshToolbar rebuilds every list through populateList and records row
 * offsets in each document's channelOffset. Selection handlers map a chosen row back to a document
 * and channel, update the current page, reselect it in the session and reattach the panel. While
 * lists rebuild, updatingLists mutes the compare and CAD selection handlers and the repaint
 * filter, and an inner renderer draws each row.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * The sidepanel listing the open documents.
 */
public class DocumentListPanel extends JPanel
{

  /**
   * new Color(int) keeps only the red, green and blue bits, so this is an opaque copy of the theme
   * colour. It backs the list selection rows and, when docked, the title bar and its buttons.
   */
  final Color highlightColor=new Color(PPMetalTheme.getPrimaryLight().getRGB());
  /** Bit flags (1, 2, 4) of the lists that show all documents */
  int viewFlags;

  /** Set the flag to ignore combobox selection events */
  private boolean ignoreSelection=true;

  /** Icon for the current document */
  Icon currentIcon = null;
  /** Icon for the 'both' display mode */
  Icon bothIcon = null;
  /** Icon when overlay CAD display mode selected */
  Icon overlayIcon = null;
  /** Icon for the 'cad' display mode */
  Icon cadIcon = null;

  /** Listener for icon repaint events. */
  ObjectFilter cellRepaintListener;

  /** Is the panel docked? */
  public boolean docked;

  /** Callback to mark a change in selected document */
  private java.util.Vector selectionListeners=new java.util.Vector(1,1);

  /** Underlying session */
  ImageViewController session;

  /** Panel callback (to show/hide panel) */
  PanelListener panelCallback;

  /** Session model listener */
  ViewSettingsListener modelListener;

  /** flag set while updating lists (prevent potential deadlock) */
  boolean updatingLists = false;



  /** Constructor */
  public DocumentListPanel(ModeControl colTools,
                           DiffToolsPanel colDiffTools,
                           ModeControl cadTools,
                           DiffToolsPanel cadDiffTools,
                           ImageViewController session,
                           PanelListener panelCallback,
                           boolean docked,
                           boolean compareVisible)
  {
    // The repaint filter and the session listener created below read these fields. ignoreSelection
    // stays true until the last line, so combo box actions raised while alignmentCombo is filled
    // and preset never reach setColorMatching.
    this.session = session;
    this.panelCallback = panelCallback;
    // Only the compare list can start expanded: compareVisible true gives viewFlags 2, so that
    // list shows every comparable document, while the document and CAD lists start out showing
    // just their selection.
    viewFlags = compareVisible ? 2 : 0;
    this.currentIcon = UiUtil.loadIcon("ViewCurrent50.png", this);
    this.bothIcon = UiUtil.loadIcon("ViewBoth50.png", this);
    // overlayIcon is read from the same image file as currentIcon. The renderer uses it for the
    // first row of the CAD list when no overlay is active.
    this.overlayIcon = UiUtil.loadIcon("ViewCurrent50.png", this);
    this.cadIcon = UiUtil.loadIcon("Cad1View50.png", this);

    // The icon cache lives on the controller and is built only when absent, so later panels reuse
    // it. Its 50 by 50 size matches the loaded 50-pixel icons, and the renderer treats a cached
    // result equal to bothIcon like a missing image.
    if (session.session == null)
    {
      session.session = new IconCache(session.getFrame(), session,
                                      50, 50, bothIcon);
    }

    // Passed to every getIcon call in the renderer. accepts reports whether an item sits in a
    // visible row of any list, and process repaints just the lists that show it. Both go through
    // listContains, so nothing is accepted while updatingLists is set.
    this.cellRepaintListener = new ObjectFilter()
    {
      public final boolean accepts(Object item)
      {
        return listContains(compareList, item)
            || listContains(diffList, item)
            || listContains(cadList, item);
      }

      public final void process(Object item)
      {
        if (listContains(compareList, item))
        {
          compareList.repaint();
        }
        if (listContains(diffList, item))
        {
          diffList.repaint();
        }
        if (listContains(cadList, item))
        {
          cadList.repaint();
        }
      }
    };

    // Every widget used from here on is created by initComponents, so this call must stay ahead of
    // the styling code.
    initComponents();

    // Make the list toggle button more compact.
    showSelectedToggle.setRolloverEnabled(true);
    showSelectedToggle.setMargin(SidebarPanel.noInsets());

    // Button to enable diff page display
    showBothToggle.setIcon(
        UiUtil.loadIcon("toolbarshow20.png", this));
    showBothToggle.setSelectedIcon(
        UiUtil.loadIcon("toolbarhide20.png", this));
    showBothToggle.setRolloverEnabled(true);
    showBothToggle.setMargin(SidebarPanel.noInsets());

    // Toggle for CAD display
    this.showCadToggle.setIcon(
        UiUtil.loadIcon("toolbarshow20.png", this));
    this.showCadToggle.setSelectedIcon(
        UiUtil.loadIcon("toolbarhide20.png", this));
    this.showCadToggle.setRolloverEnabled(true);
    this.showCadToggle.setMargin(SidebarPanel.noInsets());

    closeDiffButton.setIcon(
        UiUtil.loadIcon("close20.gif", this));
    closeDiffButton.setRolloverEnabled(true);
    closeDiffButton.setMargin(SidebarPanel.noInsets());

    closeCurrentButton.setIcon(
        UiUtil.loadIcon("close20.gif", this));
    closeCurrentButton.setRolloverEnabled(true);
    closeCurrentButton.setMargin(SidebarPanel.noInsets());

    // Button for updating/saving CAD
    SidebarPanel.styleButton(this.saveCadButton, this,
                             "Save20.png", "Save20Disabled.png",
                             "DocumentListCadSave", null, null, null, null);

    // The two swatch buttons show diff colours 0 and 1. refreshIcons redraws them when the session
    // reports a new palette.
    this.diffAddButton.setIcon(
        DiffModePanel.pairSwatchIcon(session.getDiffColor(0), null));
    this.diffAddButton.setRolloverEnabled(true);
    this.diffAddButton.setFocusable(false);
    this.diffAddButton.setMargin(SidebarPanel.noInsets());
    this.diffAddButton.setToolTipText(
        Messages.getString("DiffAddColor"));

    this.diffSubButton.setIcon(
        DiffModePanel.pairSwatchIcon(session.getDiffColor(1), null));
    this.diffSubButton.setRolloverEnabled(true);
    this.diffSubButton.setFocusable(false);
    this.diffSubButton.setMargin(SidebarPanel.noInsets());
    this.diffSubButton.setToolTipText(
        Messages.getString("DiffSubColor"));

    // CAD info button
    this.cadInfoButton.setIcon(
        UiUtil.loadIcon("Cad1View20.gif", this));
    this.cadInfoButton.setRolloverEnabled(true);
    this.cadInfoButton.setFocusable(false);
    this.cadInfoButton.setMargin(SidebarPanel.noInsets());
    this.cadInfoButton.setToolTipText(
        Messages.getString("DiffSubColor"));

    // Configure locale-sensitive text
    this.channelSettingsButton.setText(
        Messages.getString("DocumentListChannelSetttings"));

    // The flag given to each list is both its bit in viewFlags and the render mode of its cell
    // renderer.
    configureList(diffList, 1, diffScroll);
    configureList(compareList, 2, compareScroll);
    configureList(cadList, 4, cadScroll);

    // The three entries map to colour matching depths. selectAlignment clamps any depth above 2 to
    // entry 2, and applyAlignment turns entry 2 back into depth 3. So a depth of 3 round-trips,
    // while a depth of 5 is shown as entry 2 and written back as 3 if that entry is chosen.
    this.alignmentCombo.addItem(
        Messages.getString("MapChanAuto0"));
    this.alignmentCombo.addItem(
        Messages.getString("MapChanAuto1"));
    this.alignmentCombo.addItem(
        Messages.getString("MapChanAuto2"));

    currentLabel.setIcon(
        UiUtil.loadIcon("ViewCurrent20.gif", this));
    currentLabel.setText(
        Messages.getString("DocumentListCurrentLabel"));
    diffLabel.setIcon(
        UiUtil.loadIcon("ViewPrevious20.gif", this));
    diffLabel.setText(
        Messages.getString("DocumentListDiffLabel"));
    cadLabel.setIcon(
        UiUtil.loadIcon("Cad1View20.gif", this));
    cadLabel.setText(
        Messages.getString("DocumentListCadLabel"));

    alignmentRow.setBorder(new TitledBorder(
        Messages.getString("DocumentListChannelMatch")));
    alignmentBox.setBorder(new TitledBorder(
        Messages.getString("DocumentListAlignment")));
    cadBox.setBorder(new TitledBorder(
        Messages.getString("DocumentListAlignment")));
    alignmentSection.setBorder(new TitledBorder(
        Messages.getString("DiffAdjustTitle")));

    // A docked panel gets its own highlighted title bar with a drag handle, a title, and float and
    // close buttons, and it hides titleBarFooter. An undocked panel keeps the footer buttons
    // instead, and those call the same showCompareView and hideCompareView methods.
    if (docked)
    {
      titleBar.setBackground(highlightColor);
      titleBar.setBorder(BorderFactory.createEmptyBorder(1,0,1,0));

      DragHandle handle = new DragHandle(true, null,
                                         new JComponent[] { contentPanel, footerPanel });

      titleBar.add(handle);

      JLabel label = new JLabel(Messages.getString(
          "DocumentListTitle"));
      label.setForeground(Color.white);
      // In a horizontal BoxLayout a label normally cannot grow past its preferred width. The large
      // maximum width lets it take the spare space and push the two buttons to the right edge.
      label.setMaximumSize(new Dimension(2000, 50));
      label.setFont(PPMetalTheme.createBoldFont());
      titleBar.add(label);

      // The float button shares the borderless, unfocusable 18-pixel style of the close button
      // below. It triggers showCompareView, which closes this panel before switching views.
      JButton button = new JButton();
      button.setIcon(UiUtil.loadIcon("Float16.png", this));
      button.setText("");
      button.setToolTipText(
          Messages.getString("PanelFloat"));
      button.setBorderPainted(false);
      button.setFocusable(false);
      button.setPreferredSize(new Dimension(18, 18));
      button.setRolloverEnabled(true);
      button.setBackground(highlightColor);
      button.setAlignmentX(1.0f);
      button.addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent evt)
          {
            showCompareView();
          }
        });
      titleBar.add(button);

      // Leaves a 2-pixel gap between the float and close buttons.
      titleBar.add(Box.createRigidArea(new java.awt.Dimension(2, 10)));

      button = new JButton();
      button.setIcon(UiUtil.loadIcon("Close16.png", this));
      button.setText("");
      button.setToolTipText(
          Messages.getString("PanelClose"));
      button.setBorderPainted(false);
      button.setFocusable(false);
      button.setPreferredSize(new Dimension(18, 18));
      button.setRolloverEnabled(true);
      button.setBackground(highlightColor);
      button.setAlignmentX(1.0f);
      button.addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent evt)
          {
            hideCompareView();
          }
        });
      titleBar.add(button);

      titleBarFooter.setVisible(false);
    }

    this.floatDockButton.setText(Messages.getString(
                                   (docked)?("PanelFloat"):("PanelDock")));

    this.closePanelButton.setText(
        Messages.getString("PanelClose"));

    // Add the colour diff tools, if any.
    if (colDiffTools != null)
    {
      alignmentBox.add(colDiffTools);
      colDiffTools.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
    }

    // Add the colour tools, if any.
    if (colTools != null)
    {
      alignmentBox.add(colTools);
      colTools.setLayout(new java.awt.FlowLayout(
                             java.awt.FlowLayout.LEFT, 2, 2));
      colTools.setAlignmentX(0.0f);
      colTools.setAlignmentY(0.5f);
    }

    // Diff colour options.
    DiffOptionsPanel diffColours = new DiffOptionsPanel(session, false, null);

    // Add to show/hide workpanel.
    alignmentSection.add(diffColours);

    // cadTools gets the same left-aligned flow layout as colTools. Both CAD panels are added to
    // cadBox after the zero-height cadBarSpacer created in initComponents.
    cadTools.setLayout(new java.awt.FlowLayout(
                           java.awt.FlowLayout.LEFT, 2, 2));
    cadTools.setAlignmentX(0.0f);
    cadTools.setAlignmentY(0.5f);

    cadBox.add(cadDiffTools);
    cadBox.add(cadTools);

    validate();

    // Bridges session changes to the widgets. Disabling triggers a full updateControls, a new
    // limit reselects the alignment entry, a new index recomputes which diff panels show, and a
    // new palette redraws the swatches. Exceptions these methods declare are left to the caller.
    this.modelListener
        = new ViewSettingsListener()
        {
          /** Refresh the controls when disabled */
          @Override
          public final void setEnabled(boolean b) throws Exception
          {
            if (! b)
              updateControls();
          }

          @Override
          public final void setLimit(int value) throws Exception
          {
            selectAlignment(value);
          }

          @Override
          public final void setIndex(int value) throws Exception
          {
            updateVisibility(value);
          }

          /** For triggering an update of color pairing buttons. */
          @Override
          public final void setPalette(java.awt.Color[] cp)
              throws Exception
          {
            refreshIcons();
          }
        };

    // The listener is registered only here. close and unregisterListener remove it and nothing
    // adds it again, so a closed panel no longer follows session changes.
    session.addListener(modelListener);

    // Brings the widgets in line with the session's current state while ignoreSelection is still
    // true, so the setSelectedIndex call inside selectAlignment does not write the value straight
    // back.
    updateControls();
    selectAlignment(session.getColorMatchDepth());
    updateVisibility(session.getDiffModeValue());

    // Hides cadButtonsBox, and with it cadInfoButton, once the layout is built.
    this.cadButtonsBox.setVisible(false);
    // From here on, alignmentCombo actions reach applyAlignment, including those raised by
    // selectAlignment when the session listener reports a new limit.
    this.ignoreSelection = false;
  }


  /**
   * Override to return the preferred size if content collapsed.
   */
  @Override
  public java.awt.Dimension getMaximumSize()
  {
    // When contentPanel is hidden, capping the height at the preferred height keeps a vertical
    // BoxLayout parent from stretching the collapsed panel. The width limit stays the one JPanel
    // reports.
    if (! contentPanel.isVisible())
    {
      return new java.awt.Dimension(
          super.getMaximumSize().width,
          this.getPreferredSize().height
          );
    }
    else
    {
      return super.getMaximumSize();
    }
  }


  /** Set the alignment combo to the current setting. */
  private void selectAlignment(int index)
  {
    // Values 0 to 2 pass unchanged and anything larger becomes 2. A value of -1 clears the
    // selection, and a value below -1 makes setSelectedIndex throw IllegalArgumentException.
    int i = index;

    if (index > 2)
      i = 2;

    this.alignmentCombo.setSelectedIndex(i);
  }



  /** Make sure the right panels are visible, depending on view mode. */
  private void updateVisibility(int mode)
  {
    // Fix the difference configuration widgets.
    boolean isDiffEnabled = session.isSinglePage()
        && CodeChecks.isTwoToFour(mode);

    this.diffAddPanel.setVisible(isDiffEnabled);
    this.diffSubPanel.setVisible(isDiffEnabled);

    this.alignmentSection.setVisible(isDiffEnabled
                                     && session.isImageModeOn());
  }


  /** Refresh the diff color buttons.  */
  private void refreshIcons()
  {
    this.diffAddButton.setIcon(DiffModePanel.pairSwatchIcon(
                                 session.getDiffColor(0), null));
    this.diffSubButton.setIcon(DiffModePanel.pairSwatchIcon(
                                 session.getDiffColor(1), null));
  }



  /**
   * Check if the given list *could* contain a selected item.
   * Used to filter events ahead of expensive processing.
   */
  private boolean listContains(JList list, Object selectedItem)
  {
    // While lists are being rebuilt the answer is always false, so the repaint filter never
    // touches a list whose data is being replaced.
    if (updatingLists)
      return false;

    boolean contains = false;
    int runfrom = -1;
    int runto = -1;

    // Only rows currently scrolled into view are checked, which keeps the filter cheap; for
    // visible rows 3 to 7 at most five equals calls are made. With no visible row both indexes are
    // -1, and the i >= 0 test skips the loop body.
    synchronized (list)
    {
      runfrom = list.getFirstVisibleIndex();
      runto = list.getLastVisibleIndex();
    }

    for (int i=runfrom; i <= runto; i++)
    {
      if (i >= 0)
      {
        Object item = null;
        // The model can shrink between reading the visible range and reading a row. An index past
        // the end therefore ends the search with false instead of calling getElementAt out of
        // range.
        synchronized (list)
        {
          if (i >= list.getModel().getSize())
            return false;
          item = (Object)list.getModel().getElementAt(i);
        }

        if (item != null && item.equals(selectedItem))
        {
          contains = true;
          break;
        }
      }
    }

    return contains;
  }


  /**
   * Setup one of the lists.
   */
  private void configureList(final JList list,
                             final int flag,
                             final JScrollPane scroll)
  {
    // 54 pixels fit the 50-pixel icons plus the renderer's 2-pixel top and bottom borders.
    list.setFixedCellHeight(54);
    list.setSelectionBackground(highlightColor);

    list.addMouseListener(new MouseAdapter()
      {
        // A double click on a collapsed list expands it by setting its bit, rebuilds all lists and
        // reattaches the panel. Single clicks, and any click on an already expanded list, do
        // nothing here. Any error, including one from the callback, is shown in a dialog instead
        // of escaping the event thread.
        public final void mousePressed(MouseEvent evt)
        {
          try
          {
            // Ignore clicks while the list already shows all documents.
            if ((viewFlags & (flag)) != 0)
              return;

            if (DebugLog.enabled)
              DebugLog.log("CLICK: press " + evt.getClickCount());

            if (evt.getClickCount() >= 2)
            {
              viewFlags |= flag;

              refreshToolbar();
              panelCallback.attachPanel(DocumentListPanel.this);
            }
          }

          catch (Throwable ex)
          {
            UiUtil.showError(
                DocumentListPanel.this, null, ex);
          }
        }
      });

    list.setCellRenderer((
                           new DocumentListCellRenderer(flag)));
    // After a resize the selected row may have moved out of view, so it is scrolled back in.
    list.addComponentListener(new ComponentAdapter()
      {
        public final void componentResized(ComponentEvent e)
        {
          DocumentListPanel.scrollToSelected(list);
        }
      });
  }

  /**
   * Populate the list with entries, and select on the given item.
   * Flag 1 lists the documents, flag 2 the compare channels and
   * flag 4 the CAD channels.
   *
   * @param list The list to update
   * @param flag The flag value to use for comparisons
   * @param current The document selected in page view
   * @param baseline The document to compare with
   * @param scroll Scroll part containing the list
   */
  private void populateList(JList list,
                            int flag,
                            IconFactory current,
                            IconFactory baseline,
                            JScrollPane scroll)
  {
    // Only the compare (2) and CAD (4) lists give a document one row per channel; the document
    // list (1) shows one row per page.
    boolean needsChannels = (flag == 2) || (flag == 4);

    try
    {
      // Set inside try and cleared in finally, so even a failing rebuild releases it. While it is
      // set, the compare and CAD selection handlers return at once and listContains answers false,
      // so setListData and the selection calls below do not feed back into the session.
      this.updatingLists = true;

      synchronized (list)
      {
        list.removeAll();
      }

      Vector items = new java.util.Vector();

      // An expanded list collects candidate pages first; a collapsed one, in the else branch,
      // shows only baseline.
      if ((viewFlags & flag) != 0)
      {
        // Add the master documents.
        for (int i=0; i < session.pages.size(); i++)
        {
          IconFactory d = (IconFactory)session.pages.get(i);

          // Skip the current and baseline documents when channels are listed.
          if ((d.equals(current) || d.equals(baseline)) && needsChannels)
            continue;

          d.channelOffset = -1;  // Reset the channel offset.

          // The compare list keeps only pages in the current page's compare group, and the CAD
          // list only pages that have CAD. The document list keeps every page, the current one
          // included.
          if ((flag == 2 && d.getCompareGroup() != current.getCompareGroup())
              || (flag == 4 && ! d.hasCad()))
          {
            continue;
          }

          items.add(d);
        }

        // Only if it makes sense, add the current document.
        if (needsChannels)
        {
          // current's channel rows are inserted at index 0 one at a time, so they end up ahead of
          // every other page. With 3 channels and other pages A and B, items becomes [cur, cur,
          // cur, A, B], and a row i below 3 means channel i of current.
          current.channelOffset = 0;  // Channel offset of the current document.

          Vector channels = (flag == 2) ?
                            current.getChannels() :
                            (flag == 4) ? current.getCadChannels() : new Vector();

          for (int i=0; i < channels.size(); i++)
            items.add(current.channelOffset, current);

          // match1 is the channel already chosen on current: the compare channel for flag 2 and
          // the CAD channel for flag 4.
          String match1 = (flag == 2) ?
                          current.getCompareChannel() :
                          (flag == 4) ? current.getCadChannel() : current.getChannel();

          // When baseline is current itself, only current's rows are searched. The first channel
          // whose name equals match1 is selected, two null names count as equal, and no row is
          // selected here when none matches.
          if (current.equals(baseline))
          {
            synchronized (list)
            {
              list.setListData(items);
            }
            if (flag == 2 || flag == 4)
            {
              for (int i=0; i < channels.size(); i++)
              {
                String match2 = ((ChannelEntry)channels.get(i)).name;
                // Select the current channel, if any.
                if ((match1 == null && match2 == null)
                    || (match1 != null && match1.equals(match2)))
                {
                  list.setSelectedIndex(i);
                  break;
                }
              }
            }
            else
            {
              list.setSelectedValue(current, true);
            }
          }
          else
          {
            // Now add the other document.
            baseline.channelOffset = channels.size();  // Index into channel list on base doc
            Vector oldChannels = (flag == 2)
                                 ? baseline.getBaseChannels()
                                 : baseline.getCadBaseChannels();

            for (int i=0; i < oldChannels.size(); i++)
              items.add(baseline.channelOffset, baseline);

            synchronized (list)
            {
              list.setListData(items);
            }
            if (flag == 2 || flag == 4)
            {
              // Only the baseline's channels are matched against match1, and a hit is shifted by
              // channelOffset to its row in the combined list.
              for (int i=0; i < oldChannels.size(); i++)
              {
                String match2 = ((ChannelEntry)oldChannels.get(i)).name;
                // Select the current channel, if any.
                if ((match1 == null && match2 == null)
                    || (match1 != null && match1.equals(match2)))
                {
                  list.setSelectedIndex(i+baseline.channelOffset);
                  break;
                }
              }
            }
            else
            {
              list.setSelectedValue(current, true);
            }
          }
        }
        else
        {
          // The document list selects current by value, and setSelectedValue with true also
          // scrolls it into view.
          synchronized (list)
          {
            list.setListData(items);
          }
          list.setSelectedValue(current, true);
        }

        if (! items.isEmpty())
        {
        }
      }
      else
      {
        // only show selected doc.
        baseline.channelOffset = 0;
        items.add(baseline);

        synchronized (list)
        {
          list.setListData(items);
        }

        list.setSelectedIndex(0);
      }

      // Hide the toggle if there is only one item.
      if (flag == 2)
        showBothToggle.setVisible(
            session.pages.size() > 1 || current.getChannels().size() > 1);
      else if (flag == 1)
        showSelectedToggle.setVisible(
            session.pages.size() > 1);
    }
    finally
    {
      this.updatingLists = false;
    }

    // Sizing runs after updatingLists is cleared. The minimum height fits one row, and the maximum
    // and preferred heights fit every row plus 3 pixels: four rows give 3 + 54 × 4 = 219. An empty
    // model gives a maximum of 3, which is below the 57-pixel minimum.
    scrollToSelected(list);
    int selected = 0;
    int cellHeight = list.getFixedCellHeight();
    int maxRows = list.getModel().getSize();

    scroll.setMinimumSize(new java.awt.Dimension(
                            scroll.getMinimumSize().width,
                            cellHeight + 3));
    scroll.setMaximumSize(new java.awt.Dimension(
                            scroll.getMaximumSize().width,
                            3 + cellHeight * maxRows));
    scroll.setPreferredSize(new java.awt.Dimension(
                              scroll.getPreferredSize().width,
                              3 + cellHeight * maxRows));

    list.repaint();
  }

  /**
   * Scroll the list to the selected index.
   */
  private static void scrollToSelected(JList list)
  {
    // getSelectedIndex returns -1 when nothing is selected, and then nothing scrolls.
    int index = list.getSelectedIndex();
    if (index != -1)
      list.ensureIndexIsVisible(index);
  }

  /**
   * Update the toolbar.
   */
  private void refreshToolbar()
  {
    // Each toggle shows the hide icon and the show-selected tooltip while its bit is set, that is
    // while its list is expanded, and the show icon otherwise.
    this.showSelectedToggle.setIcon(
        UiUtil.loadIcon(((viewFlags & 1) != 0)
                            ? "toolbarhide20.png"
                            : "toolbarshow20.png", this));
    this.showBothToggle.setIcon(
        UiUtil.loadIcon(((viewFlags & 2) != 0)
                            ? "toolbarhide20.png"
                            : "toolbarshow20.png", this));
    this.showCadToggle.setIcon(
        UiUtil.loadIcon(((viewFlags & 4) != 0)
                            ? "toolbarhide20.png"
                            : "toolbarshow20.png", this));

    this.showSelectedToggle.setToolTipText(
        Messages.getString(((viewFlags & 1) != 0)
                            ? "DocumentListShowSelected"
                            : "DocumentListShowAll"));
    this.showBothToggle.setToolTipText(
        Messages.getString(((viewFlags & 2) != 0)
                            ? "DocumentListShowSelected"
                            : "DocumentListShowAll"));
    this.showCadToggle.setToolTipText(
        Messages.getString(((viewFlags & 4) != 0)
                            ? "DocumentListShowSelected"
                            : "DocumentListShowAll"));

    // session.currentPage is cast without a check, so it must be an IconFactory whenever the
    // toolbar is refreshed.
    IconFactory current
        = (IconFactory)session.currentPage;

    IconFactory baseline
        = (current.getBaseline());
    IconFactory cadBase = current.getCadDocument();

    // closeDiffButton drops the baseline and closeCurrentButton the CAD overlay, so each appears
    // only when there is something to close.
    this.closeDiffButton.setVisible(current.hasBaseline());
    this.closeCurrentButton.setVisible(current.hasCad());

    // Rebuilds all three lists. This also runs from inside compare and CAD selection events, whose
    // handlers rely on updatingLists to ignore the selection changes the rebuild causes.
    populateList(diffList, 1, current, current, diffScroll);
    populateList(compareList, 2, current, baseline, compareScroll);
    populateList(cadList, 4, current, cadBase, cadScroll);
    scrollToSelected(diffList);
    scrollToSelected(compareList);
    scrollToSelected(cadList);

    validate();
  }

  /**
   * Update panels depending on current view state.
   */
  private void updateControls()
  {
    // refreshToolbar goes first, so the lists are rebuilt before the visibility rules show or hide
    // their scroll panes.
    IconFactory current
        = (IconFactory)session.currentPage;

    this.refreshToolbar();

    // Only display the lower area if the diff option is on.
    boolean onOff = session.isImageModeOn() || session.hasPrintResult();
    compareScroll.setVisible(onOff);
    compareToolbar.setVisible(onOff);

    // Only relavant if diff view active.
    alignmentPanel.setVisible(session.isImageModeOn() && current.hasBaseline());

    // Also only display if the CAD option is on.
    onOff = session.hasSelectedPages();
    cadScroll.setVisible(onOff && session.isImageModeOn());
    cadToolbar.setVisible(onOff && session.isImageModeOn());

    // Hide the whole subsection if not relevant at all.
    cadSection.setVisible(onOff
                          && ((session.hasPrintResult()
                               && session.isImageModeOn())
                              || (session.hasPrintResult()
                                  && (session.isImageModeOn() == false)
                                  && session.isSinglePage()))
                         );

    // Toggle enabled state for Save CAD.
    saveCadButton.setVisible(onOff && current.canSaveCad());
    saveCadButton.setEnabled(! current.isCadSaved());
  }

  public final void unregisterListener()
  {
    // Public so an owner can stop session callbacks without detaching the panel; close does both.
    session.removeListener(modelListener);
  }


  /** Cleanup before hiding */
  public final void close()
  {
    unregisterListener();

    panelCallback.detachPanel(this);
  }


  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {
    // Builds the widget tree. topPanel with titleBar goes north, and footerPanel goes south.
    // contentPanel goes in the centre and stacks the document, compare and CAD toolbars with their
    // scroll panes, the alignment panel and cadSection. Each button is wired to a private handler
    // further down.
    topPanel = new javax.swing.JPanel();
    titleBar = new javax.swing.JPanel();
    contentPanel = new javax.swing.JPanel();
    diffToolbar = new javax.swing.JPanel();
    diffAddPanel = new javax.swing.JPanel();
    diffAddButton = new javax.swing.JButton();
    currentLabel = new javax.swing.JLabel();
    diffButtonRow = new javax.swing.JPanel();
    showSelectedToggle = new javax.swing.JButton();
    diffScroll = new javax.swing.JScrollPane();
    diffList = new javax.swing.JList();
    compareToolbar = new javax.swing.JPanel();
    diffSubPanel = new javax.swing.JPanel();
    diffSubButton = new javax.swing.JButton();
    diffLabel = new javax.swing.JLabel();
    compareButtonRow = new javax.swing.JPanel();
    closeDiffButton = new javax.swing.JButton();
    compareSpacerLeft = new javax.swing.JPanel();
    showBothToggle = new javax.swing.JButton();
    compareScroll = new javax.swing.JScrollPane();
    compareList = new javax.swing.JList();
    compareSpacer = new javax.swing.JPanel();
    alignmentPanel = new javax.swing.JPanel();
    alignmentRow = new javax.swing.JPanel();
    alignmentComboPanel = new javax.swing.JPanel();
    alignmentCombo = new javax.swing.JComboBox();
    settingsRow = new javax.swing.JPanel();
    channelSettingsButton = new javax.swing.JButton();
    alignmentBox = new javax.swing.JPanel();
    diffBarPanel = new javax.swing.JPanel();
    alignmentSection = new javax.swing.JPanel();
    cadBarPanel = new javax.swing.JPanel();
    cadToolbar = new javax.swing.JPanel();
    cadButtonsBox = new javax.swing.JPanel();
    cadSection = new javax.swing.JPanel();
    cadInfoButton = new javax.swing.JButton();
    cadLabel = new javax.swing.JLabel();
    cadButtonRow = new javax.swing.JPanel();
    saveCadButton = new javax.swing.JButton();
    saveCloseSpacer = new javax.swing.JPanel();
    closeCurrentButton = new javax.swing.JButton();
    cadSpacerRight = new javax.swing.JPanel();
    showCadToggle = new javax.swing.JButton();
    cadScroll = new javax.swing.JScrollPane();
    cadList = new javax.swing.JList();
    cadBox = new javax.swing.JPanel();
    cadBarSpacer = new javax.swing.JPanel();
    footerPanel = new javax.swing.JPanel();
    headerPanel = new javax.swing.JPanel();
    headerCenter = new javax.swing.JPanel();
    titleBarFooter = new javax.swing.JPanel();
    footerWestPanel = new javax.swing.JPanel();
    footerEastPanel = new javax.swing.JPanel();
    closePanelButton = new javax.swing.JButton();
    floatDockButton = new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    topPanel.setLayout(new javax.swing.BoxLayout(topPanel, javax.swing.BoxLayout.Y_AXIS));

    titleBar.setLayout(new javax.swing.BoxLayout(titleBar, javax.swing.BoxLayout.LINE_AXIS));

    topPanel.add(titleBar);

    add(topPanel, java.awt.BorderLayout.NORTH);

    contentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
    contentPanel.setLayout(new javax.swing.BoxLayout(contentPanel, javax.swing.BoxLayout.Y_AXIS));

    // Alignment 0 lets the vertical BoxLayout of contentPanel line every row up on its left edge.
    diffToolbar.setAlignmentX(0.0F);
    diffToolbar.setLayout(new javax.swing.BoxLayout(diffToolbar, javax.swing.BoxLayout.LINE_AXIS));

    diffAddPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
    diffAddPanel.setLayout(new javax.swing.BoxLayout(diffAddPanel, javax.swing.BoxLayout.LINE_AXIS));

    // The add-colour swatch shows diff colour 0 and calls highlightRemoved, which sets colour flag
    // 0.
    diffAddButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          highlightRemoved();
        }
      });

    diffAddPanel.add(diffAddButton);

    diffToolbar.add(diffAddPanel);

    currentLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    diffToolbar.add(currentLabel);

    // The 32767 maximum width lets the row absorb the toolbar's spare width, and the right-aligned
    // FlowLayout keeps the toggle at its right end.
    diffButtonRow.setMaximumSize(new java.awt.Dimension(32767, 34));
    diffButtonRow.setMinimumSize(new java.awt.Dimension(70, 34));
    diffButtonRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

    showSelectedToggle.setAlignmentX(1.0F);
    showSelectedToggle.setFocusPainted(false);
    showSelectedToggle.setFocusable(false);
    showSelectedToggle.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          toggleSelectedView();
        }
      });

    diffButtonRow.add(showSelectedToggle);

    diffToolbar.add(diffButtonRow);

    contentPanel.add(diffToolbar);

    diffScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    diffScroll.setAlignmentX(0.0F);
    diffScroll.setFocusable(false);

    diffList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    diffList.setAutoscrolls(false);
    diffList.setFocusable(false);
    // Fires for programmatic selections too, such as populateList selecting current.
    // selectDiffItem changes the page only when the list is expanded and another document is
    // chosen, but it reattaches the panel every time.
    diffList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
      {
        public void valueChanged(javax.swing.event.ListSelectionEvent evt)
        {
          selectDiffItem();
        }
      });

    diffScroll.setViewportView(diffList);

    contentPanel.add(diffScroll);

    compareToolbar.setAlignmentX(0.0F);
    compareToolbar.setLayout(new javax.swing.BoxLayout(compareToolbar, javax.swing.BoxLayout.LINE_AXIS));

    diffSubPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
    diffSubPanel.setLayout(new javax.swing.BoxLayout(diffSubPanel, javax.swing.BoxLayout.LINE_AXIS));

    // The remove-colour swatch shows diff colour 1 and calls highlightAdded, which sets colour
    // flag 1.
    diffSubButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          highlightAdded();
        }
      });

    diffSubPanel.add(diffSubButton);

    compareToolbar.add(diffSubPanel);

    diffLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    compareToolbar.add(diffLabel);

    compareButtonRow.setMaximumSize(new java.awt.Dimension(32767, 34));
    compareButtonRow.setMinimumSize(new java.awt.Dimension(70, 34));
    compareButtonRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

    closeDiffButton.setAlignmentX(1.0F);
    closeDiffButton.setFocusPainted(false);
    closeDiffButton.setFocusable(false);
    closeDiffButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          closeCurrentDocument();
        }
      });

    compareButtonRow.add(closeDiffButton);

    compareSpacerLeft.setMaximumSize(new java.awt.Dimension(7, 10));
    compareSpacerLeft.setMinimumSize(new java.awt.Dimension(7, 10));
    compareSpacerLeft.setPreferredSize(new java.awt.Dimension(7, 10));
    compareButtonRow.add(compareSpacerLeft);

    showBothToggle.setAlignmentX(1.0F);
    showBothToggle.setFocusPainted(false);
    showBothToggle.setFocusable(false);
    showBothToggle.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          toggleCurrentView();
        }
      });

    compareButtonRow.add(showBothToggle);

    compareToolbar.add(compareButtonRow);

    contentPanel.add(compareToolbar);

    compareScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    compareScroll.setAlignmentX(0.0F);
    compareScroll.setFocusable(false);

    compareList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    compareList.setAutoscrolls(false);
    compareList.setFocusable(false);
    // Routed to onCompareListSelect, which ignores events while populateList is running.
    compareList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
      {
        public void valueChanged(javax.swing.event.ListSelectionEvent evt)
        {
          onCompareListSelect();
        }
      });

    compareScroll.setViewportView(compareList);

    contentPanel.add(compareScroll);

    compareSpacer.setAlignmentX(0.0F);
    compareSpacer.setMaximumSize(new java.awt.Dimension(32767, 6));
    contentPanel.add(compareSpacer);

    alignmentPanel.setAlignmentX(0.0F);
    alignmentPanel.setLayout(new javax.swing.BoxLayout(alignmentPanel, javax.swing.BoxLayout.Y_AXIS));

    alignmentRow.setAlignmentX(0.0F);
    // 2147483647 is Integer.MAX_VALUE: the row may take any width but no more than 60 pixels of
    // height.
    alignmentRow.setMaximumSize(new java.awt.Dimension(2147483647, 60));
    alignmentRow.setLayout(new java.awt.BorderLayout());

    alignmentCombo.setAlignmentX(0.0F);
    alignmentCombo.setFocusable(false);
    alignmentCombo.setMaximumSize(new java.awt.Dimension(100, 24));
    // setSelectedIndex fires this listener just as a user choice does; applyAlignment drops those
    // actions while ignoreSelection is set.
    alignmentCombo.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          applyAlignment();
        }
      });

    alignmentComboPanel.add(alignmentCombo);

    alignmentRow.add(alignmentComboPanel, java.awt.BorderLayout.WEST);

    channelSettingsButton.setFocusPainted(false);
    channelSettingsButton.setFocusable(false);
    channelSettingsButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    channelSettingsButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // reloadDocument only calls session.showHelp.
          reloadDocument();
        }
      });

    settingsRow.add(channelSettingsButton);

    alignmentRow.add(settingsRow, java.awt.BorderLayout.EAST);

    alignmentPanel.add(alignmentRow);

    alignmentBox.setAlignmentX(0.0F);
    alignmentBox.setLayout(new javax.swing.BoxLayout(alignmentBox, javax.swing.BoxLayout.Y_AXIS));

    diffBarPanel.setAlignmentX(0.0F);
    // With a maximum height of zero, this left-aligned flow panel takes no vertical space in
    // alignmentBox.
    diffBarPanel.setMaximumSize(new java.awt.Dimension(32767, 0));
    diffBarPanel.setOpaque(false);
    diffBarPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

    alignmentBox.add(diffBarPanel);

    alignmentPanel.add(alignmentBox);

    alignmentSection.setLayout(new javax.swing.BoxLayout(alignmentSection, javax.swing.BoxLayout.Y_AXIS));

    cadBarPanel.setAlignmentX(0.0F);
    cadBarPanel.setMaximumSize(new java.awt.Dimension(32767, 0));
    cadBarPanel.setOpaque(false);
    cadBarPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

    alignmentSection.add(cadBarPanel);

    alignmentPanel.add(alignmentSection);

    contentPanel.add(alignmentPanel);

    cadToolbar.setAlignmentX(0.0F);
    cadToolbar.setLayout(new javax.swing.BoxLayout(cadToolbar, javax.swing.BoxLayout.LINE_AXIS));

    cadButtonsBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 10));
    cadButtonsBox.setLayout(new javax.swing.BoxLayout(cadButtonsBox, javax.swing.BoxLayout.LINE_AXIS));

    cadInfoButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // cadInfoButton has no effect, since noOp is empty.
          noOp();
        }
      });

    cadButtonsBox.add(cadInfoButton);

    cadToolbar.add(cadButtonsBox);

    cadLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    cadToolbar.add(cadLabel);

    cadButtonRow.setMaximumSize(new java.awt.Dimension(32767, 34));
    cadButtonRow.setMinimumSize(new java.awt.Dimension(70, 34));
    cadButtonRow.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 1, 5));

    saveCadButton.setAlignmentX(1.0F);
    saveCadButton.setFocusPainted(false);
    saveCadButton.setFocusable(false);
    saveCadButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          saveCad();
        }
      });

    cadButtonRow.add(saveCadButton);

    saveCloseSpacer.setMaximumSize(new java.awt.Dimension(7, 10));
    saveCloseSpacer.setMinimumSize(new java.awt.Dimension(7, 10));
    saveCloseSpacer.setPreferredSize(new java.awt.Dimension(7, 10));
    cadButtonRow.add(saveCloseSpacer);

    closeCurrentButton.setAlignmentX(1.0F);
    closeCurrentButton.setFocusPainted(false);
    closeCurrentButton.setFocusable(false);
    closeCurrentButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          // closeCurrentButton sits on the CAD row and removes the CAD overlay through
          // resetDocument.
          resetDocument();
        }
      });

    cadButtonRow.add(closeCurrentButton);

    cadSpacerRight.setMaximumSize(new java.awt.Dimension(7, 10));
    cadSpacerRight.setMinimumSize(new java.awt.Dimension(7, 10));
    cadSpacerRight.setPreferredSize(new java.awt.Dimension(7, 10));
    cadButtonRow.add(cadSpacerRight);

    showCadToggle.setAlignmentX(1.0F);
    showCadToggle.setFocusPainted(false);
    showCadToggle.setFocusable(false);
    showCadToggle.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          toggleCadView();
        }
      });

    cadButtonRow.add(showCadToggle);

    cadToolbar.add(cadButtonRow);

    contentPanel.add(cadToolbar);

    cadScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    cadScroll.setAlignmentX(0.0F);
    cadScroll.setFocusable(false);

    cadList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    cadList.setAutoscrolls(false);
    cadList.setFocusable(false);
    cadList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
      {
        public void valueChanged(javax.swing.event.ListSelectionEvent evt)
        {
          onCadSelectionChanged();
        }
      });

    cadScroll.setViewportView(cadList);

    contentPanel.add(cadScroll);

    cadSection.setLayout(new javax.swing.BoxLayout(cadSection, javax.swing.BoxLayout.Y_AXIS));

    cadBox.setLayout(new javax.swing.BoxLayout(cadBox, javax.swing.BoxLayout.Y_AXIS));

    cadBarSpacer.setAlignmentX(0.0F);
    cadBarSpacer.setMaximumSize(new java.awt.Dimension(32767, 0));
    cadBarSpacer.setOpaque(false);
    cadBarSpacer.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

    cadBox.add(cadBarSpacer);

    cadSection.add(cadBox);

    contentPanel.add(cadSection);

    add(contentPanel, java.awt.BorderLayout.CENTER);

    footerPanel.setLayout(new javax.swing.BoxLayout(footerPanel, javax.swing.BoxLayout.Y_AXIS));

    headerPanel.setLayout(new java.awt.BorderLayout());

    headerCenter.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));

    headerPanel.add(headerCenter, java.awt.BorderLayout.CENTER);

    footerPanel.add(headerPanel);

    titleBarFooter.setLayout(new java.awt.BorderLayout());

    // floatDockButton and closePanelButton sit in titleBarFooter, which the constructor hides for
    // docked panels.
    floatDockButton.setFocusPainted(false);
    floatDockButton.setFocusable(false);
    floatDockButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          showCompareView();
        }
      });

    footerWestPanel.add(floatDockButton);

    titleBarFooter.add(footerWestPanel, java.awt.BorderLayout.WEST);

    closePanelButton.setFocusPainted(false);
    closePanelButton.setFocusable(false);
    closePanelButton.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
          hideCompareView();
        }
      });

    footerEastPanel.add(closePanelButton);

    titleBarFooter.add(footerEastPanel, java.awt.BorderLayout.EAST);

    footerPanel.add(titleBarFooter);

    add(footerPanel, java.awt.BorderLayout.SOUTH);

  }

  /** Close the baseline of the current document. */
  private void closeCurrentDocument()
  {
    IconFactory current = (IconFactory)session.currentPage;

    // For a document in a multipage set, the user picks between closing the baseline on every page
    // (yes), on this page only (no) or nothing at all (cancel). Pages that are not IconFactory
    // entries are skipped. current is left to the common call below, so its baseline is closed
    // exactly once.
    if (current.isMultipage())
    {
      int response = UiUtil.confirm(
          session.getFrame(),
          Messages.getString("FileCloseDiffMultipage"),
          Messages.getString("FileCloseDiffMultipageTitle"),
          JOptionPane.YES_NO_CANCEL_OPTION);

      if (response == JOptionPane.CANCEL_OPTION)
        return;

      if (response == JOptionPane.YES_OPTION)
      {
        // Close all
        PageSet pages = current.getPageSet();

        for (int i=0; i < pages.pages.size(); i++)
        {
          if (! (pages.pages.get(i) instanceof IconFactory))
            continue;

          IconFactory d
              = (IconFactory)pages.pages.get(i);

          // Do not close this one (it is closed below).
          if (d.equals(current))
            continue;

          d.closeBaseline();
        }
      }
    }
    current.closeBaseline();

    try
    {
      // Reselecting the edited page and reattaching the panel is the same sequence the other
      // handlers use after changing a page. If it fails, a dialog and a stack trace report it, and
      // the baseline stays closed.
      session.selectPage(current, false);
      panelCallback.attachPanel(this);
      return;
    }
    catch (Throwable thr)
    {
      UiUtil.showError(
          this,
          Messages.getString("DocumentListSelectionError"),
          thr);
      thr.printStackTrace();
    }
  }

  /** Enable highlighting of added content on page models */
  private void highlightAdded()
  {
    try
    {
      // Any failure from setColorFlag is shown in a dialog instead of being thrown into the
      // button's event thread; highlightRemoved does the same for flag 0.
      session.setColorFlag(1);
    }
    catch (Throwable ex)
    {
      UiUtil.showError(this,
          Messages.getString("DiffHighlightError"),
          ex);
    }
  }

  /** Enable highlighting of removed content on page models */
  private void highlightRemoved()
  {
    try
    {
      session.setColorFlag(0);
    }
    catch (Throwable ex)
    {
      UiUtil.showError(this,
          Messages.getString("DiffHighlightError"),
          ex);
    }
  }

  /** Show the channel settings. */
  private void reloadDocument()
  {
    session.showHelp();
  }


  /** Apply the selected channel match setting. */
  private void applyAlignment()
  {
    // Actions are dropped during construction, while the combo is filled and preset. Entries 0 and
    // 1 pass through, entry 2 becomes matching mode 3, and an empty selection passes -1 on
    // unchanged.
    if (ignoreSelection)
      return;

    try
    {
      // The third combo entry maps to matching mode 3.
      int selected = this.alignmentCombo.getSelectedIndex();
      if (selected == 2)
        selected = 3;
      session.setColorMatching(selected);
    }
    catch (Throwable ex)
    {
      UiUtil.showError(this,
          Messages.getString("DocumentListSelectionError"),
          ex);
      ex.printStackTrace();
    }
  }


  /** Show the image in 'single file mode': the selected one */
  private void selectDiffItem()
  {
    // Display co-selected document.
    try
    {
      // Acts only when the document list is expanded and a different page is picked. A null
      // selection, a collapsed list or the current page changes nothing, but the panel is still
      // reattached. A value that is not an IconFactory fails the cast and ends in the error
      // dialog.
      IconFactory selectedDoc
          = (IconFactory)diffList.getSelectedValue();

      if ((selectedDoc != null)
          && ((viewFlags & 1) != 0)
          && (selectedDoc.equals((IconFactory)session.currentPage)
              == false))
      {
        session.selectPage(selectedDoc, false);

        // In diff mode 1, switch to the stored diff mode setting.
        if (session.isSinglePage()
            && session.getDiffModeValue() == 1)
        {
          session.setDiffMode(session.settings.getInt(21, 3));
        }
      }
      panelCallback.attachPanel(this);
    }
    catch (Throwable ex)
    {
      UiUtil.showError(this,
          Messages.getString("DocumentListSelectionError"),
          ex);
      ex.printStackTrace();
    }
  }


  /** Flip the 'all/selected' view mode from the compare list. */
  private void toggleCurrentView()
  {
    // XOR flips bit 2 alone: viewFlags 3 becomes 1, and 1 becomes 3.
    viewFlags ^= 2;

    refreshToolbar();

    panelCallback.attachPanel(this);
  }


  /** Flip the 'all/selected' view mode from the 'Single page' list. */
  private void toggleSelectedView()
  {
    // Flips bit 1 alone, so 6 becomes 7. refreshToolbar then rebuilds all three lists, not just
    // the document list.
    viewFlags ^= 1;

    refreshToolbar();

    panelCallback.attachPanel(this);
  }


  /** When a new item is selected, show the channels in the list.
      @return True if the session was modified. */
  public final boolean onDiffSelectionChanged(
      Object selection, int index) throws Exception
  {
    // Public entry point for a compare-list choice: selection is the row's document and index is
    // its row in the layout populateList built. It returns true only when the selection is an
    // IconFactory that current.canCompare accepts. In that case the compare channel and baseline
    // are updated and the page is reselected.
    if (DebugLog.enabled)
      DebugLog.log("selectionChanged: " + selection + "; index: " + index);

    if (selection instanceof IconFactory)
    {
      IconFactory selectedDoc = (IconFactory)selection;
      IconFactory current = (IconFactory)session.currentPage;
      Vector channels = current.getChannels();

      // Resolves the channel to test. A row of current names channel index of current, and a
      // whole-document row (channelOffset -1) keeps current's compare channel. A baseline row
      // names base channel index minus channelOffset, so with offset 3, row 4 gives base channel
      // 1.
      String channel1
          = current.equals(selection)
            ? ((ChannelEntry)channels.get(index)).name
            : (selectedDoc.channelOffset == -1)
            ? current.getCompareChannel()
            : ((ChannelEntry)selectedDoc.getBaseChannels().get(index - selectedDoc.channelOffset)).name;

      if ((current.canCompare(selectedDoc, channel1)))
      {
        IconFactory newDoc;
        String newChannel;

        // Apply the selected channel.
        if (selection.equals(current))
        {
          newDoc = current;
          newChannel = ((ChannelEntry)channels.get(index)).name;
          newDoc.setCompareChannel(newChannel, ((ChannelEntry)
              channels.get(index)).id);
        }
        else if (selectedDoc.channelOffset != -1)
        {
          channels = selectedDoc.getBaseChannels();
          newDoc = current;
          newChannel = ((ChannelEntry)channels.get(index - selectedDoc.channelOffset)).name;
          newDoc.setCompareChannel(newChannel, ((ChannelEntry)
              channels.get(index - selectedDoc.channelOffset)).id);
        }

        // The selected document becomes current's baseline whenever it is not already; the page
        // pairing below runs only in this case.
        if (current.getBaseline().equals(selection) == false)
        {
          // The user changed baseline document.
          IconFactory base2 = (IconFactory)selection;
          current.setBaseline(base2, false);

          // When both documents have several pages, PageCompareDialog asks how to pair them.
          // baseP1 is current's page number, baseP2 the new baseline's page number, currentP1
          // current's page count and currentP2 the baseline's page count.
          if (current.isMultipage() &&
              (((IconFactory)selection).isMultipage()))
          {
            // Both are multipage. Ask the user to change page.
            int baseP1 = current.getPageNumber();
            int baseP2 = base2.getPageNumber();
            int currentP1 = current.getPageCount();
            int currentP2 = base2.getPageCount();
            PageCompareDialog dlg
                = new PageCompareDialog(session.getFrame().getParentFrame(),
                                        baseP2, currentP1, currentP2);
            dlg.setTitle(Messages.getString("PagelistCompareTitle")
                         + " : " + current.getDocumentName() + " <-> " + base2.getDocumentName());
            dlg.setLocationRelativeTo(getParent());
            dlg.setVisible(true);

            // Cancelling clears the baseline just set, but the method still goes on to reselect
            // the page and return true.
            if (dlg.cancelled)
            {
              // Minimalistic cancel approach.
              current.setBaseline(null, false);
            }
            else
            {
              int selectedPage = dlg.selectedPage;
              int selectedScope = dlg.selectedScope;
              boolean doVisitPageRange = (selectedScope > 0);

              // Scope 2 shifts both start pages down by the smaller of the two minus 1. With
              // selectedPage 4 and baseP1 6 the shift is 3, giving 1 and 3.
              if (selectedScope == 2)
              {
                // Need to adjust the displayed page.
                int diff = (Math.min(selectedPage, baseP1) - 1);
                selectedPage -= diff;
                baseP1 -= diff;
              }

              Vector oldPages
                  = base2.getPageSet().pages;
              if (doVisitPageRange)
              {
                Vector curPages
                    = current.getPageSet().pages;
                // Pairs page baseP1 of current with page selectedPage of the baseline, both
                // 1-based, and steps them together until either document runs out. With current at
                // 5 pages and the baseline at 4, starting from 3 and 1, it pairs (3,1), (4,2) and
                // (5,3), then stops. Entries that are not IconFactory are skipped, but the
                // counters still advance.
                while ((selectedPage <= currentP2) && (baseP1 <= currentP1))
                {
                  // Pair the pages of both documents.
                  if ((curPages.get(baseP1 - 1)
                       instanceof IconFactory) &&
                      (oldPages.get(selectedPage - 1) instanceof IconFactory))
                  {
                    newDoc = ((IconFactory)curPages.get(baseP1 - 1));
                    newDoc.setBaseline((IconFactory)
                             oldPages.get(selectedPage - 1), false);
                  }

                  selectedPage++;
                  baseP1++;
                }
              }
              else if ((selectedPage != baseP2)
                       && (oldPages.get(selectedPage - 1)
                           instanceof IconFactory))
              {
                current.setBaseline(
                  ((IconFactory)oldPages.get(selectedPage - 1)),
                  false);
              }
            }
          }
        }

        session.selectPage(current, false);

        // In diff mode 0, switch to the stored diff mode setting.
        if (session.isSinglePage()
            && (session.getDiffModeValue() == 0))
        {
          session.setDiffMode(session.settings.getInt(21, 3));
        }

        return true;
      }
    }

    return false;
  }


  /** When a new item is selected, show the channels in the list */
  private void onCompareListSelect()
  {
    // Returns at once while populateList rebuilds the lists, so rows selected during a rebuild
    // never reach the session.
    if (updatingLists)
      return;

    try
    {
      // Only useful to react on double-clicks.
      if ((viewFlags & 2) != 0)
      {
        IconFactory selectedDoc = null;
        int index = 0;

        synchronized (compareList)
        {
          if (compareList.getSelectedValue()
                  instanceof IconFactory)
          {
            selectedDoc
                = (IconFactory)compareList.getSelectedValue();
          }

          // Ignore empty selections.
          if (selectedDoc == null)
            return;

          index = compareList.getSelectedIndex();
        }

        if (DebugLog.enabled)
          DebugLog.log("Diff selectionChanged: id=" + selectedDoc + "; index=" + index);

        // First propagate info to session (if applicable)
        boolean diffModified = onDiffSelectionChanged(selectedDoc, index);

        if (diffModified)
        {
          // Flag that the panel is NOT in diffmode any more.
          viewFlags &= 0xfd;

          refreshToolbar();
          panelCallback.attachPanel(this);
        }

        // In diff mode 0, switch to the stored diff mode setting.
        if (session.isSinglePage()
            && (session.getDiffModeValue() == 0))
        {
          session.setDiffMode(session.settings.getInt(21, 3));
        }

        // Outside single-page mode, updateVisibility(0) hides the colour and alignment panels.
        if (! this.session.isSinglePage())
        {
          updateVisibility(0);
        }

        // Warn about colour matching if needed.
        if (diffModified
            && session.isColorMatchingNeeded()
            && session.settings.getBoolean(29, true))
        {
          int response = UiUtil.confirm(session.getFrame(),
                                 Messages.getString("DocumentListWarning"),
                                 Messages.getString("DocumentListTitle"),
                                 JOptionPane.YES_NO_OPTION);
          if (response == JOptionPane.YES_OPTION)
          {
            session.showHelp();
          }
        }
      }
    }

    catch (Throwable ex)
    {
      UiUtil.showError(
          this, Messages.getString("DocumentListSelectionError"), ex);
      ex.printStackTrace();
    }
  }


  /** Show the "compare" view. */
  private void showCompareView()
  {
    // The panel is unregistered and detached before the session switches views. This instance is
    // not registered again afterwards.
    close();
    session.toggleComments();

    session.showComments(true);
  }


  /** Close the panel and hide the "compare" view. */
  private void hideCompareView()
  {
    close();
    session.showComments(false);
  }


  /**
   * CAD counterpart of onDiffSelectionChanged, returning true only when current.canOverlay accepts
   * the row. Unlike the compare case, an index below channelOffset also keeps current's CAD
   * channel, and there is no page pairing dialog.
   */
  public final boolean onCadListSelect(
      Object selection, int index) throws Exception
  {
    if (DebugLog.enabled)
      DebugLog.log("selectionChanged: " + selection + "; index: " + index);

    if (selection instanceof IconFactory)
    {
      IconFactory selectedDoc = (IconFactory)selection;
      IconFactory current = (IconFactory)session.currentPage;
      Vector channels = current.getCadChannels();

      // Resolves the row to a channel. A row of current gives CAD channel index of current. A
      // whole-document row, or one before the document's offset, keeps the current CAD channel.
      // Any other row gives CAD base channel index minus channelOffset.
      String channel1
          = current.equals(selection)
            ? ((ChannelEntry)channels.get(index)).name
            : ((selectedDoc.channelOffset == -1) || (index < selectedDoc.channelOffset))
            ? current.getCadChannel()
            : ((ChannelEntry)selectedDoc.getCadBaseChannels().get(index - selectedDoc.channelOffset)).name;

      if ((current.canOverlay(selectedDoc, channel1)))
      {
        IconFactory newDoc;
        String newChannel;

        // Apply the selected channel.
        if (selection.equals(current))
        {
          newDoc = current;
          newChannel = ((ChannelEntry)channels.get(index)).name;
          newDoc.setCadChannel(newChannel, ((ChannelEntry)
              channels.get(index)).id);
        }
        else if ((selectedDoc.channelOffset != -1) && (index >= selectedDoc.channelOffset))
        {
          channels = selectedDoc.getCadBaseChannels();
          newDoc = current;
          newChannel = ((ChannelEntry)channels.get(index - selectedDoc.channelOffset)).name;
          newDoc.setCadChannel(newChannel, ((ChannelEntry)
              channels.get(index - selectedDoc.channelOffset)).id);
        }

        // The selected document replaces current's CAD document whenever the two differ.
        if (current.getCadDocument().equals(selection) == false)
        {
          // The user changed the CAD document.
          IconFactory base2 = (IconFactory)selection;
          current.setCadDocument(base2);
        }

        this.session.selectPage(current, false);

        return true;
      }
    }

    return false;
  }


  /** When a new item is selected, show the CAD overlayed over the images */
  private void onCadSelectionChanged()
  {
    // Returns at once during a rebuild, for the same reason as onCompareListSelect.
    if (updatingLists)
      return;

    try
    {
      // Only useful to react on double-clicks.
      if ((viewFlags & 4) != 0)
      {
        IconFactory selectedDoc = null;
        int index = 0;

        synchronized (cadList)
        {
          if (cadList.getSelectedValue()
                  instanceof IconFactory)
          {
            selectedDoc
                = (IconFactory)cadList.getSelectedValue();
          }

          // Ignore empty selections.
          if (selectedDoc == null)
            return;

          index = cadList.getSelectedIndex();
        }

        if (DebugLog.enabled)
          DebugLog.log("Cad selectionChanged: id=" + selectedDoc + "; index=" + index);

        // First propagate info to session (if applicable)
        boolean diffModified = onCadListSelect(selectedDoc, index);

        if (diffModified)
        {
          // Flag that the CAD list shows the selection only.
          viewFlags &= 0xfb;

          refreshToolbar();
          panelCallback.attachPanel(this);
        }
      }
    }

    catch (Throwable ex)
    {
      UiUtil.showError(
          this, Messages.getString("DocumentListSelectionError"), ex);
      ex.printStackTrace();
    }
  }

  /** Do nothing. */
  private static void noOp()
  {
  }


  /** Remove the CAD overlay from the current document. */
  private void resetDocument()
  {
    // Closes the CAD overlay, then reselects the page and reattaches the panel. If that fails, the
    // error is reported but the overlay stays closed.
    IconFactory doc = (IconFactory)session.currentPage;

    doc.closeCad();

    try
    {
      session.selectPage(doc, false);

      panelCallback.attachPanel(this);
      return;
    }
    catch (Throwable thr)
    {
      UiUtil.showError(
          this,
          Messages.getString("DocumentListSelectionError"),
          thr);
      thr.printStackTrace();
    }
  }


  /** Flip the 'all/selected' view mode from the 'CAD' list. */
  private void toggleCadView()
  {
    // Flips bit 4 alone: 2 becomes 6, and 6 becomes 2.
    viewFlags ^= 4;

    refreshToolbar();

    panelCallback.attachPanel(this);
  }

  /** Save the CAD document. */
  private void saveCad()
  {
    try
    {
      // The save button is disabled only after saveCurrentPage returns. On an exception it stays
      // enabled, and the error dialog is parented to the session frame.
      this.session.saveCurrentPage();

      this.saveCadButton.setEnabled(false);
    }
    catch (Exception ex)
    {
      UiUtil.showError(session.getFrame(),
          Messages.getString("DocumentListCadSaveError"),
          ex);

      return;
    }
  }


  /** Propagate changes to the listeners.
      Return true if the selected page was changed. */
  private boolean notifySelectionListeners()
      throws Exception
  {
    // Reads the compare list's selected value and index together under its lock, then hands both
    // to every registered IndexedFilter. The |= operator does not short-circuit, so every listener
    // runs even after one returns true. With no listeners the result is false.
    Object selection = null;
    int index = 0;

    synchronized (compareList)
    {
      selection = compareList.getSelectedValue();
      index = compareList.getSelectedIndex();
    }

    boolean modified = false;

    // Notify all selection listeners.
    Enumeration list
        = selectionListeners.elements();

    while (list.hasMoreElements())
    {
      modified |=
          ((IndexedFilter)list.nextElement()).test(
              selection, index);
    }

    return modified;
  }


  /** Add a selection listener */
  public final void addSelectionListener(
      IndexedFilter listener)
  {
    // Vector.add appends without checking, so a listener added twice is called twice per
    // notification.
    selectionListeners.add(listener);
  }


  /**
   * These widgets are created by initComponents and are all null until it runs; the repaint filter
   * and the session listener read the list fields directly.
   */
  private javax.swing.JButton cadInfoButton;
  private javax.swing.JPanel cadButtonsBox;
  private javax.swing.JPanel footerPanel;
  private javax.swing.JButton floatDockButton;
  private javax.swing.JButton saveCadButton;
  private javax.swing.JButton closePanelButton;
  private javax.swing.JButton channelSettingsButton;
  private javax.swing.JPanel diffBarPanel;
  private javax.swing.JButton closeDiffButton;
  private javax.swing.JPanel headerPanel;
  private javax.swing.JButton diffSubButton;
  private javax.swing.JButton showCadToggle;
  private javax.swing.JButton showSelectedToggle;
  private javax.swing.JScrollPane diffScroll;
  private javax.swing.JButton showBothToggle;
  private javax.swing.JComboBox alignmentCombo;
  private javax.swing.JPanel compareToolbar;
  private javax.swing.JLabel cadLabel;
  private javax.swing.JLabel currentLabel;
  private javax.swing.JLabel diffLabel;
  private javax.swing.JList cadList;
  private javax.swing.JList diffList;
  private javax.swing.JList compareList;
  private javax.swing.JPanel compareSpacer;
  private javax.swing.JPanel diffToolbar;
  private javax.swing.JPanel diffButtonRow;
  private javax.swing.JPanel compareButtonRow;
  private javax.swing.JPanel settingsRow;
  private javax.swing.JPanel alignmentComboPanel;
  private javax.swing.JPanel headerCenter;
  private javax.swing.JPanel cadButtonRow;
  private javax.swing.JPanel cadBarPanel;
  private javax.swing.JPanel diffAddPanel;
  private javax.swing.JPanel cadBox;
  private javax.swing.JPanel alignmentBox;
  private javax.swing.JPanel saveCloseSpacer;
  private javax.swing.JPanel alignmentRow;
  private javax.swing.JButton diffAddButton;
  private javax.swing.JScrollPane cadScroll;
  private javax.swing.JPanel titleBarFooter;
  private javax.swing.JPanel cadSpacerRight;
  private javax.swing.JScrollPane compareScroll;
  private javax.swing.JPanel titleBar;
  private javax.swing.JPanel alignmentPanel;
  private javax.swing.JPanel contentPanel;
  private javax.swing.JPanel compareSpacerLeft;
  private javax.swing.JPanel cadToolbar;
  private javax.swing.JPanel cadBarSpacer;
  private javax.swing.JPanel diffSubPanel;
  private javax.swing.JPanel cadSection;
  private javax.swing.JPanel alignmentSection;
  private javax.swing.JPanel footerWestPanel;
  private javax.swing.JPanel footerEastPanel;
  private javax.swing.JPanel topPanel;
  private javax.swing.JButton closeCurrentButton;



  /**
   * Renderer for the entries of the document lists.
   */
  final class DocumentListCellRenderer
      extends JLabel
      implements ListCellRenderer
  {
    /**
     * The owning list's flag (1, 2 or 4), which picks the labelling rules below; only 2 and 4 have
     * special cases for the current page.
     */
    int renderMode = 0;

    public DocumentListCellRenderer(int mode)
    {
      this.renderMode = mode;
      // A JLabel is transparent by default, so making it opaque lets the per-row selection
      // background actually paint. The 2-pixel top and bottom borders plus a 50-pixel icon fill
      // the 54-pixel fixed cell height.
      this.setOpaque(true);
      this.setHorizontalAlignment(SwingConstants.LEFT);
      this.setVerticalAlignment(SwingConstants.CENTER);
      this.setBorder(
          BorderFactory.createEmptyBorder(2, 2, 2, 0));
    }

    /**
     * Reuses this single label for every row. Its colours follow the list's selection colours, and
     * the text, tooltip and icon are rebuilt from the row's value, its index and the session's
     * current page. A null value returns null without touching the label.
     */
    public final Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus)
    {
      Component ret = null;

      if (value != null)
      {
        // Assign a background color.
        if (isSelected)
        {
          this.setBackground(list.getSelectionBackground());
          this.setForeground(list.getSelectionForeground());
        }
        else
        {
          this.setBackground(list.getBackground());
          this.setForeground(list.getForeground());
        }

        // These starting values remain if no branch sets them or if an exception is thrown part
        // way through.
        String label = "<html><i>Undefined</i></html>";
        Icon icon = null;
        IconFactory objectDoc = null;

        try
        {
          if (value instanceof IconFactory)
          {
            objectDoc
                = (IconFactory)value;

            // Is the current entry the currently selected document?
            if (objectDoc.equals(session.currentPage))
            {
              // In the compare list, current fills rows 0 to n-1, one per channel. Unselected, row
              // 0 offers to turn comparison off. Selected, it says comparison is off unless
              // current has a baseline, in which case it shows current's version.
              if (this.renderMode == 2)
              {
                if (index == 0)
                {
                  if (! isSelected)
                  {
                    label = "<html><b>"
                            + TextNode.escape(Messages.getString("DocumentListCompareTurnOff"))
                            + "</b></html>";
                    icon = owner().currentIcon;
                  }
                  else
                  {
                    if (objectDoc.hasBaseline() == false)
                    {
                      label = "<html><b>"
                              + TextNode.escape
                              (Messages.getString("DocumentListCompareOff"))
                              + "</b></html>";
                      icon = owner().currentIcon;
                    }
                    else
                    {
                      label = "<html><nobr><b>"
                              + TextNode.escape(Messages.getString("DocumentListCurrent"))
                              + "</b>" + "</nobr><br><nobr><b>" + Messages.getString("WCVersion") + "</b> "
                              + TextNode.escape(objectDoc.getCurrentVersion())
                              + "</nobr></html>";
                      icon = owner().session.session.getIcon(
                          objectDoc.getImage(),
                          objectDoc, owner().cellRepaintListener);
                    }
                  }
                }
                else
                {
                  // The other rows of current show channel index of current, using the channel's
                  // own image as the icon.
                  ChannelEntry version;
                  version = (ChannelEntry)(objectDoc.getChannels().get(index));

                  label = "<html><nobr><b>"
                          + TextNode.escape(Messages.getString("DocumentListCompareCurrent"))
                          + "</b>" + "</nobr><br><nobr><b>" + Messages.getString("WCVersion") + "</b> "
                          + TextNode.escape(version.toString()) + "</nobr></html>";
                  icon = owner().session.session.getIcon(
                      version.image,
                      objectDoc, owner().cellRepaintListener);
                }
              }
              else if (this.renderMode == 4)
              {
                // Overlayed CAD on top of images
                if (index == 0)
                {
                  if (! isSelected)
                  {
                    label = "<html><b>"
                            + TextNode.escape(Messages.getString("DocumentListCadOverlayTurnOff"))
                            + "</b></html>";
                    icon = owner().overlayIcon;
                  }
                  else
                  {
                    if (objectDoc.getCadImage(true) == null)
                    {
                      label = "<html><b>"
                              + TextNode.escape
                              (Messages.getString("DocumentListCadOverlayOff"))
                              + "</b></html>";
                      icon = owner().overlayIcon;
                    }
                    else
                    {
                      label = "<html><b>"
                              + Messages.getString("WCDocument")
                              + "</b> "
                              + TextNode.escape(
                                  (objectDoc.getCadName() != null)
                                  ? objectDoc.getCadName()
                                  : "CAD name not defined")
                              + "</nobr></html>";
                      icon = owner().session.session.getIcon(objectDoc.getCadImage(true), objectDoc,
                                                       owner().cellRepaintListener);
                      // A null result or the bothIcon placeholder is replaced by cadIcon, so this
                      // row shows cadIcon rather than bothIcon.
                      if ((icon == null) || (icon == owner().bothIcon))
                        icon = owner().cadIcon;
                    }
                  }
                }
                else
                {
                  label = "<html><nobr><b>"
                          + Messages.getString("WCProject")
                          + "</b> "
                          + TextNode.escape(objectDoc.getProjectName())
                          + "</nobr><br><nobr><b>"
                          + Messages.getString("WCDocument")
                          + "</b> "
                          + TextNode.escape(objectDoc.getDocumentName())
                          + "</nobr><br><nobr><b>"
                          + Messages.getString("WCVersion")
                          + "</b> "
                          + TextNode.escape(objectDoc.getVersion())
                          + "</nobr></html>";

                  icon = owner().session.session.getIcon(
                      ((objectDoc.getPreviewImage() != null)
                        ? objectDoc.getPreviewImage()
                        : objectDoc.getCadImage(true)),
                      objectDoc, owner().cellRepaintListener);

                  if ((icon == null) || (icon == owner().bothIcon))
                    icon = owner().cadIcon;
                }
              }
              else
              {
                // Plain document entry
                label = "<html><nobr><b>"
                        + Messages.getString("WCProject")
                        + "</b> "
                        + TextNode.escape(objectDoc.getProjectName())
                        + "</nobr><br><nobr><b>"
                        + Messages.getString("WCDocument")
                        + "</b> "
                        + TextNode.escape(objectDoc.getDocumentName())
                        + "</nobr><br><nobr><b>"
                        + Messages.getString("WCVersion")
                        + "</b> "
                        + TextNode.escape(objectDoc.getVersion())
                        + "</nobr></html>";

                icon = owner().session.session.getIcon(
                    ((objectDoc.getPreviewImage() != null)
                      ? objectDoc.getPreviewImage()
                      : objectDoc.getCadImage(true)),
                    objectDoc, owner().cellRepaintListener);

                if ((icon == null) || (icon == owner().bothIcon))
                  icon = owner().cadIcon;
              }
            }
            else if (
                (objectDoc.equals(
                    ((IconFactory)session.currentPage).getBaseline()))
                && (this.renderMode == 2))
            {
              // Selected objectDoc is the comparison doc.
              ChannelEntry version;
              if (isSelected)
              {
                version = ((IconFactory)session.currentPage).getSelectedBaseChannel();
              }
              else
              {
                version
                    = (ChannelEntry)(objectDoc.getBaseChannels().get(index - objectDoc.channelOffset));
              }

              label
                  = "<html><nobr><b>"
                    + Messages.getString("WCProject")
                    + "</b> "
                    + TextNode.escape(objectDoc.getProjectName())
                    + "</nobr><br><nobr><b>"
                    + Messages.getString("WCDocument")
                    + "</b> "
                    + TextNode.escape(objectDoc.getDocumentName())
                    + "</nobr><br><nobr><b>"
                    + Messages.getString("WCVersion")
                    + "</b> "
                    + TextNode.escape(version.toString())
                    + "</nobr></html>";
              icon
                  = owner().session.session.getIcon(
                      version.image,
                      objectDoc, owner().cellRepaintListener);
            }
            else if (
                (objectDoc.equals(
                    ((IconFactory)session.currentPage).getCadDocument()))
                && (this.renderMode == 4))
            {
              // Selected objectDoc is a CAD document (overlayed)
              ChannelEntry version;
              if (isSelected)
              {
                version = ((IconFactory)session.currentPage).getSelectedCadChannel();
              }
              else if ((objectDoc.channelOffset != -1) && (index >= objectDoc.channelOffset))
              {
                version
                    = (ChannelEntry)(objectDoc.getCadBaseChannels().get(index - objectDoc.channelOffset));
              }
              else
              {
                version = ((IconFactory)session.currentPage).getSelectedCadChannel();
              }

              label
                  = "<html><nobr><b>"
                    + Messages.getString("WCProject")
                    + "</b> "
                    + TextNode.escape(objectDoc.getProjectName())
                    + "</nobr><br><nobr><b>"
                    + Messages.getString("WCDocument")
                    + "</b> "
                    + TextNode.escape(objectDoc.getDocumentName())
                    + "</nobr><br><nobr><b>"
                    + Messages.getString("WCVersion")
                    + "</b> "
                    + TextNode.escape((version == null)
                                      ? "No version available?!"
                                      : version.toString())
                    + "</nobr></html>";

              icon = owner().session.session.getIcon(
                  objectDoc.getThumbnail(),
                  objectDoc, owner().cellRepaintListener);

              if ((icon == null) || (icon == owner().bothIcon))
                icon = owner().cadIcon;
            }
            else
            {
              // Any other document gets a two-line project and document label with its preview
              // image, or else its thumbnail, as the icon. cadIcon replaces a null icon, or
              // bothIcon when there is no preview image.
              label
                  = "<html><nobr><b>"
                    + Messages.getString("WCProject")
                    + "</b> "
                    + TextNode.escape(objectDoc.getProjectName())
                    + "</nobr><br><nobr><b>"
                    + Messages.getString("WCDocument")
                    + "</b> "
                    + TextNode.escape(objectDoc.getDocumentName())
                    + "</nobr></html>";

              icon = owner().session.session.getIcon(
                  ((objectDoc.getPreviewImage() != null)
                    ? objectDoc.getPreviewImage() : objectDoc.getThumbnail()),
                  objectDoc,
                  owner().cellRepaintListener);

              if (((icon == null))
                  || ((objectDoc.getPreviewImage() == null)
                      && (icon == owner().bothIcon)))
              {
                icon = owner().cadIcon;
              }
            }
          }
          else if (value instanceof Page)
          {
            // Page values get a bold label passed through TextNode.escape; any other value falls
            // back to its plain toString without HTML.
            Page page = (Page)value;
            label = "<html><b>" + TextNode.escape(page.toString()) + "</b></html>";
          }
          else
          {
            label = value.toString();
          }

        }
        catch (Exception ex)
        {
          // An exception from the document getters is printed, and rendering continues with
          // whatever label and icon were set so far, so one failing getter does not stop the row
          // from being drawn.
          ex.printStackTrace();
        }

        // Fall back to the default icon.
        if (icon == null)
          icon = owner().bothIcon;

        ret = this;
        // The HTML label doubles as the tooltip, and the list's font is applied on each call so
        // the shared label follows it.
        this.setText(label);
        this.setToolTipText(label);
        this.setIcon(icon);
        this.setFont(list.getFont());
      }

      return ret;
    }

    /** Outer class accessor */
    private DocumentListPanel owner()
    {
      // Gives the inner renderer access to the outer panel's icons, icon cache and repaint filter.
      return DocumentListPanel.this;
    }

  } // DocumentListCellRendererEnd

}
