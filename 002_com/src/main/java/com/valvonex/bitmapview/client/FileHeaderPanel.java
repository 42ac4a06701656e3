/*
 * Builds the file header controls (open button, file combo, name label, diff toggle, progress bar,
 * diff open button and path label) and registers itself as the drag-and-drop listener on them and
 * on the canvas. Dropped or chosen files go to the abstract openFile and addFile methods, and
 * reloadFile is called afterwards to show the result. The fields currentImage, viewer and
 * fileCombo, inherited from the header bar, hold the page state these methods act on. setCanvas
 * moves a single index listener between canvases and feeds it the new canvas's current index at
 * once.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import com.valvonex.core.Log;

/**
 * File loading/closing controls of the {@link HeaderBar}, with drag and drop
 * support for files.
 */
public abstract class FileHeaderPanel extends HeaderBar implements DropTargetListener
{
    /**
     * The constructor puts northPanel and southPanel at the north and south of the BorderLayout;
     * centerPanel is not added and no panel is filled here.
     */
    protected JPanel northPanel = new JPanel();
    protected JPanel southPanel = new JPanel();
    protected JPanel centerPanel = new JPanel();

    protected JButton openButton = new JButton();
    protected JButton openDiffButton = new JButton();
    protected JToggleButton viewBothToggle = new JToggleButton();

    protected JLabel pathLabel = new JLabel();

    /**
     * Created only when the viewer is not embedded, so it stays null in embedded use.
     */
    protected JFileChooser fileChooser;

    protected JPanel progressPanel = new JPanel();
    /**
     * Created in the constructor with range 0 to 100; the bar's model clamps values given to
     * setProgress outside that range.
     */
    JProgressBar progressBar;

    /**
     * The canvas the index listener is currently registered on; setCanvas uses it to unregister
     * before switching.
     */
    private EditorCanvas attachedCanvas = null;
    private ViewListener listener = null;
    /**
     * Each drop target marks one control, and drop decides between opening, appending and diff
     * loading by comparing the event source with these fields. appendDrop, openAltDrop,
     * appendDiffDrop and diffDrop are not assigned in this class, and while null they never match.
     */
    private DropTarget openDrop = null;
    protected DropTarget appendDrop = null;
    protected DropTarget openAltDrop = null;
    private DropTarget viewBothDrop = null;
    private DropTarget pathDrop = null;
    private DropTarget openDiffDrop = null;
    protected DropTarget appendDiffDrop = null;
    protected DropTarget diffDrop = null;

    /**
     * Displays current progress.
     */
    void setProgress(int value)
    {
        progressBar.setValue(value);
    }

    @Override
    public abstract void openFile(Boolean loaded);

    @Override
    protected abstract void reloadFile();

    @Override
    public void addFiles(File[] files, Boolean diffMode)
    {
        // Each file is opened on its own, without tracking and with the given diff mode, and
        // reloaded before the next one; an empty array does nothing.
        for (int i = 0; i < files.length; i++)
        {
            openFile(files[i], false, diffMode);
            reloadFile();
        }
    }

    @Override
    public final void clearFiles()
    {
        // The viewer's files are reset and the list refreshed before a fresh ImageSource with the
        // current rotation replaces the page, so the reload shows the empty state.
        viewer.resetFiles();
        refreshFileList();
        currentImage = new ImageSource(viewer.settings.rotationIndex);
        reloadFile();
    }

    @Override
    public final void close()
    {
        // With a main file the whole page is replaced by an empty one; without one, only the
        // difference file is cleared.
        if (currentImage.hasMainFile())
        {
            currentImage = new ImageSource(viewer.settings.rotationIndex);
        }
        else
        {
            currentImage.setDiffFile((String)null);
        }
        reloadFile();
    }

    /** Fired from openFiles */
    protected abstract void openFile(File f, boolean track, Boolean diffMode);

    /** Called from drop when the dropped files extend the current page. */
    protected abstract void addFile(File f, boolean track);

    /** Implemented by subclasses */
    protected abstract void addDifferenceFiles();

    /** Default implementation does nothing and returns false. */
    protected boolean chooseDifferenceFiles(
        boolean tracking, boolean loadNow, boolean history, boolean resume)
    {
        return false;
    }

    /** Called when diff mode is switched off. */
    protected void onDiffCleared()
    {
        // do nothing (overriden by subclasses)
    }

    /** Implemented by subclasses */
    protected abstract void updateControls();

    /** Called once the file chooser has been created. */
    protected abstract void initFileFilters();

    /** Applies the state of the diff mode toggle. */
    protected final void toggleDiffMode()
    {
        // Turning the toggle on marks the page edited. It then asks the subclass for difference
        // files when none is loaded, or reloads to show the existing one.
        if (viewBothToggle.isSelected())
        {
            currentImage.setEdited(true);
            if (!currentImage.hasDiffFile())
            {
                addDifferenceFiles();
                return;
            }
            else
            {
                reloadFile();
                return;
            }
        }

        // Read before onDiffCleared runs, so the choice below reflects the state before the hook;
        // with no old diffs only the controls need updating.
        boolean oldDiffs = currentImage.hasDiffFile();
        onDiffCleared();
        currentImage.setEdited(false);

        if (oldDiffs)
        {
            reloadFile();
        }
        else
        {
            updateControls();
        }
    }

    public FileHeaderPanel(AnnotationSource pageViewer, EditorCanvas canvas, Frame baseFrame, boolean local)
    {
        super(pageViewer, canvas, baseFrame,local,true,!pageViewer.isLoading(),pageViewer.isLoading());
        if (Log.enabled)Log.log("FileHeader panel init 1");
        String defMediaPath = null;
        LookAndFeel oldLook = null;

        // Embedded viewers get no file chooser and no file filters; otherwise the login name from
        // settings is used as the chooser's start directory when present.
        if (!pageViewer.isEmbedded())
        {
            defMediaPath = pageViewer.settings.getLoginName();

            // Create the file chooser with the system look and feel, then restore the previous one.
            oldLook = UIManager.getLookAndFeel();

            try
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println("Exception: " + ex.getMessage());
            }

            if (Log.enabled)Log.log("FileHeader panel init 2");
            if (Log.enabled)Log.log("Initializing file chooser; Path=" + (defMediaPath==null?"null":defMediaPath));
            // Signed applets outside the sandbox clear the cache manager and get a
            // BitmapFileChooser built without defMediaPath; otherwise defMediaPath, if set, is the
            // start directory.
            if (pageViewer.isSignedApplet() && !pageViewer.isSandboxed())
            {
                pageViewer.getCacheManager().clear();
                fileChooser = new BitmapFileChooser();
            }
            else if (defMediaPath != null)
            {
                fileChooser = new JFileChooser(defMediaPath);
            }
            else
            {
                fileChooser = new JFileChooser();
            }
            if (Log.enabled)Log.log("Done");

            if (Log.enabled)Log.log("FileHeader panel init 3");

            if (Log.enabled)Log.log("FileHeader panel init 32");
            try
            {
                UIManager.setLookAndFeel(oldLook);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                System.out.println("Exception: " + ex.getMessage());
            }

            if (Log.enabled)Log.log("FileHeader panel init 33");
            // Multi-selection lets one dialog pick several files, and initFileFilters runs only
            // now that the chooser exists.
            fileChooser.setMultiSelectionEnabled(true);
            initFileFilters();
            if (Log.enabled)Log.log("FileHeader panel init 4");
        }

        // Configure this component.
        this.setLayout(new BorderLayout());
        this.add(northPanel,BorderLayout.NORTH);
        this.add(southPanel,BorderLayout.SOUTH);

        // Initialize the components.
        openDrop = new DropTarget(openButton,this);
        ComponentFactory.styleButton(openButton, this,"FileOpen20.gif", null,
            "FileOpenTT", null, new FileOpenActionListener(this), null, null);
        openButton.setDropTarget(openDrop);

        // ComboBox.
        fileCombo.setRenderer(new TrackListCellRenderer(this));
        if (forward)
        {
            fileCombo.addItem(clearItemLabel);
        }

        fileCombo.setMaximumSize(new Dimension(2048, 23));

        fileCombo.setToolTipText(currentImage.getTooltip());

        fileCombo.setMaximumRowCount(22);
        // The drop targets on the combo and name label are kept in no field, so in drop they match
        // no named target and their files open as a replacement.
        fileCombo.setDropTarget(new DropTarget(fileCombo,this));

        nameLabel.setMaximumSize(new Dimension(2048, 22));
        nameLabel.setText(currentImage.getName());
        nameLabel.setMargin(new Insets(0,3,0,3));
        nameLabel.setToolTipText(currentImage.getTooltip());
        nameLabel.setDropTarget(new DropTarget(nameLabel,this));

        viewBothDrop = new DropTarget(viewBothToggle,this);
        ComponentFactory.styleButton(viewBothToggle, this, "ViewBoth20.gif", "ViewBoth20Disabled.gif",
            "FileDiffTT", null, new ResetActionListener(this), null, null);
        viewBothToggle.setDropTarget(viewBothDrop);
        if (Log.enabled)Log.log("FileHeader panel init 5");

        // Progress bar.
        this.progressBar = new JProgressBar(0,100);
        progressBar.setMaximumSize(new Dimension(82, 22));
        progressBar.setPreferredSize(new Dimension(82, 22));
        progressBar.setForeground(FontCatalog.getBarColor());

        progressBar.setBorder(new EmptyBorder(-1,-1,0,0));
        progressBar.setIndeterminate(false);
        progressBar.setString(null);
        progressBar.setValue(0);
        progressPanel.setLayout(new BoxLayout(progressPanel,BoxLayout.Y_AXIS));
        progressPanel.add(progressBar);

        progressPanel.setMaximumSize(progressBar.getMaximumSize());
        progressPanel.setBorder(new LineBorder(FontCatalog.getBorderColor(),1));

        openDiffDrop = new DropTarget(openDiffButton,this);
        ComponentFactory.styleButton(openDiffButton, this, "FileOpen20.gif", null,
            "FileOpenDiffTT", null, new ClickActionListener(this), null, null);
        openDiffButton.setDropTarget(openDiffDrop);

        // Path label.
        pathDrop = new DropTarget(pathLabel,this);
        pathLabel.setMaximumSize(new Dimension(2048, 22));
        pathLabel.setText(currentImage.getDiffTitle());
        pathLabel.setToolTipText(currentImage.getDiffToolTip());
        pathLabel.setDropTarget(pathDrop);
        pathLabel.setMinimumSize(new Dimension(20,20));
        pathLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(FontCatalog.getFrameColor()),
            BorderFactory.createEmptyBorder(1, 4, 2, 4)));
        pathLabel.setVerticalAlignment(JLabel.TOP);

        // Canvas.
        canvas.setDropTarget(new DropTarget(this, this));

        if (Log.enabled)Log.log("FileHeader panel init 6");
        // listener must exist before setCanvas, which registers it and calls onIndexChanged at
        // once. The canvas drop target above is also unnamed, so drops on the canvas open as a
        // replacement.
        listener = new IndexChangeListener(this);
        this.setCanvas(canvas); // Prime w/ correct canvas.

        canvas.addHandler(new ProgressEnableListener(this));

        pageViewer.addPlayerListener(new PlayerListener(this));
        if (Log.enabled)Log.log("FileHeader panel init done");
    }

    public void dragEnter(DropTargetDragEvent event)
    {
        // While the viewer is busy the drag is not accepted; otherwise copy or move (3) is
        // accepted.
        if (AnnotationSource.isBusy())
        {
            return;
        }
        event.acceptDrag(3);
    }

    public void dragExit(DropTargetEvent event)
    {
    }

    public void dragOver(DropTargetDragEvent event)
    {
    }

    public void dropActionChanged(DropTargetDragEvent event)
    {
    }

    public synchronized void drop(DropTargetDropEvent event)
    {
        try
        {
            // A drop while busy returns without accepting or rejecting it.
            if (AnnotationSource.isBusy())
            {
                return;
            }
            if (Log.enabled)Log.log("Drop: source actions=" + (event.getSourceActions() & 7));
            if (Log.enabled)Log.log("Drop: drop actions=" + (event.getDropAction() & 7));

            // notMove is true when the drop action lacks the move bit (2).
            boolean notMove = (event.getDropAction() & 2) == 0;
            Transferable transferable = event.getTransferable();
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // Only file lists are accepted, as copy or move; anything else is rejected below.
                event.acceptDrop(3);
                List transferData = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);
                Iterator iterator = transferData.iterator();
                boolean onAppend = event.getSource().equals(appendDrop);
                boolean onAppendDiff = event.getSource().equals(appendDiffDrop);
                boolean onOpen = event.getSource().equals(openDrop) || event.getSource().equals(openAltDrop);

                // Files replace the current page unless they are dropped to extend it
                boolean replace = !(currentImage.hasDiffFile() && onAppendDiff || currentImage.hasMainFile() && onAppend);
                // diff needs both a main file and a drop on a difference target; dropping on the
                // path label with no main file opens the files as an ordinary replacement.
                boolean diff = currentImage.hasMainFile() && (event.getSource().equals(viewBothDrop)
                    || event.getSource().equals(openDiffDrop) || event.getSource().equals(diffDrop)
                    || event.getSource().equals(pathDrop) || event.getSource().equals(appendDiffDrop));
                // When extending by a drop that is not a move, chooseDifferenceFiles runs first
                // (the default does nothing) and replace is then recomputed from currentImage.
                if (!replace && notMove)
                {
                    chooseDifferenceFiles(true, false, diff, false);
                    replace = !(currentImage.hasDiffFile() && onAppendDiff || currentImage.hasMainFile() && onAppend);
                }

                // In combo mode, the paths the viewer already has open are collected here so that
                // later files already open are skipped.
                Vector openedPaths = new Vector(transferData.size());
                // Bulk loading stays on for the whole loop, and the finally block turns it off
                // even if opening throws.
                viewer.setBulkLoading(true);
                try
                {
                    while (iterator.hasNext())
                    {
                        File file = (File)iterator.next();
                        if (comboMode && openedPaths.contains(file.getPath()))
                        {
                            continue;
                        }
                        // Outside the combo path below, only the first file follows the replace
                        // decision; after it replace becomes false, so later files are added to
                        // that page.
                        if (replace)
                        {
                            openFile(file, diff, null);
                        }
                        else
                        {
                            addFile(file, diff);
                        }
                        // In combo mode, when more files follow and the target is neither an
                        // append nor an open target, each file is reloaded as its own page and
                        // replace is kept. Example: three files dropped on the path label in combo
                        // mode open as three pages, and the third is shown by the final reload.
                        if (comboMode && iterator.hasNext() && !onAppend && !onOpen)
                        {
                            reloadFile();
                            openedPaths.addAll(viewer.getOpenPaths());
                            continue;
                        }
                        replace = false;
                    }
                }
                finally
                {
                    viewer.setBulkLoading(false);
                }
                // The drop is reported complete before the final reload shows the loaded files.
                event.getDropTargetContext().dropComplete(true);
                // A diff drop onto a page whose diff display is off marks it edited, as turning on
                // the diff toggle does.
                if (diff && !currentImage.getEnableDiff())
                {
                    currentImage.setEdited(true);
                }
                reloadFile();
                return;
            }
            System.err.println("Rejected");
            event.rejectDrop();
        }
        catch (IOException ex)
        {
            // Read failures and unsupported flavors print the trace and reject the drop.
            ex.printStackTrace();
            event.rejectDrop();
        }
        catch (UnsupportedFlavorException ex)
        {
            ex.printStackTrace();
            event.rejectDrop();
        }
    }

    public final void setCanvas(EditorCanvas newCanvas)
    {
        // Setting the same canvas again does nothing, so the listener is never registered twice on
        // it.
        if (newCanvas == attachedCanvas)
        {
            return;
        }
        if (attachedCanvas != null)
        {
            attachedCanvas.removeHandler(listener);
        }
        attachedCanvas = newCanvas;
        attachedCanvas.addHandler(listener);
        // The new canvas's current index is pushed to the listener at once instead of waiting for
        // its next change.
        listener.onIndexChanged(attachedCanvas.getCurrentIndex());
    }

    /** Shows the viewer's current page in the file combo. */
    void selectCurrentPage()
    {
        // currentImage is synced to the viewer's page before it is selected, so the combo and the
        // rest of the header refer to the same object.
        currentImage = viewer.currentPage;
        fileCombo.setSelectedItem(currentImage);
        fileCombo.repaint();
        navigator.updateControls();
    }
}
