/*
 * Shows a review status as a bold label with an icon, plus an underlined details link that asks
 * the controller to show labels. refresh picks the text and icon from the state code first and
 * from the flag second. paint lays a reddish gradient behind the children for the two rejected
 * codes. The constructor builds the components before the first refresh, because refresh writes to
 * them; update replaces all three inputs together, then refreshes and repaints.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ImageLoader;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public final class ReviewStatusPanel extends JPanel {
    private final Color borderColor = new Color(230, 160, 160);
    private final Color gradientEndColor = PPMetalTheme.getSurfaceGray();
    /**
     * This starting code matches none of the codes tested in refresh, so with the null flag the
     * panel starts in the pending state.
     */
    private String state = "00001_0000000002";
    private String pendingText = Messages.getString("AppStatePending");
    private String flag = null;
    private String stoppedText = null;
    private final ViewerController controller;
    private JLabel statusLabel;
    private JLabel detailsLabel;
    private JLabel spacerLabel;
    private JPanel trailingPanel;
    private JPanel contentPanel;

    public ReviewStatusPanel(ViewerController controller) {
        this.controller = controller;
        buildUi();
        refresh();
    }

    public final void update(String state, String flag, String stoppedText) {
        this.state = state;
        this.flag = flag;
        this.stoppedText = stoppedText;
        refresh();
        repaint();
    }

    private void refresh() {
        detailsLabel.setText("<html><u>" + Messages.getString("AppDetails") + "</u></html>");
        // State codes take priority: the flag and stoppedText are consulted only when the state
        // matches none of the six codes.
        if (state.equals("00001_0000000001") || state.equals("00001_0000000004")) {
            statusLabel.setText(Messages.getString("AppStateRejected"));
            statusLabel.setIcon(ImageLoader.loadIcon("rejected.png", this));
        } else if (state.equals("00001_0000000003") || state.equals("00001_0000000005")) {
            statusLabel.setText(Messages.getString("AppStateApp"));
            statusLabel.setIcon(ImageLoader.loadIcon("approved.png", this));
        } else if (state.equals("00001_0000000006") || state.equals("00001_0000000007")) {
            statusLabel.setText(Messages.getString("AppStateAppWithComment"));
            statusLabel.setIcon(ImageLoader.loadIcon("approved_comment.png", this));
        } else if ("0".equals(flag)) {
            statusLabel.setText(stoppedText);
            statusLabel.setIcon(ImageLoader.loadIcon("stopped.png", this));
        } else {
            statusLabel.setText(pendingText);
            statusLabel.setIcon(ImageLoader.loadIcon("pending.png", this));
        }
        // Validating lets the layout resize after the text or icon changes width.
        validate();
    }

    public final void paint(Graphics g) {
        if (state.equals("00001_0000000001") || state.equals("00001_0000000004")) {
            Rectangle bounds = getBounds();
            Graphics2D g2d = (Graphics2D) g;
            Paint originalPaint = g2d.getPaint();
            // The gradient is cyclic: with a height of 40 it runs from the pink colour at the top
            // to gray at 20 and back to pink at 40.
            GradientPaint gradient = new GradientPaint(0.0F, 0.0F, borderColor,
                    0.0F, bounds.height / 2, gradientEndColor, true);
            g2d.setPaint(gradient);
            g2d.fillRect(0, 0, bounds.width, bounds.height);
            g2d.setPaint(originalPaint);
        }
        // Called after the background is filled so that the child panels, which are transparent,
        // draw on top of the gradient.
        super.paint(g);
    }

    private void buildUi() {
        contentPanel = new JPanel();
        detailsLabel = new JLabel();
        spacerLabel = new JLabel();
        statusLabel = new JLabel();
        trailingPanel = new JPanel();

        setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 30));
        // Kept transparent so the gradient from paint shows through instead of being covered by a
        // default background.
        setOpaque(false);
        setLayout(new BorderLayout());

        contentPanel.setOpaque(false);
        contentPanel.setLayout(new BorderLayout());

        detailsLabel.setFont(detailsLabel.getFont().deriveFont(10.0F));
        // This placeholder, and the icon and text set on statusLabel below, are overwritten by the
        // first refresh.
        detailsLabel.setText("<html><u>Read More...</u><html>");
        detailsLabel.setBorder(BorderFactory.createEmptyBorder(-2, 33, 3, 0));
        detailsLabel.addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent e) {
                ReviewStatusPanel.this.showDetails();
            }
        });
        // "Last", "First", "Before" and "After" are the BorderLayout page-end, page-start,
        // line-start and line-end positions.
        contentPanel.add(detailsLabel, "Last");

        spacerLabel.setText(" ");
        spacerLabel.setPreferredSize(new Dimension(3, 12));
        contentPanel.add(spacerLabel, "First");

        statusLabel.setFont(statusLabel.getFont().deriveFont(
                statusLabel.getFont().getStyle() | Font.BOLD,
                statusLabel.getFont().getSize() + 1));
        statusLabel.setIcon(new ImageIcon(getClass().getResource(
                "/com/valvonex/bitmapview/client/images/rejected.png")));
        statusLabel.setText("Rejected");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        statusLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        contentPanel.add(statusLabel, "Center");

        add(contentPanel, "Before");

        trailingPanel.setOpaque(false);
        trailingPanel.setLayout(null);
        add(trailingPanel, "After");
    }

    private void showDetails() {
        // Passes true to ask the controller to show labels.
        controller.showLabels(true);
    }
}
