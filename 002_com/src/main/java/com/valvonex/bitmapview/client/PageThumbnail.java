/*
 * Builds a Swing thumbnail for one page: a header with the page number and approval and annotation
 * icons, the page bitmap in the middle, and a name row with status icons at the bottom. The
 * constructor first has initComponents create and lay out every widget with placeholder values,
 * then fills them from the ImageSource. ThumbnailMouseAdapter forwards mouse events to handleClick
 * and the hover-border methods. Hover borders and opening on click only act when canInteract
 * reports the page available. selectPage lets a caller offer one target page to each thumbnail so
 * that only the matching one is highlighted.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class PageThumbnail extends JPanel {

	/**
	 * The page shown here; selectPage compares against it and click handling hands it to the
	 * viewer.
	 */
	ImageSource page;
	AnnotationSource viewer;

	public PageThumbnail(final ImageSource p, 
			final IconCache iconCache, 
				final AnnotationSource v) {
		// Must run first, because every label and panel filled below is created there and would
		// still be null otherwise.
		initComponents();
		
		page = p;
		viewer = v;
		contentPanel.add(new BitmapComponent(p, iconCache), BorderLayout.CENTER);
		// Reserves the icon cache's thumbnail size for the bitmap area.
		contentPanel.setMinimumSize(new Dimension(iconCache.width, iconCache.height));
		contentPanel.setPreferredSize(new Dimension(iconCache.width, iconCache.height));
		numberLabel.setText(p.getNumberText());
		nameLabel.setText(p.getPageName());
		// Drops the "MyState" placeholder text so these labels show icons only, and stay empty
		// when no status applies.
		unreadLabel.setText("");
		unreadSpacer.setText("");
		markedLabel.setText("");
		markedSpacer.setText("");
		// pages awaiting approval and marked pages get a status icon
		if (p.getApprovalStatus() != null) {
			unreadLabel.setIcon(UiUtils.loadIcon("unread.png", this));
			unreadLabel.setToolTipText(Messages.getMessage("AppPageNeedsApproval"));
			// The unread icon sits on the west side of the name row, so a blank icon is added on
			// the east side to give both sides of the name an icon.
			unreadSpacer.setIcon(UiUtils.loadIcon("blank11.gif", this));
		}
		if (p.isMarked()) {
			markedLabel.setIcon(UiUtils.loadIcon("marked.png", this));
			markedLabel.setToolTipText(Messages.getMessage("MarkPageMarked"));
			markedSpacer.setIcon(UiUtils.loadIcon("blank11.gif", this));
		}
		// A null approval color falls back to the theme default, replacing the gray set in
		// initComponents.
		headerPanel.setBackground(p.getApprovalColor() != null ? p.getApprovalColor() : Theme.getDefaultHeaderColor());
		approvalLabel.setText("");
		approvalLabel.setIcon(p.getDocIcon());
		approvalLabel.setToolTipText(p.getUserApprovalStatus());
		annotLabel.setText("");
		annotLabel.setIcon(p.getAnnotationIcon());
		annotLabel.setToolTipText(Messages.getMessage("AnnAvailableTT"));
		// In the SOUTH slot of a BorderLayout the preferred height of 18 is kept while the width
		// is stretched to the panel, so the width of 10 does not limit it.
		namePanel.setMinimumSize(new Dimension(10, 18));
		namePanel.setPreferredSize(new Dimension(10, 18));
	}

	/**
	 * Yellow when highlighted, otherwise the thumbnail's own background; the setter is skipped
	 * when the color already matches.
	 */
	private void setHighlighted(boolean yes) {
		final Color color = (yes ? Color.YELLOW : getBackground());
		if (!namePanel.getBackground().equals(color)) {
			namePanel.setBackground(color);
		}
	}

	/**
	 * Calling this on every thumbnail with page B highlights B's name row and clears the highlight
	 * on all others, with matching decided by ImageSource.equals.
	 */
	final boolean selectPage(final ImageSource targetPage) {
		boolean matches = page.equals(targetPage);
		setHighlighted(matches);
		return matches;
	}

	// This method is called from within the constructor to initialize the form.
    private void initComponents() {
        // Texts set below such as "No", "Name" and "MyState" are placeholders that the constructor
        // overwrites.
        headerPanel = new JPanel();
        numberLabel = new JLabel();
        approvalPanel = new JPanel();
        annotLabel = new JLabel();
        approvalLabel = new JLabel();
        contentPanel = new JPanel();
        namePanel = new JPanel();
        nameLabel = new JLabel();
        unreadPanel = new JPanel();
        unreadLabel = new JLabel();
        markedLabel = new JLabel();
        markedPanel = new JPanel();
        unreadSpacer = new JLabel();
        markedSpacer = new JLabel();

        //======== this ========
        addMouseListener(new ThumbnailMouseAdapter(this));
        // Header goes NORTH, bitmap CENTER and name row SOUTH.
        setLayout(new BorderLayout());

        //======== headerPanel ========
        {
            headerPanel.setBackground(new Color(102, 102, 102));
            headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0, 0, 0)),
                BorderFactory.createEmptyBorder(0, 6, 0, 2)));
            headerPanel.setMinimumSize(new Dimension(10, 20));
            headerPanel.setPreferredSize(new Dimension(10, 20));
            headerPanel.setLayout(new BorderLayout());

            //---- numberLabel ----
            numberLabel.setForeground(new Color(255, 255, 255));
            numberLabel.setText("No");
            headerPanel.add(numberLabel, BorderLayout.WEST);

            //======== approvalPanel ========
            {
                approvalPanel.setOpaque(false);
                approvalPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

                //---- annotLabel ----
                annotLabel.setForeground(new Color(255, 255, 255));
                annotLabel.setText("Annot");
                // Text to the left of the icon; the constructor clears the text, so only the icon
                // shows.
                annotLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                approvalPanel.add(annotLabel);

                //---- approvalLabel ----
                approvalLabel.setForeground(new Color(255, 255, 255));
                approvalLabel.setText("Approval");
                approvalLabel.setHorizontalTextPosition(SwingConstants.LEFT);
                approvalPanel.add(approvalLabel);
            }
            headerPanel.add(approvalPanel, BorderLayout.EAST);
        }
        add(headerPanel, BorderLayout.NORTH);

        //======== contentPanel ========
        {
            contentPanel.setLayout(new BorderLayout());
        }
        add(contentPanel, BorderLayout.CENTER);

        //======== namePanel ========
        {
            namePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            namePanel.setLayout(new BorderLayout());

            //---- nameLabel ----
            nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
            nameLabel.setText("Name");
            namePanel.add(nameLabel, BorderLayout.CENTER);

            //======== unreadPanel ========
            {
                unreadPanel.setOpaque(false);
                unreadPanel.setLayout(new BoxLayout(unreadPanel, BoxLayout.X_AXIS));

                //---- unreadLabel ----
                unreadLabel.setText("MyState");
                unreadPanel.add(unreadLabel);

                //---- markedLabel ----
                markedLabel.setText("MyState");
                unreadPanel.add(markedLabel);
            }
            // Despite the names, this west panel holds both status icons and the east panel holds
            // both spacers.
            namePanel.add(unreadPanel, BorderLayout.WEST);

            //======== markedPanel ========
            {
                markedPanel.setOpaque(false);
                markedPanel.setLayout(new BoxLayout(markedPanel, BoxLayout.X_AXIS));

                //---- unreadSpacer ----
                unreadSpacer.setText("MyState");
                markedPanel.add(unreadSpacer);

                //---- markedSpacer ----
                markedSpacer.setText("MyState");
                markedPanel.add(markedSpacer);
            }
            namePanel.add(markedPanel, BorderLayout.EAST);
        }
        add(namePanel, BorderLayout.SOUTH);
    }
	
	/**
	 * The empty border has the same 1-pixel insets as the hover line border, so switching between
	 * them does not move the content.
	 */
	void clearHoverBorder() {
		if ( canInteract() ) {
			namePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
	}
	
	void showHoverBorder() {
		if ( canInteract() ) {
			namePanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		}
	}

	/**
	 * Meta-button or popup-trigger clicks open the viewer's popup menu when it is enabled, even
	 * for unavailable pages. Other clicks highlight and open the page only if it is available.
	 * Exceptions from openPage are printed rather than thrown out of the event handler.
	 */
	void handleClick(final MouseEvent evt) {
		if (evt.isMetaDown() || evt.isPopupTrigger()) {
			if ( viewer.isPopupMenuEnabled() ) {
				viewer.showPopupMenu(evt, page);
			}
		} else if ( canInteract() ) {
			setHighlighted(true);
			try {
				viewer.openPage(page, 
						false);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gates hovering, highlighting on click and opening, but not the popup menu.
	 */
	final boolean canInteract() {
		return ( (page.isAvailable()) );
	}

    private JPanel headerPanel;
    private JLabel numberLabel;
    private JPanel approvalPanel;
    private JLabel annotLabel;
    private JLabel approvalLabel;
    private JPanel contentPanel;
    /**
     * Package-private, unlike the other widgets.
     */
    JPanel namePanel;
    private JLabel nameLabel;
    private JPanel unreadPanel;
    private JLabel unreadLabel;
    private JLabel markedLabel;
    private JPanel markedPanel;
    private JLabel unreadSpacer;
    private JLabel markedSpacer;
}
