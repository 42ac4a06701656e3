/*
 * Builds the file sidebar: buttons to open images, add images to the current page, open or add
 * difference files, toggle merging, export, show info and set up a license. Which widgets appear
 * depends on live mode, debug mode and the OS. Button actions and drops lead to the file dialogs.
 * openFile and addFile then change the current Page's path, diff path or CAD path, where several
 * files are joined with "|". refreshView pushes the page to the controller, and refreshView2
 * resyncs every widget with it. Option 7 remembers the chooser filter between sessions.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class FilePanel extends FileHeaderPanel {
   JButton addButton = new JButton();
   JToggleButton mergeToggle = new JToggleButton();
   JButton exportButton = new JButton();
   JButton infoButton = new JButton();
   JButton licenseButton = new JButton();
   JButton addDiffButton = new JButton();
   JToggleButton annotationsToggle = new JToggleButton();
   JToggleButton mergeDiffToggle = new JToggleButton();
   /**
    * Created in initFilters; openFile and addFile compare the chooser's current filter against
    * these by identity.
    */
   ExtensionFileFilter tiffFilter;
   ExtensionFileFilter lenFilter;
   ExtensionFileFilter lpFilter;
   ExtensionFileFilter epsFilter;
   ExtensionFileFilter jltFilter;

   @Override
   protected final void initFilters() {
      this.tiffFilter = new ExtensionFileFilter();
      this.lenFilter = new ExtensionFileFilter();
      this.lpFilter = new ExtensionFileFilter();
      this.epsFilter = new ExtensionFileFilter();
      this.jltFilter = new ExtensionFileFilter();
      this.tiffFilter.addExtension("tif");
      this.tiffFilter.addExtension("tiff");
      this.tiffFilter.setDescription(Messages.getString("FileTIFF"));
      this.lenFilter.addExtension("len");
      this.lenFilter.setDescription(Messages.getString("FileLEN"));
      this.lpFilter.addExtension("lp");
      this.lpFilter.setDescription(Messages.getString("FileLP"));
      this.epsFilter.addExtension("eps");
      this.epsFilter.addExtension("dcs");
      this.epsFilter.setDescription(Messages.getString("FileDCS"));
      this.jltFilter.addExtension("jlt");
      this.jltFilter.setDescription(Messages.getString("FileJLT"));
      // Captured before any filter is added, so a stored index of 0 can bring this filter back.
      FileFilter defaultFilter = this.fileChooser.getFileFilter();
      if (!this.controller.isLiveMode()) {
         this.fileChooser.addChoosableFileFilter(this.tiffFilter);
         this.fileChooser.addChoosableFileFilter(this.lenFilter);
         this.fileChooser.addChoosableFileFilter(this.lpFilter);
         this.fileChooser.addChoosableFileFilter(this.epsFilter);
      }

      if (this.controller.isPrintNeeded()) {
         this.fileChooser.addChoosableFileFilter(this.jltFilter);
      }

      // Restore the filter that was selected last time
      int filterIndex;
      JFileChooser chooser;
      FileFilter filter;
      // Stored index maps to a filter: 0 the captured default, 1 tiff, 2 len, 3 lp, 4 eps/dcs, 5
      // jlt. For example, 3 selects lpFilter. Any other value returns and leaves the chooser's
      // filter as it is.
      if ((filterIndex = this.controller.settings.getOption(7, 0)) == 0) {
         chooser = this.fileChooser;
         filter = defaultFilter;
      } else if (filterIndex == 1) {
         chooser = this.fileChooser;
         filter = this.tiffFilter;
      } else if (filterIndex == 2) {
         chooser = this.fileChooser;
         filter = this.lenFilter;
      } else if (filterIndex == 3) {
         chooser = this.fileChooser;
         filter = this.lpFilter;
      } else if (filterIndex == 4) {
         chooser = this.fileChooser;
         filter = this.epsFilter;
      } else {
         if (filterIndex != 5) {
            return;
         }

         chooser = this.fileChooser;
         filter = this.jltFilter;
      }

      chooser.setFileFilter(filter);
   }

   public FilePanel(ImageViewController viewController, ChannelModel model, Frame frame, boolean spread) {
      super(viewController, model, frame, spread);
      if (DebugLog.debugEnabled) {
         DebugLog.log("File panel init 1");
      }

      // Each drop target passes this panel as its listener, so files dropped on the add or merge
      // buttons are handled by this panel.
      this.listDropTarget = new DropTarget(this.addButton, this);
      SidebarPanel.styleButton(this.addButton, this, "Add20.gif", "Add20Disabled.gif", "FileAddTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            // Bit 2 is ActionEvent.CTRL_MASK: a control-click first offers to close channels, then
            // opens the add dialog.
            FilePanel.this.selectFiles((event.getModifiers() & 2) != 0, true, false, true);
         }
      }, null, null);
      this.addButton.setDropTarget(this.listDropTarget);
      this.comboDropTarget = new DropTarget(this.mergeToggle, this);
      SidebarPanel.styleButton(this.mergeToggle, this, "FileMerge20.gif", null, "FileMergeTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.setMergeMode(false);
         }
      }, null, null);
      this.mergeToggle.setDropTarget(this.comboDropTarget);
      SidebarPanel.styleButton(this.infoButton, this, "Info20.gif", null, "FileInfoTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.showInfo();
         }
      }, null, null);
      SidebarPanel.styleButton(this.licenseButton, this, "lic20.png", null, "LicenseSetupTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.setupLicense();
         }
      }, null, null);
      // The export button is styled here, and added to the toolbar further down, only when
      // isSomeFlagSet holds.
      if (viewController.isSomeFlagSet()) {
         SidebarPanel.styleButton(this.exportButton, this, "Export20.gif", "Export20Disabled.gif", "FileSaveTT", null, new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
               FilePanel.this.exportFile();
            }
         }, null, null);
      }

      this.dropTarget7 = new DropTarget(this.addDiffButton, this);
      SidebarPanel.styleButton(this.addDiffButton, this, "Add20.gif", "Add20Disabled.gif", "FileAddTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.selectFiles((event.getModifiers() & 2) != 0, true, true, true);
         }
      }, null, null);
      this.addDiffButton.setDropTarget(this.dropTarget7);
      this.dropTarget8 = new DropTarget(this.mergeDiffToggle, this);
      SidebarPanel.styleButton(this.mergeDiffToggle, this, "FileMerge20.gif", null, "FileMergeTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.setMergeMode(true);
         }
      }, null, null);
      this.mergeDiffToggle.setDropTarget(this.dropTarget8);
      SidebarPanel.styleButton(this.annotationsToggle, this, "PanelAnnotations20.png", null, "DocumentAnnotationTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent event) {
            FilePanel.this.toggleAnnotations();
         }
      }, null, null);
      // BoxLayout axis 0 is X_AXIS, so the widgets below line up horizontally in the order they
      // are added, separated by gaps.
      this.topPanel.setLayout(new BoxLayout(this.topPanel, 0));
      if (!viewController.isLiveMode() && !ImageViewController.isDebugMode()) {
         this.topPanel.add(this.mergeToggle);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!ImageViewController.isDebugMode()) {
         this.topPanel.add(this.openButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!viewController.isLiveMode() && !ImageViewController.isDebugMode()) {
         this.topPanel.add(this.addButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      // Spread mode shows the page combo and navigator; otherwise a single page text field is
      // shown.
      if (spread) {
         this.topPanel.add(this.pageCombo);
         this.topPanel.add(SidebarPanel.createVerticalGap());
         this.topPanel.add(this.navigator);
      } else {
         this.topPanel.add(this.pageField);
      }

      this.topPanel.add(SidebarPanel.createVerticalGap());
      if (DebugLog.debugEnabled) {
         DebugLog.log("File panel init 2");
      }

      this.topPanel.add(this.progressPanel);
      this.topPanel.add(SidebarPanel.createVerticalGap());
      if (!viewController.isLiveMode() && !ImageViewController.isDebugMode()) {
         this.contentPanel.setLayout(new BoxLayout(this.contentPanel, 0));
         this.contentPanel.add(this.distortionButton);
         this.contentPanel.add(SidebarPanel.createVerticalGap());
         this.topPanel.add(this.contentPanel);
      }

      if (viewController.settings.showViewBoth && !ImageViewController.isDebugMode()) {
         this.topPanel.add(this.viewBothToggle);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (viewController.settings.showAnnotations && !ImageViewController.isDebugMode()) {
         this.topPanel.add(this.annotationsToggle);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (viewController.settings.showTools && viewController.settings.showToolsHidden) {
         this.topPanel.add(this.toolbarButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!viewController.isLiveMode() && !ImageViewController.isDebugMode() && !MainApplet.isMacOs()) {
         this.topPanel.add(this.infoButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!viewController.isLiveMode() && this.printEnabled) {
         // Starts disabled; this method does not enable it again.
         this.printButton.setEnabled(false);
         this.topPanel.add(this.printButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (viewController.isSomeFlagSet()) {
         this.topPanel.add(this.exportButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!viewController.isLiveMode() && !ImageViewController.isDebugMode() && MainApplet.isMacOs()) {
         this.topPanel.add(this.licenseButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if ((!viewController.isLiveMode() || viewController.isFlagsOn()) && !ImageViewController.isDebugMode()) {
         this.topPanel.add(this.helpButton);
         this.topPanel.add(SidebarPanel.createVerticalGap());
      }

      if (!ImageViewController.isDebugMode()) {
         this.topPanel.add(this.closeButton);
      }

      // The bottom row holds the difference-file controls; refreshView2 shows it only while the
      // page is in diff mode.
      this.bottomPanel.setLayout(new BoxLayout(this.bottomPanel, 0));
      if (!ImageViewController.isDebugMode()) {
         this.bottomPanel.add(this.mergeDiffToggle);
         this.bottomPanel.add(SidebarPanel.createVerticalGap());
         this.bottomPanel.add(this.openDiffButton);
         this.bottomPanel.add(SidebarPanel.createVerticalGap());
         this.bottomPanel.add(this.addDiffButton);
         this.bottomPanel.add(SidebarPanel.createVerticalGap());
      }

      this.bottomPanel.add(this.infoLabel);
      if (DebugLog.debugEnabled) {
         DebugLog.log("File panel init 3");
      }

      // The mode control is built with the page that is current at construction time.
      this.modeControl = new ModeControl(viewController, this.page, model, false);
      this.bottomPanel.add(SidebarPanel.createVerticalGap());
      this.bottomPanel.add(this.modeControl);
      ResultCallback toolsListener = new ResultCallback() {
         public final void accept(Object value) {
            FilePanel.this.updateToolsToggle();
         }
      };
      // The same callback is registered for options 49 and 40, so a change to either one resyncs
      // the tools toggle.
      viewController.settings.register(49, toolsListener);
      viewController.settings.register(40, toolsListener);
      // Brings enabled and selected states in line with the initial page before the panel is
      // shown.
      this.refreshView2();
      if (DebugLog.debugEnabled) {
         DebugLog.log("File panel init done");
      }

   }

   /**
    * A call with diff true changes nothing. Otherwise the toggle becomes the new default merge and
    * is saved to option 13, but only when it differs from the current default. Outside diff mode,
    * the diff merge toggle follows it.
    */
   private void setMergeMode(boolean diff) {
      if (!diff) {
         boolean selected;
         if ((selected = this.mergeToggle.isSelected()) != Page.getDefaultMerge()) {
            Page.setDefaultMerge(selected);
            this.controller.settings.setOption(13, selected);
         }

         if (!this.page.isDiffMode()) {
            this.mergeDiffToggle.setSelected(selected);
         }
      }

   }

   @Override
   protected final void refreshView() {
      try {
         this.controller.setWaitCursor(true);
         this.controller.selectPage(this.page, false);
         if (this.spreadMode) {
            this.pageCombo.setSelectedItem(this.page);
            this.pageCombo.setToolTipText(this.page.getFullPath());
            this.pageCombo.setEnabled(true);
            this.navigator.refresh();
         } else {
            this.pageField.setText(this.page.getShortName());
            this.pageField.setToolTipText(this.page.getFullPath());
         }

         this.infoLabel.setText(this.page.getDisplayText());
         this.infoLabel.setToolTipText(this.page.getDisplayTooltip());
         this.refreshView2();
         return;
      } catch (Throwable e) {
         Dialogs.showError(this, Messages.format("FileOpenError", new Object[]{this.page.getPath()}), e);
      } finally {
         this.controller.setWaitCursor(false);
      }

      // Opening failed: fall back to an empty page
      if (this.controller.pages.size() > 0) {
         // Falls back to the controller's first page when there is one. If that page has a path,
         // it is replaced by a fresh Page built from the default options; otherwise only its diff
         // path is dropped.
         this.page = (Page)this.controller.pages.get(0);
      }

      if (this.page.getPath() != null) {
         this.page = new Page(this.controller.settings.defaultOptions);
      } else {
         this.page.setDiffPath(null);
      }

      try {
         // Errors from selecting the fallback page are ignored, so the widgets below are still
         // cleared.
         this.controller.selectPage(this.page, false);
      } catch (Throwable e) {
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

   @Override
   protected final void openFile(File file, boolean diff, Boolean spread) {
      // Only lenFilter (2) and tiffFilter (1) are stored; any other filter is stored as 0.
      this.controller.settings.setLastPath(file.getParent());
      this.controller.settings.setOption(7, this.fileChooser.getFileFilter() == this.lenFilter ? 2 : (this.fileChooser.getFileFilter() == this.tiffFilter ? 1 : 0));

      String path = file.getPath();
      if (DebugLog.debugEnabled) {
         DebugLog.log("Attempting to open: " + path);
      }

      if (path.startsWith("cs:\\")) {
         path = path.replace('\\', '/');
         if (!path.startsWith("cs://")) {
            path = path.replaceFirst("cs:/", "cs://");
         }

         if (DebugLog.debugEnabled) {
            DebugLog.log("Corrected path (Indigo/Gilboa): " + path);
         }
      }

      boolean remote = path.startsWith("cs:");
      // CAD detection applies only to local, non-difference files and matches the extension
      // case-insensitively.
      boolean cadFile = !diff && !remote && (path.toLowerCase().endsWith(".svg") || path.toLowerCase().endsWith(".esvg") || path.toLowerCase().endsWith(".xml"));
      if (diff) {
         System.out.println("Open difference file: " + path);
         // A new difference file resets the zoom level and offset to 0.
         this.page.setDiffPath(path);
         this.page.setMergeDiff(this.mergeDiffToggle.isSelected());
         this.page.setLevel(0);
         this.page.setOffset(0.0D, 0.0D);
      } else if (cadFile) {
         System.out.println("Open CAD file: " + path);
         this.page.setCadPath(path);
      } else {
         System.out.println("Open file: " + path);
         // A page that already has an image is replaced by a new Page built with the current
         // toggle states; an empty page is reused and gets the default options.
         if (this.page.getPath() != null) {
            this.page = new Page(null, path, null, null, null, null, null, this.controller.settings.defaultOptions, null, null, this.mergeToggle.isSelected(), this.mergeDiffToggle.isSelected(), true, false, null, null);
         } else {
            this.page.setPath(path);
            this.page.applyDefaults(this.controller.settings.defaultOptions);
         }

         this.page.setMerge(this.mergeToggle.isSelected());
         this.controller.applyLocateFile(this.page);
         this.page.setMergeDiff(this.mergeDiffToggle.isSelected());
      }

   }

   @Override
   protected final void addFile(File file, boolean diff) {
      this.controller.settings.setLastPath(file.getParent());
      this.controller.settings.setOption(7, this.fileChooser.getFileFilter() == this.lenFilter ? 2 : (this.fileChooser.getFileFilter() == this.tiffFilter ? 1 : 0));

      if (diff) {
         System.out.println("Add difference file: " + file.getPath());
         this.page.setDiffPath(this.page.getDiffPath() + "|" + file.getPath());
      } else {
         System.out.println("Add file: " + file);
         this.page.setPath(this.page.getPath() + "|" + file.getPath());
      }

   }

   @Override
   protected final void refreshView2() {
      boolean hasPath = this.page.getPath() != null;
      this.addButton.setEnabled(hasPath);
      this.openDiffButton.setEnabled(hasPath);
      this.infoLabel.setEnabled(hasPath);
      this.viewBothToggle.setEnabled(hasPath);
      boolean selectable = this.page.isSelectable();
      this.addDiffButton.setEnabled(selectable);
      this.mergeToggle.setSelected(this.page.isMerge());
      this.mergeDiffToggle.setSelected(this.page.isMergeDiff());
      this.bottomPanel.setVisible(this.page.isDiffMode());
      this.viewBothToggle.setSelected(this.page.isDiffMode());
      if (this.controller.isSomeFlagSet()) {
         // Export is possible only in image mode with page mode 0.
         this.exportButton.setEnabled(this.controller.isImageModeOn() && this.controller.getPageMode() == 0);
      }

      this.contentPanel.setVisible(hasPath && this.page.hasCadOptions());
      this.distortionButton.setSelected(this.page.isAnnotated() || this.page.isGrouped());
      this.updateButtons();
      if (!this.spreadMode) {
         this.pageField.setText(this.page.getShortName());
         JTextField field;
         Font font;
         int style;
         // Style 1 is Font.BOLD: the page name is bold while the page is selectable and the diff
         // mode value fails isOneOrEleven; otherwise it is plain.
         if (selectable && !CodeChecks.isOneOrEleven(this.controller.getDiffModeValue())) {
            field = this.pageField;
            font = this.pageField.getFont();
            style = 1;
         } else {
            field = this.pageField;
            font = this.pageField.getFont();
            style = 0;
         }

         field.setFont(font.deriveFont(style));
      }

      JLabel label;
      String text;
      // The info text is bolded through HTML under a different test, isZeroOrTen, than the one
      // used for the page field above.
      if (selectable && !CodeChecks.isZeroOrTen(this.controller.getDiffModeValue())) {
         label = this.infoLabel;
         text = "<html><b>" + this.page.getDisplayText() + "</b></html>";
      } else {
         label = this.infoLabel;
         text = this.page.getDisplayText();
      }

      label.setText(text);
      this.infoLabel.setEnabled(hasPath);
      this.infoButton.setEnabled(hasPath);
      this.updateToolsToggle();
   }

   private void updateToolsToggle() {
      this.annotationsToggle.setSelected(this.controller.isSomethingShown());
      // Option 49 overrides showTools, which serves only as its default.
      boolean toolsShown = this.controller.settings.getOption(49, this.controller.settings.showTools);
      this.toolbarButton.setSelected(toolsShown);
      this.toolbarButton.setToolTipText(Messages.getString(toolsShown ? "ToolsPanelHide" : "ToolsPanelShow"));
   }

   // Shows the chooser in the system look and feel, then restores the previous one
   private int showFileDialog(boolean save) {
      LookAndFeel previous = UIManager.getLookAndFeel();

      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Exception: " + e.getMessage());
      }

      // Both dialogs return 0 for JFileChooser.APPROVE_OPTION, which every caller tests. A failed
      // look-and-feel switch is only printed, and the dialog opens anyway.
      int result = save ? this.fileChooser.showSaveDialog(this.ownerFrame) : this.fileChooser.showOpenDialog(this.ownerFrame);

      try {
         UIManager.setLookAndFeel(previous);
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("Exception: " + e.getMessage());
      }

      return result;
   }

   @Override
   public final void setSpread(Boolean spread) {
      if (!this.controller.isLiveMode() || this.controller.isFlagsOn()) {
         this.fileChooser.setDialogTitle(Messages.getString("FileOpenTitle"));
      }

      int result;
      if ((result = this.showFileDialog(false)) == 0) {
         File[] files = this.fileChooser.getSelectedFiles();

         for(int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (i == 0) {
               this.openFile(file, false, spread);
            } else {
               this.addFile(file, false);
            }
         }

         this.refreshView();
      }

   }

   @Override
   protected final boolean selectFiles(boolean chooseChannels, boolean addMore, boolean diff, boolean refresh) {
      int diffFlag = diff ? 1 : 0;
      Vector channels = ImageViewController.filterPageObjects(this.controller.getPageObjects(), -1L, diffFlag, true, false);
      boolean changed = false;
      if (chooseChannels && channels.size() > 0) {
         changed = true;
         CloseChannelsDialog dialog;
         (dialog = new CloseChannelsDialog(channels, this.ownerFrame, this.controller.settings.getOption(27, 0) == 1, true)).setLocationRelativeTo(this.ownerFrame);
         dialog.setVisible(true);
         // Cancelling the close dialog aborts the whole action, including any adding of files.
         if (dialog.cancelled) {
            return false;
         }

         if (dialog.selectedValues != null && dialog.selectedValues.length > 0) {
            // When only some channels are closed, the path is rebuilt from the kept channels'
            // parent files, each file once. For example, channels A and B come from a.tif and C
            // from b.tif; closing B gives "a.tif|b.tif". Closing all channels clears the path.
            if (dialog.selectedValues.length < channels.size()) {
               // Rebuild the path list from the channels that were not selected for closing
               Vector keptPaths = new Vector(dialog.selectedValues.length);
               if (diff) {
                  this.page.setDiffPath(null);
                  this.page.setMergeDiff(false);
               } else {
                  this.page.setPath(null);
                  this.page.setMerge(false);
               }

               for(int i = 0; i < channels.size(); ++i) {
                  ColorChannel channel = (ColorChannel)channels.get(i);
                  boolean closed = false;

                  for(int j = 0; j < dialog.selectedValues.length; ++j) {
                     if (dialog.selectedValues[j].equals(channel)) {
                        closed = true;
                        break;
                     }
                  }

                  if (!closed) {
                     String parentPath;
                     if (!keptPaths.contains(parentPath = channel.getParentPath())) {
                        if (diff) {
                           this.page.setDiffPath((this.page.getDiffPath() == null ? "" : this.page.getDiffPath() + "|") + parentPath);
                        } else {
                           this.page.setPath((this.page.getPath() == null ? "" : this.page.getPath() + "|") + parentPath);
                        }

                        keptPaths.add(parentPath);
                     }
                  }
               }
            } else if (diff) {
               this.page.setDiffPath(null);
            } else {
               this.page.setPath(null);
            }
         } else {
            // Selecting nothing counts as no change.
            changed = false;
         }
      }

      if (addMore) {
         String previousPath;
         if (diff) {
            previousPath = this.page.getDiffPath();
            this.addDiffFiles();
            // The add dialogs refresh by themselves when files are chosen. A refresh here is
            // needed only when channels were closed and the path came back unchanged (dialog
            // cancelled).
            if (changed && (previousPath == null && this.page.getDiffPath() == null || previousPath != null && previousPath.equals(this.page.getDiffPath()))) {
               this.refreshView();
            }
         } else {
            previousPath = this.page.getPath();
            this.reloadPages();
            if (changed && (previousPath == null && this.page.getPath() == null || previousPath != null && previousPath.equals(this.page.getPath()))) {
               this.refreshView();
            }
         }

         changed = false;
      }

      if (changed && refresh) {
         this.refreshView();
         changed = false;
      }

      return changed;
   }

   @Override
   public final void reloadPages() {
      if (this.page.getPath() == null) {
         this.setSpread(Boolean.FALSE);
      } else {
         this.fileChooser.setDialogTitle(Messages.getString("FileAddTitle"));
         int result;
         if ((result = this.showFileDialog(false)) == 0) {
            File[] files = this.fileChooser.getSelectedFiles();

            for(int i = 0; i < files.length; ++i) {
               this.addFile(files[i], false);
            }

            this.refreshView();
         }
      }

   }

   @Override
   protected final void openDiff() {
      this.fileChooser.setDialogTitle(Messages.getString("FileDiffTitle"));
      int result;
      if ((result = this.showFileDialog(false)) == 0) {
         File[] files = this.fileChooser.getSelectedFiles();

         for(int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (i == 0) {
               this.openFile(file, true, null);
            } else {
               this.addFile(file, true);
            }
         }

         this.refreshView();

         try {
            // Entering diff for the first time switches the controller to the mode stored in
            // option 21, with 3 as its default; a failure is reported but the opened files are
            // kept.
            if (this.controller.getDiffModeValue() == 0) {
               this.controller.setDiffMode(this.controller.settings.getOption(21, 3));
            }
         } catch (Throwable e) {
            Dialogs.showError(this, Messages.getString("FileDiffModeError"), e);
         }

         // The warning appears only when color matching is needed and option 29 (default true)
         // allows it; a confirm result of 0 opens the help.
         if (this.controller.isColorMatchingNeeded() && this.controller.settings.getOption(29, true) && Dialogs.confirm(this.controller.getFrame(), Messages.getString("DocumentListWarning"), Messages.getString("DocumentListTitle"), 0) == 0) {
            this.controller.showHelp();
         }
      } else {
         // A cancelled dialog still resyncs the widgets with the page.
         this.refreshView2();
      }

   }

   private void addDiffFiles() {
      // Without a difference file yet, adding falls through to opening one.
      if (this.page.getDiffPath() == null) {
         this.openDiff();
      } else {
         this.fileChooser.setDialogTitle(Messages.getString("FileDiffAddTitle"));
         int result;
         if ((result = this.showFileDialog(false)) == 0) {
            File[] files = this.fileChooser.getSelectedFiles();

            for(int i = 0; i < files.length; ++i) {
               this.addFile(files[i], true);
            }

            this.refreshView();
         }

      }
   }

   private void saveFile() {
      this.fileChooser.setDialogTitle(Messages.getString("FileSaveTitle"));
      int result;
      if ((result = this.showFileDialog(true)) == 0 && this.fileChooser.getSelectedFile() != null) {
         this.controller.setWaitCursor(true);

         try {
            // The save runs through the controller with this panel passed along; setup errors are
            // reported, and the wait cursor is reset either way.
            this.controller.startSave(this.fileChooser.getSelectedFile().getAbsolutePath(), this.host.getSaveFlags(false, 64), this);
         } catch (Exception e) {
            Dialogs.showError(this, Messages.getString("FileSaveError"), e);
         } finally {
            this.controller.setWaitCursor(false);
         }
      }

   }

   /**
    * Walks up the parents until it reaches a JFrame, so the panel must sit inside a JFrame when
    * this runs.
    */
   private JFrame getParentFrame() {
      Component component = this.getParent();

      while(!(component instanceof JFrame)) {
         component = component.getParent();
      }

      return (JFrame)component;
   }

   private void enableEditing() {
      this.controller.showLabels(true);
   }

   private void enableAutoFit() {
      this.controller.showBoxes(true);
   }

   /**
    * Builds and shows the info view on a thread named ShowInfoThread. The request parameters come
    * from the current page's info plus the measure and resolution units. Does nothing when there
    * is no controller.
    */
   final void showInfo() {
      final Thread infoThread;
      if (this.controller != null) {
         try {
            (infoThread = new Thread() {
               public final void run() {
                  this.setName("ShowInfoThread");

                  try {
                     JFrame frame = FilePanel.this.getParentFrame();
                     String params = FilePanel.this.controller.currentPage.getInfoParams() + "&units=" + FilePanel.this.controller.settings.measure.getUnits() + "&resunits=" + FilePanel.this.controller.settings.measure.getResolutionUnits();
                     ImageListLibrary library;
                     (library = new ImageListLibrary()).setOwner(frame);
                     library.showUrl(frame, params);
                     library.display(frame);
                  } catch (ThreadDeath death) {
                     if (DebugLog.debugEnabled) {
                        DebugLog.log("ShowInfo thread stopped!");
                     }

                     throw death;
                  } catch (Throwable e) {
                     System.out.println("ShowInfo startup failed; error: " + e.getMessage());
                     e.printStackTrace();
                  }

               }
            }).start();
         } catch (Throwable e) {
            // Only failures to create or start the thread reach this dialog.
            Dialogs.showError(this, Messages.getString("FileInfoError"), e);
         }

      }
   }

   /**
    * Errors from the license check are shown in a dialog instead of being passed up.
    */
   final void setupLicense() {
      try {
         this.controller.checkLicense(this.ownerFrame, true);
      } catch (Throwable e) {
         Dialogs.showError(this, Messages.getString("LicenseSetupError"), e);
      }

   }

   /**
    * Errors escaping saveFile are shown with the same message that saveFile uses.
    */
   final void exportFile() {
      try {
         this.saveFile();
      } catch (Throwable e) {
         Dialogs.showError(this, Messages.getString("FileSaveError"), e);
      }

   }

   /**
    * refreshView2 then sets the toggle again from controller.isSomethingShown, so the toggle ends
    * up matching what the controller actually shows.
    */
   final void toggleAnnotations() {
      this.controller.showBoxes(this.annotationsToggle.isSelected());
      this.refreshView2();
   }
}
