/*
 * Shows one page as a Swing thumbnail: a header with the page number and the annotation and page
 * icons, a centre preview drawn from an IconCache, and a footer with the page name and status
 * icons. The constructor calls initComponents first, because that method creates every panel and
 * label the constructor then fills from the Page. Mouse events on the whole panel drive the
 * behaviour. Hovering toggles a border on the footer, but only for pages that canOpen allows. A
 * click either asks the ImageViewController for the mark menu or selects the page. matchesPage
 * lets a caller move the yellow footer highlight between thumbnails.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.IconLoader;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays a page icon
 * layout: title at top; icon in middle; status at bottom
 */
public final class PageThumbnail extends JPanel {

    /**
     * The page shown here; matchesPage compares it with equals, and handleClick passes it to the
     * handler.
     */
    Page page;
    /**
     * Receives page selection and mark-menu requests from handleClick.
     */
    ImageViewController handler;

    private JLabel annotIcon;
    private JLabel iconLabel;
    private JLabel markedBlankLabel;
    private JLabel markedLabel;
    private JLabel nameLabel;
    private JLabel numberLabel;
    private JLabel unreadBlankLabel;
    private JLabel unreadLabel;
    private JPanel annotPanel;
    private JPanel contentPanel;
    private JPanel headerPanel;
    private JPanel markedPanel;
    private JPanel titlePanel;
    private JPanel unreadPanel;

    public PageThumbnail(Page p, IconCache cache, ImageViewController handler) {
        page = p;
        this.handler = handler;
        initComponents();

        // Minimum and preferred sizes come from the cache's icon dimensions, so the preview area
        // matches the cached icon size.
        contentPanel.add(new ImagePreviewPanel(page, cache), BorderLayout.CENTER);
        contentPanel.setMinimumSize(new Dimension(cache.iconWidth, cache.iconHeight));
        contentPanel.setPreferredSize(new Dimension(cache.iconWidth, cache.iconHeight));

        // Replaces the "No" and "Name" placeholder texts set by initComponents.
        numberLabel.setText(page.getPageNumber());

        nameLabel.setText(page.getPageName());

        // status stuff
        unreadLabel.setText("");
        // Clears the "MyState" placeholders, so a status slot with no icon takes no visible text.
        unreadBlankLabel.setText("");
        markedLabel.setText("");
        markedBlankLabel.setText("");

        // A non-null approval state shows the unread icon. A blank icon goes in the matching slot
        // on the opposite side of the footer.
        if (page.getApprovalState() != null) {
            unreadLabel.setIcon(IconLoader.getIcon("unread.png", this));
            unreadLabel.setToolTipText(Messages.getString("AppPageNeedsApproval"));
            unreadBlankLabel.setIcon(IconLoader.getIcon("blank11.gif", this));
        }

        // The marked icon also gets a blank counterpart in the east-side panel.
        if (page.isMarked()) {
            markedLabel.setIcon(IconLoader.getIcon("marked.png", this));
            markedLabel.setToolTipText(Messages.getString("MarkPageMarked"));
            markedBlankLabel.setIcon(IconLoader.getIcon("blank11.gif", this));
        }

        // header background
        headerPanel.setBackground((page.getBackgroundColor() != null) ? page.getBackgroundColor() : PPMetalTheme.getPrimaryLight());

        // page icon
        iconLabel.setText("");
        // The text was cleared just above, so only the icon and its tooltip remain in place of the
        // "Approval" placeholder.
        iconLabel.setIcon(page.getPageIcon());
        iconLabel.setToolTipText(page.getIconTooltip());

        // annotation icon
        annotIcon.setText("");
        // The tooltip is set even when the page has no annotation icon.
        annotIcon.setIcon(page.getAnnotationIcon());
        annotIcon.setToolTipText(Messages.getString("AnnAvailableTT"));

        // Fixes the footer height at 18. The width of 10 is only a floor, since BorderLayout.SOUTH
        // stretches the panel across.
        titlePanel.setMinimumSize(new Dimension(10, 18));
        titlePanel.setPreferredSize(new Dimension(10, 18));

    }

    /**
     * @return true if there was a highlight; false if no highlight
     */

    final boolean matchesPage(Page h) {
        // Every call sets the highlight, so a caller looping over all thumbnails clears the old
        // one and marks the new one in one pass.
        boolean match = page.equals(h);
        setHighlight(match);
        return match;
    }

    private void setHighlight(boolean selected) {
        // Unselected uses this panel's own background, so the footer blends back in. The equality
        // check skips a setBackground call when the colour is already right.
        Color c = selected ? Color.YELLOW : getBackground();
        if (!titlePanel.getBackground().equals(c)) {
            titlePanel.setBackground(c);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        headerPanel = new JPanel();
        numberLabel = new JLabel();
        annotPanel = new JPanel();
        annotIcon = new JLabel();
        iconLabel = new JLabel();
        contentPanel = new JPanel();
        titlePanel = new JPanel();
        nameLabel = new JLabel();
        unreadPanel = new JPanel();
        unreadLabel = new JLabel();
        markedLabel = new JLabel();
        markedPanel = new JPanel();
        unreadBlankLabel = new JLabel();
        markedBlankLabel = new JLabel();

        // Registered on the outer panel, so clicks and hovers over the child components are
        // handled here too.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public final void mouseClicked(java.awt.event.MouseEvent evt) {
                handleClick(evt);
            }

            public final void mouseEntered(java.awt.event.MouseEvent evt) {
                highlight();
            }

            public final void mouseExited(java.awt.event.MouseEvent evt) {
                unhighlight();
            }
        });

        setLayout(new java.awt.BorderLayout());

        // This grey is only an initial value; the constructor replaces it with the page colour or
        // the theme colour.
        headerPanel.setBackground(new java.awt.Color(102, 102, 102));
        headerPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(0, 6, 0, 2)));
        headerPanel.setMinimumSize(new java.awt.Dimension(10, 20));
        headerPanel.setPreferredSize(new java.awt.Dimension(10, 20));
        headerPanel.setLayout(new java.awt.BorderLayout());

        numberLabel.setForeground(new java.awt.Color(255, 255, 255));
        numberLabel.setText("No");
        headerPanel.add(numberLabel, java.awt.BorderLayout.WEST);

        annotPanel.setOpaque(false);
        annotPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));

        annotIcon.setForeground(new java.awt.Color(255, 255, 255));
        annotIcon.setText("Annot");
        annotIcon.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        annotPanel.add(annotIcon);

        iconLabel.setForeground(new java.awt.Color(255, 255, 255));
        iconLabel.setText("Approval");
        iconLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        annotPanel.add(iconLabel);

        headerPanel.add(annotPanel, java.awt.BorderLayout.EAST);

        add(headerPanel, java.awt.BorderLayout.NORTH);

        contentPanel.setLayout(new java.awt.BorderLayout());
        add(contentPanel, java.awt.BorderLayout.CENTER);

        titlePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        titlePanel.setLayout(new java.awt.BorderLayout());

        nameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        nameLabel.setText("Name");
        titlePanel.add(nameLabel, java.awt.BorderLayout.CENTER);

        unreadPanel.setOpaque(false);
        unreadPanel.setLayout(new javax.swing.BoxLayout(unreadPanel, javax.swing.BoxLayout.X_AXIS));

        unreadLabel.setText("MyState");
        unreadPanel.add(unreadLabel);

        markedLabel.setText("MyState");
        unreadPanel.add(markedLabel);

        titlePanel.add(unreadPanel, java.awt.BorderLayout.WEST);

        markedPanel.setOpaque(false);
        markedPanel.setLayout(new javax.swing.BoxLayout(markedPanel, javax.swing.BoxLayout.X_AXIS));

        unreadBlankLabel.setText("MyState");
        markedPanel.add(unreadBlankLabel);

        markedBlankLabel.setText("MyState");
        markedPanel.add(markedBlankLabel);

        titlePanel.add(markedPanel, java.awt.BorderLayout.EAST);

        add(titlePanel, java.awt.BorderLayout.SOUTH);

    }

	/**
	 * The 1-pixel empty border keeps the same insets as the hover line border, so the footer does
	 * not shift when the border toggles.
	 */
	private void unhighlight() {
	    if (canOpen()) {
	        titlePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	    }
	}

	private void highlight() {
	    if (canOpen()) {
	        titlePanel.setBorder(BorderFactory.createLineBorder(new Color(0,0,0)));
	    }
	}

	private void handleClick(java.awt.event.MouseEvent evt) {

        // The meta flag and the popup trigger both route to the mark menu. The menu opens only
        // when the handler reports the current page as loaded.
        if (evt.isMetaDown() || evt.isPopupTrigger()) {
            if (handler.isCurrentPageLoaded()) {
                handler.showMarkMenu(evt, page);
            }
        } else {
            // The yellow highlight is set before selection. An exception from selectPage is
            // printed and swallowed, so the highlight stays.
            if (canOpen()) {
                setHighlight(true);
                try {
                    handler.selectPage(page, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @return true if the page is neither restricted nor unavailable.
     */
    private boolean canOpen() {
        // Hover borders and click selection are both gated by this check.
        return !(page.isRestricted() || page.isUnavailable());
    }

}
