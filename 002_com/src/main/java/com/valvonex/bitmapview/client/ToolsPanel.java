package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;

/**
 * Master panel for holding all toolbars
 */
public final class ToolsPanel extends JPanel
{
    static final int FLAG_NAVIGATION = 0x1;
    static final int FLAG_MEASUREMENT = 0x2;
    static final int FLAG_NAV_AND_MEASURE = FLAG_NAVIGATION | FLAG_MEASUREMENT;
    static final int FLAG_VIEW = 0x4;
    static final int FLAG_ANNOTATION = 0x8;
    static final int FLAG_APP = 0x10;
    static final int FLAG_PAGELIST = 0x20;
    static final int FLAG_COMPARE = 0x40;
    static final int TOOLS_MASK = FLAG_PAGELIST | FLAG_NAV_AND_MEASURE | FLAG_VIEW | FLAG_COMPARE | FLAG_ANNOTATION | FLAG_APP;
    static final int DEFAULT_FLAGS = FLAG_PAGELIST | FLAG_NAV_AND_MEASURE | FLAG_COMPARE | FLAG_ANNOTATION | FLAG_APP;
    static final int HIDE_PANEL_ID = 1000;

    static final int PADDING = 5;

    final Color backgroundColor = SectionPanel.baseColor;
    final Color gradientColor = Theme.panelColor();

    JPanel pageListPanel = null;
    JPanel pageListSpacer = null;
    ToolPanel navigationPanel = null;
    ToolbarPanel measurementPanel = null;
    JPanel navigationSpacer = null;
    JPanel measurementSpacer = null;
    JPanel viewPanel = null;
    JPanel viewSpacer = null;
    JPanel annotationPanel = null;
    JPanel annotationSpacer  = null;
    JPanel appPanel = null;
    StatusPanel infoLabel;
    JPanel trailingSpacer = null;
    JToggleButton moreToolsButton = new JToggleButton();
    private boolean rendered = false;
    JPanel toolsContainer = new JPanel();
    PreferenceStore viewer;
    AnnotationSource owner;

    public ToolsPanel(EditorCanvas docFrame, AnnotationSource owner) throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        this.owner = owner;
        this.viewer = owner.settings;
        setLayout(new BorderLayout());
        setOpaque(false);
        toolsContainer.setLayout(new FlowLayout(FlowLayout.CENTER, PADDING, 0));
        toolsContainer.setOpaque(false);
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0,50));
        toolsContainer.add(spacer);
        toolsContainer.add(ComponentFactory.createTitleSpacer());
        pageListPanel = new NavigationPanel(owner);
        toolsContainer.add(pageListPanel);
        pageListSpacer = ComponentFactory.createTitleSpacer();
        toolsContainer.add(pageListSpacer);
        navigationPanel = new ToolPanel(docFrame, owner, viewer, true);
        toolsContainer.add(navigationPanel);
        navigationSpacer = ComponentFactory.createTitleSpacer();
        toolsContainer.add(navigationSpacer);
        measurementPanel = new ToolbarPanel(docFrame, owner, viewer, true);
        toolsContainer.add(measurementPanel);
        measurementSpacer = ComponentFactory.createTitleSpacer();
        toolsContainer.add(measurementSpacer);
        viewPanel = new DiffModeBar(owner, true);
        toolsContainer.add(viewPanel);
        viewSpacer = ComponentFactory.createTitleSpacer();
        toolsContainer.add(viewSpacer);
        if (viewer.syncEnabled)
        {
            annotationPanel = new AnnotationToolbar(owner, docFrame, true);
            toolsContainer.add(annotationPanel);
            annotationSpacer = ComponentFactory.createTitleSpacer();
            toolsContainer.add(annotationSpacer);
        }
        if (viewer.logEnabled && owner.isSessionActive())
        {
            infoLabel = new StatusPanel(owner);
            appPanel = new ApprovalPanel(owner, false, true, null);
            toolsContainer.add(appPanel);
            toolsContainer.add(infoLabel);
            trailingSpacer = ComponentFactory.createTitleSpacer();
            toolsContainer.add(trailingSpacer);

        }
        ComponentFactory.styleButton(moreToolsButton, this, "showsidebarright20.png",null, "MoreToolsTT", null, new ViewActionListener2(this),null,null);
        moreToolsButton.setSelected(viewer.getBoolSetting(45, true));

        JPanel leadingSpacer = new JPanel();
        leadingSpacer.setOpaque(false);
        if(viewer.smoothScroll)
        {       leadingSpacer.add(ComponentFactory.createTitleSpacer());
                leadingSpacer.add(moreToolsButton);
        }

        add(toolsContainer, BorderLayout.CENTER);
        add(leadingSpacer, BorderLayout.EAST);
        // Listen for panel resizes
        addComponentListener(new ResizeRefreshListener(this));
        // Install mouse listener for right-click menu
        if (viewer.smoothScroll)
        {
            setToolTipText(Messages.getMessage("RightClickOptionTT"));
            addMouseListener(new PopupMenuMouseListener(this));
        }
        if (owner != null)
        {
            owner.addListener(new ChangeAdapter(this));
        }
        viewer.addListener(49, new RedrawOnChangeListener(this));
        viewer.addListener(48, new RedrawOnUpdateListener(this));
        restoreIntactState();
    }

    public final Dimension getMinimumSize()
    {
        Dimension d = super.getMinimumSize();
        Component[] children = toolsContainer.getComponents();
        if (children != null)
        {
            Dimension largest = null;
            for (int i = 0; i < children.length; i++)
            {
                if (children[i].isVisible())
                {
                    Dimension childSize = children[i].getMinimumSize();
                    if (childSize != null && (largest == null || childSize.width > largest.width))
                        largest = childSize;
                }
            }
            d = new Dimension(largest.width + 60, largest.height);
        }
        return d;
    }

    public final Dimension getPreferredSize ()
    {
        Dimension d = super.getMinimumSize();
        if (rendered)
        {
            Component[] children = toolsContainer.getComponents();
            if (children != null)
            {
                Dimension size = toolsContainer.getSize();
                if (size.height * size.width > 0)
                {
                    int w = 0;
                    int maxWidth = size.width - PADDING;
                    int numRows = 1;
                    int childWidth = 0;
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i].isVisible())
                        {
                            childWidth = children[i].getPreferredSize().width;
                            if (w == 0)
                                w = childWidth;
                            else
                            {
                                if (w + childWidth + PADDING > maxWidth)
                                {
                                    w = childWidth;
                                    numRows += 1;
                                }
                                else
                                {
                                    w += PADDING;
                                    w += childWidth;
                                }
                            }
                        }
                    }
                    if (w < 20)
                        numRows -= 1;
                    d = new Dimension(size.width, 50 * Math.max(numRows, 1));
                }
            }
        }
        return d;
    }

    public final void setVisible(boolean visible)
    {
        // Hide panel with animation, if visible
        if (!visible && isVisible() && getParent() != null && rendered)
        {
            final JPanel self = this;
            final Component parent = getParent();
            // Slide panel up
            Point yPos = self.getLocationOnScreen();
            Point parentPos = parent.getLocationOnScreen();
            if (yPos.y + getSize().height <= parentPos.y)
            {
                self.setLocation(parent.getLocation());
            }
            else
            {
                // Clear background with color to the bottom
                parent.setBackground(backgroundColor);
                // Slide panel up for visual effect
                SwingUtilities.invokeLater(new SlideOutPanelTask(this, self));
                return;
            }
        }
        super.setVisible(visible);
    }

    public final void paintComponent(Graphics g)
    {
        Rectangle bounds = getBounds();
        if (!g.getClipBounds().contains(bounds))
            repaint();
        rendered = true;
        Graphics2D g2 = (Graphics2D)g;
        Paint oldPaint = g2.getPaint();
        Paint paint = new GradientPaint(0, 0, backgroundColor, 0, 25, gradientColor, true);
        g2.setPaint(paint);
        g2.fillRect( 0, 0, bounds.width, bounds.height);
        g2.setPaint(oldPaint);
        super.paintComponent(g);

    }

    /* ================== PRIVATE METHODS ================= */
    final void restoreIntactState()
    {
        updateVisibility();
    }

    final void toggleMoreTools()
    {
        viewer.setBoolSetting(45, moreToolsButton.isSelected());
    }

    final void updateVisibility()
    {
        if (Log.enabled) Log.log("PanelMainTools checkVisibility");
        int selected = viewer.getOrPutInt(48, DEFAULT_FLAGS);
        boolean loaded = owner.hasApprovalPage() || owner.isImageLoaded();
        boolean show = (selected & FLAG_PAGELIST) != 0 && owner.hasPageList();
        pageListPanel.setVisible(show);
        pageListSpacer.setVisible(show);
        show = (selected & FLAG_COMPARE) != 0 && viewer.cacheEnabled;
        viewPanel.setVisible(show);
        viewSpacer.setVisible(show);
        show = (selected & FLAG_NAV_AND_MEASURE) != 0;
        navigationPanel.setVisible(show);
        navigationPanel.setVisibilityMask(selected);
        navigationSpacer.setVisible(show);
        show = (selected & FLAG_VIEW) != 0 && loaded;
        measurementPanel.setVisible(show);
        measurementSpacer.setVisible(show);
        if (annotationPanel != null)
        {
            show = (selected & FLAG_ANNOTATION) != 0 && viewer.syncEnabled && loaded;
            annotationPanel.setVisible(show);
            annotationSpacer.setVisible(show);
        }

        if (appPanel != null)
        {
            show = (selected & FLAG_APP ) != 0 && loaded && owner.isSessionActive() && owner.session.isPageNavigable();
            appPanel.setVisible(show);
            DocumentPage page = (owner.currentPage instanceof DocumentPage) ? (DocumentPage) owner.currentPage : null;
            show = (selected & FLAG_APP ) != 0 && loaded && ComponentUtils.isValidMode(owner.getToolMode()) && !appPanel.isVisible() && (page != null && page.getApprovalStatus() != null);
            if (show)
            {
                infoLabel.update(page.getApprovalStatus(), page.getApprovalCycleCode(), page.getApprovalCycleStatus());
            }
            infoLabel.setVisible(show);

            show = infoLabel.isVisible() || appPanel.isVisible();
            trailingSpacer.setVisible(show);

        }

        boolean openState = viewer.getBoolSetting(49, viewer.smoothScroll);
        setVisible(openState);
        validate();
    }

    final void showActionPopup( MouseEvent e)
    {
        String[] menuItems =  new String[]{
                Messages.getMessage("PagelistTitle"),
                Messages.getMessage("NavigationToolsTitle"),
                Messages.getMessage("MeasurementToolsTitle"),
                Messages.getMessage("CompareToolsTitle"),
                Messages.getMessage("ViewTitle"),
                Messages.getMessage("AnnToolsTitle"),
                Messages.getMessage("AppToolsTitle"),
                null,
                Messages.getMessage("ToolsPanelHide"),
            };
        int selected = viewer.getOrPutInt(48, DEFAULT_FLAGS);
        Icon[] iconMapping = new Icon[] {null, null, null, null, null, null, null, null, null};
        int[] idMapping = new int[]{FLAG_PAGELIST, FLAG_NAVIGATION, FLAG_MEASUREMENT, FLAG_COMPARE, FLAG_VIEW, FLAG_ANNOTATION, FLAG_APP, -1, HIDE_PANEL_ID};
        boolean[] enabledStates = new boolean[] {owner.hasPageList(), true, true, true,  true, viewer.syncEnabled, viewer.logEnabled, true, true};
        Boolean[] checkedStates = new Boolean[] {(selected & FLAG_PAGELIST) != 0, (selected & FLAG_NAVIGATION) != 0,  (selected & FLAG_MEASUREMENT) != 0, (selected & FLAG_COMPARE) != 0, (selected & FLAG_VIEW) != 0, (selected & FLAG_ANNOTATION) != 0, (selected & FLAG_APP) != 0, null, null};

        try
        {
            owner.swapLookAndFeel();
            ComponentFactory.showMenuForEvent(e, menuItems, iconMapping, idMapping, enabledStates, checkedStates, null, new MenuItemCommandListener(this));
        }
        finally
        {
            owner.restoreLookAndFeel();
        }
    }

}
