/*
 * An abstract toolbar panel for a page view. It builds the buttons for toolbar visibility, reader
 * spread, print, help, close, distortion and the page list, plus a page combo and a PageNavigator
 * over the controller's page Vector. Their actions go to the controller or to abstract methods
 * that subclasses implement. The static flags printEnabled, helpEnabled and readerSpreadEnabled
 * are read only in the constructor, so they must be set before a panel is built. Toggling
 * distortion sets the page's rotation and scale flags, reselects the page through the controller,
 * and rebuilds the distortion tooltip from the page's values.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings("serial")
public abstract class HeaderPanel extends JPanel {

    static boolean printEnabled = false;
    /**
     * onPageSelected tests this entry by identity, so only this exact String instance is
     * recognised as the clear entry.
     */
    static String clearEntryLabel = "... " + Messages.getString("FileClearList") + " ...";
    static boolean helpEnabled = false;
    static boolean readerSpreadEnabled = false;

    protected ImageViewController controller;
    protected ChannelModel host;
    protected Frame ownerFrame;

    protected boolean spreadMode;
    protected boolean pagingEnabled = true;
    protected boolean toolbarEnabled = false;
    /**
     * The same Vector object as controller.pages; a JComboBox built from a Vector keeps that
     * Vector as its model storage, so adding or removing the clear entry changes the controller's
     * list too.
     */
    protected Vector pages;
    /**
     * The page this panel acts on; onPageSelected replaces it when the user picks a different
     * combo entry.
     */
    protected Page page;

    protected JButton printButton = new JButton();
    protected JButton helpButton = new JButton();
    protected JButton closeButton = new JButton();
    protected JToggleButton distortionButton = new JToggleButton();
    protected JToggleButton toolbarButton = new JToggleButton();
    protected PageNavigator navigator;
    protected JComboBox pageCombo;
    protected JTextField pageField;
    protected JToggleButton readerSpreadButton = new JToggleButton();
    protected JPanel pagelistPanel = new JPanel();
    protected JToggleButton pagelistButton = new JToggleButton();

    protected ActionListener iconSizeListener = null;
    /**
     * Shared by the distortion choice menu and the page-list size menu; each opening replaces the
     * previous menu.
     */
    private JPopupMenu popupMenu;

    public ModeControl modeControl = null;
    public DiffToolsPanel overlayOptions = null;

    public HeaderPanel(ImageViewController p_controller, ChannelModel p_host, Frame p_ownerFrame, boolean p_spreadMode, boolean p_paging, boolean p_pagingEnabled, boolean p_toolbarEnabled) {
        controller = p_controller;
        host = p_host;
        ownerFrame = p_ownerFrame;
        spreadMode = p_spreadMode;

        pages = p_controller.pages;
        page = p_controller.currentPage;
        pagingEnabled = p_pagingEnabled;
        toolbarEnabled = p_toolbarEnabled;

if (DebugLog.debugEnabled) DebugLog.log("Header panel init 1");

        this.pageCombo = new JComboBox(pages);
        // Sizes the combo from a short prototype string rather than from the longest page name.
        this.pageCombo.setPrototypeDisplayValue(new String("hello"));
        this.pageCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPageSelected();
            }
        });

        this.pageField = new JTextField();
        this.pageField.setEditable(false);
        // Requires at least one element in pages; Vector.get(0) throws on an empty Vector.
        if (this.pages.get(0) != null) {
            this.pageField.setText(((Page) this.pages.get(0)).getName());
        }

if (DebugLog.debugEnabled) DebugLog.log("Header panel init 2");

        this.navigator = new PageNavigator(pageCombo, p_paging, pagingEnabled);

if (DebugLog.debugEnabled) DebugLog.log("Header panel init 3");

        SidebarPanel.styleButton(toolbarButton, this, "showtoptoolbar20.png", null, null, null, new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Flips settings key 49, taking defaultToolbarVisible as the current value when
                // the key is unset.
                controller.settings.setBoolean(49, !controller.settings.getBoolean(49, controller.settings.defaultToolbarVisible));
            }
        }, null, null);

        if (HeaderPanel.readerSpreadEnabled) {
            SidebarPanel.styleButton(readerSpreadButton, this, "ReaderSpread20.png", null, "ReaderSpreadTT", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onReaderSpreadToggle();
                }
            }, null, null);
        }

        // Print function
        if (HeaderPanel.printEnabled) {
            SidebarPanel.styleButton(printButton, this, "Print20.gif", "Print20Disabled.gif", "PrintTT", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    printCurrent();
                }
            }, null, null);
            // Starts disabled; nothing in this class enables it again.
            this.printButton.setEnabled(false);
        }

        // Help function
        if (HeaderPanel.helpEnabled) {
            SidebarPanel.styleButton(helpButton, this, "Help20.gif", null, "FileHelpTT", null, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showHelp(e);
                }
            }, null, null);
        }

        // Close function
        SidebarPanel.styleButton(closeButton, this, "close20.gif", null, "FileCloseTT", null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCloseClicked();
            }
        }, null, null);

        SidebarPanel.styleButton(distortionButton, this, "DistortionOff20.png", null, null, null, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onDistortionToggle(e);
            }
        }, null, null);
        // Shown while the toggle is selected, so the button shows whether distortion is on.
        distortionButton.setSelectedIcon(UiUtils.getIcon("DistortionOn20.png", this));

        SidebarPanel.styleButton(pagelistButton, this, "Pagelist20.png", null, "PagelistTT", null, null, null, new MouseHandler() {
            @Override public void clicked(final MouseEvent e) { onPagelistButton(e); }
            @Override public void popupRequested(final MouseEvent e) { showPagelistMenu(e); }
        });

        // The action command is the menu index 0, 1 or 2 set in showPagelistMenu, stored as
        // settings key 34.
        this.iconSizeListener = new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JMenuItem mi = (JMenuItem)e.getSource();
                String cmd = mi.getActionCommand();
                int size = (new Integer(cmd)).intValue();

                try { 
                    controller.settings.setInt(34, size); 
                } 
                catch (Throwable t) { 
                    UiUtils.showError(HeaderPanel.this, Messages.getString("PagelistDisplayError"), t); 
                }
            }
        };

        this.pagelistPanel.setAlignmentX(RIGHT_ALIGNMENT);
        this.pagelistPanel.setBorder(new EmptyBorder(0, 6, 0, 0));
        this.pagelistPanel.setLayout(new BoxLayout(this.pagelistPanel, BoxLayout.X_AXIS));
        this.pagelistPanel.add(pagelistButton);

if (DebugLog.debugEnabled) DebugLog.log("Header panel init done");
    }

    public abstract void setSpread(Boolean p_spread);
    public abstract void reloadPages();
    public abstract void openFiles(File[] p_files, Boolean p_addNewEntries);    
    public abstract void clearPages();
    public abstract void closeView();
    protected abstract void refreshView();

    // Print function
    final void printCurrent() {
        // The look-and-feel and wait cursor are restored in the inner finally, before the dialog
        // is shown. A failure while building it is caught by the outer handler and reported.
        try {
            controller.setWaitCursor(true);
            controller.setLookAndFeel();
            final PrintSetupDialog dlg;
            try {
                dlg = new PrintSetupDialog(controller.getFrame(), controller, host);
                dlg.setListener(new PageSetupListener() {
                    public final void finished(final boolean p_success) {
                        if (!p_success) {
                            UiUtils.showError(host, Messages.getString("PrintError"), null);
                        }
                    }
                });
                dlg.addInternalFrameListener(new InternalFrameAdapter() {

                    @Override
                    public final void internalFrameClosed(final InternalFrameEvent e) {
                    }
                });
                dlg.setSize(dlg.getPreferredSize());
                dlg.positionOn(controller.getFrame());
            } finally {
                controller.restoreLookAndFeel();
                controller.setWaitCursor(false);
            }
            dlg.setVisible(true);

            // Hides and re-shows the dialog once the events already queued have been handled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dlg.setVisible(false);
                    dlg.setVisible(true);
                }
            });

        } catch (Throwable ex) {
            UiUtils.showError(this, Messages.getString("PrintError"), ex);
        }
    }

    // Help function
    final void showHelp(ActionEvent e) {
        // The help button drives controller.setGrid: a plain click passes true and a Ctrl-click
        // passes false.
        if (controller != null) {
            try {
                controller.setGrid(
                        (e.getModifiers() & ActionEvent.CTRL_MASK) == 0);
            } catch (Throwable t) {
                UiUtils.showError(this, Messages.getString("HelpError"), t);
            }
        }
    }

    /**
     * The flags are set on the page before selectPage reloads it, so the reload sees them; the
     * tooltip is rebuilt only if selectPage succeeds.
     */
    private void applyDistortion(boolean p_useDistortion, boolean p_useScale) {
        this.page.setDistortionEnabled(p_useDistortion);
        this.page.setScaleEnabled(p_useScale);
        try {
            this.controller.selectPage(this.page, true);
            updateTooltips();
        } catch (Throwable t) {
            UiUtils.showError(this, Messages.getString("FileDistError"), t);
        }
    }

    /**
     * If only one of rotation and scale is available, it is applied straight away. If the button
     * was just deselected, both are passed as false. For example, a selected button on a page with
     * rotation but no scale gives applyDistortion(true, false).
     */
    final void onDistortionToggle(ActionEvent e) {
        final boolean dst = this.distortionButton.isSelected();
        boolean dstRotate = dst && this.page.hasDistortion();
        boolean dstScale = dst && this.page.hasScale();

        if (dstRotate && dstScale) {
            // if both are available ask the user which one to apply:
            distortionButton.setSelected(false);
            ActionListener l = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JMenuItem mi = (JMenuItem)e.getSource();
                    String cmd = mi.getActionCommand();
                    boolean useScale = false, useRotate = false;
                    // Commands come from i+1 in the loop below: 1 applies rotation only, 2 applies
                    // scale only, 3 applies both.
                    switch((new Integer(cmd)).intValue()) {
                        case 1:
                            useRotate = true;
                            break;
                        case 2:
                            useScale = true;
                            break;
                        case 3:
                            useRotate = true;
                            useScale = true;
                            break;
                    }
                    applyDistortion(useRotate, useScale);
                    // sync the toggle button with what the page actually uses
                    distortionButton.setSelected(page.isDistortionEnabled() || page.isScaleEnabled());
                }
            };
            try {
                controller.setLookAndFeel();
                final String[] items = {Messages.getString("FileDistChoiceDistOnly"), Messages.getString("FileDistChoiceScaleOnly"), Messages.getString("FileDistChoiceBoth")};
                this.popupMenu = new JPopupMenu();
                JMenuItem mi;
                for (int i=0; i<items.length; ++i) {
                    mi = new JMenuItem(items[i]);
                    mi = popupMenu.add(mi);
                    mi.setActionCommand("" + (i+1));
                    mi.addActionListener(l);
                }
                JToggleButton src = (JToggleButton) e.getSource();
                // Opens the menu at the right edge of the button.
                popupMenu.show(src, src.getWidth(), 0);

            } finally {
                controller.restoreLookAndFeel();
            }
        } else {
            applyDistortion(dstRotate, dstScale);
        }
    }

    // Close function
    final void onCloseClicked() {
        this.closeView();
    }

    // Creates an entry in pageCombo for clearing the view
    public final void refreshPageList() {
        // Removing before adding keeps a single clear entry and moves it to the end of the list.
        if (this.pagingEnabled) {
            this.pageCombo.removeItem(clearEntryLabel);
            this.pageCombo.addItem(clearEntryLabel);
        } else {
            this.pageCombo.addItem(clearEntryLabel);
            this.pageCombo.removeItem(clearEntryLabel);
        }
    }

    protected final void onPageSelected() {
        Object selectedItem = this.pageCombo.getSelectedItem();
        // An identity check: a page whose name happens to equal the label is not mistaken for the
        // clear entry.
        if (selectedItem == clearEntryLabel) {
            int reply = UiUtils.showWarn(this, Messages.getString("FileClearPrompt"), Messages.getString("FileClearTitle"), JOptionPane.YES_NO_OPTION);
            if (reply == JOptionPane.YES_OPTION) {
                this.clearPages();
            } else {
                // Reselecting the old page fires the combo's action again, but that call finds the
                // same page and does nothing.
                this.pageCombo.setSelectedItem(this.page);
            }
        } else if (this.page != (Page) selectedItem) {
            this.page = (Page) this.pageCombo.getSelectedItem();
            // refreshView is deferred until the combo has finished handling its event.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshView();
                }
            });
        }
    }

    final void onReaderSpreadToggle() {
        // Toggles the reader spread mode
        try {
            // Selected maps to print mode 1, deselected to 0.
            controller.setPrintMode(readerSpreadButton.isSelected() ? 1 : 0);
        } catch (Throwable ex) {
            UiUtils.showError(this, Messages.getString("ReaderSpreadError"), ex);
        }
    }

    
    protected void onPagelistButton(EventObject p_event) {
        controller.showTags(pagelistButton.isSelected());
    }
    
    private void showPagelistMenu(final MouseEvent p_event) {
        try {
            controller.setLookAndFeel();
            final String[] items = {Messages.getString("PagelistIconSizeSmall"), Messages.getString("PagelistIconSizeMedium"), Messages.getString("PagelistIconSizeLarge")};

            this.popupMenu = new JPopupMenu();
            // Defaults to 1 when unset, so the middle radio item starts checked.
            final int iconSize = controller.settings.getInt(34, 1);
            JMenuItem mi;
            for (int i = 0; i < items.length; ++i) {
                // A null label would become a separator instead of a size item.
                if (items[i] != null) {
                    mi = new JRadioButtonMenuItem(items[i], (i==iconSize));
                    mi = popupMenu.add(mi);
                    mi.setActionCommand("" + i);
                    mi.addActionListener(this.iconSizeListener);
                } else {
                    popupMenu.addSeparator();
                }
            }
            JToggleButton src = (JToggleButton) p_event.getSource();
            popupMenu.show(src, src.getWidth(), 0);

        } finally {
            controller.restoreLookAndFeel();
        }
        // Runs after the popup as well, so a right-click also applies the current toggle state.
        controller.showTags(pagelistButton.isSelected());
    }

    // Delegated methods
    public final void goFirst() {        
        // Each navigation method does nothing while navigator is null.
        if(this.navigator != null) {this.navigator.goFirst();}
    }
    
    public final void goPrevious() {
        if(this.navigator != null) {this.navigator.goPrevious();}
    }
    
    public final void goNext() {
        if(this.navigator != null) {this.navigator.goNext();}
    }
    
    public final void goLast() {
        if(this.navigator != null) {this.navigator.goLast();}
    }
    
    /**
     * Values are the page's factors multiplied by 100 and formatted to two places, y first and x
     * second. For a rotation of (0.98, 1.02), dl1 comes from 102 and dl2 from 98. If the page has
     * no rotation, both stay "100".
     */
    protected final void updateTooltips() {
        String dl1, dl2;
        Point2D.Double tl, tr;

        String rsign = " / ";
        // rotation values
        dl1 = dl2 = "100";
        tl = this.page.getRotation();
        tr = this.page.getSecondRotation();
        if (tl != null) {
            dl1 = MeasureUnits.formatSigned(100 * tl.y,2);
            dl2 = MeasureUnits.formatSigned(100 * tl.x,2);
        }
        // A different second value is appended after " / ". A double-sided page with a first value
        // but no second gets " / 100" appended instead.
        if (tr != null && !tr.equals(tl)) {
            dl1 += rsign + MeasureUnits.formatSigned(100 * tr.y,2);
            dl2 += rsign + MeasureUnits.formatSigned(100 * tr.x,2);
        } else if (this.page.isDoubleSided() && tr == null && tl != null) {
            dl1 += rsign + "100";
            dl2 += rsign + "100";
        }

        // scale values
        String sl1, sl2;
        sl1 = sl2 = "100";
        Point2D.Double sl = this.page.getScale();
        Point2D.Double sr = this.page.getSecondScale();

        if (sl != null) {
            sl1 = MeasureUnits.formatSigned(100 * sl.y,2);
            sl2 = MeasureUnits.formatSigned(100 * sl.x,2);
        }
        // Uses the same rules as the rotation values: a differing second scale is appended, or " /
        // 100" for a double-sided page without one.
        if (sr != null && !sr.equals(sl)) {
            sl1 += " / " + MeasureUnits.formatSigned(100 * sr.y,2);
            sl2 += " / " + MeasureUnits.formatSigned(100 * sr.x,2);
        } else if (this.page.isDoubleSided() && sr == null && sl != null) {
            sl1 += " / 100";
            sl2 += " / 100";
        }

        String tip = "<html>&nbsp;";
        if (this.page.hasDistortion()) {
            if (this.page.isDistortionEnabled()) {
                // Newlines in the message become HTML line breaks padded with non-breaking spaces,
                // so each line keeps its indent inside the tooltip.
                tip += Messages.format("FileDistOnTT", new Object[] { dl1, dl2 }).replaceAll("\n", "&nbsp;<br>&nbsp;");
            } else {
                tip += Messages.format("FileDistOffTT", new Object[] { dl1, dl2 }).replaceAll("\n", "&nbsp;<br>&nbsp;");
            }
        }
        // Separates the rotation and scale sections only when both are present.
        if (this.page.hasDistortion() && this.page.hasScale()) {
            tip += "<br>";
        }
        if (this.page.hasScale()) {
            if (this.page.isScaleEnabled()) {
                tip += Messages.format("FileDistScaleOnTT", new Object[] { sl1, sl2 }).replaceAll("\n", "&nbsp;<br>&nbsp;");
            } else {
                tip += Messages.format("FileDistScaleOffTT", new Object[] { sl1, sl2 }).replaceAll("\n", "&nbsp;<br>&nbsp;");
            }
        }
        tip += "</html>";
        this.distortionButton.setToolTipText(tip);
    }
}
