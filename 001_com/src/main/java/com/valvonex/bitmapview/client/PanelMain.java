/*
 * Builds and runs the main window of a bitmap viewer inside a desktop pane: a header navigator, a
 * column of dockable side panels, an inner desktop of internal frames that show image channels,
 * and an information sidebar, arranged with two nested split panes. The constructor finds the
 * top-level Frame, creates the ImageViewController session, then wires keyboard shortcuts, the
 * layout, focus recovery and a session listener whose callbacks copy the session's mode, zoom and
 * marker values into fields and rebuild or refresh the frames. Frame placement is computed by hand
 * in the inner desktop's doLayout, which tiles frames in grids, stacks or strips. Side-panel
 * order, divider positions and floating window sizes are stored under numbered Settings keys, and
 * stop() saves them and takes the whole structure down.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ComponentSource;
import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.JavaVersion;
import com.valvonex.libndy.KeyboardHandler;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultDesktopManager;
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
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Acts as its own layered container: rootPanel sits in the default layer and this class's doLayout
 * sizes it to the full pane, because a JDesktopPane has no layout manager that would do it.
 */
public final class PanelMain extends JDesktopPane {
    BorderLayout mainLayout = new BorderLayout();
    BorderLayout centerLayout = new BorderLayout();
    JPanel centerPanel = new JPanel();
    JSplitPane outerSplit = new JSplitPane();
    /**
     * Keeps the information sidebar on its right; its distance from the right edge is read from
     * and written to setting 106, and its left side holds either outerSplit or the desktop holder,
     * depending on arrangePanels.
     */
    RightAnchoredSplitPane innerSplit = new RightAnchoredSplitPane();
    /**
     * Stays null when none of the three cases in buildLayout applies; the page keys in the
     * shortcut handler test for null before using it.
     */
    HeaderPanel navigator = null;
    ChannelModel viewer;
    /**
     * Inner desktop that holds either the backdrop alone or the document frames; its overridden
     * doLayout does all the tiling.
     */
    JDesktopPane desktop;
    JPanel desktopHolder = new JPanel();
    /**
     * Vertical box of docked side panels; whether it has any child decides, in refreshSidePanels,
     * whether outerSplit is shown at all.
     */
    JPanel toolPanel;
    SidebarPanel infoPanel;
    Settings settings;
    /**
     * Set to null when the constructor finds the start options already initialized, and again at
     * the end of stop.
     */
    ImageViewController session = null;
    /**
     * Fills the inner desktop while there are no frames, and is handed to the composite frame when
     * frames are built.
     */
    BackgroundPanel backdrop;
    /**
     * While either keysSuspended is true or keysEnabled is false the shortcut handler returns
     * false for every key, leaving events to other components.
     */
    private boolean keysSuspended = false;
    private boolean keysEnabled = true;
    /**
     * Set by restartApplet so that stop skips refreshing, saving and closing the session's files.
     */
    private boolean resetting = false;
    /**
     * True when the panel is built for a first load; it changes startup panel opening and makes
     * saveLayout keep the positions read from settings.
     */
    private boolean initialLoad;
    MainApplet applet;
    private Frame mainFrame;
    private JPanel rootPanel = new JPanel();
    /**
     * Holds the composite frame at index 0 followed by DocumentFrames once rebuildFrames has run;
     * empty while the backdrop is shown directly.
     */
    Vector frames = new Vector(1, 1);
    /**
     * Last colour mask seen from the viewer, or the session revision after a rebuild;
     * refreshFrames passes it to each frame's isAllowed check.
     */
    long revision = 0;
    DrawShape selection = null;
    /**
     * The next four fields are copies of session values (diff mode, zoom level, marker base,
     * marker flag) kept current by the session listener; pageCount is also passed to layoutFrames
     * as its mode.
     */
    int layoutMode = 0;
    int pageCount = 0;
    int selectedIndex = -1;
    boolean twoPage = false;
    KeyboardHandler shortcuts = null;
    PropertyChangeListener dividerListener = null;
    /**
     * The next four hold the 1-based position of a docked side panel inside toolPanel, 0 meaning
     * not docked; they come from settings 30, 31, 32 and 40 and are written back by saveLayout.
     */
    int historyIndex;
    int selectIndex;
    int pagelistIndex;
    int annotationIndex;
    /**
     * Each open flag is paired with a floating frame reference; the frame stays null while the
     * panel is docked or closed.
     */
    private boolean annotationOpen = false;
    private AnnotationFrame annotationFrame = null;
    private boolean historyOpen = false;
    private HistoryFrame historyFrame = null;
    private boolean selectOpen = false;
    private SelectFrame selectFrame = null;
    private boolean pagelistOpen = false;
    private PagelistFrame pagelistFrame = null;

    /**
     * Requires the applet's top-level ancestor to be a Frame, because the loop casts it. The wraps
     * vector holds the items to load; when load is true and the session is in session mode, their
     * shape decides whether two documents are joined for composite viewing.
     */
    public PanelMain(ClientConfig config, Vector wraps, StartOptions options, int mode, boolean load, Settings s0, MainApplet applet) throws Exception {
        if (DebugLog.debugEnabled) {
            DebugLog.log("PanelMain constructor");
        }

        this.settings = s0;
        this.applet = applet;
        this.initialLoad = load;
        Container c = applet;

        // Climbs the parent chain one container per pass; the body runs once, when a container
        // without a parent is reached, and returns from there.
        while (true) {
            Container parent;
            if ((parent = c.getParent()) == null) {
                this.mainFrame = (Frame)c;
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Main Frame is " + this.mainFrame);
                }

                // Without start options the settings take wraps as their list and automatic
                // loading is turned off.
                if (options == null) {
                    this.settings.autoLoad = false;
                    this.settings.loadList(wraps);
                }

                // The session is created before anything else because the layout, listeners and
                // shortcuts all read it; its frame icon also becomes the main window's icon.
                this.session = new ImageViewController(applet.standalone, applet.legacyMode, this.settings, this, config, wraps, options, mode);
                this.mainFrame.setIconImage(this.session.getFrame().getIcon().getImage());
                // When the options report they are already initialized, the session reference is
                // dropped and no shortcuts, layout, desktop manager or listeners are set up.
                if (options != null && options.isInitialized()) {
                    this.session = null;
                } else {
                    this.registerShortcuts();
                    this.buildLayout();
                    // This desktop manager acts on frames moved in the outer pane: it clears the
                    // static ChannelModel.dragging flag while a frame is moved or resized, sets it
                    // again when that ends, and repaints the whole pane after a move.
                    this.setDesktopManager(new DefaultDesktopManager() {
                        private static void setDragging(boolean flag) {
                            ChannelModel.dragging = flag;
                        }

                        @Override
                        public final void beginDraggingFrame(JComponent f) {
                            setDragging(false);
                            super.beginDraggingFrame(f);
                        }

                        @Override
                        public final void endDraggingFrame(JComponent f) {
                            setDragging(true);
                            super.endDraggingFrame(f);
                            PanelMain.this.repaint();
                        }

                        @Override
                        public final void beginResizingFrame(JComponent f, int direction) {
                            if (DebugLog.debugEnabled) {
                                DebugLog.log("beginResizingFrame");
                            }

                            setDragging(false);
                            super.beginResizingFrame(f, direction);
                        }

                        @Override
                        public final void endResizingFrame(JComponent f) {
                            if (DebugLog.debugEnabled) {
                                DebugLog.log("endResizingFrame");
                            }

                            setDragging(true);
                            super.endResizingFrame(f);
                        }
                    });
                    // Dialogs.componentSource is static and shared; its release() gives focus back
                    // to the viewer when no component owns keyboard focus, unless focus tracking
                    // is off, tools mode is on or the print setup dialog is printing. Many methods
                    // below call release() after changing the layout.
                    Dialogs.componentSource = new ComponentSource() {
                        public final void release() {
                            if (!Dialogs.focusTracking) {
                                return;
                            }
                            if (MainApplet.toolsMode) {
                                return;
                            }
                            KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                            Component focus = fm.getFocusOwner();
                            if (focus == null && !PrintSetupDialog.printing) {
                                if (DebugLog.debugEnabled) {
                                    DebugLog.log("Focus lost. Focus will be set to main window.");
                                }

                                PanelMain.this.viewer.requestFocus();
                            }

                        }

                        public final Component getComponent() {
                            return PanelMain.this.viewer;
                        }
                    };
                    // Keeps layoutMode, pageCount, selectedIndex and twoPage in step with the
                    // session and decides per change whether frames must be rebuilt, refreshed or
                    // only re-tiled.
                    this.session.addListener(new ViewSettingsListener() {
                        @Override
                        public final void setFilters(boolean annotation, boolean selection, boolean overlay, boolean hasOverlay, boolean composite) throws Exception {
                            // Sends the annotation callback only when the annotation filter is on
                            // and a callback URL is configured.
                            if (annotation && PanelMain.this.applet.annotationCallbackUrl != null) {
                                PilotServer.sendCallback(PanelMain.this.applet.annotationCallbackUrl);
                            }

                        }

                        @Override
                        public final void clear() throws Exception {
                            if (PanelMain.this.applet.approvalCallbackUrl != null) {
                                PilotServer.sendCallback(PanelMain.this.applet.approvalCallbackUrl);
                            }

                        }

                        @Override
                        public final void reset() throws Exception {
                            PanelMain.this.refreshFrames();
                        }

                        // Only a disable call acts: it reloads all four cached values from the
                        // session and rebuilds the frames from scratch.
                        @Override
                        public final void setEnabled(boolean enabled) throws Exception {
                            if (enabled) {
                                return;
                            }
                            PanelMain.this.layoutMode = PanelMain.this.session.getDiffModeValue();
                            PanelMain.this.pageCount = PanelMain.this.session.getZoomLevel();
                            PanelMain.this.selectedIndex = PanelMain.this.session.getMarkerBase();
                            PanelMain.this.twoPage = PanelMain.this.session.isMarkerFlagSet();
                            PanelMain.this.rebuildFrames();
                        }

                        @Override
                        public final void setIndex(int index) throws Exception {
                            // Nothing happens when the index is unchanged; otherwise the marker
                            // values are re-read because layoutFrames uses them together with the
                            // mode.
                            int old = PanelMain.this.layoutMode;
                            if (index != old) {
                                PanelMain.this.layoutMode = index;
                                PanelMain.this.selectedIndex = PanelMain.this.session.getMarkerBase();
                                PanelMain.this.twoPage = PanelMain.this.session.isMarkerFlagSet();
                                // A rebuild is needed when having frames no longer matches
                                // usesFrameLayout, or when frames exist and CodeChecks.minusTwo
                                // gives different results for the old and new index, unless both
                                // indexes pass isTenOrEleven. Otherwise frames are only refreshed,
                                // and not even that when both indexes pass isTwoToFour.
                                if (PanelMain.this.frames.size() != 0 != PanelMain.this.usesFrameLayout() || PanelMain.this.frames.size() != 0 && CodeChecks.minusTwo(index) != CodeChecks.minusTwo(old) && (!CodeChecks.isTenOrEleven(index) || !CodeChecks.isTenOrEleven(old))) {
                                    PanelMain.this.rebuildFrames();
                                } else if (!CodeChecks.isTwoToFour(index) || !CodeChecks.isTwoToFour(old)) {
                                    PanelMain.this.refreshFrames();
                                }
                            }

                        }

                        @Override
                        public final void setZoom(int zoom) throws Exception {
                            // Only crossing zero rebuilds: going from 0 to 3 the per-document
                            // frames must be created, while going from 3 to 5 the existing frames
                            // are only re-tiled by desktop.doLayout.
                            if (PanelMain.this.pageCount != zoom) {
                                boolean wasNoCanvas = PanelMain.this.pageCount == 0;
                                boolean isNoCanvas = zoom == 0;
                                boolean updateNeeded = wasNoCanvas != isNoCanvas;
                                PanelMain.this.pageCount = zoom;
                                if (updateNeeded) {
                                    PanelMain.this.rebuildFrames();
                                } else {
                                    PanelMain.this.desktop.doLayout();
                                }
                            }

                        }

                        @Override
                        public final void setOffset(int offset) throws Exception {
                            int sel = PanelMain.this.session.getMarkerBase();
                            boolean twopage = PanelMain.this.session.isMarkerFlagSet();
                            // Acts when either the marker base or the two-page flag differs from
                            // the cached copy.
                            if (PanelMain.this.selectedIndex != sel || PanelMain.this.twoPage != twopage) {
                                boolean selectionWasCanvas = PanelMain.this.selectedIndex == -1;
                                boolean selectionIsCanvas = sel == -1;
                                // A rebuild happens only when the selection moves to or from -1 or
                                // the two-page flag flips, and only while isFive holds for
                                // layoutMode; any other change just re-tiles, because layoutFrames
                                // reads selectedIndex and twoPage on each layout.
                                boolean updateNeeded = selectionWasCanvas != selectionIsCanvas || PanelMain.this.twoPage != twopage;
                                updateNeeded = updateNeeded && CodeChecks.isFive(PanelMain.this.layoutMode);
                                PanelMain.this.selectedIndex = sel;
                                PanelMain.this.twoPage = twopage;
                                if (updateNeeded) {
                                    PanelMain.this.rebuildFrames();
                                } else {
                                    PanelMain.this.desktop.doLayout();
                                }
                            }

                        }

                        @Override
                        public final void setTimestamp(long ts) throws Exception {
                            // Frame visibility is rechecked for a new timestamp only while
                            // pageCount is nonzero.
                            if (PanelMain.this.pageCount != 0) {
                                PanelMain.this.refreshFrames();
                            }

                        }
                    });
                    // Setting 45 is the sidebar visibility that refreshSidePanels reads, so a
                    // change re-arranges the split panes at once.
                    this.settings.addCallback(45, new ResultCallback() {
                        public final void accept(Object value) {
                            PanelMain.this.refreshSidePanels();
                        }
                    });
                    if (load) {
                        if (!this.session.isSessionMode()) {
                            // Outside session mode the diff mode comes from setting 15, default 0,
                            // passed through CodeChecks.plusTwo.
                            this.session.setDiffMode(CodeChecks.plusTwo(this.settings.getInt(15, 0)));
                        } else {
                            boolean compositeLoad = false;
                            // The first wrap's index marks where a second group of wraps starts;
                            // the item at that position must itself be an IconFactory for the two
                            // groups to be joined.
                            if (wraps.size() > 2 && wraps.get(0) instanceof IconFactory) {
                                IconFactory first = (IconFactory)wraps.get(0);
                                if (first.hasIndex()) {
                                    int hdrIndex = first.getIndex();
                                    if (wraps.size() > hdrIndex && wraps.get(hdrIndex) instanceof IconFactory) {
                                        IconFactory fold = (IconFactory)wraps.get(hdrIndex);
                                        if (fold.hasIndex()) {
                                            int nF = fold.getIndex();
                                            // Example: six wraps whose first item has index 3 and
                                            // whose item 3 has index 3 pass, since 3 + 3 = 6; the
                                            // page sets are then paired in order, stopping after
                                            // the smaller of nF and hdrIndex pages.
                                            if (nF + hdrIndex == wraps.size()) {
                                                PageSet folds = fold.getPageSet();
                                                Vector foldsList = folds.pages;
                                                PageSet oldFolds = first.getPageSet();
                                                Vector oldList = oldFolds.pages;
                                                int i2 = 1;
                                                int iF = 1;

                                                // pair the pages of both groups in order
                                                while(iF <= nF && i2 <= hdrIndex) {
                                                    if (oldList.get(i2 - 1) instanceof IconFactory && foldsList.get(iF - 1) instanceof IconFactory) {
                                                        ((IconFactory)oldList.get(i2 - 1)).attach((IconFactory)foldsList.get(iF - 1), true);
                                                    }

                                                    ++iF;
                                                    ++i2;
                                                }

                                                compositeLoad = true;
                                            }
                                        } else if (fold.isGrouped()) {
                                            first.attach(fold, true);
                                            compositeLoad = true;
                                        }
                                    }
                                }
                            } else if (wraps.size() == 2 && ((ServerItem)wraps.get(0)).isGrouped() == ((ServerItem)wraps.get(1)).isGrouped()) {
                                this.getCurrentDocument().attach((IconFactory)wraps.get(1), true);
                                compositeLoad = true;
                            }

                            // After a join the current page is selected again so the session takes
                            // up the attached document; single layout switches to the diff mode
                            // from setting 21, default 3.
                            if (compositeLoad) {
                                this.session.selectPage(this.getCurrentDocument(), false);
                                if (this.isSingleLayout()) {
                                    this.session.setDiffMode(this.session.settings.getInt(21, 3));
                                }

                                // The question is posted to the event queue so it appears after
                                // construction finishes; it is asked only when colour matching is
                                // needed and setting 29 (default true) allows it, and an answer of
                                // 0 opens help.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public final void run() {
                                        if (PanelMain.this.session.isColorMatchingNeeded() && PanelMain.this.session.settings.getBoolean(29, true) && Dialogs.showQuestion(PanelMain.this.session.getFrame(), Messages.getString("DocumentListWarning"), Messages.getString("DocumentListTitle"), 0) == 0) {
                                            PanelMain.this.session.showHelp();
                                        }

                                    }
                                });
                            }
                        }
                    }

                    // Arranges the split panes for the panels now docked and hands focus to the
                    // viewer once everything is built.
                    this.refreshSidePanels();
                    Dialogs.componentSource.release();
                }

                return;
            }

            c = parent;
        }
    }

    /**
     * Must run after the session exists. Order matters: the inner desktop is created before the
     * viewer, which takes it; the sidebar and navigator take the viewer; the split panes take the
     * tool panel, holder and sidebar; panels are reopened only after the split panes exist.
     */
    private void buildLayout() throws Exception {
        // rootPanel is the single child of this pane's default layer; this class's doLayout sizes
        // it to the pane.
        this.add(this.rootPanel, JLayeredPane.DEFAULT_LAYER);
        this.rootPanel.setVisible(true);
        this.rootPanel.setLayout(this.mainLayout);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 1");
        }

        // Tooltip delays in milliseconds come from settings 404 to 406 with defaults 500, 200 and
        // 3000; ToolTipManager is shared, so they apply to the whole application.
        ToolTipManager tt = ToolTipManager.sharedInstance();
        tt.setInitialDelay(this.settings.getDelay(404, 500));
        tt.setReshowDelay(this.settings.getDelay(405, 200));
        tt.setDismissDelay(this.settings.getDelay(406, 3000));
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 2");
        }

        this.rootPanel.add(this.centerPanel, "Center");
        this.desktop = new JDesktopPane() {
            // Places the ordered frames inside size d. mode arrives as pageCount from doLayout;
            // reorder splits frames into bands first, and whatever group is left over goes through
            // the final tileFrames call.
            private void layoutFrames(Vector frames, int mode, Dimension d, boolean reorder) {
                int count = frames.size();
                int x = 0;
                int y = 0;
                int w = d.width;
                int h = d.height;
                if (reorder) {
                    // frame 0 is the composite; the others are grouped by their window index
                    int countLeft = 1;
                    int countCenter = 0;
                    int countRight = 0;
                    Vector leftFrames = new Vector();
                    Vector centerFrames = new Vector();
                    Vector rightFrames = new Vector();

                    // Each frame after the composite goes by window index: negative joins the
                    // composite in the left group, 0 to 99 the center group, 100 and up the right
                    // group, whose frames also get their mode reset from the session settings.
                    for(int i = 1; i < frames.size(); ++i) {
                        DocumentFrame frame = (DocumentFrame)frames.get(i);
                        int windowIndex;
                        if ((windowIndex = frame.getWindowIndex()) < 0) {
                            ++countLeft;
                            leftFrames.add(frame);
                        } else if (windowIndex < 100) {
                            centerFrames.add(frame);
                            ++countCenter;
                        } else {
                            rightFrames.add(frame);
                            frame.setMode(DiffModePanel.modeFromSettings(PanelMain.this.session.settings));
                            ++countRight;
                        }
                    }

                    // Bands are used only when some frame lies outside the left group. bound is
                    // the largest group size, so a band's share is w/bound (or h/bound) per frame
                    // and frames keep one size across bands; cols is the number of bands, 3 with
                    // twoPage and 2 without.
                    if (countLeft < count) {
                        leftFrames.add(0, frames.get(0));
                        int bound = Math.max(countLeft, Math.max(countCenter, frames.size() - countLeft - countCenter));
                        boolean twoPage = PanelMain.this.twoPage;
                        int cols = twoPage ? 3 : 2;
                        switch (PanelMain.this.selectedIndex) {
                        // Example for selection 0 with mode 0, no twoPage, 900x600, two left
                        // frames and three center: bound 3, h becomes 300, the left pair is tiled
                        // side by side across 600 pixels at the top, then w becomes 300 * 3 = 900
                        // and the center three go in a row below at y 300.
                        case 0:
                            if (mode != 1 && mode != 2) {
                                mode = 3;
                                h /= cols;
                                tileFrames(leftFrames, 3, 0, 0, w / bound * countLeft, h);
                                y = h;
                                if (twoPage) {
                                    tileFrames(centerFrames, 3, 0, y, w / bound * countCenter, h);
                                    y += h;
                                    w = w / bound * (count - countLeft - countCenter);
                                } else {
                                    w = w / bound * (count - countLeft - countRight);
                                }
                            } else {
                                // With mode 1 or 2 the bands become columns instead: w is split
                                // into cols columns and each group is stacked in its column with
                                // height h/bound per frame.
                                mode = 2;
                                w /= cols;
                                tileFrames(leftFrames, 2, 0, 0, w, h / bound * countLeft);
                                x = w;
                                if (twoPage) {
                                    tileFrames(centerFrames, 2, x, 0, w, h / bound * countCenter);
                                    x += w;
                                    h = h / bound * (count - countLeft - countCenter);
                                } else {
                                    h = h / bound * (count - countLeft - countRight);
                                }
                            }
                            break;
                        // Selection 1 keeps rows for every mode except 2; with mode 2 each band is
                        // a stacked column whose height is its share of h/cols.
                        case 1:
                            if (mode == 2) {
                                mode = 2;
                                tileFrames(leftFrames, 2, 0, 0, w, h / cols / bound * countLeft);
                                y = h / cols;
                                if (twoPage) {
                                    tileFrames(centerFrames, 2, 0, y, w, h / cols / bound * countCenter);
                                    y += h / cols;
                                    h = h / cols / bound * (count - countLeft - countCenter);
                                } else {
                                    h = h / cols / bound * (count - countLeft - countRight);
                                }
                            } else {
                                mode = 3;
                                h /= cols;
                                tileFrames(leftFrames, 3, 0, 0, w / bound * countLeft, h);
                                y = h;
                                if (twoPage) {
                                    tileFrames(centerFrames, 3, 0, y, w / bound * countCenter, h);
                                    y += h;
                                    w = w / bound * (count - countLeft - countCenter);
                                } else {
                                    w = w / bound * (count - countLeft - countRight);
                                }
                            }
                            break;
                        // Selection 2 mirrors selection 0 but, for modes other than 1 and 2,
                        // divides width into cols horizontal strips placed side by side instead of
                        // rows.
                        case 2:
                            if (mode != 1 && mode != 2) {
                                mode = 3;
                                tileFrames(leftFrames, 3, 0, 0, w / cols / bound * countLeft, h);
                                x = w / cols;
                                if (twoPage) {
                                    tileFrames(centerFrames, 3, x, 0, w / cols / bound * countCenter, h);
                                    x += w / cols;
                                    w = w / cols / bound * (count - countLeft - countCenter);
                                } else {
                                    w = w / cols / bound * (count - countLeft - countRight);
                                }
                            } else {
                                mode = 2;
                                w /= cols;
                                tileFrames(leftFrames, 2, 0, 0, w, h / bound * countLeft);
                                x = w;
                                if (twoPage) {
                                    tileFrames(centerFrames, 2, x, 0, w, h / bound * countCenter);
                                    x += w;
                                    h = h / bound * (count - countLeft - countCenter);
                                } else {
                                    h = h / bound * (count - countLeft - countRight);
                                }
                            }
                            break;
                        default:
                            break;
                        }

                        // After the leading bands are tiled, the remaining group (right with
                        // twoPage, center without) goes to the final tileFrames call with x, y, w
                        // and h narrowed to the space left; any selection outside 0 to 2 tiles
                        // that group in the full area.
                        frames = twoPage ? rightFrames : centerFrames;
                    }
                }

                // With mode 0 and a selection, the tile mode becomes selectedIndex + 1; for
                // example selection 1 gives mode 2 and stacks the frames.
                if (mode == 0 && PanelMain.this.selectedIndex >= 0) {
                    mode = PanelMain.this.selectedIndex + 1;
                }

                tileFrames(frames, mode, x, y, w, h);
            }

            // Mode 0 or 1 builds a grid, mode 2 stacks frames top to bottom at full width and
            // h/count height, mode 3 places them side by side at w/count width; any other mode
            // leaves frames where they are. Integer division can leave a few pixels unused at the
            // right or bottom.
            private static void tileFrames(Vector frames, int mode, int x, int y, int w, int h) {
                int count = frames.size();
                Object f;
                int space;
                switch (mode) {
                case 0:
                case 1:
                    // grid following the aspect ratio, then the neighbour grid with the fewest empty cells
                    int cols = count;
                    int rows = 1;
                    if (count > 1) {
                        // Columns start near sqrt(count * w / h), then rows and columns are
                        // tightened; a grid with empty cells tries one more column, or one more
                        // row, and takes the one with fewer empty cells. Example 5 frames in
                        // 800x600: 3 columns, 2 rows, one empty, neither 4x2 (3 empty) nor 3x2
                        // beats it. Seven frames in a square: 3x3 with 2 empty becomes 4x2 with 1
                        // empty.
                        cols = (int)Math.round(Math.sqrt((double)count * (double)w / (double)h));
                        if (cols < 1) {
                            cols = 1;
                        }

                        rows = (count + cols - 1) / cols;
                        cols = (count + rows - 1) / rows;
                        space = cols * rows - count;
                        if (cols > 1 && rows > 1 && space > 0) {
                            int cols2 = cols + 1;
                            int rows2 = (count + cols2 - 1) / cols2;
                            int extra2 = cols2 * rows2 - count;
                            int cols3 = rows + 1;
                            int rows3 = (count + cols3 - 1) / cols3;
                            int extra3 = cols3 * rows3 - count;
                            if (Math.min(extra2, extra3) < space) {
                                cols = extra2 <= extra3 ? cols2 : rows3;
                                rows = extra2 <= extra3 ? rows2 : cols3;
                            }
                        }
                    }

                    // space is reused here to remember the row start x, so each new row starts at
                    // the area's left edge.
                    space = x;

                    for(int i = 0; i < count; ++i) {
                        f = (JInternalFrame)frames.get(i);
                        ((JInternalFrame)f).setLocation(x, y);
                        ((JInternalFrame)f).setSize(w / cols, h / rows);
                        x += w / cols;
                        // After the last column of a row, y moves down one row height and x
                        // returns to the row start.
                        if (i % cols == cols - 1) {
                            y += h / rows;
                            x = space;
                        }
                    }

                    return;
                case 2:
                    for(int i = 0; i < count; ++i) {
                        f = (JInternalFrame)frames.get(i);
                        ((JInternalFrame)f).setLocation(x, y);
                        ((JInternalFrame)f).setSize(w, h / count);
                        y += h / count;
                    }
                    break;
                case 3:
                    for(int i = 0; i < count; ++i) {
                        f = (JInternalFrame)frames.get(i);
                        ((JInternalFrame)f).setLocation(x, y);
                        ((JInternalFrame)f).setSize(w / count, h);
                        x += w / count;
                    }
                    return;
                default:
                    break;
                }

            }

            @Override
            public final void doLayout() {
                this.setBackground(Color.white);
                Dimension d = this.getSize();
                Vector orderedFrames;
                if (PanelMain.this.frames.size() > 0) {
                    orderedFrames = new Vector();
                    orderedFrames.add(PanelMain.this.frames.get(0));

                    // visible frames sorted by window index behind the composite frame
                    for(int i = 1; i < PanelMain.this.frames.size(); ++i) {
                        DocumentFrame frame;
                        if ((frame = (DocumentFrame)PanelMain.this.frames.get(i)).isVisible()) {
                            int windowIndex = frame.getWindowIndex();

                            int idx;
                            // The scan starts at 1 so the composite keeps its place, and stops
                            // after all frames with an equal or lower window index, so frames with
                            // the same index keep their order in frames.
                            for(idx = 1; idx < orderedFrames.size() && windowIndex >= ((DocumentFrame)orderedFrames.get(idx)).getWindowIndex(); ++idx) {
                            }

                            orderedFrames.add(idx, frame);
                        }
                    }

                    // Bands are used only in multi layout with at least two document entries and a
                    // nonzero pageCount.
                    int spread = 0;
                    if (PanelMain.this.isMultiLayout()) {
                        spread = PanelMain.this.hasMultiplePages() ? 1 : spread;
                    }

                    this.layoutFrames(orderedFrames, PanelMain.this.pageCount, d, spread != 0);
                } else {
                    // Without frames the backdrop fills the whole inner desktop.
                    PanelMain.this.backdrop.setSize(d);
                }

                // The default layout runs after the manual placement and the desktop is repainted
                // so new bounds show at once.
                super.doLayout();
                this.repaint();
            }

            @Override
            public final void paint(Graphics g) {
                AnnotationDialog.paintState.painting = true;

                try {
                    PanelMain.this.session.setLookAndFeel();
                    super.paint(g);
                } finally {
                    PanelMain.this.session.restoreLookAndFeel();
                    AnnotationDialog.paintState.painting = false;
                }

            }
        };
        this.toolPanel = new JPanel();
        // BoxLayout axis 1 is Y_AXIS, so docked panels stack top to bottom in the order they are
        // added.
        this.toolPanel.setLayout(new BoxLayout(this.toolPanel, 1));
        this.toolPanel.setBorder(BorderFactory.createLineBorder(AppLookAndFeel.getControlDarkShadow(), 1));
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 3");
        }

        // This second desktop manager works on the inner desktop and blocks moving of pinned
        // frames.
        this.desktop.setDesktopManager(new DefaultDesktopManager() {
            private boolean isPinned(JComponent f) {
                // Pinned means a DocumentFrame or frame 0 of frames; moves of any other internal
                // frame go through normally.
                return !(f instanceof DocumentFrame) && (PanelMain.this.frames.size() <= 0 || !f.equals(PanelMain.this.frames.get(0))) ? false : true;
            }

            @Override
            public final void beginDraggingFrame(JComponent f) {
                if (this.isPinned(f)) {
                    return;
                }
                super.beginDraggingFrame(f);
            }

            @Override
            public final void dragFrame(JComponent f, int nx, int ny) {
                if (this.isPinned(f)) {
                    return;
                }
                super.dragFrame(f, nx, ny);
            }

            @Override
            public final void endDraggingFrame(JComponent f) {
                if (this.isPinned(f)) {
                    return;
                }
                super.endDraggingFrame(f);
            }
        });
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 4");
        }

        // The viewer is given the main frame, the inner desktop and this panel; its listener keeps
        // the current selection and the colour mask in step.
        this.viewer = new ChannelModel(this.settings, this.session, this.mainFrame, this.desktop, this);
        this.viewer.addListener(new ViewAdapter() {
            @Override
            public final void onFilterChanged(DrawShape newSelection) {
                // The cached selection is read by the Ctrl+L shortcut to choose the alignment.
                PanelMain.this.selection = newSelection;
            }

            @Override
            public final void onAnnotationChanged(BitmapSettings cd) throws Exception {
                // Frames are refreshed only when the colour mask differs from revision, which also
                // records it.
                if (cd.colorMask != PanelMain.this.revision) {
                    PanelMain.this.revision = cd.colorMask;
                    PanelMain.this.refreshFrames();
                }

            }
        });
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 5");
        }

        this.infoPanel = new SidebarPanel(this.session, this.viewer, this.settings);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 6");
        }

        // These static HeaderPanel flags are switched on here before the navigator is created and
        // are not switched off in this class.
        if (!this.session.isSessionMode() && !this.applet.restrictedMode) {
            HeaderPanel.printEnabled = true;
        }

        if (!this.applet.restrictedMode) {
            HeaderPanel.helpEnabled = true;
        }

        if (!this.session.isClientMode()) {
            if (this.session.isSessionMode() || this.session.isLocalPage() || ImageViewController.isAppletMode() && !this.session.isServerMode()) {
                HeaderPanel.readerSpreadEnabled = true;
            }
        }

        // Server mode gets a file panel, session mode a multi-document navigator, and applet mode
        // without a source file a backstage panel; any other case leaves navigator null and shows
        // no header row.
        if (this.session.isServerMode()) {
            this.navigator = new FilePanel(this.session, this.viewer, this.mainFrame, !ImageViewController.isDebugMode());
        } else if (this.session.isSessionMode()) {
            this.navigator = new MultiNavigator(this.session, this.viewer, this.mainFrame, this.session.pages.size() > 1);
        } else if (ImageViewController.isAppletMode() && this.session.currentPage.getSourceFile() == null) {
            this.navigator = new FileBackStagePanel(this.session, this.viewer, this.mainFrame, true);
        }

        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 7");
        }

        // The tool bar sits above the inner desktop inside desktopHolder, and that holder is what
        // arrangePanels moves between split panes.
        JPanel toolbar = new MainToolsPanel(this.viewer, this.session);
        this.desktopHolder.setLayout(new BorderLayout());
        this.desktopHolder.add(this.desktop, "Center");
        this.desktopHolder.add(toolbar, "North");
        toolbar.setVisible(true);
        this.centerPanel.setLayout(this.centerLayout);
        // Legacy mode uses 6-pixel side margins instead of 12.
        if (this.applet.legacyMode) {
            this.centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
        } else {
            this.centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        }

        // The backdrop is placed in the inner desktop from the start and stays there until
        // rebuildFrames decides frames are needed.
        this.backdrop = new BackgroundPanel(this.viewer);
        this.desktop.add(this.backdrop, JLayeredPane.DEFAULT_LAYER);
        this.backdrop.setVisible(true);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 8");
        }

        // Resize weight 0 on the outer split gives extra width to the desktop side, and weight 1
        // on the inner split gives it to the left side, so the tool column and sidebar keep their
        // widths as the window grows.
        this.outerSplit.setResizeWeight(0.0D);
        this.innerSplit.setResizeWeight(1.0D);
        this.outerSplit.setOneTouchExpandable(false);
        this.outerSplit.setDividerSize(5);
        this.outerSplit.setLeftComponent(this.toolPanel);
        // The outer divider starts at setting 125, default 0, and the sidebar at setting 106
        // pixels from the right, default 203.
        this.outerSplit.setDividerLocation(this.settings.getInt(125, 0));
        this.innerSplit.setRightComponent(this.infoPanel);
        this.innerSplit.setOneTouchExpandable(false);
        this.innerSplit.setDividerSize(5);
        this.innerSplit.setContinuousLayout(true);
        this.innerSplit.setDistanceFromRight(this.settings.getInt(106, 203));
        this.centerPanel.add(this.innerSplit, "Center");
        // toolPanel is still empty here, so the desktop holder goes straight into the inner split;
        // reopening panels below calls refreshSidePanels, which brings the outer split in.
        this.arrangePanels(false, true);
        this.centerPanel.add(Box.createRigidArea(new Dimension(0, 6)), "South");
        if (this.navigator != null) {
            this.centerPanel.add(this.navigator, "North");
        }

        this.historyIndex = this.settings.getInt(30, 0);
        this.selectIndex = this.settings.getInt(31, 0);
        this.pagelistIndex = this.settings.getInt(32, 0);
        this.annotationIndex = this.settings.getInt(40, 0);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Document History: " + this.historyIndex);
            DebugLog.log("Document Select: " + this.selectIndex);
            DebugLog.log("Pagelist: " + this.pagelistIndex);
            DebugLog.log("Annotation List: " + this.annotationIndex);
        }

        // A first load in session mode opens the docked document list and skips the saved panel
        // layout.
        if (this.initialLoad && this.session.isSessionMode()) {
            this.showSelect(true);
        } else {
            // reopen the saved side panels, lowest stored position first
            int hi = this.historyIndex;
            int ai = this.annotationIndex;
            int si = this.selectIndex;
            int pi = this.pagelistIndex;
            int max = 10000000;

            // Each pass opens the panels whose stored position is the smallest nonzero one, so
            // they are re-added in saved order. Example: history 2, annotations 0, select 1,
            // pagelist 3 opens select, then history, then pagelist. A position is zeroed even when
            // its panel is not allowed now, so every pass clears at least one value and the loop
            // ends.
            while(hi + ai + si + pi > 0) {
                if (hi != 0 && hi <= Math.min(ai == 0 ? max : ai, Math.min(si == 0 ? max : si, pi == 0 ? max : pi))) {
                    this.showHistory(true);
                    hi = 0;
                }

                if (ai != 0 && ai <= Math.min(hi == 0 ? max : hi, Math.min(si == 0 ? max : si, pi == 0 ? max : pi))) {
                    if (this.session.settings.annotationsEnabled) {
                        this.showAnnotations(true);
                    }

                    ai = 0;
                }

                if (si != 0 && si <= Math.min(hi == 0 ? max : hi, Math.min(ai == 0 ? max : ai, pi == 0 ? max : pi))) {
                    if (this.session.hasNavigation()) {
                        this.showSelect(true);
                    }

                    si = 0;
                }

                if (pi != 0 && pi <= Math.min(hi == 0 ? max : hi, Math.min(ai == 0 ? max : ai, si == 0 ? max : si))) {
                    if (this.session.hasMarkedPages()) {
                        this.showPagelist(true);
                    }

                    pi = 0;
                }
            }
        }

        // The navigator state is updated once the panels it may depend on are in place.
        if (this.navigator != null) {
            this.navigator.updateState();
        }
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init 9");
        }

        // Saves divider moves to settings; the updating flag stops the property events fired by
        // setDistanceFromRight inside the handler from re-entering it.
        this.dividerListener = new PropertyChangeListener() {
            // Baselines are the locations at the time the listener is created, after the dividers
            // were set from settings.
            int lastOuterLocation = PanelMain.this.outerSplit.getDividerLocation();
            int lastInnerLocation = PanelMain.this.innerSplit.getDistanceFromRight();
            boolean updating = false;

            public final void propertyChange(PropertyChangeEvent event) {
                Object source;
                // The listener gets every property change of either split pane, so a location is
                // acted on only when it differs from the last one seen.
                if ((source = event.getSource()) instanceof JSplitPane) {
                    JSplitPane pane = (JSplitPane)source;
                    int location;
                    if (pane == PanelMain.this.outerSplit) {
                        if (this.updating) {
                            return;
                        }

                        try {
                            this.updating = true;
                            location = PanelMain.this.outerSplit.getDividerLocation();
                            if (this.lastOuterLocation != location) {
                                PanelMain.this.settings.setInt(125, location);
                                this.lastOuterLocation = location;
                            }
                        } finally {
                            this.updating = false;
                        }
                    } else if (pane == PanelMain.this.innerSplit) {
                        if (this.updating) {
                            return;
                        }

                        try {
                            this.updating = true;
                            location = PanelMain.this.innerSplit.getDistanceFromRight();
                            if (this.lastInnerLocation != location) {
                                int min = PanelMain.this.innerSplit.getMinimumDividerLocation();
                                int max = PanelMain.this.innerSplit.getMaximumDividerLocation();
                                // If the last seen inner distance no longer equals the stored one,
                                // the stored value wins: the pane is moved back to it and that
                                // value is used from here on.
                                if (this.lastInnerLocation != PanelMain.this.settings.getInt(106, 0)) {
                                    location = PanelMain.this.settings.getInt(106, 0);
                                    PanelMain.this.innerSplit.setDistanceFromRight(location);
                                }

                                // A divider pushed to its minimum or maximum is not stored, so
                                // collapsing the sidebar to an edge keeps the last real width in
                                // setting 106.
                                if (location != min && location != max) {
                                    PanelMain.this.settings.setInt(106, location);
                                }

                                this.lastInnerLocation = location;

                                try {
                                    // Fitting errors are printed instead of thrown so the property
                                    // change still finishes and updating is reset.
                                    PanelMain.this.infoPanel.fitNavigatorHeight(this.lastInnerLocation);
                                } catch (Throwable e2) {
                                    e2.printStackTrace();
                                }
                            }
                        } finally {
                            this.updating = false;
                        }
                    }
                }

            }
        };
        // The listener is added only after all divider positions above were set, so those setup
        // calls do not write settings.
        this.outerSplit.addPropertyChangeListener(this.dividerListener);
        this.innerSplit.addPropertyChangeListener(this.dividerListener);
        // Marks the settings as past the layout stage once building is done.
        this.settings.setStage(1);
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel init done");
        }

    }

    /**
     * Chooses one of four arrangements: tools and sidebar (outer split inside inner split),
     * sidebar only (desktop holder inside inner split), tools only (outer split alone), or the
     * desktop holder alone. Adding a Swing component to a new parent removes it from its old one,
     * so the holder and outer split can move without explicit removal.
     */
    private void arrangePanels(boolean toolsVisible, boolean infoVisible) {
        if (toolsVisible && infoVisible) {
            this.outerSplit.setRightComponent(this.desktopHolder);
            this.innerSplit.setLeftComponent(this.outerSplit);
            // The outer divider is restored from setting 125 each time both sides are shown.
            this.outerSplit.setDividerLocation(this.settings.getInt(125, 0));
            this.centerPanel.add(this.innerSplit, "Center");
        } else if (infoVisible) {
            this.centerPanel.remove(this.outerSplit);
            this.innerSplit.setLeftComponent(this.desktopHolder);
            this.centerPanel.add(this.innerSplit, "Center");
        } else if (toolsVisible) {
            this.centerPanel.remove(this.innerSplit);
            this.outerSplit.setRightComponent(this.desktopHolder);
            this.centerPanel.add(this.outerSplit, "Center");
        } else {
            this.centerPanel.remove(this.outerSplit);
            this.centerPanel.remove(this.innerSplit);
            this.centerPanel.add(this.desktopHolder, "Center");
        }

        // revalidate makes the changed component tree lay out again.
        this.revalidate();
    }

    /**
     * The tool column shows only while it has docked panels; the sidebar follows setting 45,
     * default true.
     */
    private void refreshSidePanels() {
        this.arrangePanels(this.toolPanel.getComponentCount() > 0, this.settings.getBoolean(45, true));
    }

    /**
     * Returns the sidebar's channel list when the session reports page objects, and null
     * otherwise.
     */
    private Vector getDocumentList() {
        Vector d;
        if ((d = this.session.getPageObjects()) != null) {
            return this.infoPanel.channelsPanel.items;
        } else {
            return d;
        }
    }

    /**
     * Single layout means a single-page session with layoutMode 0; multi layout a single-page
     * session where isFive holds for layoutMode.
     */
    private boolean isSingleLayout() {
        return this.session.isSinglePage() && this.layoutMode == 0;
    }

    private boolean isMultiLayout() {
        return this.session.isSinglePage() && CodeChecks.isFive(this.layoutMode);
    }

    /**
     * Example: two list entries with pageCount 1 gives true; the same list with pageCount 0, or a
     * single entry, gives false.
     */
    private boolean hasMultiplePages() {
        Vector d;
        return (d = this.getDocumentList()) != null && d.size() >= 2 && this.pageCount >= 1;
    }

    /**
     * Frames are wanted for multi layout or when several pages are shown; otherwise the backdrop
     * fills the desktop.
     */
    private boolean usesFrameLayout() {
        return this.isMultiLayout() || this.hasMultiplePages();
    }

    /**
     * Removes every frame and builds them again, or returns to the plain backdrop, depending on
     * usesFrameLayout.
     */
    private void rebuildFrames() throws Exception {
        boolean useFrames = this.usesFrameLayout();
        // With no frames now and none wanted there is nothing to rebuild.
        if (this.frames.size() != 0 || useFrames) {
            boolean saveEnabled;
            // Setting 107 is held false during the rebuild and set back afterwards only if it was
            // true before.
            if (saveEnabled = this.settings.getBoolean(107, true)) {
                this.settings.setBoolean(107, false);
            }

            this.session.deactivateAnnotations();
            // The backdrop is taken out first because, in frame mode, it becomes the content of
            // the new composite frame.
            this.desktop.remove(this.backdrop);

            for(int i = 0; i < this.frames.size(); ++i) {
                JInternalFrame f = (JInternalFrame)this.frames.get(i);
                this.desktop.remove(f);
                // Removed DocumentFrames are detached so they stop holding their views before the
                // list is cleared.
                if (f instanceof DocumentFrame) {
                    ((DocumentFrame)f).detach();
                }
            }

            this.frames.removeAllElements();
            // Without frames the backdrop returns, is laid out to full size, and the viewer takes
            // its size because no frame sizes it; its border flashes to show the change.
            if (!useFrames) {
                this.desktop.add(this.backdrop, JLayeredPane.DEFAULT_LAYER);
                this.desktop.doLayout();
                this.viewer.setSize(this.backdrop.getSize());
                this.flashComponent(this.viewer);
            } else {
                // The session look and feel is active while frames are created and restored in
                // finally.
                this.session.setLookAndFeel();

                try {
                    int secondMode = DiffModePanel.modeFromSettings(this.session.settings);
                    // The composite frame wraps the viewer and backdrop with window index -1, so
                    // layoutFrames puts it in the left group; its title is the page title in multi
                    // layout.
                    DocumentFrame composite = new DocumentFrame(this.viewer, this.backdrop, null, -1, this, this.session.isServerMode());
                    composite.setTitle(this.isMultiLayout() ? this.session.currentPage.getTitle(0) : Messages.getString("CaptionComposite"));
                    this.desktop.add(composite, JLayeredPane.DEFAULT_LAYER);
                    composite.setVisible(true);
                    this.frames.add(composite);
                    ChannelView view;
                    DocumentFrame frame;
                    // A single-page session adds two frames over an empty mask: one in mode 1 and
                    // one in the second mode from DiffModePanel settings.
                    if (this.session.isSinglePage()) {
                        view = new ChannelView(this.viewer, 0L, 1, this.settings, this.session, this.mainFrame, this.desktop, this);
                        frame = new DocumentFrame(view, null, null, 1, this, this.session.isServerMode());
                        this.desktop.add(frame, JLayeredPane.DEFAULT_LAYER);
                        this.frames.add(frame);
                        view = new ChannelView(this.viewer, 0L, secondMode, this.settings, this.session, this.mainFrame, this.desktop, this);
                        frame = new DocumentFrame(view, null, null, secondMode, this, this.session.isServerMode());
                        this.desktop.add(frame, JLayeredPane.DEFAULT_LAYER);
                        this.frames.add(frame);
                    }

                    if (this.pageCount != 0) {
                        Vector indices = this.getDocumentList();

                        // One frame per document entry, plus a second frame in the second mode
                        // unless the entry's type is 3.
                        for(int j = 0; j < indices.size(); ++j) {
                            ChannelEntry m = (ChannelEntry)indices.get(j);
                            // The view mask is the entry's flags, except when isSixOrEight holds
                            // for layoutMode or it equals 9, where it is a single bit for the file
                            // index (fileIndex 3 gives mask 8); the frame mode is the low bit of
                            // the entry type.
                            view = new ChannelView(this.viewer, !CodeChecks.isSixOrEight(this.layoutMode) && this.layoutMode != 9 ? m.flags : 1L << m.fileIndex, m.type & 1, this.settings, this.session, this.mainFrame, this.desktop, this);
                            frame = new DocumentFrame(view, null, m, m.type & 1, this, this.session.isServerMode());
                            this.desktop.add(frame, JLayeredPane.DEFAULT_LAYER);
                            this.frames.add(frame);
                            if (m.type != 3) {
                                view = new ChannelView(this.viewer, !CodeChecks.isSixOrEight(this.layoutMode) && this.layoutMode != 9 ? m.flags : 1L << m.fileIndex, secondMode, this.settings, this.session, this.mainFrame, this.desktop, this);
                                frame = new DocumentFrame(view, null, m, secondMode, this, this.session.isServerMode());
                                this.desktop.add(frame, JLayeredPane.DEFAULT_LAYER);
                                this.frames.add(frame);
                            }
                        }

                        // revision takes the session value so the viewer's next colour mask
                        // comparison starts from it.
                        this.revision = this.session.getRevision();
                    }

                    // New DocumentFrames are not made visible when created; refreshFrames shows
                    // those allowed, then the composite is selected and the viewer tiles
                    // refreshed.
                    this.refreshFrames();
                    composite.setSelected(true);
                    this.viewer.refreshTiles();
                } finally {
                    this.session.restoreLookAndFeel();
                }
            }

            // Focus is given back after the pending events, once the new frames are in place.
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    try {
                        Dialogs.componentSource.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            if (saveEnabled) {
                this.settings.setBoolean(107, true);
            }
        }

    }

    private void refreshFrames() throws Exception {
        if (this.frames.size() > 0) {
            // Frame 0 is the composite and only gets its title here; its visibility is not
            // touched.
            Object f = (JInternalFrame)this.frames.get(0);
            ((JInternalFrame)f).setTitle(this.isMultiLayout() ? this.session.currentPage.getTitle(0) : Messages.getString("CaptionComposite"));

            int i;
            DocumentFrame g;
            for(i = 1; i < this.frames.size(); ++i) {
                g = (DocumentFrame)this.frames.get(i);
                // Two passes: the first hides visible frames no longer allowed for the current
                // diff mode, revision, pageCount and twoPage; the second shows every allowed
                // frame.
                if (g.isVisible() && !g.isAllowed(this.session.getDiffModeValue(), this.revision, this.pageCount, this.twoPage)) {
                    g.setVisible(false);
                }
            }

            for(i = 1; i < this.frames.size(); ++i) {
                g = (DocumentFrame)this.frames.get(i);
                if (g.isAllowed(this.session.getDiffModeValue(), this.revision, this.pageCount, this.twoPage)) {
                    g.setVisible(true);
                }
            }
        }

    }

    @Override
    public final void doLayout() {
        Dimension d = this.getSize();
        if (this.rootPanel != null && d != null) {
            this.rootPanel.setSize(d);
            super.doLayout();
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    try {
                        PanelMain.this.session.notifyImageSelection(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            Dialogs.componentSource.release();
        }
    }

    /**
     * Registers the handler at most once and only when JavaVersion reports at least Java 1.4; stop
     * uninstalls it.
     */
    private void registerShortcuts() {
        if (JavaVersion.atLeastJava14 && this.shortcuts == null) {
            if (DebugLog.debugEnabled) {
                DebugLog.log("PanelMain: Adding global keyboard short-cuts.");
            }

            this.shortcuts = new KeyboardHandler() {
                @Override
                public final boolean handleKeyEvent(KeyEvent e) {
                    if (PanelMain.this.keysSuspended) {
                        return false;
                    }
                    if (!PanelMain.this.keysEnabled) {
                        return false;
                    }
                    try {
                        // ID 401 is KeyEvent.KEY_PRESSED; modifier bits are Shift 1, Ctrl 2 and
                        // Meta 4; the cases are KeyEvent virtual key codes.
                        int ID = e.getID();
                        int modifiers = e.getModifiers();
                        ChannelModel model;
                        long mask;
                        switch (e.getKeyCode()) {
                        // Page Up and Page Down turn pages only on press, with a navigator present
                        // and no text area or list-like component focused.
                        case 33:
                            if (ID != 401 || PanelMain.this.navigator == null || this.isTextAreaFocused() || this.isListLikeFocused()) {
                                return false;
                            }

                            PanelMain.this.navigator.previousPage();
                            e.consume();
                            return true;
                        case 34:
                            if (ID != 401 || PanelMain.this.navigator == null || this.isTextAreaFocused() || this.isListLikeFocused()) {
                                return false;
                            }

                            PanelMain.this.navigator.nextPage();
                            e.consume();
                            return true;
                        // End and Home use the wider text-component check, so they keep their
                        // editing meaning in any text field.
                        case 35:
                            if (ID != 401 || PanelMain.this.navigator == null || this.isTextComponentFocused() || this.isListLikeFocused()) {
                                return false;
                            }

                            PanelMain.this.navigator.lastPage();
                            e.consume();
                            return true;
                        case 36:
                            if (ID != 401 || PanelMain.this.navigator == null || this.isTextComponentFocused() || this.isListLikeFocused()) {
                                return false;
                            }

                            PanelMain.this.navigator.firstPage();
                            e.consume();
                            return true;
                        // Arrow presses go to the backdrop, but false is returned so the focused
                        // component still receives them.
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                            if (ID != 401) {
                                return false;
                            }

                            PanelMain.this.backdrop.handleKeyEvent(e);
                            return false;
                        // Digit keys on the main row (48 to 57) and the numeric pad (96 to 105)
                        // select entries by mask.
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 96:
                        case 97:
                        case 98:
                        case 99:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            // Requires Ctrl in any combination, or on macOS exactly Meta.
                            if ((modifiers & 2) == 0 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (ID == 401) {
                                Vector v;
                                int i;
                                // Example: Ctrl+Shift+2 gives 50 + 9 - 48 = 11; key location 4
                                // (numeric pad) subtracts 96 instead of 48.
                                if ((modifiers & 1) != 0) {
                                    // with Shift the digits pick entries from index 9 on
                                    v = PanelMain.this.session.getSelectedXml();
                                    i = e.getKeyCode() + 9;
                                    i = e.getKeyLocation() == 4 ? i - 96 : i - 48;
                                    if (v.size() > i) {
                                        PanelMain.this.viewer.selectMask(((ChannelEntry)v.get(i)).flags);
                                    }
                                } else if (e.getKeyCode() != 48 && e.getKeyCode() != 96) {
                                    if ((v = PanelMain.this.session.getSelectedXml()) != null) {
                                        i = e.getKeyCode();
                                        i = e.getKeyLocation() == 4 ? i - 97 : i - 49;
                                        if (v.size() > i) {
                                            model = PanelMain.this.viewer;
                                            mask = ((ChannelEntry)v.get(i)).flags;
                                            model.selectMask(mask);
                                        }
                                    }
                                } else if (PanelMain.this.viewer.getSelectedMask() == PanelMain.this.session.getAllPagesMask()) {
                                    PanelMain.this.viewer.resetSelection();
                                } else {
                                    model = PanelMain.this.viewer;
                                    mask = PanelMain.this.session.getAllPagesMask();
                                    model.selectMask(mask);
                                }
                            }

                            // Consumed for every event type, so release and typed events of these
                            // combinations stop here too.
                            e.consume();
                            return true;
                        // Ctrl+Shift+A with annotations enabled first tries to apply the sidebar's
                        // selection text; if that is not applied it falls back to the checks
                        // below.
                        case 65:
                            if (PanelMain.this.settings.annotationsEnabled && (modifiers & 2) != 0 && (modifiers & 1) != 0 && ID == 401) {
                                String text = PanelMain.this.infoPanel.channelsPanel.getSelectionText(false);
                                if (PanelMain.this.viewer.applyText(text, false)) {
                                    e.consume();
                                    return true;
                                }
                            }

                            // Plain Ctrl+A (or Meta on macOS) toggles all; Ctrl+Shift, modifier
                            // value 3, is rejected here.
                            if (modifiers != 2 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (this.isTextAreaFocused()) {
                                return false;
                            }

                            if (ID == 401) {
                                PanelMain.this.viewer.toggleAll();
                            }

                            e.consume();
                            return true;
                        // Ctrl+D toggles the diff view; the key is consumed on any event type.
                        case 68:
                            if (modifiers != 2 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (ID == 401) {
                                PanelMain.this.viewer.toggleDiff();
                            }

                            e.consume();
                            return true;
                        // Exactly Ctrl+H toggles the background colour, except in live mode.
                        case 72:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401 && PanelMain.this.session != null && !PanelMain.this.session.isLiveMode()) {
                                PanelMain.this.session.toggleBackgroundColor();
                            }

                            e.consume();
                            return true;
                        // Exactly Ctrl+L applies alignment 11 when a complete line is selected and
                        // 12 otherwise, and only when the page is editable, supports annotations
                        // and the navigator has a mode control.
                        case 76:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401 && PanelMain.this.session != null && !PanelMain.this.session.isLiveMode() && PanelMain.this.session.isAnnotationEditable() && PanelMain.this.session.currentPage.supportsAnnotations() && PanelMain.this.navigator instanceof HeaderPanel && PanelMain.this.navigator.modeControl != null) {
                                if (PanelMain.this.selection != null && PanelMain.this.selection.isLine() && PanelMain.this.selection.isComplete()) {
                                    PanelMain.this.navigator.modeControl.applyAlignment(11);
                                } else {
                                    PanelMain.this.navigator.modeControl.applyAlignment(12);
                                }
                            }

                            e.consume();
                            return true;
                        // Exactly Ctrl+M toggles flipping.
                        case 77:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401 && PanelMain.this.session != null) {
                                PanelMain.this.session.toggleFlipped();
                            }

                            e.consume();
                            return true;
                        // Ctrl+N moves the selection to the next entry.
                        case 78:
                            if ((modifiers & 2) == 0) {
                                return false;
                            }

                            if (ID == 401) {
                                // select the entry after the current one, wrapping around
                                Vector im = PanelMain.this.session.getSelectedXml();
                                mask = PanelMain.this.viewer.getSelectedMask();

                                int i2;
                                // Example: with three entries and the mask matching entry 2, i2
                                // becomes 3 and wraps to 0; with no match i2 ends past the list
                                // and also wraps to 0.
                                for(i2 = 0; i2 < im.size() && mask != ((ChannelEntry)im.get(i2)).flags; ++i2) {
                                }

                                ++i2;
                                if (i2 >= im.size()) {
                                    i2 = 0;
                                }

                                if (im.size() > i2) {
                                    PanelMain.this.viewer.selectMask(((ChannelEntry)im.get(i2)).flags);
                                }
                            }

                            e.consume();
                            return true;
                        // Ctrl+Shift+O opens the document dialog outside live mode; any other
                        // accepted combination calls openDocument with null.
                        case 79:
                            if ((modifiers & 2) == 0 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (ID == 401) {
                                if ((modifiers & 1) != 0 && !PanelMain.this.session.isLiveMode()) {
                                    PanelMain.this.navigator.openDocumentDialog();
                                } else {
                                    PanelMain.this.navigator.openDocument((Boolean)null);
                                }
                            }

                            e.consume();
                            return true;
                        // Ctrl+Shift+P asks before changing setting 119, which takes effect only
                        // after a restart.
                        case 80:
                            if ((modifiers & 2) == 0) {
                                return false;
                            }

                            if ((modifiers & 1) == 0) {
                                return false;
                            }

                            if (ID == 401 && Dialogs.showQuestion(PanelMain.this.session.getFrame(), "Are you sure you wish to change L&F?\nApplication restart needed to apply the change.", "Change Look and Feel", 0) == 0) {
                                int lafIndex = PanelMain.this.settings.getInt(119, 0);
                                // Toggles 0 to 1 and 1 to 0; any other stored value becomes 0.
                                lafIndex = lafIndex == 0 ? 1 : 0;
                                PanelMain.this.settings.setInt(119, lafIndex);
                            }

                            e.consume();
                            return true;
                        // Exactly Ctrl+R toggles the vertical seam, except in live mode.
                        case 82:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401 && PanelMain.this.session != null && !PanelMain.this.session.isLiveMode()) {
                                PanelMain.this.session.toggleSeamVertical();
                            }

                            e.consume();
                            return true;
                        // Exactly Ctrl+S toggles annotation mode when the page supports it,
                        // otherwise overlay mode when overlay is supported and the page is
                        // grouped.
                        case 83:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401 && PanelMain.this.session != null) {
                                if (PanelMain.this.session.currentPage.supportsAnnotations()) {
                                    PanelMain.this.session.toggleAnnotationMode();
                                } else if (PanelMain.this.session.currentPage.supportsOverlay() && PanelMain.this.session.currentPage.isGrouped()) {
                                    PanelMain.this.session.toggleOverlayMode();
                                }
                            }

                            e.consume();
                            return true;
                        // Ctrl+U cycles the display unit through all unit names; Ctrl+Shift+U
                        // cycles the resolution unit and sets the screen unit to the same value.
                        case 85:
                            if ((modifiers & 2) == 0) {
                                return false;
                            }

                            if (ID == 401) {
                                int length = MeasureUnits.getUnitNames(false).length;
                                if ((modifiers & 1) == 0) {
                                    int val = PanelMain.this.session.settings.units.getUnit() + 1;
                                    val %= length;
                                    PanelMain.this.session.settings.units.setUnit(val);
                                } else {
                                    int val = PanelMain.this.session.settings.units.getResolutionUnit() + 1;
                                    // The resolution cycle skips 0: with 4 names and unit 3, 4 % 4
                                    // = 0 becomes 1.
                                    if ((val %= length) == 0) {
                                        ++val;
                                    }

                                    PanelMain.this.session.settings.units.setResolutionUnit(val);
                                    PanelMain.this.session.settings.units.setScreenUnit(val);
                                }
                            }

                            e.consume();
                            return true;
                        // Only Ctrl+Shift+V pastes channels, and only on press.
                        case 86:
                            if ((modifiers & 2) == 0 || ID != 401 || (modifiers & 1) == 0) {
                                return false;
                            }

                            PanelMain.this.viewer.pasteChannels(true, true, true);
                            e.consume();
                            return true;
                        // Ctrl+Shift with numeric-pad plus calls adjustDisplayMode(false) on
                        // press; without Shift, or for other event types, it breaks out to the
                        // shared refresh step after the switch.
                        case 107:
                            if ((modifiers & 2) == 0 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (ID == 401 && (modifiers & 1) != 0) {
                                if (PanelMain.this.session != null) {
                                    PanelMain.this.session.adjustDisplayMode(false);
                                }

                                e.consume();
                                return true;
                            }
                            break;
                        // Ctrl+Shift with numeric-pad minus calls adjustDisplayMode(true) on
                        // press.
                        case 109:
                            if ((modifiers & 2) == 0 && (!MainApplet.isMacOs() || modifiers != 4)) {
                                return false;
                            }

                            if (ID == 401 && (modifiers & 1) != 0) {
                                if (PanelMain.this.session != null) {
                                    PanelMain.this.session.adjustDisplayMode(true);
                                }

                                e.consume();
                                return true;
                            }
                        // F6 switches the view.
                        case 117:
                            if (ID == 401) {
                                PanelMain.this.viewer.switchView();
                            }

                            e.consume();
                            return true;
                        // F1 calls setViewerEnabled, passing whether Shift is held.
                        case 112:
                            if (ID == 401) {
                                PanelMain.this.setViewerEnabled((modifiers & 1) != 0);
                            }

                            e.consume();
                            return true;
                        // F2 chooses one of four styles by modifiers: Ctrl+Shift, Shift, Ctrl, or
                        // anything else.
                        case 113:
                            if (ID == 401) {
                                if (modifiers == 3) {
                                    PanelMain.this.viewer.setStyleFirst();
                                } else if (modifiers == 1) {
                                    PanelMain.this.viewer.setStyleSecond();
                                } else if (modifiers == 2) {
                                    PanelMain.this.viewer.setStyleThird();
                                } else {
                                    PanelMain.this.viewer.setStyleFourth();
                                }
                            }

                            e.consume();
                            return true;
                        // F5 breaks out to the shared refresh step.
                        case 116:
                            break;
                        // F9 resets the selection.
                        case 120:
                            if (ID == 401) {
                                PanelMain.this.viewer.resetSelection();
                            }

                            e.consume();
                            return true;
                        // Key code 153 (VK_LESS) with exactly Ctrl sets the fourth style and with
                        // Ctrl+Shift the second.
                        case 153:
                            if (modifiers != 2 && modifiers != 3) {
                                return false;
                            }

                            if (ID == 401) {
                                if (modifiers == 2) {
                                    PanelMain.this.viewer.setStyleFourth();
                                } else {
                                    PanelMain.this.viewer.setStyleSecond();
                                }
                            }

                            e.consume();
                            return true;
                        // Key code 160 (VK_GREATER) with exactly Ctrl sets the third style.
                        case 160:
                            if (modifiers != 2) {
                                return false;
                            }

                            if (ID == 401) {
                                PanelMain.this.viewer.setStyleThird();
                            }

                            e.consume();
                            return true;
                        default:
                            return false;
                        }

                        // Shared tail for the cases that break: refresh the view on press and
                        // consume the key.
                        if (ID == 401) {
                            PanelMain.this.viewer.refreshView();
                        }

                        e.consume();
                        return true;
                    } catch (Throwable t) {
                        Dialogs.showError(PanelMain.this, null, t);
                        return false;
                    }
                }
            };
        }
    }

    /**
     * Puts the tool column and sidebar back as the split panes' outer components.
     */
    private void resetSplitComponents() throws Exception {
        JPanel c0 = this.toolPanel;
        SidebarPanel c1 = this.infoPanel;
        this.outerSplit.setLeftComponent(c0);
        this.innerSplit.setRightComponent(c1);
        this.revalidate();
    }

    public final void openEditor() {
        this.session.openEditor();
    }

    /**
     * Creates the check box through the sidebar's inner information panel.
     */
    public final JCheckBox getAuxCheckBox(boolean checked) {
        return this.infoPanel.infoPanel.createAuxCheckBox(checked);
    }

    /**
     * After removal, refreshSidePanels drops the outer split when this was the last docked panel;
     * the tool column is validated before and after that.
     */
    private void hidePanel(JPanel panel) {
        panel.setVisible(false);
        this.toolPanel.remove(panel);
        this.toolPanel.validate();
        this.refreshSidePanels();
        this.toolPanel.validate();
    }

    private void setAnnotationOpen(boolean flag) {
        this.annotationOpen = flag;
        this.settings.setBoolean(40, flag);
    }

    /**
     * Matches by exact class name, so subclasses are not found; returns null while the tool column
     * is hidden or empty.
     */
    private JPanel findPanel(String name) {
        if (this.toolPanel != null && this.toolPanel.isVisible() && this.toolPanel.getComponentCount() > 0) {
            for(int i = 0; i < this.toolPanel.getComponentCount(); ++i) {
                Component c;
                if ((c = this.toolPanel.getComponent(i)) instanceof JPanel && c.getClass().getName().equals(name)) {
                    return (JPanel)c;
                }
            }
        }

        return null;
    }

    public final boolean isAnnotationOpen() {
        return this.annotationOpen;
    }

    /**
     * Closes whichever form is open, docked, floating or both, and clears the open flag.
     */
    public final void closeAnnotation() {
        JPanel p;
        if ((p = this.findPanel(AnnotationPanel.class.getName())) != null) {
            this.hidePanel(p);
        }

        if (this.annotationFrame != null) {
            this.annotationFrame.getAnnotationPanel().close();
            this.annotationFrame = null;
        }

        this.setAnnotationOpen(false);
    }

    /**
     * Opens annotations docked in the tool column or as a floating frame; does nothing when
     * annotations are not allowed or already open.
     */
    public final void showAnnotations(boolean docked) {
        try {
            if (!this.settings.annotationsAllowed) {
                return;
            }

            if (this.annotationOpen) {
                return;
            }

            this.session.setWaitCursor(true);
            this.session.setLookAndFeel();

            try {
                if (docked) {
                    this.annotationFrame = null;
                    final AnnotationPanel annotations = new AnnotationPanel(this.session, new PanelListener() {
                        // Attach widens the outer divider to the panel's minimum width plus 2 when
                        // narrower; detach hides the panel and clears the open flag.
                        public final void attachPanel(JPanel frame) {
                            PanelMain.this.toolPanel.validate();
                            if (PanelMain.this.outerSplit.getDividerLocation() < frame.getMinimumSize().width + 2) {
                                PanelMain.this.outerSplit.setDividerLocation(frame.getMinimumSize().width + 2);
                            }

                        }

                        public final void detachPanel(JPanel frame) {
                            PanelMain.this.hidePanel(frame);
                            PanelMain.this.setAnnotationOpen(false);
                        }
                    }, true);
                    // The panel is appended at the bottom of the tool column and the divider
                    // widened to at least its minimum width.
                    this.toolPanel.add(annotations);
                    this.toolPanel.validate();
                    if (this.outerSplit.getDividerLocation() < annotations.getMinimumSize().width) {
                        this.outerSplit.setDividerLocation(annotations.getMinimumSize().width);
                    }

                    this.refreshSidePanels();
                    this.toolPanel.validate();
                } else {
                    // The floating frame is sized from settings 129 and 130, defaulting to its
                    // preferred size and clamped to this pane's size.
                    this.refreshSidePanels();
                    this.toolPanel.validate();
                    this.annotationFrame = new AnnotationFrame(this.session, this);
                    this.annotationFrame.addInternalFrameListener(new InternalFrameAdapter() {
                        @Override
                        public final void internalFrameClosed(InternalFrameEvent event) {
                            PanelMain.this.setAnnotationOpen(false);
                        }
                    });
                    this.annotationFrame.setSize(Math.min(this.getSize().width, this.settings.getInt(129, this.annotationFrame.getPreferredSize().width)), Math.min(this.getSize().height, this.settings.getInt(130, this.annotationFrame.getPreferredSize().height)));
                    this.annotationFrame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public final void componentResized(ComponentEvent e) {
                            JComponent comp;
                            int w = Math.max((comp = (JComponent)e.getComponent()).getPreferredSize().width, comp.getSize().width);
                            int h = Math.max(comp.getPreferredSize().height, comp.getSize().height);
                            PanelMain.this.settings.setInt(129, w);
                            PanelMain.this.settings.setInt(130, h);
                        }
                    });
                    this.annotationFrame.centerOver(this.getParent());
                    this.annotationFrame.setVisible(true);
                }
            } finally {
                this.session.restoreLookAndFeel();
                this.session.setWaitCursor(false);
                this.setAnnotationOpen(true);
            }
        } catch (Throwable e2) {
            Dialogs.showError(this.getMainFrame(), Messages.getString("DocumentAnnotationUpdateError"), e2);
            this.setAnnotationOpen(false);
        }
    }

    private void setHistoryOpen(boolean flag) {
        this.historyOpen = flag;
        this.settings.setBoolean(30, flag);
    }

    public final boolean isHistoryOpen() {
        return this.historyOpen;
    }

    /**
     * Marks a component with a 3-pixel yellow border for one second; null is ignored.
     */
    private void flashComponent(final JComponent target) {
        if (target != null) {
            Border b0 = target.getBorder();
            target.setBorder(BorderFactory.createLineBorder(Color.yellow, 3));
            final Border b1 = b0;
            // The thread restores the original border after the sleep, also when the sleep is
            // interrupted.
            Thread t = new Thread() {
                @Override
                public final void run() {
                    this.setName("PanelHighlightThread");

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }

                    target.setBorder(b1);
                }
            };
            t.start();
        }

    }

    /**
     * Flashes the floating history panel when it is open, otherwise the docked one, if any.
     */
    public final void highlightHistory() {
        JPanel p;
        if (this.historyOpen && this.historyFrame != null) {
            p = this.historyFrame.getHistoryPanel();
        } else {
            p = this.findPanel(DocumentHistoryPanel.class.getName());
        }

        this.flashComponent(p);
    }

    public final void closeHistory() {
        JPanel p;
        if ((p = this.findPanel(DocumentHistoryPanel.class.getName())) != null) {
            this.hidePanel(p);
        }

        if (this.historyFrame != null) {
            this.historyFrame.getHistoryPanel().close();
            this.historyFrame = null;
        }

        this.setHistoryOpen(false);
    }

    /**
     * Unlike showAnnotations, the open flag is set before building, so a nested call returns at
     * once; on failure it is cleared again.
     */
    public final void showHistory(boolean docked) {
        try {
            if (this.historyOpen) {
                return;
            }

            this.setHistoryOpen(true);
            this.session.setWaitCursor(true);

            try {
                if (docked) {
                    this.historyFrame = null;
                    final DocumentHistoryPanel history = new DocumentHistoryPanel(this.session, new PanelListener() {
                        public final void attachPanel(JPanel frame) {
                            PanelMain.this.toolPanel.validate();
                            if (PanelMain.this.outerSplit.getDividerLocation() < frame.getMinimumSize().width + 2) {
                                PanelMain.this.outerSplit.setDividerLocation(frame.getMinimumSize().width + 2);
                            }

                        }

                        public final void detachPanel(JPanel frame) {
                            PanelMain.this.hidePanel(frame);
                            PanelMain.this.setHistoryOpen(false);
                        }
                    }, true);
                    this.toolPanel.add(history);
                    this.toolPanel.validate();
                    if (this.outerSplit.getDividerLocation() < history.getMinimumSize().width) {
                        this.outerSplit.setDividerLocation(history.getMinimumSize().width);
                    }

                    this.refreshSidePanels();
                    this.toolPanel.validate();
                } else {
                    this.refreshSidePanels();
                    this.toolPanel.validate();
                    // The floating frame uses settings 123 and 124 for its size; closing it clears
                    // the flag and the frame reference.
                    this.historyFrame = new HistoryFrame(this.session, this);
                    this.historyFrame.addInternalFrameListener(new InternalFrameAdapter() {
                        @Override
                        public final void internalFrameClosed(InternalFrameEvent event) {
                            PanelMain.this.setHistoryOpen(false);
                            PanelMain.this.historyFrame = null;
                        }
                    });
                    this.historyFrame.setSize(Math.min(this.getSize().width, this.settings.getInt(123, this.historyFrame.getPreferredSize().width)), Math.min(this.getSize().height, this.settings.getInt(124, this.historyFrame.getPreferredSize().height)));
                    this.historyFrame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public final void componentResized(ComponentEvent e) {
                            JComponent comp;
                            int w = Math.max((comp = (JComponent)e.getComponent()).getPreferredSize().width, comp.getSize().width);
                            int h = Math.max(comp.getPreferredSize().height, comp.getSize().height);
                            PanelMain.this.settings.setInt(123, w);
                            PanelMain.this.settings.setInt(124, h);
                        }
                    });
                    this.historyFrame.centerOver(this.getParent());
                    this.historyFrame.setVisible(true);
                }
            } finally {
                this.session.setWaitCursor(false);
            }
        } catch (Throwable e1) {
            Dialogs.showError(this.getMainFrame(), Messages.getString("DocumentHistoryUpdateError"), e1);
            this.setHistoryOpen(false);
        }
    }

    private void setSelectOpen(boolean flag) {
        this.selectOpen = flag;
        this.settings.setBoolean(31, flag);
    }

    /**
     * Assumes the session's current page is an IconFactory.
     */
    private IconFactory getCurrentDocument() {
        return (IconFactory)this.session.currentPage;
    }

    public final boolean isSelectOpen() {
        return this.selectOpen;
    }

    public final void closeSelect() {
        JPanel p;
        if ((p = this.findPanel(DocumentListPanel.class.getName())) != null) {
            this.hidePanel(p);
        }

        if (this.selectFrame != null) {
            this.selectFrame.getPanel().close();
            this.selectFrame = null;
        }

        this.setSelectOpen(false);
    }

    /**
     * In session mode loads full information for every page that needs it; otherwise refreshes the
     * page list.
     */
    private void loadDocumentInfo() throws Exception {
        if (this.session.isSessionMode()) {
            for(int i = 0; i < this.session.pages.size(); ++i) {
                IconFactory file;
                if ((file = (IconFactory)this.session.pages.get(i)).needsLoad(false)) {
                    IconFactory mem = (IconFactory)this.session.currentPage;

                    try {
                        // The document session is pointed at each page in turn and set back to the
                        // current page in finally, even when loading fails.
                        this.session.documentSession.setPage(file);
                        this.session.documentSession.loadFullDocumentInfo();
                    } catch (FormattedException e2) {
                        e2.printStackTrace();
                        System.out.println("Session callback getdocumentinfo failed");
                        // The first failure shows an error and stops loading the remaining pages.
                        Dialogs.showError(this.getMainFrame(), Messages.getString("DocumentViewError") + " " + file, e2);
                        return;
                    } finally {
                        this.session.documentSession.setPage(mem);
                    }
                }
            }
        } else {
            this.session.refreshPages(false);
        }

    }

    /**
     * Loads page information even when the list is already open. Expects navigator to be a
     * MultiNavigator, the type buildLayout creates in session mode outside server mode.
     */
    public final void showSelect(boolean docked) {
        try {
            this.session.setWaitCursor(true);

            try {
                this.loadDocumentInfo();
                if (this.selectOpen) {
                    return;
                }

                this.setSelectOpen(true);
                final ModeControl modes1 = ((MultiNavigator)this.navigator).modeControl;
                final DiffToolsPanel tools1 = ((MultiNavigator)this.navigator).primaryDiffTools;
                final ModeControl modes2 = ((MultiNavigator)this.navigator).secondaryModeControl;
                final DiffToolsPanel tools2 = ((MultiNavigator)this.navigator).secondaryDiffTools;
                final IndexedFilter listener = new IndexedFilter() {
                    // Applies a selection from the list to the current document and returns true
                    // when the document accepts it.
                    public final boolean test(Object selection, int pageIndex) throws Exception {
                        if (DebugLog.debugEnabled) {
                            DebugLog.log("selectionChanged: " + selection + "; index: " + pageIndex);
                        }

                        if (selection instanceof IconFactory) {
                            IconFactory file = (IconFactory)selection;
                            Vector entries = PanelMain.this.getCurrentDocument().getEntries();
                            boolean isParent = PanelMain.this.getCurrentDocument().equals(selection);
                            // The key comes from the current document's entries when the selection
                            // is the document itself, from the selected file's child entries
                            // shifted by its parentIndex (parentIndex 4 and pageIndex 6 give child
                            // entry 2), or else the document's default key.
                            if (PanelMain.this.getCurrentDocument().selectWith(file, isParent ? ((DocumentListEntry)entries.get(pageIndex)).key : (file.parentIndex != -1 ? ((DocumentListEntry)file.getChildEntries().get(pageIndex - file.parentIndex)).key : PanelMain.this.getCurrentDocument().getDefaultKey()))) {
                                if (selection.equals(PanelMain.this.getCurrentDocument())) {
                                    PanelMain.this.getCurrentDocument().setKeys(((DocumentListEntry)entries.get(pageIndex)).key, ((DocumentListEntry)entries.get(pageIndex)).label);
                                } else if (file.parentIndex != -1) {
                                    Vector c2 = file.getChildEntries();
                                    PanelMain.this.getCurrentDocument().setKeys(((DocumentListEntry)c2.get(pageIndex - file.parentIndex)).key, ((DocumentListEntry)c2.get(pageIndex - file.parentIndex)).label);
                                }

                                // The selection is attached only when the document is not already
                                // showing it.
                                if (!PanelMain.this.getCurrentDocument().getCurrentSelection().equals(selection)) {
                                    PanelMain.this.getCurrentDocument().attach((IconFactory)selection, false);
                                }

                                // The current page is selected again so the session redraws, and
                                // single layout switches to the diff mode from setting 21, default
                                // 3, as in the constructor.
                                PanelMain.this.session.selectPage(PanelMain.this.session.currentPage, false);
                                if (PanelMain.this.isSingleLayout()) {
                                    PanelMain.this.session.setDiffMode(PanelMain.this.session.settings.getInt(21, 3));
                                }

                                return true;
                            }
                        }

                        return false;
                    }
                };
                if (docked) {
                    this.selectFrame = null;
                    final DocumentListPanel select = new DocumentListPanel(modes1, tools1, modes2, tools2, this.session, new PanelListener() {
                        public final void attachPanel(JPanel frame) {
                            PanelMain.this.toolPanel.validate();
                            if (PanelMain.this.outerSplit.getDividerLocation() < frame.getMinimumSize().width + 2) {
                                PanelMain.this.outerSplit.setDividerLocation(frame.getMinimumSize().width + 2);
                            }

                        }

                        public final void detachPanel(JPanel frame) {
                            PanelMain.this.hidePanel(frame);
                            PanelMain.this.setSelectOpen(false);
                        }
                    }, true, this.initialLoad);
                    // The same filter is registered on the docked panel and on the floating frame.
                    select.addSelectionListener(listener);
                    this.toolPanel.add(select);
                    this.toolPanel.validate();
                    if (this.outerSplit.getDividerLocation() < select.getMinimumSize().width) {
                        this.outerSplit.setDividerLocation(select.getMinimumSize().width);
                    }

                    this.refreshSidePanels();
                    this.toolPanel.validate();
                } else {
                    this.refreshSidePanels();
                    this.toolPanel.validate();
                    this.selectFrame = new SelectFrame(null, modes1, tools1, modes2, tools2, this.session, this, this.initialLoad);
                    this.selectFrame.addSelectionListener(listener);
                    this.selectFrame.addInternalFrameListener(new InternalFrameAdapter() {
                        @Override
                        public final void internalFrameClosed(InternalFrameEvent event) {
                            PanelMain.this.setSelectOpen(false);
                            PanelMain.this.selectFrame = null;
                        }
                    });
                    // The floating frame uses settings 121 and 122 for its size.
                    this.selectFrame.setSize(Math.min(this.getSize().width, this.settings.getInt(121, this.selectFrame.getPreferredSize().width)), Math.min(this.getSize().height, this.settings.getInt(122, this.selectFrame.getPreferredSize().height)));
                    this.selectFrame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public final void componentResized(ComponentEvent e) {
                            JComponent comp;
                            int w = Math.max((comp = (JComponent)e.getComponent()).getPreferredSize().width, comp.getSize().width);
                            int h = Math.max(comp.getPreferredSize().height, comp.getSize().height);
                            PanelMain.this.settings.setInt(121, w);
                            PanelMain.this.settings.setInt(122, h);
                        }
                    });
                    this.selectFrame.centerOver(this.getParent());
                    this.selectFrame.setVisible(true);
                }
            } finally {
                this.session.setWaitCursor(false);
            }

        } catch (Throwable e2) {
            e2.printStackTrace();
            Dialogs.showError(this.getMainFrame(), Messages.getString("DocumentViewError"), e2);
            this.setSelectOpen(false);
        }
    }

    private void setPagelistOpen(boolean flag) {
        this.pagelistOpen = flag;
        this.settings.setBoolean(32, flag);
    }

    public final boolean isPagelistOpen() {
        return this.pagelistOpen;
    }

    public final void closePagelist() {
        JPanel p;
        if ((p = this.findPanel(PageListPanel.class.getName())) != null) {
            this.hidePanel(p);
        }

        if (this.pagelistFrame != null) {
            this.pagelistFrame.getPanel().close();
            this.pagelistFrame = null;
        }

        this.setPagelistOpen(false);
    }

    /**
     * Page information is loaded before the open check, as in showSelect.
     */
    public final void showPagelist(boolean docked) {
        try {
            this.loadDocumentInfo();
            if (this.pagelistOpen) {
                return;
            }

            this.setPagelistOpen(true);
            this.session.setWaitCursor(true);
            this.session.setLookAndFeel();

            try {
                if (docked) {
                    this.pagelistFrame = null;
                    final PageListPanel pageList = new PageListPanel(this.session, new PanelListener() {
                        public final void attachPanel(JPanel frame) {
                            PanelMain.this.toolPanel.validate();
                            if (PanelMain.this.outerSplit.getDividerLocation() < frame.getMinimumSize().width + 2) {
                                PanelMain.this.outerSplit.setDividerLocation(frame.getMinimumSize().width + 2);
                            }

                        }

                        public final void detachPanel(JPanel frame) {
                            PanelMain.this.hidePanel(frame);
                            PanelMain.this.setPagelistOpen(false);
                        }
                    }, true);
                    this.toolPanel.add(pageList);
                    this.toolPanel.validate();
                    if (this.outerSplit.getDividerLocation() < pageList.getMinimumSize().width) {
                        this.outerSplit.setDividerLocation(pageList.getMinimumSize().width);
                    }

                    this.refreshSidePanels();
                    this.toolPanel.validate();
                    // On macOS the list elements are resized after the panel has been laid out.
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            PageListPanel fRes = pageList;

                            try {
                                if (MainApplet.isMacOs()) {
                                    fRes.resizeElements();
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    });
                } else {
                    this.refreshSidePanels();
                    this.toolPanel.validate();
                    this.pagelistFrame = new PagelistFrame(this.session, this);
                    this.pagelistFrame.addInternalFrameListener(new InternalFrameAdapter() {
                        @Override
                        public final void internalFrameClosed(InternalFrameEvent event) {
                            PanelMain.this.setPagelistOpen(false);
                            PanelMain.this.pagelistFrame = null;
                        }
                    });
                    // The floating frame uses settings 127 and 128 for its size.
                    this.pagelistFrame.setSize(Math.min(this.getSize().width, this.settings.getInt(127, this.pagelistFrame.getPreferredSize().width)), Math.min(this.getSize().height, this.settings.getInt(128, this.pagelistFrame.getPreferredSize().height)));
                    this.pagelistFrame.addComponentListener(new ComponentAdapter() {
                        @Override
                        public final void componentResized(ComponentEvent e) {
                            JComponent comp;
                            int w = Math.max((comp = (JComponent)e.getComponent()).getPreferredSize().width, comp.getSize().width);
                            int h = Math.max(comp.getPreferredSize().height, comp.getSize().height);
                            PanelMain.this.settings.setInt(127, w);
                            PanelMain.this.settings.setInt(128, h);
                        }
                    });
                    this.pagelistFrame.centerOver(this.getParent());
                    this.pagelistFrame.setVisible(true);
                }
            } finally {
                this.session.restoreLookAndFeel();
                this.session.setWaitCursor(false);
            }

        } catch (Throwable e2) {
            e2.printStackTrace();
            Dialogs.showError(this.getMainFrame(), Messages.getString("PagelistUpdateError"), e2);
            this.setPagelistOpen(false);
        }
    }

    /**
     * When not an initial load, positions are recomputed from the tool column; on an initial load
     * the values read at startup are written back unchanged.
     */
    private void saveLayout() {
        int i;
        if (!this.initialLoad) {
            this.historyIndex = 0;
            this.selectIndex = 0;
            this.pagelistIndex = 0;
            this.annotationIndex = 0;
            // store the 1-based position of each visible side panel
            if (this.toolPanel != null && this.toolPanel.isVisible() && this.toolPanel.getComponentCount() > 0) {
                for(i = 0; i < this.toolPanel.getComponentCount(); ++i) {
                    Component c2;
                    if ((c2 = this.toolPanel.getComponent(i)).isVisible()) {
                        if (c2 instanceof DocumentListPanel) {
                            this.selectIndex = i + 1;
                        } else if (c2 instanceof DocumentHistoryPanel) {
                            this.historyIndex = i + 1;
                        } else if (c2 instanceof PageListPanel) {
                            this.pagelistIndex = i + 1;
                        } else if (c2 instanceof AnnotationPanel) {
                            this.annotationIndex = i + 1;
                        }
                    }
                }
            }
        }

        // Annotation and history positions are written always; select and pagelist positions only
        // when navigation or marked pages exist, so their stored values are otherwise kept.
        this.settings.setInt(40, this.annotationIndex);
        this.settings.setInt(30, this.historyIndex);
        if (this.session.hasNavigation()) {
            this.settings.setInt(31, this.selectIndex);
        }

        if (this.session.hasMarkedPages()) {
            this.settings.setInt(32, this.pagelistIndex);
        }

    }

    /**
     * Resuming shortcuts also gives focus back to the viewer.
     */
    public final void setShortcutsSuspended(boolean suspend) {
        this.keysSuspended = suspend;
        if (!suspend) {
            Dialogs.componentSource.release();
        }

    }

    /**
     * Enabling shortcuts also gives focus back to the viewer.
     */
    private void setShortcutsEnabled(boolean enabled) {
        this.keysEnabled = enabled;
        if (enabled) {
            Dialogs.componentSource.release();
        }

    }

    private static void exitProgram() {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Exiting program");
        }

        System.exit(0);
    }

    /**
     * setViewerEnabled, setStatus, getIcon and setTitle2 forward to the applet and do nothing once
     * it is null after stop.
     */
    public final void setViewerEnabled(boolean enabled) {
        if (this.applet != null) {
            this.applet.showHelp(this.viewer, enabled);
        }

    }

    public final void setStatus(String desc) {
        if (this.applet != null) {
            this.applet.openUrl(desc);
        }

    }

    public final ImageIcon getIcon() {
        return this.applet != null ? this.applet.getApplicationIcon(true) : null;
    }

    public final void setTitle2(String title) {
        if (this.applet != null) {
            this.applet.redirect(title);
        }

    }

    /**
     * Marks the panel as resetting so stop does not save or close the session, releases the
     * viewer, and reloads the given URL with a fresh restart parameter.
     */
    public final void restartApplet(String url) {
        if (this.applet != null) {
            this.resetting = true;
            this.viewer.release();
            if (url != null) {
                int ind;
                // Example: "page?a=1&restart=99&b=2" becomes "page?a=1", then a new "&restart="
                // with the current milliseconds is added, so any earlier restart parameter and
                // everything after it is dropped.
                if ((ind = url.indexOf("&restart=")) != -1) {
                    url = url.substring(0, ind);
                }

                url = url + "&restart=" + System.currentTimeMillis();
                if (DebugLog.debugEnabled) {
                    DebugLog.log("Reset: " + url);
                }

                try {
                    this.applet.getAppletContext().showDocument(new URL(url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the save prompt, or the application-changed prompt when there is none; null without
     * a session, and text starting with "Exception: " when reading fails.
     */
    public final String getSessionState() {
        try {
            String prompt = null;
            if (this.session != null && (prompt = this.session.getSavePrompt()) == null) {
                prompt = this.session.getAppChangedPrompt();
            }

            return prompt;
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception: " + e.toString();
        }
    }

    /**
     * Tears the panel down in order: shortcuts, session save and close, settings and layout,
     * connections, listeners, frames, viewer, then the references.
     */
    public final void stop(boolean closing) {
        if (DebugLog.debugEnabled) {
            DebugLog.log("Main panel stop");
        }

        if (this.shortcuts != null) {
            if (DebugLog.debugEnabled) {
                DebugLog.log("Unregister keyboard shortcuts");
            }

            this.shortcuts.uninstall();
            this.shortcuts = null;
        }

        // Skipped after restartApplet; when closing, the user is asked to save and the answer is
        // passed on to promptUpdate.
        if (this.session != null && !this.resetting) {
            this.session.refreshPageList();
            if (closing) {
                boolean save = this.session.confirmSave(this, false);
                this.session.promptUpdate(this, save);
            }

            this.session.closeFiles();
        }

        boolean maximized;
        try {
            if (this.session != null && ImageViewController.isAppletMode()) {
                // Extended state bits 6 are MAXIMIZED_HORIZ and MAXIMIZED_VERT; the window size is
                // stored only when neither is set, so the saved size is the normal size.
                maximized = (this.mainFrame.getExtendedState() & 6) != 0;
                if (!maximized) {
                    this.settings.setWindowSize(this.mainFrame.getSize());
                }

                this.settings.setMaximized(maximized);
            }

            this.saveLayout();
            if (this.session != null && ImageViewController.isAppletMode() && this.session.server instanceof PilotServer) {
                PilotServer pilot;
                (pilot = (PilotServer)this.session.server).disconnect();
            }

            // Settings are saved after window size and panel layout are recorded.
            this.settings.save();
        } catch (AccessControlException e) {
            if (this.session != null && this.session.isSessionMode()) {
                DebugLog.log("Failed to save user settings to server (java.security.AccessControlException): " + e.getMessage());
            } else {
                Dialogs.showError(this, Messages.getString("ServerSettingsWriteError"), e);
            }
        } catch (Throwable t) {
            Dialogs.showError(this, Messages.getString("ServerSettingsWriteError"), t);
        }

        // Clears the page cache, closes the session's own session, cancels the document session in
        // session mode and stops the mode timer.
        if (this.session != null) {
            this.session.pageCache.clear();
            if (this.session.session != null) {
                this.session.session.close();
            }

            if (this.session.isSessionMode()) {
                this.session.documentSession.cancel();
            }

            this.session.stopModeTimer();
        }

        // The divider listener is removed before components go away so teardown writes no divider
        // settings.
        this.outerSplit.removePropertyChangeListener(this.dividerListener);
        this.innerSplit.removePropertyChangeListener(this.dividerListener);

        for(int i2 = 0; i2 < this.frames.size(); ++i2) {
            JInternalFrame jf;
            if ((jf = (JInternalFrame)this.frames.get(i2)) instanceof DocumentFrame) {
                ((DocumentFrame)jf).detach();
            }
        }

        this.frames.removeAllElements();
        if (this.viewer != null) {
            this.viewer.release();
        }

        // After removeAll the references are cleared; doLayout then skips because rootPanel is
        // null, and paint skips the look-and-feel calls because session is null.
        this.removeAll();
        this.viewer = null;
        this.desktop = null;
        this.rootPanel = null;
        Dialogs.componentSource = null;
        this.session = null;
        // Settings are released and cleared, and the static units reference is dropped.
        this.settings.release();
        this.settings.clear();
        ChannelFileGroup.units = null;
        this.applet = null;
    }

    public final Frame getMainFrame() {
        return this.mainFrame;
    }

    /**
     * Hands a new model to the sidebar's information panel and, when the navigator is a
     * FileHeaderPanel, to the navigator.
     */
    public final void setViewer(ChannelModel v) {
        this.infoPanel.infoPanel.setViewer(v);
        if (this.navigator instanceof FileHeaderPanel) {
            ((FileHeaderPanel)this.navigator).setModel(v);
        }

    }

    @Override
    public final void paint(Graphics g) {
        try {
            if (this.session != null) {
                this.session.setLookAndFeel();
            }

            super.paint(g);
        } catch (Throwable e) {
            if (this.session != null) {
                this.session.restoreLookAndFeel();
            }

            throw e;
        }

        if (this.session != null) {
            this.session.restoreLookAndFeel();
        }

    }
}
