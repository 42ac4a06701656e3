/*
 * Builds a panel of page thumbnails for the current page sequence, with a combo box and navigator
 * for picking a page, and keeps both in step with the annotation view. The constructor lays out
 * the widgets, then registers a session callback, a resize listener and a settings listener. When
 * the current page moves to another sequence, reloadPages swaps the sequence and its icon cache.
 * It then rebuilds the combo box and one DualPagePanel per spread, sizes the grid through
 * resizeElements, and queues an UpdateScrollbarsTask. The updating flag is set only during that
 * rebuild, and PageSelectionListener reads it so that rebuild events don't switch pages. close
 * must run for the panel to stop its icon cache and drop its session callback.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.UiUtils;

/**
 * Shows thumbnails of the pages and lets a page be selected for viewing.
 */
public class PageListView extends JPanel {
    /**
     * Annotation view that supplies pages, settings and the session; listeners and tasks reach it
     * as view.view.
     */
    AnnotationSource view;

    /**
     * Receives this panel through removePanel when close runs.
     */
    private PanelHost host;

    /**
     * Handles session callbacks.
     */
    private ViewAdjuster sessionCallback;

    /**
     * Set while the page list is rebuilt, so selection events are ignored.
     */
    boolean updating = false;

    /**
     * Navigation controls bound to spreadSelector; updateControls refreshes them after each
     * reload.
     */
    private PageNavigatorPanel navigator;

    /**
     * Page sequence of the current page.
     */
    PageSequence pageList = null;

    /**
     * Selects the displayed page.
     */
    GuardedComboBox spreadSelector;

    /**
     * Last known window size... used to watch the scrollpane size.
     */
    private int lastViewportWidth = -1;

    /**
     * Last known element width.
     */
    private int lastElementWidth = -1;

    /**
     * Button to close this panel.
     */
	private JButton closeButton;

    /**
     * Button to float this panel.
     */
	private JButton dockButton;

	/**
	 * Labelled in the south row when docked; icon-only in the title bar when floating.
	 */
	private JButton refreshButton;

	private JPanel eastButtonPanel;
	
	private JPanel westButtonPanel;

	/**
	 * Holds the thumbnail scroll pane and the navigation row. Its visibility decides
	 * getMaximumSize, and it carries the PageListResizeListener.
	 */
	private JPanel contentPanel;

	/**
	 * Scrollable panel contains elements. */
	JPanel pagesPanel;

	/**
	 * Bottom panel. */
	private JPanel southPanel;

    /**
     * Holds the floating title and buttons; updateVisibility shows or hides it together with
     * contentPanel.
     */
    private JPanel titleBar;

    /**
     * Panel to contain page selector and zoom controls. */
    private JPanel navigationPanel;

    /**
     * Scroll pane containing the elements. */
    JScrollPane pagesScrollPane;

    ///////////////////////////////////////////////////////////
    
    public PageListView(AnnotationSource view, PanelHost host,
                        boolean isFloating) {
        this.view = view;
        this.host = host;
        // Must run first, because the selector, panels and buttons it creates are used by every
        // step below.
        initComponents();

        // PageItemFilter rejects entries that are not available pages, and PageSelectionListener
        // acts on the picks.
        spreadSelector = new GuardedComboBox(new PageItemFilter(this), false);
        spreadSelector.addActionListener(new PageSelectionListener(this));
        spreadSelector.setRenderer(new PageListCellRenderer(this));
        this.navigationPanel.add(spreadSelector);
        this.navigator = new PageNavigatorPanel(spreadSelector, false, false);
        this.navigationPanel.add(navigator);

        // Floating mode puts icon buttons into a title bar and hides the south row; docked mode
        // only labels the south buttons.
        if (isFloating) {
            // The title colour's RGB is copied into one Color, reused for the bar and each button
            // background.
            Color color = new Color(FontCatalog.getTitleBackground().getRGB());
            titleBar.setBackground(color);
            titleBar.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
            // Section control given contentPanel, placed first in the title bar.
            SectionPanel ctrl = new SectionPanel(true, null,
                new JComponent[] { contentPanel });
			titleBar.add(ctrl);

            JLabel label = new JLabel(Messages.getMessage("PagelistTitle"));
            label.setForeground(Color.white);
            // The wide maximum lets the label take the spare width in the X-axis BoxLayout, which
            // pushes the buttons to the right.
            label.setMaximumSize(new Dimension(2000, 50));
            label.setFont(FontCatalog.getTitleFont());
            titleBar.add(label);

            refreshButton.setIcon(UiUtils.loadIcon("Refresh16.png", this));
            refreshButton.setText("");
            refreshButton.setToolTipText(Messages.getMessage("PanelRefresh"));
            refreshButton.setFocusable(false);
            refreshButton.setBorderPainted(false);
            refreshButton.setPreferredSize(new Dimension(18, 18));
            refreshButton.setRolloverEnabled(true);
            refreshButton.setBackground(color);
            refreshButton.setAlignmentX(1.0f);
            // Joins the ReloadButtonListener added in initComponents; both run on each click.
            refreshButton.addActionListener(new RefreshButtonListener(this));
            titleBar.add(refreshButton);
            
            titleBar.add(Box.createRigidArea(new Dimension(2, 10)));

            JButton button = new JButton();
            button.setIcon(UiUtils.loadIcon("Float16.png", this));
            button.setText("");
            button.setToolTipText(Messages.getMessage("PanelFloat"));
            button.setFocusable(false);
            button.setBorderPainted(false);
            button.setPreferredSize(new Dimension(18, 18));
            button.setRolloverEnabled(true);
            button.setBackground(color);
            button.setAlignmentX(1.0f);
            button.addActionListener(new FloatButtonListener(this));
            titleBar.add(button);

            titleBar.add(Box.createRigidArea(new Dimension(2, 10)));

            closeButton.setIcon(UiUtils.loadIcon("Close16.png", this));
            closeButton.setText("");
            closeButton.setToolTipText(Messages.getMessage("PanelClose"));
            closeButton.setFocusable(false);
            closeButton.setBorderPainted(false);
            closeButton.setPreferredSize(new Dimension(18, 18));
            closeButton.setRolloverEnabled(true);
            closeButton.setBackground(color);
            closeButton.setAlignmentX(1.0f);
            // Added next to the CloseButtonListener attached in initComponents; both listeners
            // receive each click.
            closeButton.addActionListener(new DockButtonListener(this));
            titleBar.add(closeButton);

            // The title bar buttons stand in for the south row here.
            southPanel.setVisible(false);
        } else {
            // Only reached when isFloating is false, so this label is always PanelDock.
            dockButton.setText(Messages.getMessage(isFloating ? "PanelFloat" : "PanelDock"));
            refreshButton.setText(Messages.getMessage("PanelRefresh"));
            closeButton.setText(Messages.getMessage("PanelClose"));
        }

        // Kept in a field so unregisterListeners removes the same instance.
        sessionCallback = new PageViewCallback(this);
        view.addCallback(sessionCallback);
        contentPanel.addComponentListener(new PageListResizeListener(this));

        // watch the thumbnail size setting
        view.settings.addListener(
    		34,
            new ValueCallback(this)
        );

        // Initial build with force false. It only builds when the current page's sequence differs
        // from pageList, which starts null, so a null sequence builds nothing.
        reloadPages(false);
    }

    /**
     * Creates every child component and wires the south buttons; the floating branch of the
     * constructor restyles some of them afterwards.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        titleBar = new JPanel();
        contentPanel = new JPanel();
        pagesScrollPane = new JScrollPane();
        pagesPanel = new JPanel();
        navigationPanel = new JPanel();
        southPanel = new JPanel();
        westButtonPanel = new JPanel();
        dockButton = new JButton();
        eastButtonPanel = new JPanel();
        refreshButton = new JButton();
        closeButton = new JButton();

        setLayout(new BorderLayout());

        titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));

        add(titleBar, BorderLayout.NORTH);

        contentPanel.setLayout(new BorderLayout());

        // A left-aligned FlowLayout with no gaps wraps thumbnails into rows, and the preferred
        // size set by resizeElements decides the wrap width.
        pagesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pagesScrollPane.setViewportView(pagesPanel);

        contentPanel.add(pagesScrollPane, BorderLayout.CENTER);

        navigationPanel.setLayout(new BoxLayout(navigationPanel, BoxLayout.X_AXIS));

        contentPanel.add(navigationPanel, BorderLayout.SOUTH);

        add(contentPanel, BorderLayout.CENTER);

        southPanel.setLayout(new BorderLayout());

        dockButton.setFocusPainted(false);
        dockButton.setFocusable(false); // turn off keyboard focus
        // The dock button closes and reshows the list through ToggleFloatListener.
        dockButton.addActionListener(new ToggleFloatListener(this));
        westButtonPanel.add(dockButton);
        southPanel.add(westButtonPanel, BorderLayout.WEST);

        refreshButton.addActionListener(new ReloadButtonListener(this));
        eastButtonPanel.add(refreshButton);
        closeButton.setFocusPainted(false);
        closeButton.setFocusable(false); // turn off keyboard focus
        closeButton.addActionListener(new CloseButtonListener(this));
        eastButtonPanel.add(closeButton);
        southPanel.add(eastButtonPanel, BorderLayout.EAST);

        add(southPanel, BorderLayout.SOUTH);
    }//GEN-END:initComponents

    /**
     * Fetches extended document info while the view shows busy and reports any failure with the
     * current page. It then force-rebuilds, with or without a session.
     */
    private void fetchDocumentInfo() {
        if (view.hasSession()) {
            try {
                view.setBusy(true);
        
                // ask the session for the document info
                view.session.fetchExtendedDocumentInfo();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Session callback getdocumentinfo failed");
                UiUtils.showError(this,
                    Messages.getMessage("DocumentViewError") + " " + view.currentPage, 
                    e
                );
            } finally {
                view.setBusy(false);
            }
        }

        reloadPages(true);
    }

    /////////////////////////////////////////////////////////////////

    private void refreshAndScroll() {
        // remember the visible rect
        Rectangle rect = pagesPanel.getVisibleRect();
            
        // The visible rect is captured before the rebuild and replayed by ScrollToRectTask after
        // pending layout, so the scroll position survives.
        reloadPages(true);

        // restore the scroll position later
        SwingUtilities.invokeLater(
            new ScrollToRectTask(this, rect)
        );
    }

    /**
     * With auto refresh on and a session present, fetches basic info for all pages only when the
     * current image reports needsReload(true). Only MessageException is caught, so IOException and
     * InterruptedException reach the caller and skip the forced rebuild at the end.
     */
    private void loadDocumentInfo()
    throws IOException, InterruptedException {
        if (view.isAutoRefresh()) {
            if (view.hasSession()) {
                boolean reload = view.session.currentImage.needsReload(true);
                if (reload) {
                    try {
                        view.setBusy(true);
                        try {
                            // ask the session for the info of all pages
                            view.session.fetchBasicDocumentInfo();
                        } catch (MessageException e) {
                            e.printStackTrace();
                            System.out.println("Session callback getdocumentinfo (all pages) failed");
                            UiUtils.showError(this, 
                                Messages.getMessage("DocumentViewError") + " " + view.session.currentImage, 
                                e
                            );
                        }
                    } finally {
                        view.setBusy(false);
                    }
                }
            }
        }

        reloadPages(true);
    }

    ///////////////////////////////////////////////////////////////////////////

    // e.g. when resizing
    private synchronized void updateScrollBarModel() {
        // Returns early when there are no elements, when the scroll pane is unsized, or while the
        // scrollbar is flagged adjusting, which the scrolling code sets around each scroll.
        if (pagesPanel.getComponentCount() == 0) return;
        if (pagesScrollPane.getSize() == null ||
            pagesScrollPane.getSize().width == 0 ||
            pagesScrollPane.getSize().height == 0) {
            return;
        }
        if (pagesScrollPane.getVerticalScrollBar().getValueIsAdjusting()) {
            return;
        }
        // The first element's size stands for every row.
        DualPagePanel dp = (DualPagePanel)pagesPanel.getComponent(0);
        if (dp != null && pagesPanel != null &&
            pagesPanel.getSize() != null && pageList != null) {
            if (dp.getSize() == null || dp.getSize().width == 0) {
                return;
            }

            // Skips the rebuild when neither the viewport width nor the element width changed
            // since the last one; the initial -1 values force the first rebuild.
            if (pagesScrollPane.getSize().width == lastViewportWidth &&
                dp.getSize().width == lastElementWidth) {
                return;
            }
            lastViewportWidth = pagesScrollPane.getSize().width;
            lastElementWidth = dp.getSize().width;

            if (Log.enabled) {
                Log.log("Re-formatting scrollbars: total size=" +
                    pagesPanel.getSize() +
                    "; Scroll pane size=" + pagesScrollPane.getSize()
                );
            }
            if (Log.enabled) {
                Log.log("Re-formatting scrollbars: element size=" +
                    dp.getSize()
                );
            }

            // size the scroll range for all spreads
            DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(
                0, pagesPanel.getSize().height, 0,
                Math.max(pagesPanel.getSize().height, 
                    dp.getSize().height*pageList.getCenterIndex()
                )
            );
            // The model has value 0, an extent of the panel height, and a maximum of the larger of
            // panel height and element height times spread count. For example, panel 400, element
            // 210 and 5 spreads give a maximum of 1050.
            pagesScrollPane.getVerticalScrollBar().setModel(model);

            // One block scrolls one element and one unit scrolls a quarter, so 210 gives 210 and
            // 52.
            pagesScrollPane.getVerticalScrollBar().setBlockIncrement(dp.getSize().height);
            pagesScrollPane.getVerticalScrollBar().setUnitIncrement(dp.getSize().height/4);

            pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
        }
    }

    /**
     * Calls selectPage with the current page on both pages of every spread; |= makes the right
     * page get the call even when the left matched. A matching spread that is not fully visible is
     * scrolled to. Its bounds are first shifted by the visible origin, because the viewport takes
     * a rectangle relative to what it shows. For example, bounds y 630 with visible y 200 gives y
     * 430.
     */
    void scrollToSelection() {
        // scroll the current page into view
        for (int i=0; i<pagesPanel.getComponentCount(); i++) {
            if (pagesPanel.getComponent(i) instanceof DualPagePanel) {
                DualPagePanel p = (DualPagePanel)pagesPanel.getComponent(i);
                ImageSource pi = view.currentPage;
                boolean isCurrent = false;
                if (p.leftPage != null) isCurrent |= p.leftPage.selectPage(pi);
                if (p.rightPage != null)isCurrent |= p.rightPage.selectPage(pi);

                if (isCurrent && !pagesPanel.getVisibleRect().contains(
                    p.getBounds())) {
                    pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(true);
                    Rectangle rect = p.getBounds();
                    rect.translate(
                        -pagesPanel.getVisibleRect().x,
                        -pagesPanel.getVisibleRect().y
                    );
                    if (Log.enabled) {
                        Log.log("SelectCurrent - Scrolling to=" + rect);
                    }
                    pagesScrollPane.getViewport().scrollRectToVisible(rect);
                    pagesScrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////

    @Override
    public Dimension getMaximumSize() {
        // While the content is hidden, the maximum height equals the preferred height, so a layout
        // that honours maximum sizes won't stretch the collapsed panel.
        if (contentPanel.isVisible()) {
            return super.getMaximumSize();
        } else {
            // match preferred height
            return new Dimension(super.getMaximumSize().width, 
                getPreferredSize().height);
        }
    }

    /**
     * Stops the sequence's icon cache, if any, and detaches the session callback registered in the
     * constructor.
     */
    public final void unregisterListeners() {
        if (pageList != null && pageList.iconCache != null) {
            pageList.iconCache.stop();
        }
        view.removeCallback(sessionCallback);
    }

    /**
     * Drops listeners first, then removes the panel from its host.
     */
    public final void close() {
        unregisterListeners();
        host.removePanel(this);
    }

    private void updateVisibility() {
        // don't make the control visible if the viewer isn't ready
        if (!view.isReady()) return;

        // toggle visibility of optional panels
        boolean pagelistVisible = view.settings.getBoolSetting(
            32, false
        );
        // Visible when setting 32 is on, the document is loaded, and it is either multi-page or
        // has spreads. The non-short-circuit & still evaluates the right side.
        boolean newVisibility = pagelistVisible &
    		((view.isMultiPage() || view.hasSpreads()) &&
    		view.isDocumentLoaded());
        // The two panels are touched only when the state actually changes.
        if (newVisibility != contentPanel.isVisible()) {
            titleBar.setVisible(newVisibility);
            contentPanel.setVisible(newVisibility);
        }
    }

    /**
     * Add a set of page selection buttons to the window.
     */
    final void reloadPages(boolean force) {
        // Visibility is updated before the early returns, so the panel can hide even when nothing
        // is rebuilt.
        updateVisibility();
        // don't make the control visible if we aren't multipage
        if (!view.isMultiPage() && !view.hasSpreads()) return;
        if (!view.isDocumentLoaded()) return;

        try {
            // updating stays true until finally, so action events from removeAllItems, addItem and
            // setSelectedItem are ignored by PageSelectionListener. beginUpdate is always matched
            // by endUpdate there.
            updating = true;
            view.beginUpdate();

            // Only do this if the current page has changed, or to force a refresh
            if (AnnotationSource.getPageSequence(view.currentPage) != pageList || force) {
                // On a sequence change, the old icon cache stops before the switch. The view's
                // page list is then updated and the new cache started; an update failure is shown,
                // but the cache still starts.
                if (AnnotationSource.getPageSequence(view.currentPage) != pageList) {
                    if (pageList != null && pageList.iconCache != null) {
                        pageList.iconCache.stop();
                    }
                    pageList = AnnotationSource.getPageSequence(view.currentPage);
                    if (pageList != null) {
                        try {
                            view.updatePageList(false);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            UiUtils.showError(
                                view.getDialogParent(),
                                Messages.getMessage("PagelistUpdateError"),
                                e2
                            );
                        }
                        if (pageList.iconCache != null) {
                            pageList.iconCache.start();
                        }
                    }
                }

                if (Log.enabled) {
                    Log.log("Create pagelist view: spread count="+
                        pageList.getCenterIndex()
                    );
                }

                // update the pagelist combobox
                spreadSelector.removeAllItems();

                // pageList is null here when the current page has no sequence, and then only the
                // selector is emptied.
                if (pageList != null) {
                    for (int i=0; i<pageList.size; i++) {
                        spreadSelector.addItem(pageList.cache.get(i));
                    }
                    pagesPanel.removeAll();
                    try {
                        int NORMAL_THUMBNAIL_WIDTH = 100;
                        int NORMAL_THUMBNAIL_HEIGHT = 200;
                        int CUSTOM_SIZES[][] = new int[][] {
                            {75, 150},
                            {NORMAL_THUMBNAIL_WIDTH, NORMAL_THUMBNAIL_HEIGHT},
                            {150, 300},
                        };
                        // Setting 34 indexes CUSTOM_SIZES and defaults to 1, which is 100 by 200.
                        // A value outside 0 to 2 throws into the catch below and leaves only the
                        // panels added so far.
                        int size = view.settings.getOrPutInt(
                            34,
                            1
                        );

                        // One DualPagePanel for each index below getCenterIndex, holding the left
                        // and right page of that spread.
                        for (int i=0; i<pageList.getCenterIndex(); i++) {
                            ImageSource leftPage = pageList.getPage(i, true);
                            ImageSource rightPage = pageList.getPage(i, false);
                            int width = CUSTOM_SIZES[size][0];
                            int height = CUSTOM_SIZES[size][1];
                            DualPagePanel panel = new DualPagePanel(
                                leftPage, rightPage,
                                pageList.getIconCache(view, width, height),
                                view
                            );
                            // cap the size at the preferred size
                            panel.setMaximumSize(panel.getPreferredSize());
                            panel.setBackground(FontCatalog.getPanelBackground());
                            panel.setBorder(
                                BorderFactory.createEmptyBorder(5, 5, 5, 5)
                            );
                            pagesPanel.add(panel);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        UiUtils.showError(
                            view.getDialogParent(),
                            Messages.getMessage("PagelistUpdateError"),
                            e2
                        );
                    }

                    pagesPanel.setBackground(FontCatalog.getPanelBackground());
                    // validate lays out the new elements so resizeElements can read a real element
                    // size.
                    pagesPanel.validate();

                    resizeElements();

                    // Extra repaint on Mac, only after a forced rebuild.
                    if (MainApplet.isMac() && force) {
                        pagesPanel.repaint();
                    }
                }
            }
    
            // Runs even when nothing was rebuilt. The scroll task goes through invokeLater so it
            // sees laid-out bounds, and the selection is set while updating is still true.
            if (pageList != null) {
                // scroll the current page into view once layout is done
                SwingUtilities.invokeLater(
                    new UpdateScrollbarsTask(this)
                );
        
                spreadSelector.setSelectedItem(view.currentPage);
                navigator.updateControls();
            }
        } finally {
            updating = false;
            view.endUpdate();
        }
    }

    /**
     * Counts how many elements fit per row and sets pagesPanel's preferred size so the FlowLayout
     * wraps them into that grid, then refreshes the scroll model.
     */
    public final void resizeElements() {
        // resize existing elements
        int width = pagesScrollPane.getSize().width;
        int height = pagesScrollPane.getSize().height;
        // The first DualPagePanel's size replaces the scroll pane size as the cell size; with no
        // elements, the pane size gives one column.
        for (int i=0; i<pagesPanel.getComponentCount(); i++) {
            if (pagesPanel.getComponent(i) instanceof DualPagePanel) {
                DualPagePanel dp = (DualPagePanel)pagesPanel.getComponent(i);
                width = dp.getSize().width;
                height = dp.getSize().height;
                break;
            }
        }
        if (width > 0 && height > 0) {
            final int PADDING_X = 10;
            final int PADDING_Y = 10;
            final int SCROLLBAR_W = 16;
            int dx = Math.max(1,
                (pagesScrollPane.getSize().width - PADDING_X) / width
            );
            int dy = Math.max(1,
                (pagesScrollPane.getSize().height - PADDING_Y)/ height
            );
            // When the grid can't hold every element, a vertical scrollbar is allowed for and the
            // columns are recounted without 16 pixels. For example, with pane 330 by 500 and cell
            // 110 by 210, dx and dy are 2; five elements exceed 4, and (330-10-16)/110 is still 2.
            if (pagesPanel.getComponentCount() > dx*dy) {
                dx = Math.max(1,
                    (pagesScrollPane.getSize().width - PADDING_X - SCROLLBAR_W) /
                        width
                );
            }
    
            if (Log.enabled) {
                Log.log("Pagelist resizePanelElements (w,h,cnt,dx)=(" +
                    width + ", " +
                    height + ", " +
                    pagesPanel.getComponentCount() +", " +
                    dx + ")");
            }

            // Height is the cell height times the rows, rounded up: five elements at 2 per row
            // make 3 rows, so 630 high and 220 wide.
            pagesPanel.setPreferredSize(
                new Dimension(
                    dx*width,
                    (height)*((pagesPanel.getComponentCount()+dx-1)/dx)
                )
            );
            if (Log.enabled) {
                Log.log("Pagelist resizePanelElements new " +
                    "Preferred Size=" + pagesPanel.getPreferredSize()
                );
            }
        }
        // Runs even for zero sizes, because updateScrollBarModel has its own guards.
        updateScrollBarModel();
    }

    void dockPanel() {
        close();
        view.showPageList(false);
    }

    /**
     * Closes this instance before asking the view to reset and reshow the page list with true.
     */
    void floatPanel() {
        close();
        view.resetPageListPanel();
        view.showPageList(true);
    }
}
