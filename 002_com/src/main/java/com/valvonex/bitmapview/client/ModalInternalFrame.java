package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameEvent;

/**
 * An internal frame shown in the modal layer of a desktop pane, optionally
 * backed by a transparent glass panel.
 */
public class ModalInternalFrame extends JInternalFrame {
    JPanel glassPanel;
    private final JDesktopPane desktop;

    public ModalInternalFrame(boolean useGlassPane, JDesktopPane panel, String title, Icon icon, boolean resizable, boolean closable) {
        // Always resizable and closable, never maximizable or iconifiable.
        super(title, true, true, false, false);
        setFrameIcon(icon);
        this.desktop = panel;
        if (useGlassPane) {
            glassPanel = new JPanel();
            // Non-opaque so the desktop stays visible through the panel.
            glassPanel.setOpaque(false);
            FrameDragListener dl = new FrameDragListener(this);
            glassPanel.addMouseListener(dl);
            glassPanel.addMouseMotionListener(dl);
            this.addInternalFrameListener(new ModalFrameListener(this, panel, dl));
            glassPanel.add(this);
            // Sized to the desktop only here; ModalResizeListener keeps it in step after that.
            Dimension dim = panel.getSize();
            glassPanel.setSize(dim);
        } else {
            // Without a glass panel only the frame is placed in the modal layer.
            this.addInternalFrameListener(new SimpleModalFrameListener(this, panel));
        }
    }

    /**
     * Centers this frame over an existing {@code Component}.
     *
     * @param component existing component to center over
     */
    public final void centerOver(Component component) {
        // A null component leaves the frame where it is.
        if(component == null) {
            return;
        }
        // getLocationOnScreen throws IllegalComponentStateException when the component or the
        // desktop is not showing; the frame then stays put.
        try {
            Point over = component.getLocationOnScreen();
            Point desktopPoint = desktop.getLocationOnScreen();
            Dimension d = component.getSize();
            // Desktop-relative centre: component at screen (300,200) sized 400x300, desktop at
            // (100,50), frame 200x100 gives (300,250) before clamping.
            Point topLeft = new Point(
                    over.x - desktopPoint.x + (d.width - getSize().width) / 2,
                    over.y - desktopPoint.y + (d.height - getSize().height) / 2);
            keepWithinDesktop(topLeft);
        } catch(IllegalComponentStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops this frame at the left of an existing {@code Component}.
     *
     * @param component existing component to align with
     */
    public final void alignLeftOf(Component component) {
        try {
            Point over = component.getLocationOnScreen();
            Point desktopPoint = desktop.getLocationOnScreen();
            Dimension d = component.getSize();
            // The frame's right edge meets the component's left edge, centred vertically; clamping
            // may still push it over the component.
            Point topRight = new Point(
                    over.x - desktopPoint.x - getSize().width,
                    over.y - desktopPoint.y + (d.height - getSize().height) / 2);
            keepWithinDesktop(topRight);
        } catch(IllegalComponentStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies location altering only to get the dialog wholly displayed to the user
     * if it happens to be out of bounds.
     *
     * @param point	requested location, or null for the current location
     */
    public final void keepWithinDesktop(Point point) {
        // The given Point is changed in place before it is applied.
        if(point == null) {
            point = getLocation();
        }
        if(point.x < 0) {
            point.x = 0;
        }
        // The right and bottom checks run last, so a frame larger than the desktop ends with its
        // left or top edge off the desktop: 900 wide in an 800 desktop gives x = -100.
        if(point.x + getSize().width > desktop.getSize().width) {
            point.x = desktop.getSize().width - getSize().width;
        }
        if(point.y < 0) {
            point.y = 0;
        }
        if(point.y + getSize().height > desktop.getSize().height) {
            point.y = desktop.getSize().height - getSize().height;
        }
        setLocation(point);
    }

    /**
     * Hides and disposes this frame.
     *
     * @param ie the closing event
     */
    public void closeFrame(InternalFrameEvent ie) {
        this.setVisible(false);
        this.dispose();
    }

}
