/*
 * Builds and runs the applet's main window surface as a desktop pane. It holds a root panel with
 * an optional header bar and a center area split into docked dialogs, a tool area with an inner
 * desktop, and a side view. The constructor finds the host frame, creates the AnnotationSource
 * session and builds the components. On restore it pairs old and new page sets for difference
 * images. Four side dialogs (history, annotations, document list and page list) open either docked
 * in dialogPanel or as floating internal frames, and their open flags and dock order are kept in
 * PreferenceStore. rebuildFrames and updateFrameVisibility rebuild and filter the document frames
 * on the inner desktop, and stop saves settings and tears everything down.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;

import com.valvonex.core.JavaVersion;
import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * The JLayeredPane base of JDesktopPane has no layout manager by default, so doLayout sizes
 * rootPanel by hand to fill the pane.
 */
public final class MainWindow2
extends JDesktopPane
{
    /**
     * Layout of rootPanel. contentLayout below is the layout of centerPanel, where arrangePanes
     * swaps the CENTER child and the header bar sits at NORTH.
     */
    private BorderLayout panelLayout = null;
    private BorderLayout contentLayout = null;
   
    private JPanel centerPanel = new JPanel();
    /**
     * Holds dialogPanel on the left and toolPanel on the right while docked dialogs are shown.
     * arrangePanes nests it inside rightSplit when the side view is shown too.
     */
    JSplitPane leftSplit = new JSplitPane();
    /**
     * Holds the tool area (or leftSplit) on the left and sideView on the right. Its resize weight
     * of 1.0 gives extra width to the left side, so the side view keeps its width.
     */
    MarginSplitPane rightSplit = new MarginSplitPane();
    HeaderBar headerBar = null;

    /**
     * Main canvas. It is also the content of overview and of the primary document frame, and it is
     * handed to most child panels.
     */
    EditorCanvas navigator;
    
    /**
     * Inner desktop inside toolPanel. It holds overview or the document frames built by
     * rebuildFrames.
     */
    JDesktopPane desktop;
   
    private JPanel toolPanel = new JPanel();

    /**
     * Vertical box of docked dialog panels. refreshPaneLayout shows the left split only while it
     * has at least one child, and saveDialogPositions reads the dock order from its children.
     */
    JPanel dialogPanel;

    ComponentFactory sideView;
    PreferenceStore settings;

    /**
     * Created in the constructor. It is set to null when the approval session has already
     * finished, and again by stop(), which is why paint and stop check for null.
     */
    AnnotationSource session = null;
   
    CanvasScrollPanel overview;

    /**
     * Toggled through setRepaintPaused and setRepaintPending, which refresh UiUtils.host when
     * painting resumes or becomes pending.
     */
    boolean repaintPaused = false;
    boolean repaintPending = true;
    
    /**
     * Set by restart() so that stop() skips stopping the session, saving and closing its
     * documents.
     */
    private boolean skipShutdownSave = false;
   
    /**
     * True when the window is built to restore a previous session. It changes which dialogs open
     * at start and keeps saveDialogPositions from recomputing the positions.
     */
    private boolean restore;
    
    MainApplet applet;
    Frame mainFrame;

    private JPanel rootPanel;
    
    /**
     * Document frames on the inner desktop. Entry 0 is the primary frame and every later entry is
     * a DocumentFrame, which updateFrameVisibility relies on when it casts.
     */
    Vector internalFrames = new Vector(1, 1);
   
    /**
     * Session color mask captured at the end of a channel rebuild and passed to
     * DocumentFrame.acceptsInput.
     */
    long stamp = 0L;
    
    Stroke2 selection = null;

    /**
     * Read by isSingleView, isCompositeMode and rebuildFrames. The value 0 together with a flagged
     * page means single view.
     */
    int viewMode = 0;
    /**
     * When this is zero, rebuildFrames builds no per-channel frames and hasMultiplePages is false.
     */
    int selectionCount = 0;
    int activeIndex = -1;
    
    boolean showTitles = false;
    
    private KeyEventHandler keyShortcuts = null;
    private PropertyChangeListener splitListener = null;
    
    /**
     * One-based positions of the four docked dialogs in dialogPanel, with 0 meaning not docked.
     * They are read from settings 30, 31, 32 and 40 at init and written back by
     * saveDialogPositions.
     */
    private int historyPos;
    private int selectPos;
    private int pagelistPos;
    private int annotationPos;
    
    /**
     * Each open flag is mirrored into settings by its setter. The matching frame field is set when
     * the dialog opens as a floating internal frame, and set to null when it opens docked or is
     * closed here.
     */
    private boolean annotationOpen = false;
    private AnnotationFrame annotationFrame = null;

    private boolean historyOpen = false;
    HistoryFrame historyFrame = null;

    private boolean viewOpen = false;
    DocumentListFrame viewFrame = null;

    private boolean pagelistOpen = false;
    PageListFrame pagelistFrame = null;
    
    /**
     * Order matters: initComponents reads the session and its state, so the session is built
     * first. An approval session that has already finished returns before any component is built.
     */
    public
    MainWindow2(ResourceLoader loader, Vector pages, ApprovalController session, int defaultIndex, boolean restore, PreferenceStore settings, MainApplet applet)
    throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        this.panelLayout = new BorderLayout();
        this.contentLayout = new BorderLayout();

        this.rootPanel = new JPanel();
        
        this.settings = settings;
        this.applet = applet;
        this.restore = restore;
        
        if (Log.enabled) Log.log("PanelMain constructor");

        // Walks up from the applet to the topmost container. The cast that follows assumes that
        // root is a Frame and throws ClassCastException otherwise.
        Container container = applet;
        while (true)
        {
            Container parent = container.getParent();
            if (parent == null) break;
            container = parent;
        }

        this.mainFrame = (Frame) container;
        if (Log.enabled) Log.log("Main Frame is " + this.mainFrame);

        // Without an approval session, logging is turned off and the pages vector is passed to
        // settings.copyEntriesTo before the session is built from it.
        if (session == null)
        {
            settings.logEnabled = false;
            settings.copyEntriesTo(pages);
        }

        this.session = new AnnotationSource(
            applet.standalone,
            applet.bsEdition,
            settings,
            this,
            loader,
            pages,
            session,
            defaultIndex
        );

        // The frame icon is set before the abort check, so it is applied even when construction
        // stops early.
        mainFrame.setIconImage(this.session.getImages().getIcon().getImage());

        // Leaves the field null and returns, so no key bindings, child components or listeners
        // from below are created.
        if ((session != null) && (session.isFinished()))
        {
            // session aborted
            this.session = null;
            return;
        }
        
        MainWindow2 window = MainWindow2.this;

        // add key events to main panel
        if (JavaVersion.isJava14 && (window.keyShortcuts == null))
        {
            if (Log.enabled) Log.log("PanelMain: Adding global keyboard short-cuts.");

            // Bindings are installed at most once, and only when JavaVersion.isJava14 holds.
            // stop() uninstalls them and clears the field.
            window.keyShortcuts = new KeyBindingHandler(window);
        }

        initComponents();
       
        setDesktopManager(new DesktopFrameManager(this));
        
        // UiUtils.host is a static hook. It is cleared in stop(), while doLayout, setRepaintPaused
        // and setRepaintPending call refresh on it.
        UiUtils.host = new FocusRestoreCheck(this);
        this.session.addViewStateListener(new MainWindowViewStateListener(this));
        // Setting 45 decides whether refreshPaneLayout shows the side view, and this listener is
        // registered for that key.
        settings.addListener(45, new SideViewChangeListener(this));

        if (restore)
        {
            if (this.session.isSessionActive())
            {
                boolean loaded = false;
                
                // The pages vector holds the restored document followed by the re-rastered one. A
                // match needs more than two entries, a page index on both documents, and page
                // counts that add up to the vector size. Example: with size 6 and an old count of
                // 3, the new document is entry 3, and a new count of 3 gives 3 + 3 = 6, a match.
                if ((pages.size() > 2) && (pages.get(0) instanceof DocumentPage))
                {
                    // loading multiple page sets
                    DocumentPage oldDoc = (DocumentPage) pages.get(0);

                    // check restored docs
                    if (oldDoc.hasPageIndex())
                    {
                        int oldCount = oldDoc.getPageCount().intValue();
                       
                        if ((pages.size() > oldCount) && (pages.get(oldCount) instanceof DocumentPage))
                        {
                            DocumentPage newDoc = (DocumentPage) pages.get(oldCount);

                            // check rerastered docs
                            if (newDoc.hasPageIndex())
                            {
                                int newCount = newDoc.getPageCount().intValue();

                                if (newCount + oldCount == pages.size())
                                {
                                    // seems we have a match
                                    PageSequence newSequence = newDoc.getPageSequence();
                                    Vector newPages = newSequence.cache;
                                    PageSequence oldSequence = oldDoc.getPageSequence();
                                    Vector oldPages = oldSequence.cache;

                                    // i and j always move together, so entry k of the old sequence
                                    // cache is paired with entry k of the new one for the first
                                    // min(newCount, oldCount) entries. Pairs that are not both
                                    // DocumentPage are skipped.
                                    for (int i = 1, j = 1; (i <= newCount) && (j <= oldCount); ++i, ++j)
                                    {
                                        if ((oldPages.get(j - 1) instanceof DocumentPage) && (newPages.get(i - 1) instanceof DocumentPage))
                                        {
                                            ((DocumentPage) oldPages.get(j - 1)).setDiffImage((DocumentPage) newPages.get(i - 1), true);
                                        }
                                    }
                                    loaded = true;
                                }
                            }
                            else if (newDoc.isScaleOn())
                            {
                                // When the new document has no page index but scaling is on, it is
                                // compared as a whole against the old one.
                                oldDoc.setDiffImage(newDoc, true);
                                loaded = true;
                            }
                        }
                    }
                }
                else if ((pages.size() == 2) && (((ImageSource)pages.get(0)).isScaleOn() == ((ImageSource)pages.get(1)).isScaleOn()))
                {
                    getCurrentDocument().setDiffImage((DocumentPage) pages.get(1), true);
                    loaded = true;
                }
           
                // Once a pairing was made, the current document is selected and, in single view,
                // the tool mode comes from setting 21 (default 3). WarningTask runs later on the
                // event thread.
                if (loaded)
                {
                    this.session.selectDocument(getCurrentDocument(), false);
                    if (isSingleView()) this.session.setToolMode(this.session.settings.getOrPutInt(21, 3));
                    SwingUtilities.invokeLater(new WarningTask(this));
                }
            }
            else
            {
                // When no session is active on restore, the tool mode is setting 15 plus 2, so the
                // default of 0 gives mode 2.
                this.session.setToolMode(settings.getOrPutInt(15, 0) + 2);
            }
        }
        // Places the panes for the dialogs opened during initComponents and for the current
        // side-view setting.
        refreshPaneLayout();
        UiUtils.host.refresh();
    }

    private void
    initComponents()
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        int histPos, annoPos, selPos, pageList;

        // rootPanel is the only direct child of this pane at the default layer, and doLayout sizes
        // it to the pane.
        add(rootPanel, JLayeredPane.DEFAULT_LAYER);
        rootPanel.setVisible(true);
        rootPanel.setLayout(panelLayout);

        if (Log.enabled) Log.log("Main panel init 1");

        // tooltip timing from settings
        ToolTipManager manager = ToolTipManager.sharedInstance();
        // Tooltip delays in milliseconds come from settings 404 to 406, with defaults of 500, 200
        // and 3000. ToolTipManager's shared instance serves the whole runtime, so these delays
        // apply to every component.
        manager.setInitialDelay(settings.getIntSetting(404, 500));
        manager.setReshowDelay(settings.getIntSetting(405, 200));
        manager.setDismissDelay(settings.getIntSetting(406, 3000));

        if (Log.enabled) Log.log("Main panel init 2");

        rootPanel.add(centerPanel, BorderLayout.CENTER);

        // The inner desktop and its desktop manager are created before navigator, which receives
        // desktop in its constructor.
        desktop = new FrameLayoutPane(this);

        dialogPanel = new JPanel();
        dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
        dialogPanel.setBorder(BorderFactory.createLineBorder(EskoLookAndFeel.getControlDarkShadow(), 1));

        if (Log.enabled) Log.log("Main panel init 3");

        desktop.setDesktopManager(new PinnedDesktopManager(this));

        if (Log.enabled) Log.log("Main panel init 4");

        navigator = new EditorCanvas(settings, session, mainFrame, desktop, this);
        navigator.addHandler(new DocumentStateListener(this));

        if (Log.enabled) Log.log("Main panel init 5");

        sideView = new ComponentFactory(session, navigator, settings);

        if (Log.enabled) Log.log("Main panel init 6");

        // These HeaderBar flags are static, and this code only ever sets them to true.
        if (!session.isSessionActive() && !session.isLoading())
            HeaderBar.printEnabled = true;

        if (!session.isLoading())
            HeaderBar.editEnabled = true;

        // Saving is enabled when nothing is loading and at least one of these holds: a session is
        // active, local mode is on, or the applet runs without a server backend.
        if ((!session.isLoading())
            && ((session.isSessionActive())
                || session.isLocalMode()
                || (AnnotationSource.isAppletRunning() && (!session.isServerBacked()))))
        {
            HeaderBar.saveEnabled = true;
        }
       
        // The header bar type follows the session kind. When none of the three cases holds,
        // headerBar stays null and no header is added at NORTH.
        if (session.isServerBacked())
        {
            headerBar = new FilePanel(session, navigator, mainFrame, !AnnotationSource.isTrialLicense());
        }
        else if (session.isSessionActive())
        {
            // The last argument is true when the session has more than one page.
            headerBar = new DocumentToolbar(session, navigator, mainFrame, session.pages.size() > 1);
        }
        else if (AnnotationSource.isAppletRunning() && (session.currentPage.getImageFile() == null))
        {
            headerBar = new FileBackStageDialog(session, navigator, mainFrame, true);
        }

        if (Log.enabled) Log.log("Main panel init 7");

        // The tool area stacks the tools panel above the inner desktop. arrangePanes later moves
        // toolPanel as a whole between the split panes.
        JPanel leftToolbar = new ToolsPanel(navigator, session);

        toolPanel.setLayout(new BorderLayout());
        toolPanel.add(desktop, BorderLayout.CENTER);
        toolPanel.add(leftToolbar, BorderLayout.NORTH);
        leftToolbar.setVisible(true);

        centerPanel.setLayout(contentLayout);
        // Side padding is 6 pixels when applet.bsEdition is set and 12 otherwise.
        if (applet.bsEdition)
        {
            centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        }
        else
        {
            centerPanel.setBorder(BorderFactory.createEmptyBorder(0,12,0,12));
        }

        // overview wraps navigator and starts as the only child of the inner desktop.
        // rebuildFrames removes it, then either adds it back or hands it to the primary frame.
        overview = new CanvasScrollPanel(navigator);
        desktop.add(overview, JLayeredPane.DEFAULT_LAYER);
        overview.setVisible(true);

        if (Log.enabled) Log.log("Main panel init 8");

        // left splitter
        leftSplit.setResizeWeight(0.0);
        // A weight of 0.0 on leftSplit gives extra width to the tool side and keeps the dialog
        // column at its divider. The weight of 1.0 on rightSplit gives extra width to its left
        // side and keeps the side view width.
        rightSplit.setResizeWeight(1.0);
        leftSplit.setOneTouchExpandable(false);
        leftSplit.setDividerSize(5);
        leftSplit.setLeftComponent(dialogPanel);
        // The divider position comes from setting 125 (default 0), and the right margin below from
        // setting 106 (default 223).
        leftSplit.setDividerLocation(settings.getOrPutInt(125, 0));

        // right splitter
        rightSplit.setRightComponent(sideView);
        rightSplit.setOneTouchExpandable(false);
        rightSplit.setDividerSize(5);
        rightSplit.setContinuousLayout(true);
        rightSplit.setRightMargin(settings.getOrPutInt(106, 223));

        // default layout (will be changed at refresh later on)
        centerPanel.add(rightSplit, BorderLayout.CENTER);
        // Starts with the side view shown and no dialogs. refreshPaneLayout at the end of the
        // constructor corrects this to the real state.
        arrangePanes(false, true);

        centerPanel.add(Box.createRigidArea(new Dimension(0, 6)), BorderLayout.SOUTH);

        if (headerBar != null)
        {
            centerPanel.add(headerBar, BorderLayout.NORTH);
        }

        // The same keys 30, 31, 32 and 40 are also written as booleans by the open-flag setters,
        // and stop overwrites them with integers through saveDialogPositions.
        historyPos = settings.getOrPutInt(30, 0);
        selectPos = settings.getOrPutInt(31, 0);
        pagelistPos = settings.getOrPutInt(32, 0);
        annotationPos = settings.getOrPutInt(40, 0);

        if (Log.enabled)  Log.log("Document History: " + historyPos);
        if (Log.enabled)  Log.log("Document Select: " + selectPos);
        if (Log.enabled)  Log.log("Pagelist: " + pagelistPos);
        if (Log.enabled)  Log.log("Annotation List: " + annotationPos);

        // On restore with an active session, only the docked document list opens. Otherwise the
        // saved docked dialogs reopen in their stored order.
        if (restore && session.isSessionActive())
        {
            openView(true);
        }
        else
        {
            // restore dialogs in correct order
            histPos = historyPos;
            annoPos = annotationPos;
            selPos = selectPos;
            pageList = pagelistPos;

            // Each pass opens every dialog whose position is the smallest non-zero one left,
            // treating 0 as absent (10000000), then zeroes it. Ties open in the order history,
            // annotations, document list, page list. Example: with history 2, annotations 1 and
            // page list 3, pass one opens annotations only (2 > 1, 3 > 1). Pass two opens history,
            // then the page list, because later checks see values zeroed earlier in the same pass.
            while ((histPos + annoPos + selPos + pageList) > 0)
            {
                if ((histPos != 0)
                    && (histPos <= Math.min(((annoPos != 0) ? annoPos : 10000000),
                                            Math.min(((selPos != 0) ? selPos : 10000000),
                                                     ((pageList != 0) ? pageList : 10000000)))))
                {
                    openHistory(true);
                    histPos = 0;
                }
                if ((annoPos != 0)
                    && (annoPos <= Math.min(((histPos != 0) ? histPos : 10000000),
                                            Math.min(((selPos != 0) ? selPos : 10000000),
                                                     ((pageList != 0) ? pageList : 10000000)))))
                {
                    // Annotations open only when syncing is enabled. The position is zeroed either
                    // way, so the loop still ends.
                    if (session.settings.syncEnabled)
                    {
                        openAnnotation(true);
                    }
                    annoPos = 0;
                }
                if ((selPos != 0)
                    && (selPos <= Math.min(((histPos != 0) ? histPos : 10000000),
                                           Math.min(((annoPos != 0) ? annoPos : 10000000),
                                                    ((pageList != 0) ? pageList : 10000000)))))
                {
                    if (session.hasDocumentSelection())
                    {
                        openView(true);
                    }
                    selPos = 0;
                }
                if ((pageList != 0)
                    && (pageList <= Math.min(((histPos != 0) ? histPos : 10000000),
                                             Math.min(((annoPos != 0) ? annoPos : 10000000),
                                                      ((selPos != 0) ? selPos : 10000000)))))
                {
                    if (session.hasPageList())
                    {
                        openPagelist(true);
                    }
                    pageList = 0;
                }
            }
        }
       
        if (headerBar != null)
        {
            headerBar.updateState();
        }
       
        if (Log.enabled) Log.log("Main panel init 9");
       
        // The divider listener is attached last, so divider moves made while building and opening
        // dialogs above are not reported to it. stop() removes it from both splits.
        splitListener = new DividerSyncListener(MainWindow2.this);
        leftSplit.addPropertyChangeListener(splitListener);
        rightSplit.addPropertyChangeListener(splitListener);
        settings.setDisplayMode(1);

        if (Log.enabled) Log.log("Main panel init done");
    }

    /**
     * Places toolPanel, dialogPanel and sideView for the four combinations. A Swing component has
     * one parent, so setting a split's component moves it out of centerPanel. The explicit remove
     * calls clear components that BorderLayout would otherwise keep as children after another
     * component takes CENTER.
     */
    private void
    arrangePanes(boolean showDialogs, boolean showSideview)
    {
        if (showDialogs && showSideview)
        {
            // With both shown, leftSplit nests as rightSplit's left side and its divider is
            // reapplied from setting 125.
            leftSplit.setRightComponent(toolPanel);
            rightSplit.setLeftComponent(leftSplit);
            leftSplit.setDividerLocation(settings.getOrPutInt(125, 0));
            centerPanel.add(rightSplit, BorderLayout.CENTER);
        }
        else if (showSideview)
        {
            centerPanel.remove(leftSplit);
            rightSplit.setLeftComponent(toolPanel);
            centerPanel.add(rightSplit, BorderLayout.CENTER);
        }
       else
        {
            if (showDialogs)
            {
                centerPanel.remove(rightSplit);
                leftSplit.setRightComponent(toolPanel);
                centerPanel.add(leftSplit, BorderLayout.CENTER);
            }
            else
            {
                centerPanel.remove(leftSplit);
                centerPanel.remove(rightSplit);
                centerPanel.add(toolPanel, BorderLayout.CENTER);
            }
        }

        // revalidate queues a new layout of this pane after the swap.
        revalidate();
    }

    final void
    refreshPaneLayout()
    {
        // Dialogs count as shown whenever dialogPanel has any child, visible or not. The side view
        // follows setting 45, default true.
        arrangePanes(dialogPanel.getComponentCount() > 0, settings.getBoolSetting(45, true));       
    }

    /**
     * Returns null when the session has no annotation list. Otherwise it returns the side view's
     * channel vector, not the list itself.
     */
    final Vector
    getPageVector()
    {
        Vector channels;

        if ((channels = session.getAnnotList()) != null)
        {
            channels = sideView.channels.channels;
        }
        return channels;
    }

    final boolean
    isSingleView()
    {
        // Single view needs a flagged page and viewMode 0.
        if (session.isPageFlagged() && (viewMode == 0)) return true;
        return false;
    }

    final boolean
    isCompositeMode()
    {
        if (session.isPageFlagged() && ComponentUtils.isChannelMode(viewMode)) return true;
        return false;
    }

    /**
     * True when at least two channels exist and the selection count is positive.
     */
    final boolean
    hasMultiplePages()
    {
        Vector channels;

        if (((channels = getPageVector()) != null)
            && (channels.size() >= 2)
            && (selectionCount > 0))
        {
            return true;
        }
        return false;
    }

    final boolean
    hasViewContent()
    {
        // Content exists in composite mode or with multiple pages, and rebuildFrames builds
        // document frames only in that case.
        if (!isCompositeMode()
            && !hasMultiplePages())
        {
            return false;
        }
        return true;
    }

    /**
     * Tears down and rebuilds the inner desktop. With no content, only overview returns. With
     * content, frames are built under the session lock in a fixed order: the primary frame, then a
     * pair of frames for a flagged page, then one or two frames per channel.
     */
    final void
    rebuildFrames()
    throws PropertyVetoException
    {
        boolean content = hasViewContent();
       
        // With nothing to tear down and nothing to build, the desktop is left as it is.
        if ((internalFrames.size() == 0) && !content) return;

        boolean success = false;

        // Setting 107 is switched off during the rebuild when it was on, and switched back on at
        // the end only in that case.
        if (success = settings.getBoolSetting(107, true))
        {
            settings.setBoolSetting(107, false);
        }
       
        session.deactivateAnnotations();

        desktop.remove(overview);

        for (int i = 0; i < internalFrames.size(); ++i)
        {
            JInternalFrame page = (JInternalFrame) internalFrames.get(i);
            // DocumentFrames are detached as well as removed. Frames stay in the vector until the
            // whole list is cleared after the loop.
            desktop.remove(page);

            if (page instanceof DocumentFrame)
            {
                DocumentFrame frame = (DocumentFrame) page;
                frame.detach();
            }
        }
        internalFrames.removeAllElements();

        if (!content)
        {
            // doLayout sizes overview first, so navigator can take its size before it becomes the
            // canvas of the side view and the header.
            desktop.add(overview, JLayeredPane.DEFAULT_LAYER);
            desktop.doLayout();
            navigator.setSize(overview.getSize());
            setCanvas(navigator);
        }
        else
        {
            session.lock();

            try
            {
                int diff = DiffModeBar.loadSubMode(session.settings);

                // The primary frame holds navigator and overview, with index -1 and no channel,
                // and it is always entry 0 of internalFrames.
                DocumentFrame primaryFrame = new DocumentFrame(navigator, overview, null, -1, this, session.isServerBacked());
                primaryFrame.setTitle(isCompositeMode() ? session.currentPage.getLabel(0) : Messages.getMessage("CaptionComposite"));
                desktop.add(primaryFrame, JLayeredPane.DEFAULT_LAYER);
                primaryFrame.setVisible(true);
                internalFrames.add(primaryFrame);

                // A flagged page adds one frame in mode 1 and one in the diff sub-mode, both with
                // mask 0. Neither is made visible here.
                if (session.isPageFlagged())
                {
                    EditablePane cPane = new EditablePane(navigator, 0L, 1, settings, session, mainFrame, desktop, this);
                    DocumentFrame cFrame = new DocumentFrame(cPane, null, null, 1, this, session.isServerBacked());
                    desktop.add(cFrame, JLayeredPane.DEFAULT_LAYER);
                    internalFrames.add(cFrame);

                    EditablePane dPane = new EditablePane(navigator, 0L, diff, settings, session, mainFrame, desktop, this);
                    DocumentFrame dFrame = new DocumentFrame(dPane, null, null, diff, this, session.isServerBacked());
                    desktop.add(dFrame, JLayeredPane.DEFAULT_LAYER);
                    internalFrames.add(dFrame);
                }

                if (selectionCount != 0)
                {
                    Vector channels = getPageVector();

                    for (int i = 0; i < channels.size(); ++i)
                    {
                        ColorChannel channel = (ColorChannel) channels.get(i);

                        // Outside separation mode and view mode 9, each pane uses the channel's
                        // mask. Otherwise it uses the single bit of the channel's saved index,
                        // e.g. savedIndex 4 gives 1L << 4 = 16. The pane mode is the low bit of
                        // kind.
                        EditablePane cPane = new EditablePane(navigator,
                                                              (!ComponentUtils.isSeparationMode(viewMode)) && (viewMode != 9) ? channel.mask : 1L << channel.savedIndex,
                                                              channel.kind & 1,
                                                              settings,
                                                              session,
                                                              mainFrame,
                                                              desktop,
                                                              this);
                        DocumentFrame cFrame = new DocumentFrame(cPane, null, channel, channel.kind & 1, this, session.isServerBacked());
                        desktop.add(cFrame, JLayeredPane.DEFAULT_LAYER);
                        internalFrames.add(cFrame);

                        // Channels of kind 3 get no second frame in the diff sub-mode.
                        if (channel.kind != 3)
                        {
                            EditablePane dPane = new EditablePane(navigator,
                                                                  (!ComponentUtils.isSeparationMode(viewMode)) && (viewMode != 9) ? channel.mask : 1L << channel.savedIndex,
                                                                  diff,
                                                                  settings,
                                                                  session,
                                                                  mainFrame,
                                                                  desktop,
                                                                  this);
                            DocumentFrame dFrame = new DocumentFrame(dPane, null, channel, diff, this, session.isServerBacked());
                            desktop.add(dFrame, JLayeredPane.DEFAULT_LAYER);
                            internalFrames.add(dFrame);
                        }
                    }
                    // stamp is refreshed only when channel frames were built. Otherwise it keeps
                    // its previous value.
                    stamp = session.getColorMask();
                }

                // updateFrameVisibility decides the visibility of frames after entry 0. The
                // primary frame is then selected, which can throw PropertyVetoException out of
                // this method.
                updateFrameVisibility();
                primaryFrame.setSelected(true);
                navigator.clearOverlays();
            }
            finally
            {
                session.unlock();
            }
        }
        // InitTask runs on the event thread after the current event, once the new frames are in
        // place.
        SwingUtilities.invokeLater(new InitTask(this));

        if (success) settings.setBoolSetting(107, true);
    }

    /**
     * Leaves the visibility of frame 0 as it is and shows each later frame only while acceptsInput
     * holds for the current tool mode, stamp, selection count and title flag. All hides happen in
     * a first pass before any frame is shown in a second, and acceptsInput is asked again in the
     * second pass.
     */
    final void
    updateFrameVisibility()
    {
        if (internalFrames.size() > 0)
        {
            JInternalFrame frame = (JInternalFrame) internalFrames.get(0);
            // In composite mode the title is the page's first label. Otherwise it is the
            // CaptionComposite message.
            frame.setTitle(isCompositeMode() ? session.currentPage.getLabel(0) : Messages.getMessage("CaptionComposite"));
           
            for (int i = 1; i < internalFrames.size(); ++i)
            {
                DocumentFrame docFrame;

                if ((docFrame = (DocumentFrame) internalFrames.get(i)).isVisible()
                    && !docFrame.acceptsInput(session.getToolMode(), stamp, selectionCount, showTitles))
                {
                    docFrame.setVisible(false);
                }
            }

            for (int i = 1; i < internalFrames.size(); ++i)
            {
                DocumentFrame docFrame;

                if ((docFrame = (DocumentFrame) internalFrames.get(i)).acceptsInput(session.getToolMode(), stamp, selectionCount, showTitles))
                {
                    docFrame.setVisible(true);
                }
            }
        }
    }

    @Override
    public final void
    doLayout()
    {
        // rootPanel is null before the constructor assigns it and after stop(). In that case
        // layout does nothing, and UiUtils.host, also cleared by stop(), is not touched.
        Dimension size = this.getSize();

        if (rootPanel != null && size != null)
        {
            this.rootPanel.setSize(size);
            super.doLayout();

            // After rootPanel is sized and the children are laid out, a RefreshTask is queued on
            // the event thread and the host is refreshed at once.
            SwingUtilities.invokeLater(new RefreshTask(this));
            UiUtils.host.refresh();
        }
    }

    /**
     * Uses the same guard as the constructor, so bindings are created at most once while
     * keyShortcuts is null.
     */
    private void
    addKeyboardShortcuts()
    {
        // add key events to main panel
        if (JavaVersion.isJava14 && keyShortcuts == null)
        {
            if (Log.enabled) Log.log("PanelMain: Adding global keyboard short-cuts.");

            keyShortcuts = new KeyBindingHandler(this);
        }
    }

    /**
     * Puts dialogPanel back as leftSplit's left side and sideView back as rightSplit's right side,
     * then queues a layout.
     */
    private void
    resetSplitComponents()
    {
       
        Component left = null;
        Component right = null;

        left = this.dialogPanel;
        right = this.sideView;

        leftSplit.setLeftComponent(left);
        rightSplit.setRightComponent(right);
       
        revalidate();
    }

    public final void
    editChannels()
    {
        session.editChannels();
    }

    public final JCheckBox
    createCheckBox(boolean force)
    {
        return sideView.info.createCheckBox(force);
    }

    /**
     * Hides and removes a docked panel, then reruns the pane layout, which drops the left split
     * once dialogPanel is empty. dialogPanel is validated both before and after the layout change.
     */
    final void
    removeDialog(JPanel panel)
    {
        panel.setVisible(false);
        dialogPanel.remove(panel);
        dialogPanel.validate();
        refreshPaneLayout();
        dialogPanel.validate();
    }

    /**
     * Mirrors the flag into setting 40, the key that also holds the annotation dock position.
     */
    final void
    setAnnotationOpen(boolean open)
    {
        annotationOpen = open;
        settings.setBoolSetting(40, open);
    }

    /**
     * Matches the exact runtime class name, so subclasses never match. Returns the first match, or
     * null when dialogPanel is missing, hidden or empty.
     */
    private JPanel
    findPanelByClass(String clas)
    {
        if (dialogPanel != null
            && dialogPanel.isVisible()
            && dialogPanel.getComponentCount() > 0)
        {
            for (int i = 0; i < dialogPanel.getComponentCount(); ++i)
            {
                Component c;

                if (((c = dialogPanel.getComponent(i)) instanceof JPanel) && c.getClass().getName().equals(clas))
                {
                    return (JPanel) c;
                }
            }
        }
        return null;
    }

    public final boolean
    isAnnotationOpen()
    {
        return annotationOpen;
    }

    /**
     * Closes both forms: a docked panel is removed and a floating frame's panel is disposed. The
     * flag is cleared in either case, even when nothing was open.
     */
    public final void
    closeAnnotation()
    {
        JPanel toolbox;

        if ((toolbox = findPanelByClass(AnnotationListPanel.class.getName())) != null)
        {
            removeDialog(toolbox);
        }

        if (annotationFrame != null)
        {
            AnnotationFrame frame = (AnnotationFrame) annotationFrame;
            frame.panel.dispose();
            annotationFrame = null;
        }
       
        setAnnotationOpen(false);
    }

    /**
     * Builds the annotation list docked in dialogPanel or as a floating frame. It returns without
     * change when loading is disabled or the list is already open. The open flag is set in
     * finally, so on a failure it is set first and then cleared again by the catch, which reports
     * the error.
     */
    public final void
    openAnnotation(boolean internal)
    {
        try
        {
            if (!settings.loadEnabled) return;
            if (annotationOpen) return;

            session.setBusy(true);
            session.lock();

            try
            {
                if (internal)
                {
                    annotationFrame = null;

                    AnnotationListPanel panel = new AnnotationListPanel(session, new SplitPaneLayoutListener(this), true);

                    dialogPanel.add(panel);
                    dialogPanel.validate();
                    // Widens the left divider to at least the new panel's minimum width; a divider
                    // that is already wider is kept.
                    if (leftSplit.getDividerLocation() < panel.getMinimumSize().width)
                    {
                        leftSplit.setDividerLocation(panel.getMinimumSize().width);
                    }
                    refreshPaneLayout();

                    dialogPanel.validate();
                }
                else
                {
                    refreshPaneLayout();
                    dialogPanel.validate();
                   
                    annotationFrame = new AnnotationFrame(session, this);
                    annotationFrame.addInternalFrameListener(new FrameCloseListener(this));

                    // The floating size is the saved size from settings 129 and 130, defaulting to
                    // the preferred size, capped at this pane's size. For example, a saved width
                    // of 900 in a 700-wide pane gives 700.
                    annotationFrame.setSize(Math.min(this.getSize().width, settings.getOrPutInt(129, annotationFrame.getPreferredSize().width)),
                                        Math.min(this.getSize().height, settings.getOrPutInt(130, annotationFrame.getPreferredSize().height)));
                    // The size listener is attached after the first setSize, so that initial
                    // sizing is not reported to it.
                    annotationFrame.addComponentListener(new ComponentSizeListener(this));

                    annotationFrame.centerOver(getParent());
                    annotationFrame.setVisible(true);
                }
            }
            finally
            {
                session.unlock();
                session.setBusy(false);
               
                setAnnotationOpen(true);
            }
        }
        catch (Throwable t)
        {
            UiUtils.showError(mainFrame, Messages.getMessage("DocumentAnnotationUpdateError"), t);
            setAnnotationOpen(false);
        }
    }

    final void
    setHistoryOpen(boolean open)
    {
        historyOpen = open;
        settings.setBoolSetting(30, open);
    }

    public final boolean
    isHistoryOpen()
    {
        return historyOpen;
    }

    /**
     * Outlines the panel with a 3-pixel yellow border and starts a PanelHighlightThread that is
     * given the previous border. A null panel is ignored.
     */
    private void
    flashComponent(JComponent panel)
    {
        if (panel != null)
        {
            final Border border = panel.getBorder();

            panel.setBorder(BorderFactory.createLineBorder(Color.yellow, 3));

            PanelHighlightThread highlight = new PanelHighlightThread(this, panel, border);
           
            highlight.start();
        }
    }

    /**
     * Prefers the floating history frame's panel. Otherwise it uses the docked panel, which may be
     * null, in which case nothing flashes.
     */
    public final void
    highlightHistory()
    {
        if (historyOpen && historyFrame != null)
        {
            flashComponent((JComponent) historyFrame.panel);
            return;
        }

        JComponent panel = findPanelByClass(DocumentVersionPanel.class.getName());
        flashComponent(panel);
    }

    /**
     * Unlike closeAnnotation, the floating frame's panel is closed rather than disposed. The flag
     * is cleared whether or not anything was open.
     */
    public final void
    closeHistory()
    {
        JPanel toolbox;

        if ((toolbox = findPanelByClass(DocumentVersionPanel.class.getName())) != null)
        {
            removeDialog(toolbox);
        }
       
        if (historyFrame != null)
        {
            HistoryFrame frame = (HistoryFrame) historyFrame;
            frame.panel.close();
            historyFrame = null;
        }

        setHistoryOpen(false);
    }

    /**
     * Sets the open flag before building, so a call made while building returns early. Any
     * Throwable shows an error and clears the flag. Only the busy flag is held here, not the
     * session lock.
     */
    public final void
    openHistory(boolean internal)
    {
        try
        {
            if (historyOpen) return;

            setHistoryOpen(true);
            session.setBusy(true);

            try
            {
                if (internal)
                {
                    historyFrame = null;
                   
                    DocumentVersionPanel panel = new DocumentVersionPanel(session, new SplitPaneLayoutListenerB(this), true);

                    dialogPanel.add(panel);
                    dialogPanel.validate();
                    if (leftSplit.getDividerLocation() < panel.getMinimumSize().width)
                    {
                        leftSplit.setDividerLocation(panel.getMinimumSize().width);
                    }
                    refreshPaneLayout();

                    dialogPanel.validate();
                }
                else
                {
                    refreshPaneLayout();
                    dialogPanel.validate();
                   
                    historyFrame = new HistoryFrame(session, this);
                    historyFrame.addInternalFrameListener(new FrameCloseResetListener(this));

                    // Uses the same sizing rule as the annotation frame, but from settings 123 and
                    // 124.
                    historyFrame.setSize(Math.min(this.getSize().width, settings.getOrPutInt(123, historyFrame.getPreferredSize().width)),
                                         Math.min(this.getSize().height, settings.getOrPutInt(124, historyFrame.getPreferredSize().height)));
                    historyFrame.addComponentListener(new ComponentSizeListenerB(this));

                    historyFrame.centerOver(getParent());
                    historyFrame.setVisible(true);
                }
            }
            finally
            {
                session.setBusy(false);
            }
        }
        catch (Throwable t)
        {
            UiUtils.showError(mainFrame, Messages.getMessage("DocumentHistoryUpdateError"), t);
            setHistoryOpen(false);
        }
    }

    final void
    setViewOpen(boolean open)
    {
        viewOpen = open;
        settings.setBoolSetting(31, open);
    }

    /**
     * Casts the session's current page, so the current page must be a DocumentPage.
     */
    final DocumentPage
    getCurrentDocument()
    {
        return (DocumentPage) session.currentPage;
    }

    public final boolean
    isViewOpen()
    {
        return viewOpen;
    }

    /**
     * A floating list is closed by refreshing and notifying its document panel; the frame itself
     * is not disposed here.
     */
    public final void
    closeView()
    {
        JPanel toolbox;

        if ((toolbox = findPanelByClass(DocumentListPanel.class.getName())) != null)
        {
            removeDialog(toolbox);
        }
       
        if (viewFrame != null)
        {
            DocumentListFrame frame = (DocumentListFrame) viewFrame;
            frame.documentPanel.refreshAndNotify();
            viewFrame = null;
        }

        setViewOpen(false);
    }

    /**
     * With an active session, each page whose needsReload(false) is true gets its basic info
     * fetched by pointing the approval session's current image at that page. The finally block
     * then sets it to session.currentPage. The first MessageException shows an error and stops the
     * loop, so later pages are skipped. Without an active session, loadDocumentInfo(false) is
     * called instead.
     */
    private void
    syncDocuments()
    throws MessageException, IOException, InterruptedException {
       
        if (session.isSessionActive())
        {
            for (int i = 0; i < session.pages.size(); ++i)
            {
                DocumentPage dv, dq1;
               
                if ((dv = (DocumentPage) session.pages.get(i)).needsReload(false))
                {
                    dq1 = (DocumentPage) session.currentPage;
               
                    try
                    {
                        session.session.currentImage = dv;
                        session.session.fetchBasicDocumentInfo();
                    }
                    catch (MessageException re)
                    {
                        re.printStackTrace();
                        System.out.println("Session callback getdocumentinfo failed");
                        UiUtils.showError(mainFrame, Messages.getMessage("DocumentViewError") + " " + dv, re);
                        break;
                    }
                    finally
                    {
                        session.session.currentImage = dq1;
                    }
                }
            }
        } else session.loadDocumentInfo(false);
    }

    /**
     * Synchronizes document info on every call, even when the list is already open, and then
     * builds the list docked or floating. The header bar casts require headerBar to be a
     * DocumentToolbar, which initComponents builds only for an active session that is not
     * server-backed. Any other type throws, and the catch reports it and clears the open flag.
     */
    public final void
    openView(boolean docked)
    {
        try
        {
            session.setBusy(true);

            try
            {
                syncDocuments();

                // An early return still runs the finally block, so the busy flag is cleared.
                if (viewOpen) return;

                setViewOpen(true);

                AlignPanel print = ((DocumentToolbar) headerBar).print;
                TransformToolbar scale = ((DocumentToolbar) headerBar).scale;
                AlignPanel annotations = ((DocumentToolbar) headerBar).annotations;
                TransformToolbar onionskin = ((DocumentToolbar) headerBar).onionskin;

                SelectionChangeHandler listener = new SelectionChangeHandler(this);

                if (docked)
                {
                    viewFrame = null;

                    DocumentListPanel panel;
                   
                    (panel = new DocumentListPanel(print, scale, annotations, onionskin, session, new SplitPaneLayoutListenerC(this), true, restore)).addListener(listener);

                    dialogPanel.add(panel);
                    dialogPanel.validate();
                    if (leftSplit.getDividerLocation() < panel.getMinimumSize().width)
                    {
                        leftSplit.setDividerLocation(panel.getMinimumSize().width);
                    }
                    refreshPaneLayout();

                    dialogPanel.validate();
                }
                else
                {
                    refreshPaneLayout();
                    dialogPanel.validate();
                   
                    // The floating form gets the same toolbar parts and restore flag, and its size
                    // comes from settings 121 and 122.
                    viewFrame = new DocumentListFrame(null, print, scale, annotations, onionskin, session, this, restore);
                    viewFrame.addDocument(listener);
                   
                    viewFrame.addInternalFrameListener(new FrameCloseResetListenerB(this));

                    viewFrame.setSize(Math.min(this.getSize().width, settings.getOrPutInt(121, viewFrame.getPreferredSize().width)),
                                      Math.min(this.getSize().height, settings.getOrPutInt(122, viewFrame.getPreferredSize().height)));
                    viewFrame.addComponentListener(new ComponentSizeListenerC(this));

                    viewFrame.centerOver(getParent());
                    viewFrame.setVisible(true);
                }
            }
            finally
            {
                session.setBusy(false);
            }
        }
        catch (Throwable re)
        {
            re.printStackTrace();
            UiUtils.showError(mainFrame, Messages.getMessage("DocumentViewError"), re);
            setViewOpen(false);
        }
    }

    final void
    setPagelistOpen(boolean open)
    {
        pagelistOpen = open;
        settings.setBoolSetting(32, open);
    }

    public final boolean
    isPagelistOpen()
    {
        return pagelistOpen;
    }

    public final void
    closePagelist()
    {
        JPanel toolbox;

        if ((toolbox = findPanelByClass(PageListView.class.getName())) != null)
        {
            removeDialog(toolbox);
        }
       
        if (pagelistFrame != null)
        {
            PageListFrame frame = (PageListFrame) pagelistFrame;
            frame.pageList.close();
            pagelistFrame = null;
        }

        setPagelistOpen(false);
    }

    /**
     * Like openView, this synchronizes first and returns when the list is already open. The flag
     * is set before building, under the busy flag and the session lock. The docked panel also gets
     * a DelayedRefreshTask queued on the event thread.
     */
    public final void
    openPagelist(boolean internal)
    {
        try
        {
            syncDocuments();
            if (pagelistOpen) return;

            setPagelistOpen(true);
            session.setBusy(true);
            session.lock();
           
            try
            {
                if (internal)
                {
                    pagelistFrame = null;

                    PageListView panel = new PageListView(session, new SplitPaneLayoutListenerD(this), true);

                    dialogPanel.add(panel);
                    dialogPanel.validate();
                    if (leftSplit.getDividerLocation() < panel.getMinimumSize().width)
                    {
                        leftSplit.setDividerLocation(panel.getMinimumSize().width);
                    }
                    refreshPaneLayout();

                    dialogPanel.validate();
                    SwingUtilities.invokeLater(new DelayedRefreshTask(this, panel));
                }
                else
                {
                    refreshPaneLayout();
                    dialogPanel.validate();
                   
                    pagelistFrame = new PageListFrame(session, this);
                    pagelistFrame.addInternalFrameListener(new FrameCloseResetListenerC(this));
                   
                    pagelistFrame.setSize(Math.min(this.getSize().width, settings.getOrPutInt(127, pagelistFrame.getPreferredSize().width)),
                                          Math.min(this.getSize().height, settings.getOrPutInt(128, pagelistFrame.getPreferredSize().height)));
                    pagelistFrame.addComponentListener(new ComponentSizeListenerD(this));

                    pagelistFrame.centerOver(getParent());
                    pagelistFrame.setVisible(true);
                }
            }
            finally
            {
                session.unlock();
                session.setBusy(false);
            }
        }
        catch (Throwable re)
        {
            re.printStackTrace();
            UiUtils.showError(mainFrame, Messages.getMessage("PagelistUpdateError"), re);
            setPagelistOpen(false);
        }
    }

    /**
     * Outside restore, recomputes each docked dialog's one-based index among dialogPanel's
     * children, or 0 when it is absent. Hidden children still take an index, so only the relative
     * order counts, and the init loop uses only that. Example: history at index 0 and the page
     * list at index 1 give historyPos 1 and pagelistPos 2. On restore, the positions read at init
     * are written back unchanged.
     */
    private void
    saveDialogPositions()
    {
        if (!restore)
        {
            historyPos = 0;
            selectPos = 0;
            pagelistPos = 0;
            annotationPos = 0;

            if ((dialogPanel != null) && dialogPanel.isVisible() && (dialogPanel.getComponentCount() > 0))
            {
                for (int i = 0; i < dialogPanel.getComponentCount(); ++i)
                {
                    Component c;
                   
                    if ((c = dialogPanel.getComponent(i)).isVisible())
                    {
                        if (c instanceof DocumentListPanel)
                        {
                            selectPos = i + 1;
                        }
                        else if (c instanceof DocumentVersionPanel)
                        {
                            historyPos = i + 1;
                        }
                        else if (c instanceof PageListView)
                        {
                            pagelistPos = i + 1;
                        }
                        else if (c instanceof AnnotationListPanel)
                        {
                            annotationPos = i + 1;
                        }
                    }
                }
            }
        }

        settings.setIntSetting(40, annotationPos);
        settings.setIntSetting(30, historyPos);
        // The document list and page list positions are written only when the session offers those
        // features, so a stored value survives sessions without them.
        if (session.hasDocumentSelection()) settings.setIntSetting(31, selectPos);
        if (session.hasPageList()) settings.setIntSetting(32, pagelistPos);
    }

    /**
     * Refreshes the host only when painting resumes. setRepaintPending below refreshes when a
     * repaint becomes pending.
     */
    public final void
    setRepaintPaused(boolean flag)
    {
        repaintPaused = flag;
        if (!repaintPaused) UiUtils.host.refresh();
    }

    public final void
    setRepaintPending(boolean flag)
    {
        repaintPending = flag;
        if (repaintPending) UiUtils.host.refresh();
    }

    /**
     * Logs and then ends the whole JVM with status 0 through System.exit.
     */
    private static void exitProgram()
    {
        if (Log.enabled) Log.log("Exiting program");
        System.exit(0);
    }

    /**
     * Help, URL, redirect and icon requests go to the applet. After stop() clears applet, they do
     * nothing or return null.
     */
    public final void
    openHelp(boolean hub)
    {
        if (applet != null)
        {
            applet.openHelp(navigator, hub);
        }
    }

    public final void
    openUrl(String url)
    {
        if (applet != null)
            applet.openUrl(url);
    }

    public final void
    redirect(String url)
    {
        if (applet != null)
            applet.redirect(url);
    }

    public final ImageIcon
    getIcon()
    {
        if (applet != null)
            return applet.getIcon(true);
        return null;
    }

    /**
     * Only when applet is set: marks the shutdown save as skipped and detaches navigator's
     * listeners. If a URL is given, it is then reloaded with a fresh restart parameter through the
     * applet context, and any failure is only printed.
     */
    public final void
    restart(String url)
    {
        if (applet != null)
        {
            skipShutdownSave = true;
            navigator.removeListeners();
            if (url != null)
            {
                int pos;
                // Drops any earlier &restart= parameter and everything after it, then appends the
                // current time, so each restart URL differs. For example, view?d=1&restart=5
                // becomes view?d=1&restart= followed by the current milliseconds.
                if ((pos = url.indexOf("&restart=")) != -1) url = url.substring(0, pos);
                String reset = url + "&restart=" + System.currentTimeMillis();
                if (Log.enabled) Log.log("Reset: " + reset);
                try
                {
                    applet.getAppletContext().showDocument(new URL(reset));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the session's save prompt if it has one. Otherwise it returns AppChangedPrompt2 when
     * the approval session exists, is enabled, has an approver and is modified, and null for no
     * prompt. An exception is turned into text starting with Exception:, so a failure still yields
     * a prompt.
     */
    public final String
    getClosePrompt()
    {
        String result = null;

        try
        {
            if (session != null)
            {
                // get save prompt
                if ((result = session.getSavePromptText()) == null)
                {
                    String prompt = null;
                   
                    AnnotationSource current = session;
                   
                    if ((current.session != null)
                        && !current.session.disabled
                        && current.session.currentState.hasApprover()
                        && current.session.currentState.isModified())
                    {
                        prompt = Messages.getMessage("AppChangedPrompt2");
                    }
                    result = prompt;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "Exception: " + e.toString();
        }
        return result;
    }

    /**
     * Shutdown runs in this order: key bindings first; then, unless restart() set the skip flag,
     * session stop, optional save and closing documents; then window geometry, dialog positions
     * and settings. Only then are the renderer, annotation layer and session closed and every
     * reference cleared, and settings are reset and cleared last.
     */
    public final void
    stop(boolean askSave)
    {
        if (Log.enabled) Log.log("Main panel stop");

        // remove global key events from main panel
        if (keyShortcuts != null)
        {
            if (Log.enabled) Log.log("Unregister keyboard shortcuts");
            keyShortcuts.uninstall();
            keyShortcuts = null;
        }
       
        if (session != null && !skipShutdownSave)
        {
            session.stop();
            if (askSave)
            {
                // The answer from askToSave is passed straight to saveChanges.
                boolean saved = session.askToSave(MainWindow2.this, false);
                session.saveChanges(MainWindow2.this, saved);
            }
            session.closeDocuments();
        }

        try
        {
            if (session != null)
            {
                if (AnnotationSource.isAppletRunning())
                {
                    // + binds tighter than &, so the mask holds both maximize bits and either one
                    // counts as maximized. The size in settings 114 and 115 is stored only for a
                    // window that is not maximized.
                    boolean maximized = ((mainFrame.getExtendedState() & javax.swing.JFrame.MAXIMIZED_VERT + javax.swing.JFrame.MAXIMIZED_HORIZ) != 0);

                    if (!maximized)
                    {
                        Dimension size = mainFrame.getSize();
                        settings.setIntSetting(114, size.width);
                        settings.setIntSetting(115, size.height);
                    }
                    settings.setMaximized(maximized);
                }
            }
            saveDialogPositions();

            if ((session != null) && AnnotationSource.isAppletRunning())
            {
                if (session.server instanceof ServerConnection)
                {
                    ((ServerConnection) session.server).resetHost();
                }
            }
            settings.saveSettings();
        }
        catch (AccessControlException e)
        {
            // A denied settings write is only logged during an active session. Otherwise it is
            // shown to the user.
            if ((session != null)
                && session.isSessionActive())
            {
                Log.log("Failed to save user settings to server (java.security.AccessControlException): " + e.getMessage());
            }
            else
            {
                UiUtils.showError(MainWindow2.this, Messages.getMessage("ServerSettingsWriteError"), e);
            }
        }
        catch (Throwable e)
        {
            // Any other failure while saving settings is shown with the same message, and shutdown
            // goes on.
            UiUtils.showError(MainWindow2.this, Messages.getMessage("ServerSettingsWriteError"), e);
        }
       
        if (session != null)
        {
            session.renderer.close();
            if (session.annotationLayer != null) session.annotationLayer.stop();
            if (session.isSessionActive()) session.session.cancel();
            session.dispose();
        }
       
        leftSplit.removePropertyChangeListener(splitListener);
        rightSplit.removePropertyChangeListener(splitListener);

        // Frames are detached before the list is cleared, as in rebuildFrames.
        for (int i = 0; i < internalFrames.size(); ++i)
        {
            JInternalFrame frame;

            if ((frame = (JInternalFrame) internalFrames.get(i)) instanceof DocumentFrame)
            {
                DocumentFrame canvas = (DocumentFrame) frame;
                canvas.detach();
            }
        }
        internalFrames.removeAllElements();

        if (navigator != null) navigator.removeListeners();
        // removeAll drops rootPanel and every other child. The fields below are nulled, so
        // doLayout and paint skip their work afterwards.
        removeAll();
        navigator = null;
        desktop = null;
        rootPanel = null;
        UiUtils.host = null;
        session = null;
        // Settings are reset and cleared only after saveSettings ran above, and the static
        // ChannelGroup.units is dropped as well.
        settings.reset();
        settings.clearSettings();
        ChannelGroup.units = null;
        applet = null;
    }

    public final Frame
    getMainFrame()
    {
        return mainFrame;
    }

    /**
     * Points the side view's info panel at the canvas, and also the header when it is a
     * FileHeaderPanel.
     */
    public final void
    setCanvas(EditorCanvas doc)
    {
       
        sideView.info.setCanvas(doc);
        if (headerBar instanceof FileHeaderPanel)
        {
            ((FileHeaderPanel) headerBar).setCanvas(doc);
        }
    }

    /**
     * Paints under the session lock, the same lock that rebuildFrames and the open methods hold
     * while changing frames and dialogs. The finally block releases it even when painting throws.
     * Without a session, painting runs unlocked.
     */
    @Override
    public final void
    paint(Graphics g)
    {
        try
        {
            if (session != null)
                session.lock();
           
            super.paint(g);
        }
        finally
        {
            if (session != null)
                session.unlock();
        }
    }
}
