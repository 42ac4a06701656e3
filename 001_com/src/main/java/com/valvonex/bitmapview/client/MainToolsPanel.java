package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;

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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Master panel for holding all toolbars
 */
public final class MainToolsPanel extends JPanel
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

    final Color backgroundColor = DragHandle.backgroundColor;
    final Color gradientColor = PPMetalTheme.getSurfaceGray();

    JPanel pageListPanel = null;
    JPanel pageListSpacer = null;
    ToolbarPanel navigationPanel = null;
    BitmapToolPanel measurementPanel = null;
    JPanel navigationSpacer = null;
    JPanel measurementSpacer = null;
    JPanel viewPanel = null;
    JPanel viewSpacer = null;
    JPanel annotationPanel = null;
    JPanel annotationSpacer  = null;
    JPanel appPanel = null;
    InfoLabel infoLabel;
    JPanel trailingSpacer = null;
    JToggleButton moreToolsButton = new JToggleButton();
    private boolean rendered = false;
    private JPanel toolsContainer = new JPanel();
    Settings settings;
    ImageViewController owner;

    public MainToolsPanel(ChannelModel docFrame, ImageViewController owner) throws Exception
    {
        this.owner = owner;
        this.settings = owner.settings;
        setLayout(new BorderLayout());
        setOpaque(false);
        toolsContainer.setLayout(new FlowLayout(FlowLayout.CENTER, PADDING, 0));
        toolsContainer.setOpaque(false);
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0,50));
        toolsContainer.add(spacer);
        toolsContainer.add(SidebarPanel.createSeparatorPanel());
        pageListPanel = new NavigationPanel(owner);
        toolsContainer.add(pageListPanel);
        pageListSpacer = SidebarPanel.createSeparatorPanel();
        toolsContainer.add(pageListSpacer);
        navigationPanel = new ToolbarPanel(docFrame, owner, settings, true);
        toolsContainer.add(navigationPanel);
        navigationSpacer = SidebarPanel.createSeparatorPanel();
        toolsContainer.add(navigationSpacer);
        measurementPanel = new BitmapToolPanel(docFrame, owner, settings, true);
        toolsContainer.add(measurementPanel);
        measurementSpacer = SidebarPanel.createSeparatorPanel();
        toolsContainer.add(measurementSpacer);
        viewPanel = new DiffModePanel(owner, true);
        toolsContainer.add(viewPanel);
        viewSpacer = SidebarPanel.createSeparatorPanel();
        toolsContainer.add(viewSpacer);
        if (settings.annotationsEnabled)
        {
            annotationPanel = new AnnotationToolbar(owner, docFrame, true);
            toolsContainer.add(annotationPanel);
            annotationSpacer = SidebarPanel.createSeparatorPanel();
            toolsContainer.add(annotationSpacer);
        }
        if (settings.approvalsEnabled && owner.isSessionMode())
        {
            infoLabel = new InfoLabel(owner);
            appPanel = new ApprovalPanel(owner, false, true, null);
            toolsContainer.add(appPanel);
            toolsContainer.add(infoLabel);
            trailingSpacer = SidebarPanel.createSeparatorPanel();
            toolsContainer.add(trailingSpacer);

        }
        SidebarPanel.styleButton(moreToolsButton, this, "showsidebarright20.png",null, "MoreToolsTT", null, new ActionListener(){
            public final void actionPerformed(ActionEvent e) { onMoreToolsToggled(); }
        },null,null);
        moreToolsButton.setSelected(settings.getBoolean(45, true));

        JPanel leadingSpacer = new JPanel();
        leadingSpacer.setOpaque(false);
        if(settings.toolsCustomizable)
        {       leadingSpacer.add(SidebarPanel.createSeparatorPanel());
                leadingSpacer.add(moreToolsButton);
        }

        add(toolsContainer, BorderLayout.CENTER);
        add(leadingSpacer, BorderLayout.EAST);
        // Listen for panel resizes
        addComponentListener(new ComponentAdapter()
        {
            public final void componentResized(ComponentEvent evt)
            {
                toolsContainer.setVisible(false);
                toolsContainer.setVisible(true);
            }
        });
        // Install mouse listener for right-click menu
        if (settings.toolsCustomizable)
        {
            setToolTipText(Messages.getString("RightClickOptionTT"));
            addMouseListener(new MouseAdapter()
            {
                private Date pressTime;
                private boolean metaDown = false;

                public final void mousePressed(MouseEvent e)
                {
                    pressTime = new Date();
                    metaDown = e.isMetaDown();
                }
                public final void mouseReleased(MouseEvent e)
                {
                    pressTime = new Date();
                    metaDown |= e.isMetaDown();
                    boolean popup = e.isPopupTrigger() || metaDown;
                    if (popup)
                        showPopupMenu(e);

                }

            });
        }
        if (owner != null)
        {
            owner.addListener(new ViewSettingsListener()
                    {
                        @Override
                        public final void setEnabled(boolean state) throws Exception { refresh(); }
                        @Override
                        public final void reset() throws Exception { checkVisibility(); }
                        @Override
                        public final void setSize(int w, int h) throws Exception { checkVisibility(); }
                        @Override
                        public final void setDepth(int offset)throws Exception { checkVisibility(); }
                    });
        }
        settings.addChangeListener(49, new ResultCallback() { public final void accept(Object value) { checkVisibility(); }});
        settings.addChangeListener(48, new ResultCallback() { public final void accept(Object value) { checkVisibility(); }});
        refresh();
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
                javax.swing.SwingUtilities.invokeLater(new Runnable() { public final void run()
                {
                    Point point = self.getLocation();
                    try { Thread.sleep(10); } catch (InterruptedException ex) { }
                    point.y -= 5;
                    self.setLocation(point);
                    self.setVisible(false) ;
                }});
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
    private void refresh()
    {
        checkVisibility();
    }

    private void onMoreToolsToggled()
    {
        settings.setBoolean(45, moreToolsButton.isSelected());
    }

    private void checkVisibility()
    {
        if (DebugLog.debugEnabled) DebugLog.log("PanelMainTools checkVisibility");
        int selected = settings.getInt(48, DEFAULT_FLAGS);
        boolean show = (selected & FLAG_PAGELIST) != 0 && owner.hasPageList() && !owner.isPageListHidden();
        pageListPanel.setVisible(show);
        pageListSpacer.setVisible(show);
        show = (selected & FLAG_COMPARE) != 0 && owner.canCompare();
        viewPanel.setVisible(show);
        viewSpacer.setVisible(show);
        show = (selected & FLAG_NAV_AND_MEASURE) != 0;
        navigationPanel.setVisible(show);
        navigationPanel.setViewMode(selected);
        navigationSpacer.setVisible(show);
        show = (selected & FLAG_VIEW) != 0 && (owner.hasFirstImage() || owner.hasSecondImage());
        measurementPanel.setVisible(show);
        measurementSpacer.setVisible(show);
        if (annotationPanel != null)
        {
            show = (selected & FLAG_ANNOTATION) != 0 && settings.annotationsEnabled && (owner.hasFirstImage() || owner.hasSecondImage());
            annotationPanel.setVisible(show);
            annotationSpacer.setVisible(show);
        }

        if (appPanel != null)
        {
            show = (selected & FLAG_APP ) != 0 && (owner.hasFirstImage() || owner.hasSecondImage()) && ((owner.documentSession.isOpen() && owner.documentSession.isApprovalAllowed()) || owner.documentSession.getApprovalStatus() != null);
            appPanel.setVisible(show);
            show = (selected & FLAG_APP ) != 0 && (owner.hasFirstImage() || owner.hasSecondImage()) && CodeChecks.isValid(owner.getDiffModeValue()) && (!owner.documentSession.isOpen() || !owner.documentSession.isApprovalAllowed()) && (owner.documentSession.pageInfo.getInfoText() != null && owner.documentSession.pageInfo.getInfoText().trim().length() > 0);
            if (show)
            {
                infoLabel.setInfo(owner.documentSession.pageInfo.getInfoText(), owner.documentSession.pageInfo.getInfoArgument(), owner.documentSession.pageInfo.getInfoDetail());
            }
            infoLabel.setVisible(show);

            show = infoLabel.isVisible() || appPanel.isVisible();
            trailingSpacer.setVisible(show);

        }

        boolean openState = settings.getBoolean(49, settings.mainToolsVisibleDefault);
        setVisible(openState);
        validate();
    }

    private void showPopupMenu( MouseEvent e)
    {
        String[] menuItems =  new String[]{
                Messages.getString("PagelistTitle"),
                Messages.getString("NavigationToolsTitle"),
                Messages.getString("MeasurementToolsTitle"),
                Messages.getString("CompareToolsTitle"),
                Messages.getString("ViewTitle"),
                Messages.getString("AnnToolsTitle"),
                Messages.getString("AppToolsTitle"),
                null,
                Messages.getString("ToolsPanelHide"),
            };
        int selected = settings.getInt(48, DEFAULT_FLAGS);
        Icon[] iconMapping = new Icon[] {null, null, null, null, null, null, null, null, null};
        int[] idMapping = new int[]{FLAG_PAGELIST, FLAG_NAVIGATION, FLAG_MEASUREMENT, FLAG_COMPARE, FLAG_VIEW, FLAG_ANNOTATION, FLAG_APP, -1, HIDE_PANEL_ID};
        boolean[] enabledStates = new boolean[] {!owner.isPageListLocked() && !owner.isPageListHidden(), true, true, true,  true, settings.annotationsEnabled, settings.approvalsEnabled, true, true};
        Boolean[] checkedStates = new Boolean[] {(selected & FLAG_PAGELIST) != 0, (selected & FLAG_NAVIGATION) != 0,  (selected & FLAG_MEASUREMENT) != 0, (selected & FLAG_COMPARE) != 0, (selected & FLAG_VIEW) != 0, (selected & FLAG_ANNOTATION) != 0, (selected & FLAG_APP) != 0, null, null};
        ActionListener menuItemHandler = new ActionListener() 	{
                public final void actionPerformed(ActionEvent e)
                {
                    JMenuItem item = (JMenuItem)e.getSource();
                    String cmd = item.getActionCommand();
                    int code = new Integer(cmd).intValue();
                    if (code >= 0)  // skip separator
                    {
                        if (code < HIDE_PANEL_ID)
                        {
                            int current = settings.getInt(48, DEFAULT_FLAGS);
                            int selected = current ^ code;
                            settings.setInt(48, selected);
                        }
                        else
                            settings.setBoolean(49, false);
                    }

                    checkVisibility();
                }
            };

        try
        {
            owner.setLookAndFeel();
            SidebarPanel.showMenu(e, menuItems, iconMapping, idMapping, enabledStates, checkedStates, null, menuItemHandler);
        }
        finally
        {
            owner.restoreLookAndFeel();
        }
    }

}
