/*
 * Abstract Swing header panel that lets the user open image files by button, file chooser or
 * drag-and-drop, and shows a page combo, info label and progress bar. Subclasses supply openFile,
 * openDiff, refreshView2, initState, setSpread and updateHeader, and this class decides when they
 * run. The constructor builds the chooser, styles the controls and registers this panel as the
 * DropTargetListener for each drop target it creates. It also registers listeners on the channel
 * model and the controller. openFiles and drop feed each file to openFile and then refreshView,
 * while clearPages, closeView and restoreSelection replace or change the shared page field.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.awt.Dimension;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Every DropTarget created here reports to this one listener, so drop() tells targets apart by
 * comparing the event source with the stored DropTarget fields.
 */
public abstract class FileHeaderPanel extends HeaderPanel
    implements DropTargetListener
{

    protected javax.swing.JPanel topPanel = new JPanel();
				protected javax.swing.JPanel bottomPanel = new JPanel();
    protected javax.swing.JPanel contentPanel = new JPanel();
    protected javax.swing.JButton openButton = new JButton();
    protected javax.swing.JButton openDiffButton = new JButton();
    protected javax.swing.JToggleButton viewBothToggle = new JToggleButton();
    protected javax.swing.JLabel infoLabel = new JLabel();
        protected javax.swing.JFileChooser fileChooser;
    protected javax.swing.JPanel progressPanel = new JPanel();
        private javax.swing.JProgressBar progressBar;
    /**
     * Holds the model whose page-change events currently drive the progress bar. setModel replaces
     * it and moves progressListener from the old model to the new one.
     */
    private ChannelModel listener = null;
    /**
     * A single listener instance that forwards percentages to the progress bar. It is created in
     * the constructor before the first setModel call, so setModel never sees it as null.
     */
    private ViewAdapter progressListener = null;
        protected java.awt.dnd.DropTarget openDropTarget = null;
				protected java.awt.dnd.DropTarget listDropTarget = null;
    protected java.awt.dnd.DropTarget comboDropTarget = null;
    protected java.awt.dnd.DropTarget viewBothDropTarget = null;
    protected java.awt.dnd.DropTarget infoDropTarget = null;
    protected java.awt.dnd.DropTarget openDiffDropTarget = null;
    protected java.awt.dnd.DropTarget dropTarget7 = null;
    protected java.awt.dnd.DropTarget dropTarget8 = null;

				@Override
				public abstract void setSpread(Boolean spread);

				@Override
				public abstract void updateHeader();

				/**
				 * Opens the files in array order and refreshes the view after each one, passing
				 * false as the boolean argument and the caller's spread flag. An empty array does
				 * nothing.
				 */
				@Override
				public void openFiles(File[] files, Boolean spread)
				{
					for (int k = 0; k < files.length; k = k + 1)
					{
						openFile(files[k], false, spread);
						refreshView();
					}
				}
			
				/**
				 * Resets the controller before refreshPageList so the list is rebuilt from the
				 * emptied state. It then installs a fresh page built from the default page setting
				 * and redraws.
				 */
				@Override
				public final void clearPages() {
				   controller.resetAll();
				   refreshPageList();
				   page = new Page(controller.settings.defaultPage);
				   refreshView();
				}
			
				/**
				 * A new page is replaced outright. An existing page keeps its object and only has
				 * its file cleared.
				 */
				@Override
				public final void closeView() {
					if (page.isNewPage()) {
						page = new Page(controller.settings.defaultPage);
					} else {
						page.setFile(null);
					}

					refreshView();
				}
  
  /**
   * drop uses this three-argument form while destroyCurrent is true, and openFiles always uses it.
   * The two-argument form is called for later files once destroyCurrent turns false.
   */
  protected abstract void openFile(File paramFile, boolean paramBoolean, Boolean paramSpread);
  
  protected abstract void openFile(File paramFile, boolean paramBoolean);
  
  protected abstract void openDiff();
  
  protected abstract void refreshView2();
  
  protected abstract void initState();
  
  /**
   * Setup runs in a fixed order. The chooser and initState are created only when the controller is
   * not in local-page mode. After that come layout, buttons, combo, field, progress bar and info
   * label, and listeners are registered last.
   */
  public FileHeaderPanel(ImageViewController controller, ChannelModel model, java.awt.Frame mainWindow, boolean spreadOn)
  {
    super(controller, model, mainWindow, spreadOn, true, !controller.isClientMode(), controller.isClientMode());
    
    if (DebugLog.debugEnabled) {
      DebugLog.log("FileHeader panel init 1");
    }
    if (!controller.isLocalPage())
    {
      String path = controller.settings.getPath();
      
      // The current look and feel is saved, the system one is set while the chooser is built, and
      // the saved one is restored afterwards. A failure at either step is printed and construction
      // continues.
      javax.swing.LookAndFeel lf = javax.swing.UIManager.getLookAndFeel();
      try {
        javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("Exception: " + e.getMessage());
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("FileHeader panel init 2");
      }
      
      if (DebugLog.debugEnabled) {
        DebugLog.log("Initializing file chooser; Path=" + (path == null ? "null" : path));
      }
      // Live mode without flags uses FileChooser. Otherwise a standard chooser opens at the stored
      // path, or at its default directory when the path is null.
      if ((controller.isLiveMode()) && (!controller.isFlagsOn())) {
        this.fileChooser = new FileChooser();
      } else {
        this.fileChooser = (path != null ? new JFileChooser(path) : new JFileChooser());
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("Done");
      }
      
      if (DebugLog.debugEnabled) {
        DebugLog.log("FileHeader panel init 3");
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("FileHeader panel init 32");
      }
      try {
        javax.swing.UIManager.setLookAndFeel(lf);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("Exception: " + e.getMessage());
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("FileHeader panel init 33");
      }
      this.fileChooser.setMultiSelectionEnabled(true);
      initState(); 
      if (DebugLog.debugEnabled) {
        DebugLog.log("FileHeader panel init 4");
      }
    }
    
    setLayout(new java.awt.BorderLayout());
    
    add(this.topPanel, "North");
			add(this.bottomPanel, "South");
    
    this.openDropTarget = new java.awt.dnd.DropTarget(this.openButton, this);
    SidebarPanel.styleButton(this.openButton, this, "FileOpen20.gif", null, "FileOpenTT", null, new java.awt.event.ActionListener()
    {
      public final void actionPerformed(ActionEvent e) {
        // 0x2 is ActionEvent.CTRL_MASK, so a Ctrl-click passes spread false and a plain click
        // passes true.
        setSpread(Boolean.valueOf((e.getModifiers() & 0x2) == 0));
      }
    }, null, null);
    this.openButton.setDropTarget(this.openDropTarget);
    
    // Page values show their text, with an empty name replaced by a space so the cell has content,
    // and their own tooltip. String values show themselves as text and tooltip. Any other value
    // keeps only the default rendering.
    this.pageCombo.setRenderer(new javax.swing.DefaultListCellRenderer()
    {
      @Override
      public final java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if ((value instanceof Page)) {
          Page p = (Page)value;
          
          String s = p.toString();
          if (s.length() == 0) {
            s = " ";
          }
          // Index -1 is the combo's closed display area, not a drop-down row. The name is
          // HTML-escaped before being wrapped, so characters such as < cannot break the markup.
          if ((index == -1) && (p.isOpen()) && (!CodeChecks.isOneOrEleven(FileHeaderPanel.this.controller.getDiffModeValue())))
/*drawing bold page name in selection combobox drop down field*/
          {
            s = "<html><b>" + com.valvonex.libndy.TextNode.escape(s, true) + 
              "</b></html>";
          }
          setText(s);
          setToolTipText(p.getTooltip());
        } else {
          if (!(value instanceof String)) {
            return this;
          }
          String s = (String)value;
          setText(s);
          setToolTipText(s);
        }
        return this;
      }
    });
    if (this.pagingEnabled)
    {
      // When paging is on, the clear-entry label is added to the combo as a selectable item.
      this.pageCombo.addItem(clearEntryLabel);
    }
    
    this.pageCombo.setMaximumSize(new Dimension(2048, 23));
    this.pageCombo.setToolTipText(this.page.getTooltip());
    this.pageCombo.setMaximumRowCount(22);
    this.pageCombo.setDropTarget(new java.awt.dnd.DropTarget(this.pageCombo, this));
    
    this.pageField.setMaximumSize(new Dimension(2048, 22));
    this.pageField.setText(this.page.getLabel());
    this.pageField.setMargin(new java.awt.Insets(0, 3, 0, 3));
    this.pageField.setToolTipText(this.page.getTooltip());
    this.pageField.setDropTarget(new java.awt.dnd.DropTarget(this.pageField, this));
    
    this.viewBothDropTarget = new java.awt.dnd.DropTarget(this.viewBothToggle, this);
    SidebarPanel.styleButton(this.viewBothToggle, this, "ViewBoth20.gif", "ViewBoth20Disabled.gif", "FileDiffTT", 
      null, new java.awt.event.ActionListener()
    {
      public final void actionPerformed(ActionEvent e) {
        toggleView();
      }
    }, null, null);
    this.viewBothToggle.setDropTarget(this.viewBothDropTarget);
    if (DebugLog.debugEnabled) {
      DebugLog.log("FileHeader panel init 5");
    }
    // The bar spans 0 to 100, the same percent range the model listeners report. Reaching 100 is
    // also what enables the print button below.
    this.progressBar = new javax.swing.JProgressBar(0, 100);
    this.progressBar.setMaximumSize(new Dimension(82, 22));
    this.progressBar.setPreferredSize(new Dimension(82, 22));
    this.progressBar.setForeground(PPMetalTheme.getPrimaryLight());
    this.progressBar.setBorder(new EmptyBorder(-1, -1, 0, 0));
    this.progressBar.setIndeterminate(false);
    this.progressBar.setString(null);
    
    this.progressBar.setValue(0);
    this.progressPanel.setLayout(new javax.swing.BoxLayout(this.progressPanel, 1));
    
    this.progressPanel.add(this.progressBar);
    this.progressPanel.setMaximumSize(this.progressBar.getMaximumSize());
    this.progressPanel.setBorder(new LineBorder(PPMetalTheme.getSlateGray(), 1));
    
    this.openDiffDropTarget = new java.awt.dnd.DropTarget(this.openDiffButton, this);
    SidebarPanel.styleButton(this.openDiffButton, this, "FileOpen20.gif", null, "FileOpenDiffTT", null, new java.awt.event.ActionListener()
    {
      public final void actionPerformed(ActionEvent e) {
        openDiff();
      }
    }, null, null);
    this.openDiffButton.setDropTarget(this.openDiffDropTarget);
    
    this.infoDropTarget = new java.awt.dnd.DropTarget(this.infoLabel, this);
    
    this.infoLabel.setMaximumSize(new Dimension(2048, 22));
    this.infoLabel.setText(this.page.getInfo());
    this.infoLabel.setToolTipText(this.page.getInfoTooltip());
    this.infoLabel.setDropTarget(this.infoDropTarget);
    this.infoLabel.setMinimumSize(new Dimension(20, 20));
    this.infoLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(PPMetalTheme.getMidBlue()), BorderFactory.createEmptyBorder(1, 4, 2, 4)));
    
    this.infoLabel.setVerticalAlignment(1);
    // The panel itself is wrapped as a drop target and handed to the model. Its events reach
    // drop() with a source that matches none of the stored DropTarget fields.
    model.setDropTarget(new java.awt.dnd.DropTarget(this, this));
    if (DebugLog.debugEnabled) {
      DebugLog.log("FileHeader panel init 6");
    }
    this.progressListener = new ViewAdapter()
    {
      @Override
      public final void onPageChanged(int percent) {
        setProgress(percent);
      }
      
    };
    setModel(model);
    // A separate model listener enables printing only while the reported percent is exactly 100.
    model.addListener(new ViewAdapter()
    {
      @Override
      public final void onPageChanged(int percent) {
        FileHeaderPanel.this.printButton.setEnabled(percent == 100);
      }
    });
    // setIndex repaints the combo and defers to refreshView2. Disabling snaps back to the
    // controller's current page. setPage rebuilds the list and selects p only when it is not
    // already the selected object, compared by identity.
    controller.addListener(new ViewSettingsListener()
    {
      @Override
      public final void setIndex(int index)
        throws Exception
      {
        FileHeaderPanel.this.pageCombo.repaint();
        FileHeaderPanel.this.refreshView2();
      }
      
      @Override
      public final void setEnabled(boolean enabled) throws Exception
      {
        if (!enabled)
        {
          FileHeaderPanel.this.restoreSelection();
        }
      }
      
      @Override
      public final void setPage(Page p) throws Exception
      {
        FileHeaderPanel.this.refreshPageList();
        if (FileHeaderPanel.this.pageCombo.getSelectedItem() != p)
        {
          FileHeaderPanel.this.pageCombo.setSelectedItem(p);
        }
        
      }
      
    });
    if (DebugLog.debugEnabled)
      DebugLog.log("FileHeader panel init done");
  }
  
				/**
				 * The default does nothing and returns false. drop() ignores the result, so
				 * overrides act through side effects.
				 */
				protected boolean confirmAccess(boolean compare, boolean wrong, boolean multi, boolean empty)
				{
					return false;
				}
			
  /**
   * When selected, the page is linked; with no file open, openDiff runs, otherwise the view
   * refreshes. When deselected, wasOpen is read before setLinked(false), so the choice between
   * refreshView and refreshView2 uses the state from before unlinking.
   */
  protected final void toggleView()
  {
    if (this.viewBothToggle.isSelected()) {
      this.page.setLinked(true);
      if (!this.page.isOpen()) {
        openDiff();
      } else
        refreshView();
    } else {
      boolean wasOpen = this.page.isOpen();
      this.page.setLinked(false);
      if (wasOpen)
      {
        refreshView();
      } else
        refreshView2();
    }
  }
  
  private void setProgress(int percent) {
    this.progressBar.setValue(percent);
  }
  
  /**
   * In debug mode the drag is left unaccepted. Otherwise 3 is DnDConstants.ACTION_COPY_OR_MOVE.
   */
  public void dragEnter(java.awt.dnd.DropTargetDragEvent e) {
    if (ImageViewController.isDebugMode()) {
      return;
    }
    e.acceptDrag(3);
  }
  
  public void dragExit(java.awt.dnd.DropTargetEvent e) {}
  
  public void dragOver(java.awt.dnd.DropTargetDragEvent e) {}
  
  public void dropActionChanged(java.awt.dnd.DropTargetDragEvent e) {}
  
  /**
   * Synchronized so drops on this panel are handled one at a time.
   */
  public synchronized void drop(java.awt.dnd.DropTargetDropEvent e)
  {
    try
    {
      if (ImageViewController.isDebugMode()) {
        return;
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("Drop: source actions=" + (e.getSourceActions() & 0x7));
      }
      if (DebugLog.debugEnabled) {
        DebugLog.log("Drop: drop actions=" + (e.getDropAction() & 0x7));
      }
      // 0x2 is the move action, so doZoom is true for a copy-only drop.
      boolean doZoom = (e.getDropAction() & 0x2) == 0;
      java.awt.datatransfer.Transferable tr = e.getTransferable();
      if (tr.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor))
      {
        e.acceptDrop(3);
        List fileList = (List)tr.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
        Iterator iterator = fileList.iterator();
        boolean isList = e.getSource().equals(this.listDropTarget);
        boolean isDown = e.getSource().equals(this.dropTarget7);
        boolean isPage = (e.getSource().equals(this.openDropTarget)) || (e.getSource().equals(this.comboDropTarget));
        
        // The current view is replaced unless the drop lands on dropTarget7 while a page is open,
        // or on listDropTarget while the page is new. For example, with a page open and isDown
        // true, the first clause is false and so is destroyCurrent.
        boolean destroyCurrent = ((!this.page.isOpen()) || (!isDown)) && ((!this.page.isNewPage()) || (!isList));

        // A new view is requested only when the current page is new and the drop landed on one of
        // these five targets.
        boolean isNewView = (this.page.isNewPage()) && (
          (e.getSource().equals(this.viewBothDropTarget)) || 
          (e.getSource().equals(this.openDiffDropTarget)) || 
          (e.getSource().equals(this.dropTarget8)) || 
          (e.getSource().equals(this.infoDropTarget)) || 
          (e.getSource().equals(this.dropTarget7)));
        
        // On a copy drop that would not replace the view, confirmAccess runs first. destroyCurrent
        // is then recomputed with the same expression, so any page change made there is taken into
        // account.
        if ((!destroyCurrent) && 
          (doZoom)) {
          confirmAccess(true, false, isNewView, false);

          destroyCurrent = ((!this.page.isOpen()) || (!isDown)) && ((!this.page.isNewPage()) || (!isList));
        }
        // In spread mode this collects page names after each refresh. A later file is skipped when
        // its path already appears among them.
        Vector beenThere = new Vector(fileList.size());
        controller.setWaitCursor(true);
        try {
          while (iterator.hasNext()) {
            File f = (File)iterator.next();
            
            if ((this.spreadMode) && (beenThere.contains(f.getPath())))
            {
              continue;
            }
            if (destroyCurrent) {
              openFile(f, isNewView, null);
            } else {
              openFile(f, isNewView);
            }
            // In spread mode, with more files to come and a target other than the list or page
            // targets, the view refreshes and the current page names are recorded. In every other
            // case destroyCurrent becomes false, so the remaining files go through the
            // two-argument openFile.
            if ((this.spreadMode) && (iterator.hasNext()) && 
              (!isList) && (!isPage)) {
              refreshView();
              beenThere.addAll(this.controller.getPageNames());
            }
            else
            {
              destroyCurrent = false;
            }
          }
        } finally {
          // Restores the normal cursor even if openFile throws.
          this.controller.setWaitCursor(false);
        }
        e.getDropTargetContext().dropComplete(true);
        // A new view is linked once loading is done, unless the page is flagged.
        if ((isNewView) && 
          (!this.page.isFlagged())) {
          this.page.setLinked(true);
        }
        
        refreshView();
        return;
      }
      // Drops that carry no file list are rejected.
      System.err.println("Rejected");
      e.rejectDrop();
      return;
    }
    catch (IOException io) {
      io.printStackTrace();
    }
    catch (java.awt.datatransfer.UnsupportedFlavorException ufe) {
      ufe.printStackTrace();
    }
    e.rejectDrop();
  }
  
  /**
   * Passing the model already set returns at once, so progressListener is never added twice.
   * Otherwise the listener is detached from the old model, attached to modelIn, and
   * modelIn.getIndex() is pushed into the bar right away. A null modelIn returns early only while
   * no model is set yet.
   */
  public final void setModel(ChannelModel modelIn)
  {
    if (modelIn == this.listener) {
      return;
    }
    if (this.listener != null) {
      this.listener.removeListener(this.progressListener);
    }
    this.listener = modelIn;
    this.listener.addListener(this.progressListener);
    this.progressListener.onPageChanged(this.listener.getIndex());
  }
  
  /**
   * Resyncs the page field, combo selection and navigator to the controller's current page.
   */
  private void restoreSelection()
  {
    this.page = this.controller.currentPage;
    this.pageCombo.setSelectedItem(this.page);
    this.pageCombo.repaint();
    this.navigator.refresh();
  }
}
