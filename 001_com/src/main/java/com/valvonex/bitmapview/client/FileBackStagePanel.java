/*
 * Builds the toolbar panel for a file-backed document view and keeps it in step with the current
 * page and the controller's settings. The constructor lays out a top toolbar and a bottom diff
 * toolbar, wires button, combo, mouse and settings listeners, and ends with a first call to
 * updateView. Opening a file goes from chooseFiles through openFile into the controller;
 * updateView then rebuilds the version combos and calls refreshView2, which sets visibility, bold
 * text and toggle states from the page and the settings. The two combo-active flags are shared by
 * updateView and the combo handlers, so refilling a combo is not taken as a user's choice. A
 * right-click menu shows several numbered options and writes the chosen value back through
 * menuListener.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Toolbar for a document frame whose pages come from files. The page field, the shared buttons,
 * the panels and the chooser are inherited from DocumentFrame; this class adds the version combos,
 * several buttons and the handlers that drive them.
 */
public final class FileBackStagePanel extends DocumentFrame {
   JComboBox fileVersionCombo = new JComboBox();
   JComboBox diffVersionCombo = new JComboBox();
   /**
    * While false, onFileVersionChanged ignores combo events. updateView lowers this flag while it
    * refills the combo, so the items added and selected there are not handled as user picks.
    */
   boolean fileComboActive = true;
   /**
    * Guards onDiffVersionChanged in the same way during a rebuild of the diff combo.
    */
   boolean diffComboActive = true;
   JToggleButton collToggle = new JToggleButton();
   JToggleButton annotationsToggle = new JToggleButton();
   JButton infoButton = new JButton();
   JButton closeButton2 = new JButton();
   JButton updateAlignmentButton = new JButton();
   JPanel fileVersionPanel = new JPanel();
   JPanel diffVersionPanel = new JPanel();
   JPanel annotationsPanel = new JPanel();
   /**
    * Shared by every item of the right-click menu built in showPagelistMenu; it tells the items
    * apart by their numeric action command.
    */
   ActionListener menuListener = null;
   /**
    * The extra choosable filter; openFile compares the chooser's active filter with it by
    * identity.
    */
   ViewFolderFilter backStageFilter;

   @Override
   protected final void initFileFilters() {
      this.backStageFilter = new ViewFolderFilter();
      this.backStageFilter.setDescription(Messages.get("FileBackStage"));
      // The current filter is captured before the add, so choice 0 below can put it back.
      FileFilter fileFilter = this.fileChooser.getFileFilter();
      this.fileChooser.addChoosableFileFilter(this.backStageFilter);
      int choice;
      JFileChooser chooser;
      FileFilter filter;
      // Option 7 holds the filter last used, as written by openFile: 0 restores the captured
      // filter, 1 selects the back-stage filter, and any other value returns and leaves the
      // chooser as the add left it.
      if ((choice = this.controller.settings.getOption(7, 0)) == 0) {
         chooser = this.fileChooser;
         filter = fileFilter;
      } else {
         if (choice != 1) {
            return;
         }

         chooser = this.fileChooser;
         filter = this.backStageFilter;
      }

      chooser.setFileFilter(filter);
   }

   public FileBackStagePanel(ImageViewController controller, ChannelModel model, Frame frame, boolean spread) {
      super(controller, model, frame, spread);
      // Both version combos are pinned to 40 by 23 pixels, so a long version name cannot widen the
      // toolbar.
      this.fileVersionCombo.setMinimumSize(new Dimension(40, 23));
      this.fileVersionCombo.setPreferredSize(new Dimension(40, 23));
      this.fileVersionCombo.setMaximumSize(new Dimension(40, 23));
      this.fileVersionCombo.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.onFileVersionChanged();
         }
      });
      // Files dropped on the combo are delivered to this panel, which is passed as the drop
      // listener.
      this.fileVersionCombo.setDropTarget(new DropTarget(this.fileVersionCombo, this));
      this.fileVersionCombo.setToolTipText(Messages.get("FileVersionSelectTT"));
      this.fileVersionCombo.setRenderer(new DefaultListCellRenderer() {
         @Override
         public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            FileVersionItem item = (FileVersionItem)value;
            this.setText(item.displayName);
            if (item.pathTip != null) {
               this.setToolTipText(item.pathTip);
            } else if (item.fallbackTip != null) {
               this.setToolTipText(item.fallbackTip);
            }

            return this;
         }
      });
      // The annotations toggle applies its own selected state to the boxes through
      // restoreSelection.
      ViewSettingsButtons.styleButton(this.annotationsToggle, this, "PanelAnnotations20.png", null, "DocumentAnnotationTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.restoreSelection();
         }
      }, null, null);
      ViewSettingsButtons.styleButton(this.infoButton, this, "Info20.gif", null, "FileInfoTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.showInfo(event);
         }
      }, null, null);
      ViewSettingsButtons.styleButton(this.closeButton2, this, "close20.gif", null, "FileCloseDiffTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.closeDiff();
         }
      }, null, null);
      ViewSettingsButtons.styleButton(this.updateAlignmentButton, this, "Update20.gif", "Update20Disabled.gif", "FileUpdateAlignmentTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.updateAlignment();
         }
      }, null, null);
      ViewSettingsButtons.styleButton(this.collToggle, this, "handshake20.gif", null, "CollTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.onCollToggled();
         }
      }, null, null);
      this.diffVersionCombo.setMaximumSize(new Dimension(40, 23));
      this.diffVersionCombo.setPreferredSize(new Dimension(40, 23));
      this.diffVersionCombo.setMinimumSize(new Dimension(40, 23));
      this.diffVersionCombo.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FileBackStagePanel.this.onDiffVersionChanged();
         }
      });
      // Unlike the file combo's drop target, this one is also kept in diffDropTarget.
      this.diffVersionCombo.setDropTarget(this.diffDropTarget = new DropTarget(this.diffVersionCombo, this));
      this.diffVersionCombo.setToolTipText(Messages.get("DiffVersionSelectTT"));
      this.diffVersionCombo.setRenderer(new DefaultListCellRenderer() {
         @Override
         public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            FileVersionItem item = (FileVersionItem)value;
            this.setText(item.displayName);
            if (item.pathTip != null) {
               this.setToolTipText(item.pathTip);
            } else if (item.fallbackTip != null) {
               this.setToolTipText(item.fallbackTip);
            }

            return this;
         }
      });
      // Axis 0 is BoxLayout.X_AXIS, so every panel built here lays out its children from left to
      // right.
      this.topPanel.setLayout(new BoxLayout(this.topPanel, 0));
      this.topPanel.add(this.openButton);
      this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      this.fileVersionPanel.setLayout(new BoxLayout(this.fileVersionPanel, 0));
      this.fileVersionPanel.add(ViewSettingsButtons.createVerticalGap());
      this.fileVersionPanel.add(this.fileVersionCombo);
      // Spread mode shows the page combo and the navigator; single mode shows the plain page
      // field. updateView follows the same split.
      if (spread) {
         this.topPanel.add(this.pageCombo);
         this.topPanel.add(this.fileVersionPanel);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
         this.topPanel.add(this.navigator);
      } else {
         this.topPanel.add(this.pageField);
         this.topPanel.add(this.fileVersionPanel);
      }

      this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      this.topPanel.add(this.readerSpreadButton);
      this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      this.topPanel.add(this.pagelistPanel);
      // The both-views toggle is added only in dual view, and refreshView2 updates it only in that
      // case.
      if (this.dualView) {
         this.pagelistPanel.add(ViewSettingsButtons.createVerticalGap());
         this.pagelistPanel.add(this.viewBothToggle);
         this.pagelistPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      this.contentPanel.setLayout(new BoxLayout(this.contentPanel, 0));
      this.contentPanel.add(this.distortionButton);
      this.contentPanel.add(ViewSettingsButtons.createVerticalGap());
      this.topPanel.add(this.contentPanel);
      // The tools button needs both background settings to be true.
      if (controller.settings.whiteBackgroundColor && controller.settings.stampBackgroundColor) {
         this.topPanel.add(this.toolbarButton);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      if (controller.settings.splitCount) {
         this.topPanel.add(this.readerSpreadEnabled);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      // The annotations and info controls exist only outside client mode; the annotations panel
      // also needs the pageIndex setting.
      if (!controller.isClientMode()) {
         if (controller.settings.pageIndex) {
            this.annotationsPanel.setAlignmentX(1.0F);
            this.annotationsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            this.annotationsPanel.setLayout(new BoxLayout(this.annotationsPanel, 0));
            this.annotationsPanel.add(this.annotationsToggle);
            this.annotationsPanel.add(ViewSettingsButtons.createVerticalGap());
            this.topPanel.add(this.annotationsPanel);
         }

         this.topPanel.add(this.infoButton);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      if (showZoom) {
         this.topPanel.add(this.zoomButton);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      if (showRotate) {
         this.topPanel.add(this.rotateButton);
         this.topPanel.add(ViewSettingsButtons.createVerticalGap());
      }

      this.topPanel.add(this.separator);
      // The bottom panel holds the diff controls; refreshView2 shows it only when the page reports
      // isSeparated.
      this.bottomPanel.setLayout(new BoxLayout(this.bottomPanel, 0));
      this.bottomPanel.add(this.openDiffButton);
      this.bottomPanel.add(ViewSettingsButtons.createVerticalGap());
      this.bottomPanel.add(this.infoLabel);
      this.diffVersionPanel.setLayout(new BoxLayout(this.diffVersionPanel, 0));
      this.diffVersionPanel.add(ViewSettingsButtons.createVerticalGap());
      this.diffVersionPanel.add(this.diffVersionCombo);
      this.bottomPanel.add(this.diffVersionPanel);
      this.diffToolsPanel = new DiffToolsPanel(controller, null, false);
      this.bottomPanel.add(ViewSettingsButtons.createVerticalGap());
      this.bottomPanel.add(this.diffToolsPanel);
      this.modeControl = new ModeControl(controller, this.page, model, false);
      this.bottomPanel.add(ViewSettingsButtons.createVerticalGap());
      this.bottomPanel.add(this.modeControl);
      this.bottomPanel.add(ViewSettingsButtons.createVerticalGap());
      this.bottomPanel.add(this.updateAlignmentButton);
      this.bottomPanel.add(ViewSettingsButtons.createVerticalGap());
      this.bottomPanel.add(this.closeButton2);
      this.addMouseListener(new MouseAdapter() {
         private Date date;
         private boolean metaDown = false;

         @Override
         public final void mousePressed(MouseEvent event) {
            this.date = new Date();
            this.metaDown = event.isMetaDown();
         }

         @Override
         public final void mouseReleased(MouseEvent event) {
            this.date = new Date();
            // The OR keeps a meta press whose release has no meta, so meta on either event opens
            // the menu; the popup trigger is checked on release only.
            this.metaDown |= event.isMetaDown();
            int i;
            if ((i = !event.isPopupTrigger() && !this.metaDown ? 0 : 1) != 0) {
               FileBackStagePanel.this.showPagelistMenu(event);
            }

         }
      });
      // Commands 0-2 set ink merging, 4-6 anti-aliasing, 8-10 the pilot server choice
      this.menuListener = new ActionListener() {
         // The command string is parsed as an integer and each group is shifted to 0..2. The first
         // two groups store that value minus one: for example, command 5 becomes 1 and writes 0 to
         // option 64.
         public final void actionPerformed(ActionEvent event) {
            String actionCommand = ((JMenuItem)event.getSource()).getActionCommand();
            int intValue;
            if ((intValue = (new Integer(actionCommand)).intValue()) >= 0 && intValue <= 2) {
               try {
                  FileBackStagePanel.this.controller.settings.setOption(62, intValue - 1);
                  return;
               } catch (Throwable e) {
                  Dialogs.showError(FileBackStagePanel.this, Messages.get("MergeSimilarInksError"), e);
                  return;
               }
            } else if (intValue >= 4 && intValue <= 6) {
               intValue -= 4;

               try {
                  FileBackStagePanel.this.controller.settings.setOption(64, intValue - 1);
                  return;
               } catch (Throwable e) {
                  Dialogs.showError(FileBackStagePanel.this, Messages.get("AntiAliasingError"), e);
                  return;
               }
            } else {
               if (intValue >= 8 && intValue <= 10) {
                  intValue -= 8;

                  try {
                     PilotServer server = (PilotServer)FileBackStagePanel.this.controller.server;
                     String host;
                     // Choice 0 resets the server and stores 0 without connecting. Choices 1 and 2
                     // are stored, with the host in string option 67, only when
                     // connectWithProxyFallback reports success, so a failed connect leaves the
                     // settings unchanged.
                     if (intValue == 0) {
                        server.resetServer();
                        FileBackStagePanel.this.controller.settings.setOption(66, intValue);
                     } else if (MainApplet.connectWithProxyFallback(FileBackStagePanel.this.controller.getFrame().protocol, true, true)) {
                        host = FileBackStagePanel.this.controller.getFrame().protocol.host;
                        server.setHost(host);
                        FileBackStagePanel.this.controller.settings.setOption(66, intValue);
                        FileBackStagePanel.this.controller.settings.setString(67, host);
                     }
                  } catch (Throwable e) {
                     Dialogs.showError(FileBackStagePanel.this, Messages.get("PilotSelectServerError"), e);
                  }
               }

            }
         }
      };
      if (controller != null) {
         controller.addListener(new ViewSettingsListener() {
            @Override
            public final void onCollaborationChanged(boolean value) throws Exception {
               // The tooltip and the selection follow the controller's collaboration state, so the
               // toggle also reflects changes made elsewhere.
               FileBackStagePanel.this.collToggle.setToolTipText(Messages.get(value ? "CollTT2" : "CollTT"));
               FileBackStagePanel.this.collToggle.setSelected(value);
            }

            @Override
            public final void onStateChanged(boolean value) throws Exception {
               // Only a false state triggers a refresh.
               if (!value) {
                  FileBackStagePanel.this.refreshView2();
               }

            }
         });
         // Any change to option 32 refreshes the toolbar toggles, which read that flag.
         controller.settings.addCallback(32, new ResultCallback() {
            public final void accept(Object value) {
               FileBackStagePanel.this.refreshToolbarState();
            }
         });
      }

      // First fill without selecting the page in the controller; refreshView later passes true.
      this.updateView(false, null);
   }

   @Override
   protected final void refreshView() {
      this.updateView(true, null);
   }

   /**
    * Pushes the current page to the controller, shows its name, rebuilds both version combos when
    * they have more than one entry, and ends with refreshView2. spread goes straight to
    * setCurrentPage, and select also makes the controller select the page. On any failure it shows
    * the error and falls back to a blank page state.
    */
   private void updateView(boolean select, Boolean spread) {
      try {
         this.controller.setCurrentPage(this.page, spread);
         if (select) {
            this.controller.selectPage(this.page, false);
         }

         if (this.spreadMode) {
            this.pageCombo.setSelectedItem(this.page);
            this.pageCombo.setToolTipText(this.page.getTooltip());
            this.pageCombo.setEnabled(true);
            this.navigator.refresh();
         } else {
            this.pageField.setText(this.page.getDisplayName());
            this.pageField.setToolTipText(this.page.getTooltip());
         }

         int i;
         // The combo is refilled only when there are two or more versions. With one or none it
         // keeps its old items, and refreshView2 hides its panel.
         if ((i = this.page.getPageMap() != null && this.page.getPageMap().size() > 1 ? 1 : 0) != 0) {
            // removeAllItems and the first addItem fire action events; with the flag down,
            // onFileVersionChanged ignores them.
            this.fileComboActive = false;
            this.fileVersionCombo.removeAllItems();
            Set set = this.page.getPageMap().keySet();
            Vector vector;
            // The keys are copied into a Vector and sorted in reverse natural order, so the combo
            // lists versions from the greatest key down.
            Collections.sort(vector = new Vector(set), Collections.reverseOrder());
            Iterator iterator = vector.iterator();

            while(iterator.hasNext()) {
               this.fileVersionCombo.addItem(this.page.getPageMap().get(iterator.next()));
            }

            this.fileComboActive = true;
            // This selection fires with the flag raised; the handler changes the page only when
            // the selected displayName differs from page.getKey().
            this.fileVersionCombo.setSelectedItem(this.page.getPageMap().get(this.page.getKey()));
         }

         this.infoLabel.setText(this.page.getSummary());
         this.infoLabel.setToolTipText(this.page.getSummaryTooltip());
         // Same rebuild for the diff versions, with diffComboActive guarding onDiffVersionChanged.
         if ((i = this.page.getDiffPageMap() != null && this.page.getDiffPageMap().size() > 1 ? 1 : 0) != 0) {
            this.diffComboActive = false;
            this.diffVersionCombo.removeAllItems();
            Set set = this.page.getDiffPageMap().keySet();
            Vector vector;
            Collections.sort(vector = new Vector(set), Collections.reverseOrder());
            Iterator iterator = vector.iterator();

            while(iterator.hasNext()) {
               this.diffVersionCombo.addItem(this.page.getDiffPageMap().get(iterator.next()));
            }

            this.diffComboActive = true;
            this.diffVersionCombo.setSelectedItem(this.page.getDiffPageMap().get(this.page.getDiffKey()));
         }

         this.refreshView2();
         return;
      } catch (Throwable e) {
         // Fallback: use the first page in the controller's list if there is one. A loaded page is
         // replaced by a fresh one built from pageDefaults, and an unloaded one just drops its
         // file.
         Dialogs.showError(this, Messages.format("FileOpenError", new Object[]{this.page.getDisplayName()}), e);
         if (this.controller.pages.size() > 0) {
            this.page = (Page)this.controller.pages.get(0);
         }

         if (this.page.isLoaded()) {
            this.page = new Page(this.controller.settings.pageDefaults);
         } else {
            this.page.setFile(null);
         }

         // A failed selection is ignored here, so the fields below are still cleared.
         try {
            this.controller.selectPage(this.page, false);
         } catch (Throwable ignored) {
         }

         if (this.spreadMode) {
            this.pageCombo.setSelectedItem(this.page);
            this.pageCombo.setToolTipText("");
            this.pageCombo.setEnabled(true);
            this.navigator.refresh();
         } else {
            this.pageField.setText("");
            this.pageField.setToolTipText("");
         }

         this.infoLabel.setText("");
         this.infoLabel.setToolTipText("");
         this.refreshView2();
      }
   }

   @Override
   protected final void openFile(File file, boolean openDiff, Boolean spread) {
      // The parent folder is stored first, so it is kept even when the verification below rejects
      // the file.
      this.controller.settings.setLastDirectory(file.getParent());
      URI[] uris;
      if (this.controller.isLocalPage()) {
         // Local pages go through the pilot verifier; a null or empty result returns without
         // opening anything.
         if ((uris = ScopePilotViewer.pilot.VerifyForViewing(new URI[]{toUri(file)}, ScopePilotViewer.pilot.CreateDefaultErrorReporter(this.ownerFrame))) == null || uris.length == 0) {
            return;
         }
      } else {
         // Otherwise the filter in use is saved to option 7 for initFileFilters: 1 for the
         // back-stage filter, 0 for any other.
         this.controller.settings.setOption(7, this.fileChooser.getFileFilter() == this.backStageFilter ? 1 : 0);
      }

      try {
         // The controller returns the page to show. On a FormattedException, page keeps its old
         // value and the error is shown with an empty message.
         this.page = this.controller.openFile(file, openDiff, this.page, true, spread);
      } catch (FormattedException e) {
         Dialogs.showError(this, "", e);
      }

   }

   @Override
   protected final void afterFileOpened(File file, boolean openDiff) {
   }

   @Override
   public final void openFiles(File[] files, Boolean spread) {
      // Each file is opened in turn. Earlier files only become current in the controller, and only
      // the last one triggers the full updateView with selection; an empty array opens and
      // refreshes nothing.
      for(int i = 0; i < files.length; ++i) {
         this.openFile(files[i], false, spread);
         if (i == files.length - 1) {
            this.updateView(true, spread);
         } else {
            this.controller.setCurrentPage(this.page);
         }
      }

   }

   private void refreshToolbarState() {
      // Flag 32 drives toolbarToggle. Flag 49, which defaults to whiteBackgroundColor, drives
      // toolbarButton and its show or hide tooltip.
      this.toolbarToggle.setSelected(this.controller.settings.getFlag(32, false));
      boolean toolsVisible = this.controller.settings.getFlag(49, this.controller.settings.whiteBackgroundColor);
      this.annotationsToggle.setSelected(this.controller.isSomethingShown());
      this.toolbarButton.setSelected(toolsVisible);
      this.toolbarButton.setToolTipText(Messages.get(toolsVisible ? "ToolsPanelHide" : "ToolsPanelShow"));
   }

   @Override
   protected final void refreshView2() {
      boolean loaded;
      // Controls tied to the page content are enabled only when the page is loaded.
      this.infoLabel.setEnabled(loaded = this.page.isLoaded());
      this.readerSpreadEnabled.setEnabled(loaded);
      // The version panels are visible only with two or more versions, the same rule updateView
      // uses for rebuilding.
      boolean visible = this.page.getPageMap() != null && this.page.getPageMap().size() > 1;
      this.fileVersionPanel.setVisible(visible);
      this.bottomPanel.setVisible(this.page.isSeparated());
      this.contentPanel.setVisible(loaded && this.page.isMarkable());
      this.distortionButton.setSelected(this.page.isFlagged() || this.page.isEdited());
      this.refreshPanels();
      this.readerSpreadEnabled.setSelected(this.page.isSeparated());
      boolean rotated = this.page.isRotated();
      visible = this.page.getDiffPageMap() != null && this.page.getDiffPageMap().size() > 1;
      this.diffVersionPanel.setVisible(visible);
      JTextField field;
      String s;
      // Bold HTML marks a rotated page. The name is bold unless CodeChecks.isOneOrEleven holds for
      // the diff mode, and the summary is bold only when isSevenOrEight or isOneOrEleven holds.
      if (rotated && !CodeChecks.isOneOrEleven(this.controller.getDiffModeValue())) {
         field = this.pageField;
         s = "<html><b>" + this.page.getDisplayName() + "</b></html>";
      } else {
         field = this.pageField;
         s = this.page.getDisplayName();
      }

      field.setText(s);
      JLabel label;
      String s1;
      if (rotated && (CodeChecks.isSevenOrEight(this.controller.getDiffModeValue()) || CodeChecks.isOneOrEleven(this.controller.getDiffModeValue()))) {
         label = this.infoLabel;
         s1 = "<html><b>" + this.page.getSummary() + "</b></html>";
      } else {
         label = this.infoLabel;
         s1 = this.page.getSummary();
      }

      label.setText(s1);
      if (this.dualView) {
         // Diff mode 9 selects the both-views toggle.
         this.viewBothToggle.setSelected(this.controller.getDiffModeValue() == 9);
      }

      // These are the same conditions under which updateAlignmentAll can act.
      this.updateAlignmentButton.setEnabled(this.page.isMultiPage() && this.page.isRotated() && this.page.hasPrintResult());
      // The pagelist panel is shown only when the controller has marked pages and the current page
      // is marked. Work happens only when that result differs from the present visibility, so
      // repeated refreshes leave the tags alone.
      visible = this.pagelistPanel.isVisible();
      boolean shown = this.controller.hasMarkedPages() && this.controller.isCurrentPageMarked();
      if (visible != shown) {
         this.pagelistPanel.setVisible(shown);
         // When the panel is shown, the tags follow flag 32 and the toggle is restored from it.
         // When it is hidden, the tags are turned off and the flag read here is written back to
         // option 32.
         boolean saved = this.controller.settings.getFlag(32, false);
         this.controller.showTags(shown && saved);
         if (shown) {
            this.toolbarToggle.setSelected(saved);
         } else {
            this.controller.settings.setOption(32, saved);
         }
      }

      // The annotations panel uses the same pattern, keyed on diffMode or any annotations, with
      // flag 40 and showBoxes.
      visible = this.annotationsPanel.isVisible();
      shown = this.controller.settings.diffMode || this.controller.hasAnyAnnotations();
      if (visible != shown) {
         this.annotationsPanel.setVisible(shown);
         boolean saved = this.controller.settings.getFlag(40, false);
         this.controller.showBoxes(shown && saved);
         if (shown) {
            this.annotationsToggle.setSelected(saved);
         } else {
            this.controller.settings.setOption(40, saved);
         }
      }

      this.refreshToolbarState();
   }

   // Shows the open dialog with the system look and feel, then restores the previous one
   private int showFileDialog() {
      LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Exception: " + e.getMessage());
      }

      // Returns the JFileChooser result, where 0 is APPROVE_OPTION; a failed look-and-feel switch
      // is only logged, and the dialog still opens.
      int result = this.fileChooser.showOpenDialog(this.ownerFrame);
      try {
         UIManager.setLookAndFeel(lookAndFeel);
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Exception: " + e.getMessage());
      }

      return result;
   }

   /**
    * Returns the chosen files, or null when nothing was picked or the dialog was cancelled; the
    * local branch returns null rather than an empty array.
    */
   private File[] chooseFiles(String title) {
      File[] files = null;
      if (this.controller.isLocalPage()) {
         LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
         try {
            // The URL selector runs under the pilot look and feel, and the previous look and feel
            // is put back afterwards.
            UIManager.setLookAndFeel(ScopePilotViewer.pilotLookAndFeel);
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception: " + e.getMessage());
         }

         URI[] uris = ScopePilotViewer.pilot.MakeURLSelector(this.ownerFrame).SelectURLs();
         try {
            UIManager.setLookAndFeel(lookAndFeel);
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception: " + e.getMessage());
         }

         if (uris.length > 0) {
            files = new File[uris.length];

            for(int j = 0; j < uris.length; ++j) {
               // new File(URI) accepts only absolute file-scheme URIs and throws on any other.
               files[j] = new File(uris[j]);
            }
         }
      } else {
         this.fileChooser.setDialogTitle(title);
         // 0 is JFileChooser.APPROVE_OPTION.
         if (this.showFileDialog() == 0) {
            files = this.fileChooser.getSelectedFiles();
         }
      }

      return files;
   }

   @Override
   public final void setSpread(Boolean spread) {
      File[] files;
      // Asks for files, clears the pages first when clearPending is set, then opens them with the
      // given spread value; a cancelled dialog changes nothing.
      if ((files = this.chooseFiles(Messages.get("FileOpenTitle"))) != null) {
         if (this.clearPending) {
            this.clearPages();
         }

         this.openFiles(files, spread);
      }

   }

   @Override
   protected final void openDiff() {
      File[] files;
      // Only the first chosen file is opened, as the diff; any other chosen files are ignored.
      if ((files = this.chooseFiles(Messages.get("FileDiffTitle"))) != null) {
         if (0 < files.length) {
            this.openFile(files[0], true, null);
            this.updateView(true, null);

            try {
               // When CodeChecks.isZeroOrTen holds for the current mode, the mode is replaced by
               // option 21, which defaults to 3.
               if (CodeChecks.isZeroOrTen(this.controller.getDiffModeValue())) {
                  this.controller.setDiffMode(this.controller.settings.getOption(21, 3));
               }
            } catch (Throwable e) {
               Dialogs.showError(this, Messages.get("FileDiffModeError"), e);
            }

            // The warning appears only when color matching is needed and flag 29, default true,
            // allows it; answer 0 opens the help.
            if (this.controller.isColorMatchingNeeded() && this.controller.settings.getFlag(29, true) && Dialogs.confirm(this.controller.getFrame(), Messages.get("DocumentListWarning"), Messages.get("DocumentListTitle"), 0) == 0) {
               this.controller.showHelp();
            }
         }

      } else {
         // Cancelled: only refresh, so the toolbar reflects the unchanged page.
         this.refreshView2();
      }
   }

   /**
    * Ignored while updateView rebuilds the combo. When a different version is picked, the user is
    * asked to save before the key changes, the diff key is read again from the diff combo so both
    * keys match the combos, and the view is rebuilt.
    */
   private void onFileVersionChanged() {
      if (this.fileComboActive) {
         String key;
         if (!(key = ((FileVersionItem)this.fileVersionCombo.getSelectedItem()).displayName).equals(this.page.getKey())) {
            // The save answer is passed on to promptUpdate before the key is switched.
            boolean confirmed = this.controller.confirmSave((Component)this.ownerFrame, true);
            this.controller.promptUpdate(this.ownerFrame, confirmed);
            this.page.setKey(key);
            if (this.diffComboActive && this.diffVersionCombo.getSelectedItem() != null) {
               this.page.setDiffKey(((FileVersionItem)this.diffVersionCombo.getSelectedItem()).displayName);
            }

            this.refreshView();
         }
      }
   }

   /**
    * Same as onFileVersionChanged, for the diff combo and without the save prompt; the file key is
    * synced again only when the file combo has two or more versions.
    */
   private void onDiffVersionChanged() {
      if (this.diffComboActive) {
         String key;
         if (!(key = ((FileVersionItem)this.diffVersionCombo.getSelectedItem()).displayName).equals(this.page.getDiffKey())) {
            this.page.setDiffKey(key);
            if (this.fileComboActive && this.page.getPageMap() != null && this.page.getPageMap().size() > 1 && this.fileVersionCombo.getSelectedItem() != null) {
               this.page.setKey(((FileVersionItem)this.fileVersionCombo.getSelectedItem()).displayName);
            }

            this.refreshView();
         }
      }
   }

   /**
    * Shows or hides the boxes to match the annotations toggle, then refreshes the other toolbar
    * toggles.
    */
   final void restoreSelection() {
      this.controller.showBoxes(this.annotationsToggle.isSelected());
      this.refreshToolbarState();
   }

   final void onCollToggled() {
      // Failures are shown to the user and do not change the toggle here; onCollaborationChanged
      // keeps it in step.
      try {
         this.controller.toggleCollationChange();
      } catch (Throwable e) {
         Dialogs.showError(this, Messages.get("CollError"), e);
      }

   }

   /**
    * Uses the page's document path, or else its URL; nothing opens when both are null. With
    * digital film files it first tries the pilot dialogs for them, and i records whether one was
    * shown; otherwise, or after a failure, which is only logged, it opens the plain info dialog
    * for the single path.
    */
   final void showInfo(ActionEvent event) {
      String s;
      if ((s = this.controller.currentPage.getDocumentPath()) == null) {
         s = this.controller.currentPage.getUrl();
      }

      if (s != null) {
         int i = 0;
         if (this.controller.currentPage.getDigitalFilmFiles() != null) {
            try {
               DebugLog.log("Info: digital film URL (1 of " + this.controller.currentPage.getDigitalFilmFiles().length + ")=" + this.controller.currentPage.getDigitalFilmFiles()[0].getPath());
               int i1;
               // Modifier bit 1 is Shift: show the summary dialog instead
               if ((i1 = (event.getModifiers() & 1) != 0 ? 1 : 0) != 0) {
                  DebugLog.log("Info: opening ShowInfoSummaryDialog");
                  ScopePilotViewer.pilot.ShowInfoSummaryDialog(this.ownerFrame, this.controller.currentPage.getDigitalFilmFiles());
                  i = 1;
               }

               if (i == 0) {
                  DebugLog.log("Info: opening ShowInfoDialog");
                  // A null result from ShowInfoDialog counts as not shown, so the single-file
                  // dialog below runs as well.
                  if (ScopePilotViewer.pilot.ShowInfoDialog(this.ownerFrame, this.controller.currentPage.getDigitalFilmFiles()) != null) {
                     i = 1;
                  }
               }
            } catch (Throwable e) {
               DebugLog.log("Info: error=" + e.getMessage());
            }
         }

         if (i == 0) {
            DebugLog.log("Info: file=" + s);
            // The path goes through toUri, so network paths get the same rewriting as opened
            // files.
            URI uri = toUri(new File(s));
            ScopePilotViewer.pilot.ShowInfoDialog(this.ownerFrame, uri);
         }
      } else {
         DebugLog.log("Warning: file is null, Info dialog will not be called");
      }

   }

   final void closeDiff() {
      this.closeAllDiffs();
   }

   /**
    * For a multipage page the user picks among three answers: 2 cancels, 0 also clears every other
    * page in the set, and any other answer closes only this page. Pages are compared with equals,
    * so the current page is skipped in the loop and closed afterwards.
    */
   private void closeAllDiffs() {
      if (this.page.isMultiPage()) {
         int answer;
         if ((answer = Dialogs.confirm(this.controller.getFrame(), Messages.get("FileCloseDiffMultipage"), Messages.get("FileCloseDiffMultipageTitle"), 1)) == 2) {
            return;
         }

         if (answer == 0) {
            Vector pages = this.page.getPageSet().pages;

            for(int pg = 0; pg < pages.size(); ++pg) {
               Page other;
               if (!(other = (Page)pages.get(pg)).equals(this.page)) {
                  other.setFile(null);
                  other.setOpen(false);
               }
            }
         }
      }

      this.page.setFile(null);
      this.page.setOpen(false);
      this.refreshView();
   }

   final void updateAlignment() {
      this.updateAlignmentAll();
   }

   /**
    * Acts only for a multipage page that has a print result and an align key, either its own or
    * the fallback, and only after the user confirms with answer 0. Each other page whose effective
    * key is equal is aligned to this page; with this page keyed A and the others keyed A, B and
    * fallback A, the two A pages are aligned.
    */
   private void updateAlignmentAll() {
      int i = this.page.isMultiPage() && this.page.hasPrintResult() ? 1 : 0;
      String s = this.page.getAlignKey() != null ? this.page.getAlignKey() : this.page.getFallbackAlignKey();
      if (i != 0 && s != null && Dialogs.confirm(this.controller.getFrame(), Messages.get("FileDiffUpdateAlignment"), Messages.get("FileDiffUpdateAlignmentTitle"), 0) == 0) {
         Vector pages = this.page.getPageSet().pages;

         for(int pg = 0; pg < pages.size(); ++pg) {
            Page other;
            if (!(other = (Page)pages.get(pg)).equals(this.page) && s.equals(other.getAlignKey() != null ? other.getAlignKey() : other.getFallbackAlignKey())) {
               other.alignTo(this.page);
            }
         }
      }

   }

   /**
    * There is nothing for this panel to reload.
    */
   @Override
   public final void reloadPages() {
   }

   /**
    * Logs each step. When a rewrite fails to parse, the URI from the previous step is kept.
    */
   private static URI toUri(File file) {
      DebugLog.log("file(0)=" + file.getPath());
      URI uri = file.toURI();
      String uriText;
      // Paths starting with two backslashes get a hand-built URI with reserved characters escaped
      if (MainApplet.isMacOs() && file.getPath().startsWith("\\\\")) {
         // Backslashes become forward slashes, then each listed character is replaced by its
         // percent escape, in the order shown.
         uriText = "file://" + file.getPath().replace('\\', '/').replaceAll("\\x25", "%25").replaceAll("\\x23", "%23").replaceAll("\\x24", "%24").replaceAll("\\x26", "%26").replaceAll("\\x2B", "%2B").replaceAll("\\x2C", "%2C").replaceAll("\\x3A", "%3A").replaceAll("\\x3B", "%3B").replaceAll("\\x3D", "%3D").replaceAll("\\x3F", "%3F").replaceAll("\\x40", "%40").replaceAll("\\x20", "%20");
         DebugLog.log("URI(2)=" + uriText);

         try {
            uri = new URI(uriText);
         } catch (Exception e) {
            System.out.println("URI generation failed(2): " + e.getMessage());
            e.printStackTrace();
         }
      }

      DebugLog.log("URI(0)=" + uri.toString());
      // A single-slash file URI is rewritten into the four-slash form
      if (uri.toString().startsWith("file:/") && !uri.toString().startsWith("file://")) {
         uriText = "file:////" + uri.toString().substring("file:/".length());
         DebugLog.log("file(1)=" + uriText);

         try {
            uri = new URI(uriText);
            DebugLog.log("URI(1)=" + uri.toString());
         } catch (Exception e) {
            System.out.println("URI generation failed(1): " + e.getMessage());
            e.printStackTrace();
         }
      }

      return uri;
   }

   /**
    * Builds the right-click menu from the current options. labels and states are parallel arrays
    * of eleven entries, with null separators at positions 3 and 7, so positions 0 to 2, 4 to 6 and
    * 8 to 10 line up with the command ranges that menuListener handles.
    */
   private void showPagelistMenu(MouseEvent event) {
      int mergeInks = this.controller.settings.getOption(62, -1);
      int antiAliasing = this.controller.settings.getOption(64, -1);
      int serverMode = this.controller.settings.getOption(66, 0);
      String reconnectSuffix = "";
      String selectOnOpenSuffix = "";
      // Only the active server choice, 1 or 2, gets " - " and the host appended to its label.
      if (serverMode == 1 || serverMode == 2) {
         PilotServer server = (PilotServer)this.controller.server;
         String suffix = " - " + server.getHost();
         if (serverMode == 1) {
            reconnectSuffix = suffix;
         } else {
            selectOnOpenSuffix = suffix;
         }
      }

      String[] labels = new String[]{Messages.get("MergeSimilarInksAutomatic"), Messages.get("MergeSimilarInksOff"), Messages.get("MergeSimilarInksOn"), null, Messages.get("AntiAliasingAutomatic"), Messages.get("AntiAliasingOff"), Messages.get("AntiAliasingOn"), null, Messages.get("PilotSelectServerDefault"), Messages.get("PilotSelectServerReconnect") + reconnectSuffix, Messages.get("PilotSelectServerSelectOnOpen") + selectOnOpenSuffix};
      // Each state is true for the item that matches the stored option, so exactly one item in
      // each group is marked when the stored value is in range.
      Boolean[] states = new Boolean[]{mergeInks == -1, mergeInks == 0, mergeInks == 1, null, antiAliasing == -1, antiAliasing == 0, antiAliasing == 1, null, serverMode == 0, serverMode == 1, serverMode == 2};

      try {
         // The controller's look and feel is set for the menu and restored in finally, even when
         // building the menu throws.
         this.controller.setLookAndFeel();
         ViewSettingsButtons.populateMenu(event, labels, null, null, null, null, states, this.menuListener);
      } finally {
         this.controller.restoreLookAndFeel();
      }

   }
}
