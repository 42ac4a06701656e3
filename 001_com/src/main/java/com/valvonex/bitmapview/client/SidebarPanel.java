/*
 * Builds the viewer's sidebar: a scrolling column of collapsible sections for tools, navigator,
 * view, channels, CAD, optional annotations and approval, and info. It also provides static
 * helpers for buttons, popup menus, gaps and rules that other panels use. Each section is a header
 * from createSection followed by its content panel, and the header's toggle is kept in step with a
 * numbered setting in both directions. updateVisibility decides which headers and contents show
 * from the host's mode and the settings. It runs at build time, on changes to settings 48, 49 and
 * 107, and on each host view-settings event.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SidebarPanel extends JPanel {

    public ChannelPanel channelsPanel;
    public ToolbarPanel toolsPanel;

    public BitmapToolPanel viewPanel;

    public CadViewPanel cadPanel;

    public AnnotationToolbar annotationPanel;
    public ApprovalPanel appPanel;

    public InfoPanel infoPanel;
    public ChannelModel navigatorPanel;

    public JPanel toolsSection = null;
    public JPanel navigatorContent;

    public JPanel channelsSection;
    public JPanel cadSection, appSection = null, annotationSection = null;

    /**
     * Suffix added to the tooltips of buttons that have a menu. It is set by the constructor and
     * read by styleButton.
     */
    public static String rightClickTip;

    /**
     * Label placed under the navigator; dragging it changes the navigator's height.
     */
    private JLabel resizeCorner;

    /**
     * Point of the last mouse press on resizeCorner, in its own coordinates. Drag offsets are
     * measured from it.
     */
    private Point dragStart = new Point(0, 0);

    private ImageViewController host;
    private Settings settings;

    private BoxLayout menuLayout;
    private JPanel sectionsPanel;

    /**
     * Maps each section id, boxed as an Integer, to its header toggle. createSection fills it, and
     * buildLayout and updateVisibility look up id 102, the navigator, in it.
     */
    private java.util.Hashtable sectionToggles = new java.util.Hashtable(5);

    /**
     * Navigator size read from settings 109 and 110, with a default of 128 x 128. It is static, so
     * each new sidebar overwrites it.
     */
    private static Dimension navigatorSize;
    private Color background = new Color(PPMetalTheme.getPrimaryLight().getRGB());

    /**
     * Creates every content panel before buildLayout places them. The tools menu listener is added
     * only when both toolsPanelOptional and sidebarMenuEnabled are set.
     */
    public SidebarPanel(final ImageViewController host,
                        final ChannelModel model,
                        final Settings s) throws Exception {
        super();
        this.host = host;
        this.settings = s;

        navigatorSize =
                new Dimension(s.getInt(109, 128), s.getInt(110, 128));

        rightClickTip =
            " - " + Messages.getString(MainApplet.isMacOs() ? "RightClickOptionMacTT" : "RightClickOptionTT");

        sectionsPanel = new JPanel();
        menuLayout = new BoxLayout(sectionsPanel, BoxLayout.Y_AXIS);
        sectionsPanel.setLayout(menuLayout);

        channelsPanel = new ChannelPanel(host, model);
        toolsPanel = new ToolbarPanel(model, host, s, false);

        viewPanel = new BitmapToolPanel(model, host, s, false);

        cadPanel = new CadViewPanel(host, model);

        annotationPanel = new AnnotationToolbar(host, model, false);
        appPanel = new ApprovalPanel(host, false, false, null);
        infoPanel = new InfoPanel(host, model);
        navigatorPanel = new ChannelModel(false, navigatorSize, s, host, null, null, null);
        resizeCorner = new JLabel(UiHelper.loadIcon("resizeCorner.png", this));
        // The minimum is the full saved size, and the maximum keeps the saved height with a width
        // of up to 1000. BoxLayout can therefore only widen the navigator, never change its
        // height.
        navigatorPanel.setMinimumSize(new Dimension(navigatorSize.width, navigatorSize.height));
        navigatorPanel.setMaximumSize(new Dimension(1000, navigatorSize.height));
        navigatorPanel.setAlignmentX(LEFT_ALIGNMENT);
        // Links the navigator and the channel model in both directions, so each receives the
        // other's sync events.
        navigatorPanel.addSyncListener(model.syncListener);
        model.addSyncListener(navigatorPanel.syncListener);
        navigatorContent = new JPanel();
        navigatorContent.setLayout(new BoxLayout(navigatorContent, BoxLayout.Y_AXIS));
        navigatorPanel.setMode(3);

        if (host != null) {
            // The channel panel becomes the host's result listener.
            host.resultListener = channelsPanel;
        }

        buildLayout();

        if (s.toolsPanelOptional && s.sidebarMenuEnabled) {
            sectionsPanel.addMouseListener(new MouseAdapter() {
                private java.util.Date pressDate;
                private boolean metaDown = false;

                public final void mousePressed(MouseEvent e) {
                    new java.util.Date();
                    metaDown = e.isMetaDown();
                }

                // Opens the tools menu on release when the release is a popup trigger, or when the
                // meta button was down at press or at release.
                public final void mouseReleased(MouseEvent e) {
                    java.util.Date d = new java.util.Date();
                    metaDown |= e.isMetaDown();
                    boolean doubleClick =
                        e.isPopupTrigger() || metaDown;
                    if (doubleClick) {
                        showToolsMenu(e);
                    }
                }
            });

        }
    }

    /**
     * Adds each section header followed by its content panel, in display order. A createSection
     * call must come before any sectionToggles lookup of its id.
     */
    private void buildLayout() {
        setLayout(new BorderLayout());

        toolsSection = createSection(Messages.getString("ToolsTitle"), 100, new JComponent[]{toolsPanel});
        sectionsPanel.add(toolsSection);

        toolsPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(toolsPanel);

        sectionsPanel.add(
            createSection(Messages.getString("NavigatorTitle"), 102, new JComponent[]{navigatorContent}));

        navigatorContent.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(navigatorContent);
        // This lookup finds a toggle only because createSection registered id 102 just above.
        JToggleButton navigatorContentVisButton =
            (JToggleButton) sectionToggles.get(new Integer(102));
        // Any change of the navigator toggle refreshes the navigator. Errors are printed, not
        // shown to the user.
        navigatorContentVisButton.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent c) {
                try {
                    navigatorPanel.refresh(false);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        resizeCorner.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                dragStart = e.getPoint();
            }

            public void mouseReleased(MouseEvent e) {
            }

        });

        resizeCorner.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {

                // Adds the pointer's vertical offset from the press point to the navigator's
                // current height, keeping at least 10. Example: a 200 x 150 navigator dragged 30
                // px down gets height 180 and a square image of min(199, 179) = 179, which is
                // saved to both 109 and 110.
                int y = e.getPoint().y - dragStart.y;
                Dimension startSize = navigatorPanel.getSize();
                startSize.height += y;
                startSize.height = Math.max(10, startSize.height);

                // Raising the maximum height lets BoxLayout keep the new height, since the
                // constructor pinned the maximum to the old one.
                navigatorPanel.setMaximumSize(new Dimension(1000, startSize.height));
                navigatorPanel.setSize(new Dimension(startSize.width, startSize.height));
                try {
                    int newHeight = Math.min(startSize.width - 1, startSize.height - 1);
                    navigatorPanel.setImageSize(new Dimension(newHeight, newHeight));
                    settings.setInt(109, newHeight);
                    settings.setInt(110, newHeight);
                }
                catch (Throwable e2) {
                    e2.printStackTrace();
                }

                // Toggle visibility to refresh the display.
                navigatorPanel.setVisible(false);
                navigatorPanel.setVisible(true);

            }
        });
        resizeCorner.setCursor(new Cursor(java.awt.Cursor.S_RESIZE_CURSOR));

        navigatorContent.add(Box.createRigidArea(new Dimension(0, 4)));
        navigatorContent.add(navigatorPanel);
        navigatorContent.add(Box.createRigidArea(new Dimension(0, 4)));
        navigatorContent.add(resizeCorner);

        sectionsPanel.add(createSection(Messages.getString("ViewTitle"), 117, new JComponent[]{viewPanel}));

        viewPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(viewPanel);

        channelsSection =
            createSection(Messages.getString("ChannelsTitle"), 101, new JComponent[]{channelsPanel});
        sectionsPanel.add(channelsSection);

        channelsPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(channelsPanel);

        cadSection = createSection(Messages.getString("CadTitle"), 111, new JComponent[]{cadPanel});

        sectionsPanel.add(cadSection);

        cadPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(cadPanel);

        if (settings.annotationsEnabled) {
            annotationSection =
                createSection(Messages.getString("AnnPanelTitle"), 107, new JComponent[]{annotationPanel});
            sectionsPanel.add(annotationSection);
            annotationPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
            sectionsPanel.add(annotationPanel);
        }

        if (settings.approvalEnabled) {
            appSection = createSection(Messages.getString("AppTitle"), 108, new JComponent[]{appPanel});
            sectionsPanel.add(appSection);
            appPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
            sectionsPanel.add(appPanel);
        }

        sectionsPanel.add(createSection(Messages.getString("InfoTitle"), 118, new JComponent[]{infoPanel}));
        infoPanel.setBorder(new EmptyBorder(0, 5, 0, 4));
        sectionsPanel.add(infoPanel);

        JScrollPane jsp = new JScrollPane(
            sectionsPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        Border b = jsp.getBorder();
        // An outer empty border with -1 bottom and right insets shifts the scroll pane's own
        // border out by one pixel on those sides.
        EmptyBorder extra = new EmptyBorder(0, 0, -1, -1);
        jsp.setBorder(new CompoundBorder(extra, b));
        add(jsp, BorderLayout.CENTER);

        // Shared callback, so a change to any of these settings re-runs updateVisibility. It does
        // nothing when there is no host.
        ResultCallback visChanged = new ResultCallback() {
            public final void accept(Object result) {
                if (host != null) {
                    updateVisibility();
                }
            }
        };

        settings.addListener(48, visChanged);
        settings.addListener(49, visChanged);
        settings.addListener(107, visChanged);

        if (host != null) {
            host.addListener(new ViewSettingsListener() {
                @Override
                public final void setEnabled(boolean enable) throws Exception {
                    updateVisibility();
                }
            });
            updateVisibility();
        }

        validate();

    }

    /**
     * Section headers depend only on the host mode and feature flags. Each content panel also
     * needs its section setting (default true), so collapsing a section hides its content while
     * the header stays.
     */
    private void updateVisibility() {
        // Setting 48 is a bit mask, default 123, that only matters when setting 49 is true.
        int viewPDFFlags = settings.getInt(48, 123);
        boolean pdfView = settings.getBoolean(49, settings.toolsPanelOptional);
        navigatorContent.setVisible(
            ((JToggleButton) sectionToggles.get(new Integer(102))).isSelected() &&
        (host.isImageModeOn() || host.hasPrintResult() || host.isDocumentMode()));

        cadSection.setVisible(settings.cadEnabled && host.hasPrintResult());
        cadPanel.setVisible(settings.cadEnabled && host.hasPrintResult() && settings.getBoolean(111, true));

        channelsSection.setVisible(host.isImageModeOn());
        channelsPanel.setVisible(host.isImageModeOn() && settings.getBoolean(101, true));

        // Tools stay visible unless setting 49 is on and bits 0 and 1 of the mask are both set.
        // With the default 123 both bits are set, so ~123 & 3 is 0 and the tools hide.
        boolean v = !pdfView || (~viewPDFFlags & 3) != 0;

        toolsSection.setVisible(v);
        toolsPanel.setVisible(v);
        // While setting 49 is on, the tools panel gets the inverted mask; otherwise it gets 0xFF.
        toolsPanel.setViewMode(pdfView ? ~viewPDFFlags : 0xFF);

        if (settings.approvalEnabled) {
            // With setting 49 on, approval hides when bit 0x10 of the mask is set. The default 123
            // has that bit set.
            boolean showApproval =
            !pdfView ||
                (viewPDFFlags & 0x10) ==
                0;

            // Approval also needs session mode and an active document session.
            appSection.setVisible(host.isSessionMode() && host.documentSession.isActive() && showApproval);
            appPanel.setVisible((host.isSessionMode() && host.documentSession.isActive() &&
                settings.getBoolean(108, true) && showApproval));
        }

        if (settings.annotationsEnabled) {
            // With setting 49 on, annotations hide when bit 8 of the mask is set, which the
            // default 123 also has.
            boolean showAnnotations =
            !pdfView ||
                (viewPDFFlags & 8) ==
                0;

            annotationSection.setVisible((host.isImageModeOn() || host.hasPrintResult()) &&
                                         showAnnotations);
            annotationPanel.setVisible(
                ((host.isImageModeOn() || host.hasPrintResult()) &&
                 settings.getBoolean(107, true) && showAnnotations));
        }
    }

    /**
     * Shrinks the navigator to fit the given height but never enlarges it. The limit is height
     * minus 12, at least 155, and the result is at least 10. Example: height 400 gives a limit of
     * 388, so a 500 px navigator becomes 388 while a 300 px one stays 300. Height 100 gives a
     * limit of 155.
     */
    public final void fitNavigatorHeight(int height) throws Exception {
        Dimension size = navigatorPanel.getSize();
        // Subtract the panel margins, but keep at least 155.
        height = height - 3 - 5 - 4;
        height = Math.max(height, 155);
        size.height = Math.min(size.height, height);
        size.height = Math.max(size.height, 10);
        navigatorPanel.setImageSize(new Dimension(size.height, size.height));

        // Toggle visibility to refresh the display.
        navigatorPanel.setVisible(false);
        navigatorPanel.setVisible(true);

        // Both settings get the same value, so the next sidebar's navigatorSize is square.
        settings.setInt(109, size.height);
        settings.setInt(110, size.height);
    }

    /**
     * Returns only the header, and the caller adds the content components after it. The toggle
     * starts from setting sectionId (default true) and is registered in sectionToggles under that
     * id.
     */
    private JPanel createSection(String sectionName, final int sectionId, final JComponent[] components) {
        JPanel sectionHeader = new JPanel();
        sectionHeader.setLayout(new BoxLayout(sectionHeader, BoxLayout.X_AXIS));
        sectionHeader.setBackground(background);

        final DragHandle handle = new DragHandle(settings.getBoolean(sectionId, true), null, components);
        final DragHandle handle2 = handle;
        sectionToggles.put(new Integer(sectionId), handle);
        handle.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                // Toggle changes are written to the setting.
                settings.setBoolean(sectionId, ((DragHandle) e.getSource()).isSelected());
            }
        });

        // Keep the toggle in sync with the stored setting.
        settings.addListener(sectionId, new ResultCallback() {
            public final void accept(Object result) {
                // The setting arrives as an Integer, and any nonzero value expands. With the
                // listener above, the toggle and the setting stay in step whichever one changes
                // first.
                boolean expand = ((Integer) result).intValue() != 0;
                handle2.setSelected(expand);
            }
        });

        sectionHeader.add(handle);

        JLabel sectionTitle = new JLabel(sectionName);
        Color headingColor = Color.white;
        sectionTitle.setForeground(headingColor);
        sectionTitle.setMaximumSize(new Dimension(2000, 15));
        sectionTitle.setFont(PPMetalTheme.createBoldFont());
        sectionHeader.add(sectionTitle);
        sectionHeader.setAlignmentX(Component.LEFT_ALIGNMENT);

        return sectionHeader;

    }

    /**
     * Builds a three-item menu for settings 60, 63 and 49. Each item is labeled from its current
     * value so that it offers the opposite. The second item is offered only when view X options
     * are enabled and setting 60 is on.
     */
    private void showToolsMenu(MouseEvent e) {
        String[] titles =
            {Messages.getString(settings.getBoolean(60,
                                           host.isViewXShownByDefault()) ? "ViewXHide" :
                                "ViewXShow"),
             Messages.getString(settings.getBoolean(63, false) ? "ViewXDisable1Bit" : "ViewXEnable1Bit"),
                Messages.getString(settings.getBoolean(49, settings.toolsPanelOptional) ? "ToolsPanelHide" : "ToolsPanelShow")};
        Icon icons[] = {null, null, null};
        int[] ids = {60, 63, 49};
        boolean[] enabled =
            {settings.viewXOptionsEnabled,
        settings.viewXOptionsEnabled && settings.getBoolean(60,
                                 host.isViewXShownByDefault()),
        settings.toolsPanelOptional
        };
        Boolean[] checked = {null, null, null};
        ActionListener toolsListener = new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                JMenuItem button = (JMenuItem) e.getSource();
                String command = button.getActionCommand();
                int id = new Integer(command).intValue();
                // The action command carries the setting id, so a click flips that boolean setting
                // and re-runs updateVisibility.
                if (id > 0) {
                    settings.setBoolean(id, !settings.getBoolean(id, false));
                    updateVisibility();
                }
            }
        };
        try {
            // The menu is built and shown under the host's look and feel. The finally block
            // restores it even if showing throws.
            host.setLookAndFeel();
            SidebarPanel.showMenu(e, titles, icons, ids, enabled, checked, null, toolsListener);
        }
        finally {
            host.restoreLookAndFeel();
        }
    }


    /**
     * The arrays are parallel and indexed like titles. Entries whose enabled flag is false are
     * left out entirely rather than greyed. A null title adds a separator, and a JMenuItem title
     * is added as given, with no command or listener. Any other title becomes a radio item if
     * radio has a value, else a check item if checked has one, else a plain item.
     */
    public static void populateMenu(JPopupMenu popup,
                                    Object[] titles,
                                    Icon[] icons,
                                    int[] ids,
                                    boolean[] enabled,
                                    Boolean[] checked,
                                    Boolean[] radio,
                                    ActionListener listener) {
        JMenuItem mi;

        // Start with an invisible placeholder item.
        JMenuItem spacer = new JMenuItem("");
        spacer.setVisible(false);
        popup.add(spacer);

        for (int i = 0; i < titles.length; i++) {
            // Skip items that are not enabled.
            if (enabled == null || enabled[i]) {
                if (titles[i] != null) {
                    if (titles[i] instanceof JMenuItem) {
                        mi = (JMenuItem) titles[i];
                        popup.add(mi);
                    }
                    else {
                        if (radio != null && radio[i] != null) {
                            mi = popup.add(new JRadioButtonMenuItem(titles[i].toString(), radio[i].booleanValue()));
                        }
                        else if (checked != null && checked[i] != null) {
                            mi = popup.add(new JCheckBoxMenuItem(titles[i].toString(), checked[i].booleanValue()));
                        }
                        else {
                            mi = popup.add(new JMenuItem(titles[i].toString()));
                        }
                        // The command is ids[i] when ids is given, else the index i, so a listener
                        // can parse it back to an int.
                        mi.setActionCommand(String.valueOf(ids != null ? ids[i] : i));
                        mi.addActionListener(listener);
                    }

                    // Icons are applied to JMenuItem titles as well as to built items.
                    if (icons != null) {
                        mi.setIcon(icons[i]);
                    }
                }
                else {
                    popup.addSeparator();
                }
            }
        }
    }

    public static void showMenuAt(MouseEvent e,
                                  JPopupMenu popup,
                                  Object[] titles,
                                  Icon[] icons,
                                  int[] ids,
                                  boolean[] enabled,
                                  Boolean[] checked,
                                  Boolean[] radio,
                                  ActionListener listener) {

        populateMenu(popup, titles, icons, ids, enabled, checked, radio, listener);

        // Buttons get the menu at their right edge, other components next to the pointer.
        Point location = e.getPoint();
        // The event source must be a Component, since the popup is anchored to it.
        Component component = (Component) e.getSource();
        if (component instanceof JButton || component instanceof JToggleButton) {
            location.x = component.getWidth();
            location.y = 0;
        }
        else {
            location.x += 2;
            location.y += 2;
        }

        popup.show(component, location.x, location.y);
    }

    public static void showMenu(MouseEvent e,
                                Object[] titles,
                                Icon[] icons,
                                int[] ids,
                                boolean[] enabled,
                                Boolean[] checked,
                                Boolean[] radio,
                                ActionListener listener) {

        showMenuAt(e, new JPopupMenu(), titles, icons, ids, enabled, checked, radio, listener);
    }

    // Transparent, left-aligned horizontal row.
    public static JPanel createButtonRow() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.setOpaque(false);
        return p;
    }

    public static Insets noInsets() {
        return new Insets(0, 0, 0, 0);
    }

    public static int getRowHeight() {
        return 26;
    }

    /**
     * Rigid area 10 px wide and 30 px tall. DiffToolsPanel uses it as spacing between buttons in
     * its horizontal row.
     */
    public static Component createVerticalGap() {
        return Box.createRigidArea(new Dimension(10, 30));
    }

    public static Component createHorizontalGap() {
        return Box.createHorizontalStrut(5);
    }

    /**
     * One-pixel-tall line in separatorColor that can stretch up to 1000 px wide.
     */
    public static JPanel createHorizontalRule() {
        JPanel rule = new JPanel();
        rule.setAlignmentX(0);
        rule.setPreferredSize(new Dimension(100, 1));
        rule.setMinimumSize(new Dimension(100, 1));
        rule.setMaximumSize(new Dimension(1000, 1));
        rule.setBackground(separatorColor);
        return rule;
    }

    /**
     * One-pixel-wide line in separatorColor that can stretch up to 1000 px tall.
     */
    public static JPanel createVerticalRule() {
        JPanel rule = new JPanel();
        rule.setAlignmentY(0);
        rule.setPreferredSize(new Dimension(1, 10));
        rule.setMinimumSize(new Dimension(1, 10));
        rule.setMaximumSize(new Dimension(1, 1000));
        rule.setBackground(separatorColor);
        return rule;
    }


    /**
     * Sets up a non-focusable rollover button with no margin, then its icon, disabled icon,
     * tooltip and listeners. toolTipId takes precedence over toolTip. A non-null mouser replaces
     * the built-in press, click and menu handling for mouseHandler.
     */
    public static void styleButton(AbstractButton button,
                                   Container parent,
                                   String name,
                                   String disabledName,
                                   String toolTipId,
                                   String toolTip,
                                   ActionListener action,
                                   MouseListener mouser,
                                   final MouseHandler mouseHandler) {
        ImageIcon image;
        button.setRolloverEnabled(true);
        button.setFocusable(false);
        button.setMargin(noInsets());

        if (mouseHandler != null) {
            // Mark the icon's corner to show that the button has a menu.
            Image image2 = UiHelper.loadIcon(name, parent).getImage();
            // MediaTracker waits for the image to finish loading so its width and height are
            // known. A failed or interrupted wait is ignored.
            try {
                MediaTracker mt = new MediaTracker(button);
                mt.addImage(image2, 0);
                mt.waitForID(0);
            }
            catch (Exception e) {
            }
            int w = image2.getWidth(null), h = image2.getHeight(null);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(image2, 0, 0, null);
            // Draws three dark 2 x 2 squares near the bottom-right corner, since drawRect with
            // size 1 covers 2 pixels. On a 20 x 20 icon they start at (18,18), (19,17) and
            // (17,19).
            g.setColor(new Color(0x0f0f0f));
            g.drawRect(w - 2, h - 2, 1, 1);
            g.drawRect(w - 1, h - 1 - 2, 1, 1);
            g.drawRect(w - 1 - 2, h - 1, 1, 1);
            image = new ImageIcon(img);
        }
        else {
            image = UiHelper.loadIcon(name, parent);
        }
        button.setIcon(image);
        button.setOpaque(false);
        if (disabledName != null) {
            button.setDisabledIcon(UiHelper.loadIcon(disabledName, parent));
        }
        // A tooltip looked up by id gets rightClickTip appended when the button has a menu
        // handler.
        button.setToolTipText(
            (toolTipId != null ?
             Messages.getString(toolTipId) +
             (mouseHandler != null ? rightClickTip : "") :
             toolTip));
        if (action != null) {
            button.addActionListener(action);
        }
        if (mouser != null) {
            button.addMouseListener(mouser);
        }
        else if (mouseHandler != null) {
            button.addMouseListener(new MouseAdapter() {
                private java.util.Date pressDate = null;
                private boolean metaDown = false;
                private MouseHandler handler = mouseHandler;

                // Events from a disabled button are ignored. A click also reaches onClick,
                // separately from the press and release handling below.
                public final void mouseClicked(MouseEvent e) {
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }
                    handler.onClick(e);
                }

                public final void mousePressed(MouseEvent e) {
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }
                    pressDate = new java.util.Date();
                    metaDown = e.isMetaDown();
                }


                public final void mouseReleased(MouseEvent e) {
                    if (!((JComponent) e.getSource()).isEnabled()) {
                        return;
                    }

                    java.util.Date d = new java.util.Date();
                    metaDown |= e.isMetaDown();

                    // A popup trigger, the meta button or a press longer than 500 ms asks for the menu.
                    boolean doubleClick = e.isPopupTrigger() ||
                        metaDown ||
                        d.getTime() - pressDate.getTime() > 500;
                    // Exactly one of onMenuRequest or onPress runs per release. For example, a
                    // plain 600 ms hold calls onMenuRequest, and a 100 ms plain click calls
                    // onPress.
                    if (doubleClick) {
                        handler.onMenuRequest(e);
                    }
                    else {
                        handler.onPress(e);
                    }
                }
            });
        }
    }

    /**
     * Fixed 1 x 40 strip in semi-transparent gray.
     */
    public static JPanel createSeparatorPanel() {
        JPanel result = new JPanel();
        result.setPreferredSize(new Dimension(1, 40));
        result.setMinimumSize(new Dimension(1, 40));
        result.setMaximumSize(new Dimension(1, 40));
        result.setBackground(new Color(0x64, 0x64, 0x64, 0x64));
        return result;
    }


    /**
     * Replaces the panel's border with 10 px of bottom padding and adds a label whose -2 top and
     * bottom insets tighten it vertically.
     */
    public static void addHeading(JPanel panel, String label) {
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        JLabel headingLabel = new JLabel(label);
        headingLabel.setBorder(BorderFactory.createEmptyBorder(-2, 0, -2, 0));
        panel.add(headingLabel);
    }

    /**
     * Width of a row of 26 px buttons with 10 px gaps between them. For example, 3 buttons give 3
     * * 26 + 2 * 10 = 98.
     */
    public static int computeRowWidth(int buttonCount) {
        return buttonCount * getRowHeight() +
               (buttonCount - 1) * 10;
    }
    public static final Color separatorColor = new Color(0xa7, 0xa4, 0xac);

    private int labelGapX;
    private int labelGapY;

    public static final int panelHeight = 40;
}
