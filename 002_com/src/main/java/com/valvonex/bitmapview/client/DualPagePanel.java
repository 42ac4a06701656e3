/*
 * Lays out up to two page thumbnails side by side, each in its own slot, and lets one page
 * selection be pushed to both. The constructor builds the two slots and fills each one whose
 * source is non-null. It then fixes both slots to the same size so the pair stays aligned even
 * when one slot is empty.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public final class DualPagePanel extends JPanel {

    PageThumbnail leftPage = null;
    PageThumbnail rightPage = null;
    private JPanel leftPanel;
    private JPanel rightPanel;

    public DualPagePanel(ImageSource leftSource, ImageSource rightSource, IconCache loader, AnnotationSource annotations) {
        this.leftPanel = new JPanel();
        this.rightPanel = new JPanel();
        // Axis 0 is BoxLayout.X_AXIS, so the slots sit horizontally.
        this.setLayout(new BoxLayout(this, 0));
        this.leftPanel.setLayout(new BorderLayout());
        this.leftPanel.setMinimumSize(new Dimension(100, 50));
        this.add(this.leftPanel);
        this.rightPanel.setLayout(new BorderLayout());
        this.rightPanel.setMinimumSize(new Dimension(100, 50));
        this.add(this.rightPanel);
        int height;
        int width;
        if (leftSource != null) {
            this.leftPage = new PageThumbnail(leftSource, loader, annotations);
            this.leftPanel.add(this.leftPage, "Center");
        }

        if (rightSource != null) {
            this.rightPage = new PageThumbnail(rightSource, loader, annotations);
            this.rightPanel.add(this.rightPage, "Center");
        }

        // Both slots share one width: the wider preferred width, but at least the loader width
        // plus 2; e.g. widths 80 and 120 with loader width 150 give 152.
        width = Math.max(Math.max(this.leftPanel.getPreferredSize().width, this.rightPanel.getPreferredSize().width), loader.width + 2);
        height = Math.max(this.leftPanel.getPreferredSize().height, this.rightPanel.getPreferredSize().height);
        this.leftPanel.setPreferredSize(new Dimension(width, height));
        // Pinning minimum and maximum to the preferred size keeps BoxLayout from stretching or
        // shrinking a slot.
        this.leftPanel.setMinimumSize(this.leftPanel.getPreferredSize());
        this.leftPanel.setMaximumSize(this.leftPanel.getPreferredSize());
        this.rightPanel.setPreferredSize(new Dimension(width, height));
        this.rightPanel.setMinimumSize(this.rightPanel.getPreferredSize());
        this.rightPanel.setMaximumSize(this.rightPanel.getPreferredSize());
        // Adds 10 pixels to each dimension around the two slots; e.g. width 152 and height 200
        // give 314 by 210.
        this.setPreferredSize(new Dimension(2 * width + 10, height + 10));
    }

    /**
     * Passes the source to each present thumbnail and returns true if at least one changed its
     * page; |= makes sure both thumbnails are always asked.
     */
    final boolean updatePages(ImageSource source) {
        boolean changed = false;
        if (this.leftPage != null) {
            changed |= this.leftPage.selectPage(source);
        }

        if (this.rightPage != null) {
            changed |= this.rightPage.selectPage(source);
        }

        return changed;
    }

    private void initPanels() {
        this.leftPanel = new JPanel();
        this.rightPanel = new JPanel();
        this.setLayout(new BoxLayout(this, 0));
        this.leftPanel.setLayout(new BorderLayout());
        this.leftPanel.setMinimumSize(new Dimension(100, 50));
        this.add(this.leftPanel);
        this.rightPanel.setLayout(new BorderLayout());
        this.rightPanel.setMinimumSize(new Dimension(100, 50));
        this.add(this.rightPanel);
    }
}
