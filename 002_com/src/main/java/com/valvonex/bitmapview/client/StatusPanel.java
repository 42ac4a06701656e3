/*
 * Shows a state as a bold label with an icon and a small underlined details link below it, and
 * paints a reddish gradient behind the panel for two of the state strings. update stores a state
 * string, a code and a detail text, and refreshState then chooses the label's text and icon from
 * them. Clicking the link asks the shared controller to show details.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class StatusPanel extends JPanel {

    /**
     * buildLayout must run before refreshState, because refreshState uses the labels it creates;
     * refreshState then replaces the placeholder text and icon.
     */
    public StatusPanel(AnnotationSource controller) {
        super();
        this.controller = controller;
        buildLayout();
        refreshState();
    }

    /**
     * The second argument is only compared with "0", and the third is shown only when the state
     * matches none of the listed state strings.
     */
    public void update(String state, String access, String reason) {
        this.state = state;
        this.stateCode = access;
        this.detailText = reason;
        refreshState();
        repaint();
    }

    private void refreshState() {
        String text = "<html><u>" 
            + Messages.getMessage("AppDetails") + "</u></html>";
        detailsLink.setText(text);
        // Each of three label and icon pairs is chosen by two state strings. Any other value falls
        // through to the stopped or pending branch.
        if (state.equals("00001_0000000001") || state.equals("00001_0000000004")) {
            stateLabel.setText(Messages.getMessage("AppStateRejected"));
            stateLabel.setIcon(UiUtils.loadIcon("rejected.png", this));
        } else if (state.equals("00001_0000000003") || state.equals("00001_0000000005")) {
            stateLabel.setText(Messages.getMessage("AppStateApp"));
            stateLabel.setIcon(UiUtils.loadIcon("approved.png", this));
        } else if (state.equals("00001_0000000006") || state.equals("00001_0000000007")) {
            stateLabel.setText(Messages.getMessage("AppStateAppWithComment"));
            stateLabel.setIcon(UiUtils.loadIcon("approved_comment.png", this));
        } else {
            // When stateCode is "0" the label shows detailText; in every other case, null
            // included, it shows the fixed pending message.
            if ("0".equals(stateCode)) {
                stateLabel.setText(detailText);
                stateLabel.setIcon(UiUtils.loadIcon("stopped.png", this));
            } else {
                stateLabel.setText(pendingText);
                stateLabel.setIcon(UiUtils.loadIcon("pending.png", this));
            }
        }
        // validate lays the panel out again, since new label text or a new icon can change its
        // preferred size.
        validate();
    }

    @Override
    public void paint(Graphics g) {
        // These are the same two strings as the rejected branch of refreshState, so the gradient
        // appears together with the rejected label.
        if (state.equals("00001_0000000001") || state.equals("00001_0000000004")) {
            Rectangle bounds = getBounds();
            Graphics2D g2 = (Graphics2D)g;
            
            Paint save = g2.getPaint();
            // The gradient is cyclic: at a height of 40, it runs pink at y 0, panel color at y 20,
            // and pink again at y 40.
            g2.setPaint(new GradientPaint(0, 0, rejectedColor, 0, bounds.height / 2, gradientColor, true));
            g2.fillRect(0, 0, bounds.width, bounds.height);
            
            g2.setPaint(save);
        }
        // This runs after the fill, and the panel is non-opaque, so the children and border are
        // drawn over the gradient instead of clearing it.
        super.paint(g);
    }

    private void buildLayout() {
        linkPanel = new JPanel();
        detailsLink = new JLabel();
        spacerLabel = new JLabel();
        stateLabel = new JLabel();
        overlayPanel = new JPanel();

        setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 30));
        setOpaque(false);
        setLayout(new BorderLayout());

        linkPanel.setOpaque(false);
        linkPanel.setLayout(new BorderLayout());

        detailsLink.setFont(detailsLink.getFont().deriveFont(10F));
        detailsLink.setText("<html><u>Read More...</u><html>");
        detailsLink.setBorder(BorderFactory.createEmptyBorder(-2, 33, 3, 0));
        detailsLink.addMouseListener(new DetailsLinkClickListener(this));
        // The details link goes below the state label and the spacer above it. The link panel sits
        // at the line start and the empty overlay panel at the line end.
        linkPanel.add(detailsLink, "Last");

        spacerLabel.setText(" ");
        spacerLabel.setPreferredSize(new Dimension(3, 12));
        linkPanel.add(spacerLabel, "First");

        stateLabel.setFont(stateLabel.getFont().deriveFont(
            stateLabel.getFont().getStyle()|Font.BOLD, stateLabel.getFont().getSize() + 1F));
        stateLabel.setIcon(new ImageIcon(
            getClass().getResource("/com/valvonex/bitmapview/client/images/rejected.png")));
        stateLabel.setText("Rejected");
        stateLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        stateLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        linkPanel.add(stateLabel, "Center");

        add(linkPanel, "Before");

        overlayPanel.setOpaque(false);
        // With no layout manager, anything added here needs its bounds set explicitly.
        overlayPanel.setLayout(null);

        add(overlayPanel, "After");
    }

    private void requestDetails() {
        controller.setDetailsVisible(true);
    }

    private final Color rejectedColor = new Color(230, 160, 160);
    private final Color gradientColor = Theme.panelColor();

    /**
     * This default matches none of the refreshState branches, and stateCode starts null, so a new
     * panel shows the pending text and icon.
     */
    private String state = "00001_0000000002";
    private String pendingText = Messages.getMessage("AppStatePending");
    private String stateCode = null;
    private String detailText = null;
    private JLabel stateLabel;
    private JLabel detailsLink;
    private JLabel spacerLabel;
    private JPanel overlayPanel;
    private JPanel linkPanel;

    final AnnotationSource controller;
}
