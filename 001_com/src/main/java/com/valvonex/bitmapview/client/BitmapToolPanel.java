/*
 * Builds the sidebar panel of image controls and keeps it in step with an ImageViewController. The
 * controls cover view history, rotation, mirroring, back view, margins, invert, background colour,
 * overprint and seams. The constructor first builds every widget through buildControls and then
 * registers the listeners. Button clicks go to the on* handlers, which change imageOps or the
 * ChannelModel view. imageOps then reports its new state through its ViewSettingsListener, which
 * the panel routes to the set*State methods to redraw icons, tooltips, selection and visibility.
 * The view supplies the history and selection used by the navigation and seam buttons, and
 * Settings supplies the option flags and keyed integer and boolean values.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.GuiUtil;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.Messages;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

public final class BitmapToolPanel extends JPanel
{
    /**
     * Flip and navigation buttons. Their icons and tooltips are set or swapped by the set*State
     * methods rather than fixed here, so the state methods are the only place to change how each
     * state looks.
     */
    JButton rotateButton = new JButton();
    JToggleButton mirrorButton = new JToggleButton();
    JToggleButton invertButton = new JToggleButton();
    JButton prevViewButton = new JButton();
    JButton nextViewButton = new JButton();
    JToggleButton overprintButton = new JToggleButton();
    JToggleButton viewFromBackButton = new JToggleButton();
    JToggleButton marginsButton = new JToggleButton();
    JToggleButton seamlessButton = new JToggleButton();

    /**
     * Rendered in backgroundPanel and mapped to onBackgroundMode 0 to 3. The first three get
     * colour-swatch icons from setBackgroundState only while colour matching is on.
     */
    JButton backgroundImageButton = new JButton();
    JButton backgroundWindowButton = new JButton();
    JButton backgroundBothButton = new JButton();
    JButton backgroundResetButton = new JButton();
    JButton overprintColorButton = new JButton();

    /**
     * Seam row controls. setSeamState selects the seam lines toggle and enables it only while
     * seams are active.
     */
    JButton seamColorButton = new JButton();
    JToggleButton seamLinesButton = new JToggleButton();

    /**
     * Placed in the seam row only when options.seamOverlapEnabled is set. It is still configured
     * and kept in sync otherwise.
     */
    JToggleButton seamOverlapButton = new JToggleButton();

    JButton seamSetButton = new JButton();
    JButton seamResetButton = new JButton();

    /**
     * Both toggles share one press-timing listener and show the same colour-matching state. The
     * Alt copy sits in navPanel outside view mode, and refreshControls shows it only when image
     * mode is off.
     */
    JToggleButton backgroundColorButton = new JToggleButton();
    JToggleButton backgroundColorButtonAlt = new JToggleButton();

    /**
     * Constructor inputs, read by nearly every method. imageOps is checked for null in
     * buildControls, setRotationIcon, setMirrorState and updateSeamButtons. refreshControls runs
     * only when imageOps is non-null.
     */
    ChannelModel view;
    ImageViewController imageOps;
    Settings options;
    /**
     * When true, the panel shows only a titled navPanel without the history, invert or Alt
     * background buttons.
     */
    boolean viewMode;

    /**
     * Rows and sub-panels built once in buildControls. Their visibility is switched later by
     * refreshControls and the set*State methods.
     */
    JPanel navPanel = SidebarPanel.createButtonRow();
    JPanel toolPanel = SidebarPanel.createButtonRow();
    JPanel backgroundPanel = new JPanel();
    JPanel overprintPanel = new JPanel();
    JPanel seamPanel = new JPanel();
    /**
     * Created only outside view mode when options.viewSettingsEnabled is set, and left null
     * otherwise. updateSideView checks for that null before touching it.
     */
    JPanel sideView = null;

    /**
     * Fields are assigned before buildControls because it reads imageOps and options to pick the
     * initial icons and layout. menuActionListener is assigned after buildControls, which is
     * enough because it is only read when the margins popup is opened on a later click.
     */
    public BitmapToolPanel(ChannelModel view, ImageViewController imageOps, Settings options, boolean viewMode)
            throws Exception
    {
        this.view = view;
        this.imageOps = imageOps;
        this.options = options;
        this.viewMode = viewMode;

        buildControls();

        menuActionListener = new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                JMenuItem item = (JMenuItem) event.getSource();
                String command = item.getActionCommand();

                // The command is one of the values strings from showMarginsMenu, so it is parsed
                // as a decimal int. Separator entries (-1) never get a menu item, so only 0 to 2,
                // 4 to 6 and 8 to 11 arrive here.
                int mode = new Integer(command).intValue();

                try
                {
                    // Range dispatch, highest first. 8 to 11 become colour choices 0 to 3, for
                    // example "10" gives pickMarginColor(2). 4 to 6 are stored under option key 46
                    // as 0 to 2, and the current page is selected again. 0 to 2 become the grid
                    // mode directly.
                    if (mode >= 8)
                    {
                        imageOps.pickMarginColor(mode - 8);
                    }
                    else if (mode >= 4)
                    {
                        options.setInt(46, mode-4);
                        imageOps.selectPage(imageOps.currentPage, false);
                    }
                    else if (mode >= 0)
                    {
                        imageOps.setGridMode(mode);
                    }
                }
                catch (Throwable e)
                {
                    // Any failure in the chosen action, including unchecked ones, is shown in a
                    // dialog over this panel instead of propagating into the menu event.
                    GuiUtil.showError(BitmapToolPanel.this, Messages.getString("ToolMarginsError"), e); //$NON-NLS-1$
                }
            }
        };

        // The view's annotation change refreshes the history buttons, and its filter change
        // refreshes seam set/reset enablement, since both depend on view state rather than on
        // imageOps.
        view.addViewListener(new ViewAdapter()
        {
            @Override
            public final void onAnnotationChanged(BitmapSettings parent)
            {
                updateNavButtons();
            }

            @Override
            public final void onFilterChanged(DrawShape shape)
            {
                updateSeamButtons();
            }
        }
        );

        if (imageOps != null)
        {
            // Each imageOps callback is routed to the matching set*State method, so the buttons
            // redraw whether the change started here or elsewhere. setEnabled re-reads everything
            // through refreshControls.
            imageOps.addListener(new ViewSettingsListener()
            {
                @Override
                public final void setEnabled(boolean enabled) throws Exception
                {
                    refreshControls();
                }

                @Override
                public final void setMode(int rotation, boolean local, boolean flipped)
                        throws Exception
                {
                    // One mode change updates three buttons at once: the rotation icon, the mirror
                    // toggle and the back-view toggle.
                    setRotationIcon(rotation);
                    setMirrorState(local);
                    setToolBackState(flipped);
                }

                @Override
                public final void setColorScheme(boolean showGrid, int gridSize,
                        Color gridColor, Color markColor) throws Exception
                {
                    setMarginsState(showGrid);
                }

                @Override
                public final void setAutoScale(boolean showMarks) throws Exception
                {
                    setInvertState(showMarks);
                }

                @Override
                public final void setHighlight(boolean colorMatched, Color primary,
                        Color secondary) throws Exception
                {
                    // The arguments are passed as secondary then primary, the same order
                    // refreshControls uses. matchColor therefore receives the secondary colour and
                    // defaultColor the primary.
                    setBackgroundState(colorMatched, secondary, primary);
                }

                @Override
                public final void setColor(Color color) throws Exception
                {
                    setOverprintState(color);
                }

                @Override
                public final void setOverlay(boolean active, boolean wrapped,
                        boolean lines, Color color, Bounds marks)
                {
                    setSeamState(active, wrapped, lines, color);
                }

                @Override
                public final void setTimestamp(long time)
                {
                    updateNavButtons();
                }
            }
            );
            // Runs once after the listener is registered, so the initial widget state matches
            // imageOps before any callback arrives.
            refreshControls();
        }

        // Re-checks side view visibility whenever option key 60 changes. Failures here are only
        // printed to standard output, not shown as a dialog.
        options.addListener(60, new ResultCallback()
        {
            public final void accept(Object data)
            {
                try
                {
                    updateSideView();
                }
                catch (Exception e)
                {
                    System.out.println("Error: "+e.getMessage());
                }
            }
        }
        );

        // Runs after refreshControls, so it overrides whatever enablement setSeamState gave the
        // seam lines toggle until the next setSeamState call.
        seamLinesButton.setEnabled(false);

        updateSeamButtons();
    }

    /**
     * Configures each button the same way (rollover on, not focusable, zero margins) and wires it
     * to its handler. It then assembles the rows and the background, overprint and seam
     * sub-panels, and finally adds either the compact view-mode layout or the full layout to this
     * panel. Initial states are read from imageOps, with 0 or false used when imageOps is null.
     */
    private void buildControls() throws Exception
    {
        JButton rotateButton = this.rotateButton;
        rotateButton.setOpaque(false);
        rotateButton.setRolloverEnabled(true);
        rotateButton.setFocusable(false);
        rotateButton.setMargin(SidebarPanel.noInsets());
        // With no imageOps the rotation icon starts at state 0, and setRotationIcon skips the page
        // base rotation adjustment.
        setRotationIcon(imageOps != null ? imageOps.getDisplayMode() : 0);

        rotateButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onRotate(event);
            }
        }
        );
        JToggleButton mirrorButton = this.mirrorButton;
        mirrorButton.setOpaque(false);
        mirrorButton.setRolloverEnabled(true);
        mirrorButton.setFocusable(false);
        mirrorButton.setMargin(SidebarPanel.noInsets());
        setMirrorState(imageOps != null ? imageOps.isLocalFlag() : false);

        mirrorButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onMirror();
            }
        }
        );
        JToggleButton viewFromBackButton = this.viewFromBackButton;
        viewFromBackButton.setRolloverEnabled(true);
        viewFromBackButton.setFocusable(false);
        viewFromBackButton.setMargin(SidebarPanel.noInsets());
        setToolBackState(imageOps != null ? imageOps.isRotated() : false);
        viewFromBackButton.setIcon(GuiUtil.loadIcon("ViewFromBack20.gif", this)); //$NON-NLS-1$
        viewFromBackButton.setSelectedIcon(GuiUtil
                .loadIcon("ViewFromBack20Sel.gif", this)); //$NON-NLS-1$

        viewFromBackButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onToolBack();
            }
        }
        );

        // Only when imageOps reports isSomeFlagSet does hovering over the rotate, mirror or
        // back-view button ask the view to highlight itself. The same listener instance is
        // attached to all three.
        if (imageOps != null && imageOps.isSomeFlagSet())
        {
            MouseAdapter hoverListener = new MouseAdapter()
            {
                @Override
                public final void mouseEntered(MouseEvent event)
                {
                    highlightViewer(true);
                }

                @Override
                public final void mouseExited(MouseEvent event)
                {
                }
            };
            rotateButton.addMouseListener(hoverListener);
            mirrorButton.addMouseListener(hoverListener);
            viewFromBackButton.addMouseListener(hoverListener);
        }

        // The shared styleButton helper draws the margins toggle. A plain click toggles grid
        // display, and a popup gesture opens the margins menu through onMargins.
        SidebarPanel.styleButton(marginsButton, this, "Margins20.gif", "Margins20Disabled.gif", //$NON-NLS-1$ //$NON-NLS-2$
                null, null, null, null, new MouseHandler()
                {
                    @Override
                    public final void onClick(MouseEvent event)
                    {
                        onMargins(event, false);
                    }

                    @Override
                    public final void onPopup(MouseEvent event)
                    {
                        onMargins(event, true);
                    }
                }
        );
        // Initial margins selection comes from the grid flag. refreshControls later enables the
        // button only when the current page has a margin box.
        setMarginsState(imageOps != null ? imageOps.isShowGrid() : false);
        JToggleButton invertButton = this.invertButton;
        invertButton.setRolloverEnabled(true);
        invertButton.setFocusable(false);
        invertButton.setMargin(SidebarPanel.noInsets());
        invertButton.setIcon(GuiUtil.loadIcon("InvertA20.gif", this)); //$NON-NLS-1$
        invertButton
                .setDisabledIcon(GuiUtil.loadIcon("Invert20Disabled.gif", this)); //$NON-NLS-1$

        invertButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onInvert();
            }
        }
        );
        // Splits a press into a quick click or a long or alternate press. For example, a release
        // 600 ms after the press exceeds 500 and opens the colour menu through onBackgroundColor.
        // A 200 ms plain click toggles matching through onBackground. One instance serves both
        // background colour toggles.
        MouseAdapter pressListener = new MouseAdapter()
        {
            // Written on each press and read on the matching release. Because the listener is
            // shared, both background toggles write these two fields.
            private Date pressTime = null;
            private boolean metaPressed = false;

            @Override
            public final void mousePressed(MouseEvent event)
            {
                pressTime = new Date();
                metaPressed = event.isMetaDown();
            }

            @Override
            public final void mouseReleased(MouseEvent event)
            {
                // Releases on a disabled toggle are ignored, so neither the menu nor the toggle
                // fires.
                if (!((JToggleButton) event.getSource()).isEnabled())
                    return;

                Date downTime = pressTime;
                Date upTime = new Date();
                // The meta state is ORed across press and release, so holding meta at either end
                // counts as the alternate action.
                metaPressed |= event.isMetaDown();
                boolean longPress = event.isPopupTrigger()
                        || metaPressed
                        || (upTime.getTime() - downTime.getTime()) > 500;

                if (longPress)
                    onBackgroundColor(event);
                else
                    onBackground();
            }
        };
        JToggleButton backgroundColorButton = this.backgroundColorButton;
        backgroundColorButton.setRolloverEnabled(true);
        backgroundColorButton.setFocusable(false);
        backgroundColorButton.setMargin(SidebarPanel.noInsets());
        backgroundColorButton.setIcon(GuiUtil.loadIcon("BackgroundColor20.gif", this)); //$NON-NLS-1$
        // Both background toggles use the same tooltip and icon, and both stay selected in step
        // through setBackgroundState.
        backgroundColorButton.setToolTipText(Messages
                .getString("ToolBackgroundColorTT")); //$NON-NLS-1$
        backgroundColorButton.addMouseListener(pressListener);
        JToggleButton backgroundColorButtonAlt = this.backgroundColorButtonAlt;
        backgroundColorButtonAlt.setRolloverEnabled(true);
        backgroundColorButtonAlt.setFocusable(false);
        backgroundColorButtonAlt.setMargin(SidebarPanel.noInsets());
        backgroundColorButtonAlt.setIcon(GuiUtil.loadIcon("BackgroundColor20.gif", this)); //$NON-NLS-1$
        backgroundColorButtonAlt.setToolTipText(Messages
                .getString("ToolBackgroundColorTT")); //$NON-NLS-1$
        backgroundColorButtonAlt.addMouseListener(pressListener);
        JButton prevViewButton = this.prevViewButton;
        prevViewButton.setRolloverEnabled(true);
        prevViewButton.setFocusable(false);
        prevViewButton.setMargin(SidebarPanel.noInsets());
        prevViewButton.setIcon(GuiUtil.loadIcon("Back20.gif", this)); //$NON-NLS-1$
        prevViewButton.setDisabledIcon(GuiUtil.loadIcon("Back20Disabled.gif", this)); //$NON-NLS-1$
        // HTML tooltip with two lines. The message text is escaped so that markup characters in
        // translations display literally.
        prevViewButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                + TextNode.escape(Messages.getString("ViewPrevTT")) //$NON-NLS-1$
                + "<br>&nbsp;" + TextNode.escape(Messages.getString("ViewPrevTT2")) + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$

        prevViewButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onViewPrev(event);
            }
        }
        );
        JButton nextViewButton = this.nextViewButton;
        nextViewButton.setRolloverEnabled(true);
        nextViewButton.setFocusable(false);
        nextViewButton.setMargin(SidebarPanel.noInsets());
        nextViewButton.setIcon(GuiUtil.loadIcon("Forward20.gif", this)); //$NON-NLS-1$
        nextViewButton.setDisabledIcon(GuiUtil
                .loadIcon("Forward20Disabled.gif", this)); //$NON-NLS-1$
        nextViewButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                + TextNode.escape(Messages.getString("ViewNextTT")) //$NON-NLS-1$
                + "<br>&nbsp;" + TextNode.escape(Messages.getString("ViewNextTT2")) + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$

        nextViewButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onViewNext(event);
            }
        }
        );
        JToggleButton overprintButton = this.overprintButton;
        overprintButton.setRolloverEnabled(true);
        overprintButton.setFocusable(false);
        overprintButton.setMargin(SidebarPanel.noInsets());
        overprintButton.setIcon(GuiUtil.loadIcon("OverprintA20.gif", this)); //$NON-NLS-1$
        overprintButton.setDisabledIcon(GuiUtil
                .loadIcon("Overprint20Disabled.gif", this)); //$NON-NLS-1$
        overprintButton
                .setToolTipText(Messages.getString("OverprintTT")); //$NON-NLS-1$

        // Uses the same 500 ms, meta and popup test as the background toggles, with inverted
        // logic. leftPress is true only for a quick plain click, which toggles the background
        // colour. Anything else calls onOverprint(true) to pick a colour.
        overprintButton.addMouseListener(new MouseAdapter()
        {
            private Date pressTime = null;
            private boolean metaPressed = false;

            @Override
            public final void mousePressed(MouseEvent event)
            {
                pressTime = new Date();
                metaPressed = event.isMetaDown();
            }

            @Override
            public final void mouseReleased(MouseEvent event)
            {
                if (!((JToggleButton) event.getSource()).isEnabled())
                    return;

                Date downTime = pressTime;
                Date upTime = new Date();
                metaPressed |= event.isMetaDown();
                boolean leftPress = !event.isPopupTrigger()
                        && !metaPressed
                        && (upTime.getTime() - downTime.getTime()) <= 500;

                onOverprint(!leftPress);
            }
        });
        JToggleButton seamlessButton = this.seamlessButton;
        seamlessButton.setRolloverEnabled(true);
        seamlessButton.setFocusable(false);
        seamlessButton.setMargin(SidebarPanel.noInsets());
        seamlessButton.setIcon(GuiUtil.loadIcon("seamless.gif", this)); //$NON-NLS-1$

        // Same timing test as the overprint listener. A quick plain click toggles seamless mode,
        // and a long, meta or popup press picks the seam colour.
        seamlessButton.addMouseListener(new MouseAdapter()
        {
            private Date pressTime = null;
            private boolean metaPressed = false;

            @Override
            public final void mousePressed(MouseEvent event)
            {
                pressTime = new Date();
                metaPressed = event.isMetaDown();
            }

            @Override
            public final void mouseReleased(MouseEvent event)
            {
                if (!((JToggleButton) event.getSource()).isEnabled())
                    return;

                Date downTime = pressTime;
                Date upTime = new Date();
                metaPressed |= event.isMetaDown();
                boolean leftPress = !event.isPopupTrigger()
                        && !metaPressed
                        && (upTime.getTime() - downTime.getTime()) <= 500;

                onSeam(!leftPress);
            }
        });

        JToggleButton seamLinesButton = this.seamLinesButton;
        seamLinesButton.setRolloverEnabled(true);
        seamLinesButton.setFocusable(false);
        seamLinesButton.setMargin(SidebarPanel.noInsets());
        seamLinesButton.setIcon(GuiUtil.loadIcon("seamline.gif", this));

        seamLinesButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onSeamLines();
            }
        });

        JToggleButton seamOverlapButton = this.seamOverlapButton;
        seamOverlapButton.setRolloverEnabled(true);
        seamOverlapButton.setFocusable(false);
        seamOverlapButton.setMargin(SidebarPanel.noInsets());
        seamOverlapButton.setIcon(GuiUtil.loadIcon("seamoverlap.png", this));

        seamOverlapButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onSeamOverlap();
            }
        });

        // In view mode the history buttons, invert and the Alt background toggle are left out, so
        // navPanel holds only rotate and mirror.
        if (!viewMode)
        {
            navPanel.add(prevViewButton, null);
            navPanel.add(SidebarPanel.createHorizontalGap());
            navPanel.add(nextViewButton, null);
            navPanel.add(SidebarPanel.createHorizontalGap());
        }
        navPanel.add(rotateButton, null);
        navPanel.add(SidebarPanel.createHorizontalGap());
        navPanel.add(mirrorButton, null);
        if (!viewMode)
        {
            navPanel.add(SidebarPanel.createHorizontalGap());
            navPanel.add(invertButton, null);
            navPanel.add(backgroundColorButtonAlt, null);
        }

        // toolPanel holds the full-mode tools. refreshControls shows it only in image mode outside
        // live and client modes.
        toolPanel.add(backgroundColorButton, null);
        toolPanel.add(SidebarPanel.createHorizontalGap());
        toolPanel.add(marginsButton, null);
        toolPanel.add(SidebarPanel.createHorizontalGap());
        toolPanel.add(viewFromBackButton, null);
        toolPanel.add(SidebarPanel.createHorizontalGap());
        toolPanel.add(overprintButton, null);

        // The seamless toggle joins the tool row only when options.seamlessEnabled is set. Its
        // seam sub-panel is still built further down.
        if (options.seamlessEnabled)
        {
            toolPanel.add(SidebarPanel.createHorizontalGap());
            toolPanel.add(seamlessButton, null);
        }

        // --- ---

        JLabel backgroundTitleLabel;
        (backgroundTitleLabel = new JLabel())
                .setFont(PPMetalTheme.createPlainFont());
        backgroundTitleLabel.setText(Messages
                .getString("BackgroundTitle")); //$NON-NLS-1$

        // The three mode buttons have no fixed icon. setBackgroundState gives them colour swatches
        // while matching is on.
        backgroundImageButton.setRolloverEnabled(true);
        backgroundImageButton.setFocusable(false);
        backgroundImageButton.setMargin(SidebarPanel.noInsets());
        backgroundImageButton.setToolTipText(Messages
                .getString("BackgroundImage")); //$NON-NLS-1$
        backgroundImageButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onBackgroundMode(0);
            }
        });

        backgroundWindowButton.setRolloverEnabled(true);
        backgroundWindowButton.setFocusable(false);
        backgroundWindowButton.setMargin(SidebarPanel.noInsets());
        backgroundWindowButton.setToolTipText(Messages
                .getString("BackgroundWindow")); //$NON-NLS-1$
        backgroundWindowButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onBackgroundMode(1);
            }
        });

        backgroundBothButton.setRolloverEnabled(true);
        backgroundBothButton.setFocusable(false);
        backgroundBothButton.setMargin(SidebarPanel.noInsets());
        backgroundBothButton.setToolTipText(Messages
                .getString("BackgroundBoth")); //$NON-NLS-1$
        backgroundBothButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onBackgroundMode(2);
            }
        });

        backgroundResetButton.setRolloverEnabled(true);
        backgroundResetButton.setFocusable(false);
        backgroundResetButton.setMargin(SidebarPanel.noInsets());
        backgroundResetButton.setIcon(GuiUtil.loadIcon("Undo20.gif", this)); //$NON-NLS-1$
        backgroundResetButton.setDisabledIcon(GuiUtil
                .loadIcon("Undo20Disabled.gif", this)); //$NON-NLS-1$
        backgroundResetButton.setToolTipText(Messages
                .getString("BackgroundReset")); //$NON-NLS-1$
        backgroundResetButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onBackgroundMode(3);
            }
        });

        // This local is reused for three horizontal rows. Each is a fresh JPanel, so the
        // background, overprint and seam rows are distinct components.
        JPanel panel;
        (panel = new JPanel()).setLayout(new BoxLayout(panel,
                BoxLayout.X_AXIS));
        panel.setAlignmentX(0.0F);
        panel.add(backgroundImageButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(backgroundWindowButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(backgroundBothButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(backgroundResetButton);

        // Stacks a rule, a title and the button row vertically. X alignment 0 keeps each sub-panel
        // flush left in the parent's vertical BoxLayout.
        backgroundPanel.setLayout(new BoxLayout(backgroundPanel,
                BoxLayout.Y_AXIS));
        backgroundPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
        backgroundPanel.setAlignmentX(0.0F);
        backgroundPanel.setAlignmentY(0.0F);
        backgroundPanel
                .add(SidebarPanel.createHorizontalRule());
        backgroundPanel.add(backgroundTitleLabel);
        backgroundPanel.add(panel);

        // --- ---

        JLabel overprintTitleLabel;
        (overprintTitleLabel = new JLabel())
                .setFont(PPMetalTheme.createPlainFont());
        overprintTitleLabel.setText(Messages
                .getString("OverprintTitle")); //$NON-NLS-1$

        overprintColorButton.setRolloverEnabled(true);
        overprintColorButton.setFocusable(false);
        overprintColorButton.setMargin(SidebarPanel.noInsets());
        overprintColorButton.setToolTipText(Messages
                .getString("OverprintColorTT")); //$NON-NLS-1$
        // Same action as a long press on the overprint toggle: pick a new overprint colour.
        overprintColorButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onOverprint(true);
            }
        });

        (panel = new JPanel()).setLayout(new BoxLayout(panel,
                BoxLayout.X_AXIS));
        panel.setAlignmentX(0.0F);
        panel.add(overprintColorButton);
        panel.add(SidebarPanel.createHorizontalGap());

        overprintPanel.setLayout(new BoxLayout(overprintPanel, BoxLayout.Y_AXIS));
        overprintPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
        overprintPanel.setAlignmentX(0.0F);
        overprintPanel.setAlignmentY(0.0F);
        overprintPanel.add(SidebarPanel.createHorizontalRule());
        overprintPanel.add(overprintTitleLabel);
        overprintPanel.add(panel);

        JLabel seamTitleLabel;
        (seamTitleLabel = new JLabel())
                .setFont(PPMetalTheme.createPlainFont());
        seamTitleLabel.setText(Messages
                .getString("SeamTitle")); //$NON-NLS-1$

        seamColorButton.setRolloverEnabled(true);
        seamColorButton.setFocusable(false);
        seamColorButton.setMargin(SidebarPanel.noInsets());
        seamColorButton.setToolTipText(Messages
                .getString("SeamColorTT")); //$NON-NLS-1$
        seamColorButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onSeamColor();
            }
        });

        seamSetButton.setRolloverEnabled(true);
        seamSetButton.setFocusable(false);
        seamSetButton.setMargin(SidebarPanel.noInsets());
        seamSetButton.setIcon(GuiUtil.loadIcon("CropTrimbox20.png", this));
        seamSetButton.setDisabledIcon(GuiUtil.loadIcon("CropTrimbox20Disabled.png", this));
        seamSetButton
                .setToolTipText(Messages.getString("SeamSetTT")); //$NON-NLS-1$
        // Its result depends on whether the view has a selection. See onSeamSet.
        seamSetButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onSeamSet();
            }
        });
        seamResetButton.setRolloverEnabled(true);
        seamResetButton.setFocusable(false);
        seamResetButton.setMargin(SidebarPanel.noInsets());
        seamResetButton.setIcon(GuiUtil.loadIcon("Undo20.gif", this)); //$NON-NLS-1$
        seamResetButton.setDisabledSelectedIcon(GuiUtil
                .loadIcon("Undo20Disabled.gif", this)); //$NON-NLS-1$
        seamResetButton
                .setToolTipText(Messages.getString("SeamResetTT")); //$NON-NLS-1$
        seamResetButton.addActionListener(new ActionListener()
        {
            public final void actionPerformed(ActionEvent event)
            {
                onSeamReset();
            }
        });

        (panel = new JPanel()).setLayout(new BoxLayout(panel,
                BoxLayout.X_AXIS));
        panel.setAlignmentX(0.0F);
        panel.add(seamColorButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(seamLinesButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(seamSetButton);
        panel.add(SidebarPanel.createHorizontalGap());
        panel.add(seamResetButton);

        // The overlap toggle is added at the end of the seam row only when the option enables it.
        if (options.seamOverlapEnabled)
        {
            panel.add(SidebarPanel.createHorizontalGap());
            panel.add(seamOverlapButton);
        }

        seamPanel.setLayout(new BoxLayout(seamPanel, BoxLayout.Y_AXIS));
        seamPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
        seamPanel.setAlignmentX(0.0F);
        seamPanel.setAlignmentY(0.0F);
        seamPanel.add(SidebarPanel.createHorizontalRule());
        seamPanel.add(seamTitleLabel);
        seamPanel.add(panel);

        // --- ---

        setOpaque(false);
        setAlignmentX(0.0F);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Only navPanel is wrapped with a heading and vertical gaps. The tool row and the
        // background, overprint and seam sub-panels are not added in this mode.
        if (viewMode)
        {
            JPanel viewPanel, viewContainer;
            (viewPanel = SidebarPanel.createButtonRow()).setLayout(new BoxLayout(viewPanel, BoxLayout.Y_AXIS));
            SidebarPanel.addHeading(viewPanel, Messages.getString("ViewTitle"));
            viewPanel.add(navPanel);
            (viewContainer = SidebarPanel.createButtonRow()).add(SidebarPanel.createVerticalGap());
            viewContainer.add(viewPanel);
            viewContainer.add(SidebarPanel.createVerticalGap());

            add(viewContainer);
        }
        else
        {
            // Full layout order from top to bottom: history and flip row, tool row, background,
            // overprint and seam sub-panels, then the optional side view.
            add(navPanel);
            add(toolPanel);
            add(backgroundPanel);
            add(overprintPanel);
            add(seamPanel);

            if (options.viewSettingsEnabled)
            {
                sideView = new ViewSettingsPanel(imageOps);
                add(sideView);
            }
        }
    }

    /**
     * The set button is enabled when there is no selection, in which case it copies an area into
     * the selection, or when the selection differs from the stored seam rect. Example: a selection
     * equal to the seam rect disables it. Reset is enabled only while a seam rect exists.
     */
    private void updateSeamButtons()
    {
        if (imageOps == null)
            return;

        boolean sourceAreaValid = view.hasSelection();
        boolean seamAreaSet = imageOps.getSeamRect() != null;

        seamSetButton.setEnabled(!sourceAreaValid || !Bounds.isSame(view.getSelection(false), imageOps.getSeamRect()));
        seamResetButton.setEnabled(seamAreaSet);
    }

    /**
     * Re-reads every piece of state from imageOps and redraws all controls. It needs a non-null
     * imageOps and currentPage. Visibility is recalculated from the image, print, document, live
     * and client mode flags, and the method ends by re-evaluating the side view.
     */
    private void refreshControls() throws Exception
    {
        setRotationIcon(imageOps.getDisplayMode());
        setMirrorState(imageOps.isLocalFlag());
        setToolBackState(imageOps.isRotated());

        setInvertState(imageOps.isShowMarks());
        setBackgroundState(imageOps.isColorMatched(), imageOps
                .getSecondaryColor(), imageOps.getPrimaryColor());
        setOverprintState(imageOps.getBackgroundColor());
        setSeamState(imageOps.seamless, imageOps.seamOverlap, imageOps.seamVertical, imageOps.getSeamColorValue());

        boolean filesHaveMargins;

        // The assignment inside the condition also keeps the result for the enablement below. A
        // page with neither margin box gets a deselected, disabled margins toggle.
        if (filesHaveMargins = imageOps.currentPage.getMarginBox() != null ||
                (imageOps.currentPage.getAltMarginBox() != null))
        {
            setMarginsState(imageOps.isShowGrid());
        }
        else
        {
            marginsButton.setSelected(false);
        }
        marginsButton.setEnabled(filesHaveMargins);
        
        // Overprint needs at least two pages. With one page the toggle is disabled but keeps its
        // icon.
        overprintButton.setEnabled(imageOps.getPageCount() > 1);
        invertButton.setVisible(imageOps.isImageModeOn());
        backgroundColorButtonAlt.setVisible(!imageOps.isImageModeOn());
        // setBackgroundState, called above, reads navPanel's visibility before this line updates
        // it, so the background sub-panel reflects the previous nav visibility until the next
        // setBackgroundState call.
        navPanel.setVisible(imageOps.isImageModeOn() || imageOps.hasPrintResult() || imageOps.isDocumentMode());
        toolPanel.setVisible(imageOps.isImageModeOn() && !imageOps.isLiveMode() && !imageOps.isClientMode());

        updateSideView();
    }

    /**
     * The panel is visible only in image mode and when option key 60 is true. Key 60 defaults to
     * the opposite of session mode.
     */
    private void updateSideView() throws Exception
    {
        if (sideView != null)
        {
            boolean visible = imageOps.isImageModeOn() &&
                              options.getBoolean(60, !imageOps.isSessionMode());
            sideView.setVisible(visible);
            // Hiding the panel also puts a copy of the view region with mode 0 back into imageOps.
            // The check skips that update when the mode is already 0.
            if (!visible && imageOps.getViewRegion().mode != 0)
            {
                DistortionParams params = imageOps.getViewRegion().copy();
                params.mode = 0;
                imageOps.setViewRegion(params);
            }
        }
    }

    /**
     * Each history button is enabled exactly when its history list is non-empty.
     */
    private void updateNavButtons()
    {
        prevViewButton.setEnabled(view.backHistory.size() > 0);
        nextViewButton.setEnabled(view.forwardHistory.size() > 0);
    }

    // updates the state of the image setting buttons
    public final void setBackgroundState(boolean colorMatch, Color matchColor,
            Color defaultColor)
    {
        // Swatch icons and reset enablement are refreshed only while colour matching is on. When
        // it is off, the old icons stay but the sub-panel below is hidden. Reset is enabled when
        // either colour differs from ColorIcons' default or fallback.
        if (colorMatch)
        {
            backgroundImageButton.setIcon(ColorIcons.createSwatchIcon(null,
                    matchColor));
            backgroundWindowButton.setIcon(ColorIcons.createSwatchIcon(
                    defaultColor, null));
            backgroundBothButton.setIcon(ColorIcons.createSwatchIcon(
                    defaultColor, matchColor));
            backgroundResetButton.setEnabled(!ColorIcons.getDefaultColor()
                    .equals(defaultColor)
                    || !ColorIcons.getFallbackColor().equals(matchColor));
        }
        backgroundColorButton.setSelected(colorMatch);
        backgroundColorButtonAlt.setSelected(colorMatch);
        // The sub-panel needs both colour matching and a visible navPanel, so it disappears with
        // the navigation row.
        backgroundPanel.setVisible(navPanel.isVisible() && colorMatch);
    }

    /**
     * White counts as the normal state: deselected, icon A and panel hidden. Any other colour, for
     * example Color.black, selects the toggle, switches to icon B and the second tooltip, paints
     * the colour onto the swatch button and shows the overprint sub-panel.
     */
    public final void setOverprintState(Color backgroundColor)
    {
        boolean darkBackground = !backgroundColor.equals(Color.white);

        if (!darkBackground)
        {
            overprintButton.setIcon(GuiUtil.loadIcon("OverprintA20.gif", this)); //$NON-NLS-1$
            overprintButton.setToolTipText(Messages
                    .getString("OverprintTT")); //$NON-NLS-1$
        }
        else
        {
            overprintButton.setIcon(GuiUtil.loadIcon("OverprintB20.gif", this)); //$NON-NLS-1$
            overprintButton.setToolTipText(Messages
                    .getString("OverprintTT2")); //$NON-NLS-1$
            overprintColorButton.setIcon(DiffModePanel.pairSwatchIcon(backgroundColor, backgroundColor));
        }

        overprintButton.setSelected(darkBackground);
        overprintPanel.setVisible(darkBackground);
    }

    /**
     * The lines and overlap toggles take their selection from the arguments but are enabled only
     * while seams are active. The seam sub-panel is shown only while active, and the tooltip keys
     * switch to their second variant for each true flag.
     */
    private void setSeamState(boolean active, boolean overlap, boolean vertical, Color seamColor)
    {
        seamlessButton.setSelected(active);
        seamLinesButton.setSelected(vertical);
        seamLinesButton.setEnabled(active);
        seamOverlapButton.setSelected(overlap);
        seamOverlapButton.setEnabled(active);
        
        seamColorButton.setIcon(DiffModePanel.pairSwatchIcon(seamColor, seamColor));

        seamlessButton.setToolTipText(Messages.getString(active ? "SeamTT2" : "SeamTT"));
        seamLinesButton.setToolTipText(Messages.getString(vertical ? "SeamLinesTT2" : "SeamLinesTT"));
        seamOverlapButton.setToolTipText(Messages.getString(overlap ? "SeamOverlapTT2" : "SeamOverlapTT"));
        seamPanel.setVisible(active);

        // Set/reset enablement also depends on the stored seam rect, so it is re-checked on every
        // seam state change.
        updateSeamButtons();
    }

    /**
     * Normalises the display mode against the page base rotation before choosing the icon.
     * Example: mode 1 with base rotation 3 gives (1 + 4 - 3) % 4 = 2, which selects icon C and the
     * 270 tooltip. For mode and base rotation in 0 to 3, adding 4 keeps the operand non-negative.
     */
    private void setRotationIcon(int mode)
    {
        if (imageOps != null)
        {
            mode = (mode + 4 - imageOps.currentPage.getBaseRotation()) % 4;
        }

        // Shared second tooltip line with the counter-clockwise hint, appended to each case's
        // first line.
        String rotateText = "<br>&nbsp;" //$NON-NLS-1$
                + TextNode.escape(Messages.getString("RotateCcwTT")) + "</html>";

        // The first tooltip line names the next rotation for each state: 0 gives 90, 1 gives 180,
        // 2 gives 270 and 3 gives 0. default covers 0 and any other value.
        switch (mode)
        {
            case 1:
                rotateButton.setIcon(GuiUtil.loadIcon("RotateB20.gif", this)); //$NON-NLS-1$
                rotateButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                        + TextNode.escape(Messages.getString("Rotate180TT"))
                        + rotateText);
                break;
            case 2:
                rotateButton.setIcon(GuiUtil.loadIcon("RotateC20.gif", this)); //$NON-NLS-1$
                rotateButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                        + TextNode.escape(Messages.getString("Rotate270TT")) //$NON-NLS-1$
                        + rotateText);
                break;
            case 3:
                rotateButton.setIcon(GuiUtil.loadIcon("RotateD20.gif", this)); //$NON-NLS-1$
                rotateButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                        + TextNode.escape(Messages.getString("Rotate0TT")) //$NON-NLS-1$
                        + rotateText);
                break;
            default:
                rotateButton.setIcon(GuiUtil.loadIcon("RotateA20.gif", this)); //$NON-NLS-1$
                rotateButton.setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                        + TextNode.escape(Messages.getString("Rotate90TT")) //$NON-NLS-1$
                        + rotateText);
                break;
        }
    }

    /**
     * The flag is XORed with the page's own mirrored flag, so the button shows the net mirroring.
     * Example: flagged true on a mirrored page gives false, which shows icon A, the first tooltip
     * and a deselected toggle.
     */
    private void setMirrorState(boolean flagged)
    {
        if (imageOps != null)
        {
            flagged = flagged != imageOps.currentPage.isMirrored();
        }

        if (flagged)
        {
            mirrorButton.setIcon(GuiUtil.loadIcon("FlipB20.gif", this)); //$NON-NLS-1$
            mirrorButton.setToolTipText(Messages
                    .getString("MirrorTT2")); //$NON-NLS-1$
        }
        else
        {
            mirrorButton.setIcon(GuiUtil.loadIcon("FlipA20.gif", this)); //$NON-NLS-1$
            mirrorButton.setToolTipText(Messages.getString("MirrorTT")); //$NON-NLS-1$
        }

        mirrorButton.setSelected(flagged);
    }

    /**
     * Icon, tooltip and selection all follow the flag, which callers take from
     * imageOps.isShowMarks.
     */
    private void setInvertState(boolean flagged)
    {
        if (flagged)
        {
            invertButton.setIcon(GuiUtil.loadIcon("InvertB20.gif", this)); //$NON-NLS-1$
            invertButton.setToolTipText(Messages
                    .getString("ToolInvertTT2")); //$NON-NLS-1$
        }
        else
        {
            invertButton.setIcon(GuiUtil.loadIcon("InvertA20.gif", this)); //$NON-NLS-1$
            invertButton.setToolTipText(Messages
                    .getString("ToolInvertTT")); //$NON-NLS-1$
        }

        invertButton.setSelected(flagged);
    }

    /**
     * Only the tooltip and selection change here. The normal and selected icons were fixed in
     * buildControls.
     */
    private void setToolBackState(boolean flagged)
    {
        viewFromBackButton.setToolTipText(Messages
                .getString(flagged ? "ToolBackTT2" //$NON-NLS-1$
                        : "ToolBackTT")); //$NON-NLS-1$
        viewFromBackButton.setSelected(flagged);
    }

    /**
     * The tooltip always carries a second line with the shared right-click hint, since a popup
     * gesture on this toggle opens the margins menu.
     */
    private void setMarginsState(boolean flagged)
    {
        marginsButton
                .setToolTipText("<html>&nbsp;" //$NON-NLS-1$
                        + TextNode.escape(Messages.getString(flagged ? "ToolMarginsTT2" //$NON-NLS-1$
                                : "ToolMarginsTT"))
                        + "<br>&nbsp;" + SidebarPanel.rightClickTip + "</html>");
        marginsButton.setSelected(flagged);
    }

    // turns on/off viewer highlighting
    private void highlightViewer(boolean flagged)
    {
        // Forwards to the view with both extra flags true. Called only from the hover listener in
        // buildControls.
        view.setHighlighted(flagged, true, true);
    }

    // mirror image clicked
    final void onMirror()
    {
        // Toggles the mirror and then redraws from the read-back flag rather than from the
        // toggle's own selection, so the button matches imageOps even if the change was adjusted.
        try
        {
            imageOps.toggleMirror();
            setMirrorState(imageOps.isLocalFlag());
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("MirrorError"), t); //$NON-NLS-1$
        }
    }

    // rotate image clicked
    final void onRotate(ActionEvent event)
    {
        try
        {
            // Shift held during the click is passed to rotate as its single flag. The icon is then
            // redrawn from the resulting display mode.
            boolean shift = (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
            imageOps.rotate(shift);
            setRotationIcon(imageOps.getDisplayMode());
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("RotateError"), t); //$NON-NLS-1$
        }
    }

    // rendering from the back clicked
    final void onToolBack()
    {
        try
        {
            // Flips the back-view flag and redraws from the read-back value. Failures show the
            // back-view error dialog.
            imageOps.setRotated(!imageOps.isRotated());
            setToolBackState(imageOps.isRotated());
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("ToolBackError"), t); //$NON-NLS-1$
        }
    }

    /**
     * A popup gesture opens the menu and re-syncs the toggle to the actual grid flag, since
     * opening the menu does not change the grid. A plain click flips the grid, and the button then
     * updates through the setColorScheme callback.
     */
    final void onMargins(AWTEvent event, boolean altClick)
    {
        try
        {
            if (altClick)
            {
                showMarginsMenu(event);
                setMarginsState(imageOps.isShowGrid());
            }
            else
            {
                imageOps.setShowGrid(!imageOps.isShowGrid());
            }
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("ToolMarginsError"), t); //$NON-NLS-1$
        }
    }

    /**
     * Shared by every margins menu item. Assigned in the constructor after buildControls.
     */
    ActionListener menuActionListener = null;

    // do the popup
    private void showMarginsMenu(AWTEvent event)
    {
        // Four parallel 12-entry arrays are indexed together: labels, icons, values and
        // availability. A null label becomes a separator. Indices 0 to 2 are grid radios, 4 to 6
        // are option-46 radios, and 8 to 11 are colour actions, whose values come back to
        // menuActionListener as action commands.
        String[] labels = new String[]
        {
                          Messages.getString("ToolMarginsShowOff"), Messages.getString("ToolMarginsShowCurrent"), //$NON-NLS-1$ //$NON-NLS-2$
                          Messages.getString("ToolMarginsShowBoth"), null, Messages.getString("ToolMarginsClipOff"), //$NON-NLS-1$ //$NON-NLS-2$
                          Messages.getString("ToolMarginsClipSpread"), Messages.getString("ToolMarginsClipOn"), //$NON-NLS-1$ //$NON-NLS-2$
                          null, Messages.getString("ToolMarginsColorPrompt"), Messages.getString("ToolMarginsColorPromptDiff"), //$NON-NLS-1$ //$NON-NLS-2$
                          Messages.getString("ToolMarginsColorPromptBoth"), Messages.getString("ToolMarginsColorPromptReset") //$NON-NLS-1$ //$NON-NLS-2$
        };

        Icon[] icons = new Icon[]
        {
                       null, null, null, null, null, null, null, null,
                       DiffModePanel.pairSwatchIcon(imageOps.getMarginColor(), null),
                       DiffModePanel.pairSwatchIcon(imageOps.getMarkColor(), null),
                       DiffModePanel.pairSwatchIcon(imageOps.getMarginColor(), imageOps.getMarkColor()),
                       GuiUtil.loadIcon("Undo20.gif", this), //$NON-NLS-1$
        };

        int[] values = new int[]
        { 0, 1, 2, -1, 4, 5, 6, -1, 8, 9, 10, 11 };

        // Indices 0 to 3 use localMode and 4 to 7 use serverMode, so those entries are dropped
        // when their flag is false. The colour entries at 8 to 11 are always listed.
        boolean localMode = !imageOps.isServerMode();
        boolean serverMode = !imageOps.isServerMode();

        boolean[] availability = new boolean[]
        { localMode, localMode, localMode, localMode, serverMode, serverMode, serverMode, serverMode, true, true, true, true };

        try
        {
            // The look-and-feel switch wraps building and showing the popup. The finally block
            // restores it even if building throws.
            imageOps.setLookAndFeel();

            JPopupMenu popup = new JPopupMenu();
            JMenuItem item;

            // get state
            int showState = options.getInt(46, 1);
            // The grid radio index is 0 when the grid is hidden, and otherwise the grid size plus
            // 1. Example: grid shown with size 0 gives 1, which selects the second entry.
            int gridState = imageOps.isShowGrid() ? imageOps.getGridSize() + 1 : 0;

            for (int index = 0; index < labels.length; index++)
            {
                if (!availability[index])
                {
                    continue;
                }
                if (labels[index] != null)
                {
                    if (index < 4)
                    {
                        item = popup.add(new JRadioButtonMenuItem(labels[index], index == gridState));
                    }
                    else if (index < 8)
                    {
                        // The stored option-46 value, default 1, is offset by 4. The default
                        // therefore selects index 5.
                        item = popup.add(new JRadioButtonMenuItem(labels[index], index == showState+4));
                    }
                    else
                    {
                        item = popup.add(new JMenuItem(labels[index]));
                    }
                    item.setActionCommand(String.valueOf(values[index]));
                    item.addActionListener(menuActionListener);
                    item.setIcon(icons[index]);
                }
                else
                {
                    popup.addSeparator();
                }
            }

            // The popup is anchored at the top right corner of the toggle that raised the event.
            JToggleButton container = (JToggleButton) event.getSource();
            popup.show(container, container.getWidth(), 0);
        }
        finally
        {
            imageOps.restoreLookAndFeel();
        }
    }

    // invert image clicked
    final void onInvert()
    {
        try
        {
            // Toggles inversion and redraws from isShowMarks, the same flag the setAutoScale
            // callback uses.
            imageOps.toggleInvert();
            setInvertState(imageOps.isShowMarks());
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("ToolInvertError"), t); //$NON-NLS-1$
        }
    }

    // previous view clicked
    final void onViewPrev(ActionEvent event)
    {
        try
        {
            // Shift jumps to the oldest history entry, and a plain click steps back one.
            // Enablement comes from updateNavButtons.
            boolean alt = ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
            if (alt)
            {
                view.goToFirst();
            }
            else
            {
                view.goBack();
            }
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("ViewPrevError"), t); //$NON-NLS-1$
        }
    }

    // next view clicked
    final void onViewNext(ActionEvent event)
    {
        try
        {
            // Shift jumps to the newest history entry, and a plain click steps forward one.
            boolean alt = ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
            if (alt)
            {
                view.goToLast();
            }
            else
            {
                view.goForward();
            }
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("ViewNextError"), t); //$NON-NLS-1$
        }
    }

    // overprint image clicked
    final void onOverprint(boolean pickColor)
    {
        try
        {
            // Picking a colour redraws the overprint state directly from the new background
            // colour. Toggling leaves the redraw to imageOps' setColor callback.
            if (pickColor)
            {
                imageOps.pickOverprintColor();
                setOverprintState(imageOps.getBackgroundColor());
            }
            else
            {
                imageOps.toggleBackgroundColor();
            }
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("OverprintColorError"), t); //$NON-NLS-1$
        }
    }

    // seamless clicked
    final void onSeam(boolean pickColor)
    {
        try
        {
            // Picking a colour redraws the whole seam state from imageOps. Toggling seamless
            // relies on the setOverlay callback to redraw.
            if (pickColor)
            {
                imageOps.pickSeamColor();
                setSeamState(imageOps.seamless, imageOps.seamOverlap, imageOps.seamVertical, imageOps.getSeamColorValue());
            }
            else
            {
                imageOps.toggleSeamless();
            }
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamError"), t); //$NON-NLS-1$
        }
    }

    // seam lines clicked
    final void onSeamLines()
    {
        try
        {
            // The lines toggle is enabled only while seams are active. Its selection is redrawn by
            // setSeamState when imageOps reports back.
            imageOps.toggleSeamVertical();
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamLinesError"), t); //$NON-NLS-1$
        }
    }

    // seam overlap clicked
    final void onSeamOverlap()
    {
        try
        {
            // Any failure shows the general seam error text.
            imageOps.toggleSeamOverlap();
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamError"), t); //$NON-NLS-1$
        }
    }

    // seam color clicked
    final void onSeamColor()
    {
        try
        {
            // Unlike onSeam, this path does not redraw the state itself and depends on the
            // imageOps callback.
            imageOps.pickSeamColor();
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamColorError"), t); //$NON-NLS-1$
        }
    }
    
    final void onSeamSet()
    {
        // The button has two roles. With a selection, it stores that selection as the seam area.
        // Without one, it copies the stored seam rect into the view selection, or, if no seam rect
        // exists, the page bounds for the current diff mode value.
        boolean sourceAreaValid = view.hasSelection();

        try
        {
            if (sourceAreaValid)
                imageOps.setSeamArea(view.getSelection(false));
            else
                view.setSelection(imageOps.getSeamRect() != null ? imageOps.getSeamRect() : imageOps.getPageBoundsFor(imageOps.getDiffModeValue()));
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamError"), t); //$NON-NLS-1$
        }
    }

    final void onSeamReset()
    {
        try
        {
            // A null area clears the seam rect. updateSeamButtons then disables reset once the
            // change is reported.
            imageOps.setSeamArea((Bounds)null);
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("SeamError"), t); //$NON-NLS-1$
        }
    }

    // menu click
    final void onBackgroundColor(AWTEvent event)
    {
        // The press has already flipped the toggle's selection, so it is reset to the real
        // colour-matching flag before the background menu opens at the button's right edge.
        JToggleButton container = (JToggleButton) event.getSource();
        container.setSelected(imageOps.isColorMatched());
        view.showBackgroundMenu(container, new Point(container.getWidth(), 0));
    }

    // background color clicked
    public final void onBackground()
    {
        try
        {
            // Flips colour matching while passing the current primary and secondary colours back
            // unchanged. The buttons update through the setHighlight callback.
            imageOps.setRulerColors(!imageOps.isColorMatched(), imageOps
                    .getPrimaryColor(), imageOps.getSecondaryColor());
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("BackgroundError") + " ", t); //$NON-NLS-1$  //$NON-NLS-2$
        }
    }

    // background mode clicked
    public final void onBackgroundMode(int mode)
    {
        try
        {
            // Modes 0 to 3 come from the image, window, both and reset buttons in the background
            // sub-panel.
            view.setBackgroundMode(mode);
        }
        catch (Throwable t)
        {
            GuiUtil.showError(this, Messages
                    .getString("BackgroundError") + " ", t); //$NON-NLS-1$  //$NON-NLS-2$
        }
    }

    static int counter = 0;
    int reserved1, reserved2, reserved3, reserved4;
}
