/*
 * Shows the current document's page set as a grid of PageElement thumbnails in a scroll pane, with
 * a combo box and a PageNavigator below for picking a page. rebuild is the central path. It runs
 * on construction, on view-settings callbacks, on refresh and when setting 34 changes. When the
 * current page's list changes, it swaps the page set and its icon cache, refills the combo and
 * grid, resizes the grid and schedules a scroll to the selected page. The rebuilding flag mutes
 * the combo's listener while its items are replaced. In window mode the controls sit in a coloured
 * header; otherwise they sit in a footer.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PageListPanel extends JPanel {
	@SuppressWarnings("hiding")
	ImageViewController document;
	PanelListener pageListListener;
	ViewSettingsListener selectedPagelistener;
	/**
	 * True only while rebuild runs, so the combo events caused by removeAllItems, addItem and
	 * setSelectedItem do not call selectPage.
	 */
	private boolean rebuilding = false;
	PageNavigator listPanelScroller;
	/**
	 * The page set now shown. rebuild compares it by reference with the current page's list to
	 * decide whether to swap the set and its icon cache. It stays null until such a list is found.
	 */
	PageSet currentSpreads = null;
	private FilterComboBox spreadComboBox;
	/**
	 * Scroll pane width and first element width seen by the last adjustScrollbars pass. The
	 * initial -1 makes the first pass run, and unchanged widths skip later passes.
	 */
	private int lastScrollWidth = -1;
	private int lastElementWidth = -1;

	/** Creates new form PageListPanel */
	public PageListPanel(ImageViewController imageController, PanelListener pageListListener, boolean isWindow) {
		document = imageController;
		this.pageListListener = pageListListener;

		// Must run first, because the code below adds to listPanel and headerPanel and configures
		// buttons that initComponents creates.
		initComponents();
		
		// An item is selectable only when a page set is loaded and the item is a Page that is
		// available or already loaded. String items, and every item while no set is loaded, are
		// rejected.
		spreadComboBox = new FilterComboBox(new SelectableFilter() {
			@Override
			public boolean accept(FilterComboBox f, int index) {
				return currentSpreads == null || !(f.getItemAt(index) instanceof Page) ? false
						: ((Page) f.getItemAt(index)).isAvailable() || ((Page)f.getItemAt(index)).isLoaded() ? true : false;
			}
		}, false);
		this.spreadComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (rebuilding) {
					return;
				}
				
				// An accepted choice navigates the controller, and any exception from selectPage
				// is only printed. A rejected choice is undone by reselecting the controller's
				// current page.
				if(spreadComboBox.selectionValidator.accept(spreadComboBox, spreadComboBox.getSelectedIndex())){
					try {
						document.selectPage((Page) spreadComboBox.getSelectedItem(), false);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				else{
					spreadComboBox.setSelectedItem(document.currentPage);
				}
			}
		});

		this.spreadComboBox.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList list, Object obj, int index, boolean selected, boolean hasFocus) {
				super.getListCellRendererComponent(list, obj, index, selected, hasFocus);

				if (obj instanceof Page) {
					Page page = (Page) obj;
					String labelName = page.getLabelName();
					// Index -1 is the closed combo's display area. There the last parenthesised
					// part and the character before it are cut, so "Page 3 (A)" shows as "Page 3".
					// A "(" at position 0 is left alone.
					if (index == -1 && labelName.lastIndexOf("(") > 0) {
						labelName = labelName.substring(0, labelName.lastIndexOf("(") - 1);
					}
					setText(labelName);

					// prefer the preview icon; fall back to the page icon
					Icon icon = page.getPreviewIcon();
					if (icon == null) {
						icon = page.getPageIcon();
					}

					setIcon(icon);

				} else if (obj instanceof String) {
					// Plain string entries are shown as text with no icon.
					String spreadName = (String) obj;
					setText(spreadName);
					setIcon(null);
					return this;
				}
				return this;
			}
		});
		this.listPanel.add(spreadComboBox);
		this.listPanelScroller = new PageNavigator(spreadComboBox, false, false);
		this.listPanel.add(listPanelScroller);

		// In window mode the header gets a drag handle, the title and icon-only refresh, float and
		// close buttons. The footer is then hidden.
		if ( isWindow ) {
			final Color windowColor = new Color((PPMetalTheme.getPrimaryLight()).getRGB());

			headerPanel.setBackground(windowColor);
			headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

			DragHandle pagelistDragHandle = new DragHandle(true, null, new JComponent[] { contentPanel });

			headerPanel.add(pagelistDragHandle);

			JLabel headerLabel = new JLabel(Messages.getString("PagelistTitle"));
			headerLabel.setForeground(Color.white);
			// The wide maximum size lets the label take the spare width in the horizontal
			// BoxLayout header, so the buttons added after it sit at the right.
			headerLabel.setMaximumSize(new Dimension(2000, 50));
			headerLabel.setFont(PPMetalTheme.createBoldFont());

			headerPanel.add(headerLabel);

			// Refresh button
			this.refreshButton.setIcon(UiHelper.loadIcon("Refresh16.png", this));
			this.refreshButton.setText("");
			this.refreshButton.setToolTipText(Messages.getString("PanelRefresh"));
			this.refreshButton.setFocusable(false);
			this.refreshButton.setBorderPainted(false);
			this.refreshButton.setPreferredSize(new Dimension(18, 18));
			this.refreshButton.setRolloverEnabled(true);
			this.refreshButton.setBackground(windowColor);
			this.refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			this.refreshButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					reloadDocumentInfo();
				}
			});
			// Adding the button here moves it out of the footer's rightButtonPanel, because a
			// Swing component has only one parent.
			headerPanel.add(refreshButton);
			headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

			// Float/dock button
			JButton floatButton = new JButton();
			floatButton.setIcon(UiHelper.loadIcon("Float16.png", this));
			floatButton.setText("");
			floatButton.setToolTipText(Messages.getString("PanelFloat"));
			floatButton.setFocusable(false);
			floatButton.setBorderPainted(false);
			floatButton.setPreferredSize(new Dimension(18, 18));
			floatButton.setRolloverEnabled(true);
			floatButton.setBackground(windowColor);
			floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			floatButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					floatPanel();
				}
			});
			headerPanel.add(floatButton);
			headerPanel.add(Box.createRigidArea(new Dimension(2, 10)));

			this.closeButton.setIcon(UiHelper.loadIcon("Close16.png", this));
			this.closeButton.setText("");
			this.closeButton.setToolTipText(Messages.getString("PanelClose"));
			this.closeButton.setFocusable(false);
			this.closeButton.setBorderPainted(false);
			this.closeButton.setPreferredSize(new Dimension(18, 18));
			this.closeButton.setRolloverEnabled(true);
			this.closeButton.setBackground(windowColor);
			this.closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			this.closeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dockPanel();
				}
			});
			headerPanel.add(closeButton);

			// Hide the footer panel as the header panel has everything we need.
			footerPanel.setVisible(false);
		} else {
			// isWindow is always false in this branch, so the float button gets the PanelDock
			// text.
			floatButton.setText(Messages.getString(isWindow ? "PanelFloat" : "PanelDock"));
			refreshButton.setText(Messages.getString("PanelRefresh"));
			closeButton.setText(Messages.getString("PanelClose"));
		}

		// setEnabled(false) rebuilds only if the page set changed. clear reloads document info
		// when needed and then forces a rebuild. refresh forces a rebuild while keeping the scroll
		// position.
		this.selectedPagelistener = new ViewSettingsListener() {
			@Override
			public void setEnabled(boolean enableImageMode) throws Exception {
				if (!enableImageMode) {
					rebuild(false);
				}
			}

			@Override
			public void clear() throws Exception {
				refreshDocumentInfo();
			}

			@Override
			public void refresh() throws Exception {
				scrollToViewport();
			}

		};
		this.document.addListener(this.selectedPagelistener);
		
		// Resizing or showing the content panel recomputes the grid layout and then scrolls to the
		// selected page.
		contentPanel.addComponentListener(new PageListPanelResizeListener(this));

		// rebuild when the element size setting changes
		document.settings.addSettingListener(34, new ResultCallback() {
			public void accept(Object result) {
				// Forced so the grid is recreated at the new element size even when the page set
				// is unchanged.
				rebuild(true);
			}
		});

		// currentSpreads is still null here, so a page list for the current page counts as a
		// change and fills the grid.
		rebuild(false);
	}

	private void scrollToViewport() {
		// The visible area is saved before the forced rebuild replaces the elements, then restored
		// after layout on the event thread.
		final Rectangle viewRect = elementPanel.getVisibleRect();
		rebuild(true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (DebugLog.debugEnabled) {
					DebugLog.log("Scrolling to=" + viewRect);
				}

				Rectangle y = elementPanel.getVisibleRect();
				// The viewport's scrollRectToVisible works relative to the current view, so the
				// saved position is turned into an offset. For example, a saved y of 400 with a
				// current y of 100 gives 300.
				y.setLocation(viewRect.x - y.x, viewRect.y - y.y);

				// While this flag is set, adjustScrollbars returns early and does not replace the
				// scrollbar model mid-scroll.
				scrollPane.getVerticalScrollBar().setValueIsAdjusting(true);
				scrollPane.getViewport().scrollRectToVisible(y);
				scrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
			}
		});
	}

	/**
	 * In session mode, reloads the all-pages document info when needed, then
	 * rebuilds the pagelist.
	 */
	private void refreshDocumentInfo() throws Exception {
		
		// Reloads only when the current page is loaded in session mode and the info is stale or
		// has an app environment set. A FormattedException is shown to the user; other exceptions
		// propagate to the caller. The wait cursor is cleared in every case.
		if (document.isCurrentPageLoaded() && document.isSessionMode()) {
			boolean pagesStale = document.documentSession.info.isStale();
			String appEnv = document.documentSession.info.getAppEnv();
			if (pagesStale || appEnv != null) {
				try {
					document.setWaitCursor(true);
					
					try {
						document.documentSession.loadAllPagesInfo(); 
					} catch (FormattedException e) {
						e.printStackTrace();
						System.out.println("Session callback getdocumentinfo (all pages) failed");
						UiHelper.showError(this, Messages.getString("DocumentViewError") + " " + document.documentSession.info, e);
					}
				} finally {
					document.setWaitCursor(false);
				}
			}
		}
		// Runs whether or not the reload was attempted or succeeded.
		rebuild(true);
	}
	
	/**
	 * Resize the scroll bars to match the size of the hosting
	 * scrollpane and of the elements.
	 */

	private synchronized void adjustScrollbars() {
		// These guards return before any cast or size arithmetic when there are no elements, the
		// scroll pane is not laid out, a scroll is in progress, no page set is loaded or the first
		// element has zero width.
		if (elementPanel.getComponentCount() == 0) {
			return;
		}
		
		if (scrollPane.getSize() == null || scrollPane.getSize().width == 0 || scrollPane.getSize().height == 0) {
			return;
		}
		
		if (scrollPane.getVerticalScrollBar().getValueIsAdjusting()) {
			return;
		}
		
		PageElement pe = (PageElement) elementPanel.getComponent(0);
		if (pe == null || elementPanel == null || elementPanel.getSize() == null || currentSpreads == null) {
			return;
		}
		if (pe.getSize() == null || pe.getSize().width == 0) {
			return;
		}
		
		// Nothing is recomputed unless the scroll pane width or the element width changed since
		// the last pass.
		if (scrollPane.getSize().width == lastScrollWidth && pe.getSize().width == lastElementWidth) {
			return;
		}
		lastScrollWidth = scrollPane.getSize().width;
		lastElementWidth = pe.getSize().width;

		if (DebugLog.debugEnabled) {
			DebugLog.log("Re-formatting scrollbars: " + "total size=" + elementPanel.getSize() + "; " + "Scroll pane size="
					+ scrollPane.getSize());
			DebugLog.log("Re-formatting scrollbars: " + "element size=" + pe.getSize());
		}
		// Value and minimum are 0, the extent is the panel height and the maximum allows at least
		// one element height per spread. For example, 120-pixel elements and 10 spreads give
		// max(panelHeight, 1200).
		scrollPane.getVerticalScrollBar().setModel(
				new DefaultBoundedRangeModel(0, elementPanel.getSize().height, 0,
						Math.max(elementPanel.getSize().height,
								pe.getSize().height * currentSpreads.getSpreadCount())));
		// Paging moves one element height and the arrow keys a quarter of it, so a 120-pixel
		// element gives steps of 120 and 30.
		scrollPane.getVerticalScrollBar().setBlockIncrement(pe.getSize().height); // page
																					// up/down
		scrollPane.getVerticalScrollBar().setUnitIncrement(pe.getSize().height / 4); // line
																						// up/down

		scrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
	}

	/**
	 * Scroll the pagelist view to ensure the current element is visible.
	 */
	final void scrollToSelectedElement() {
		// Every PageElement showing the current page that is not fully visible is scrolled into
		// view. Its bounds are shifted by the visible origin because the viewport scrolls relative
		// to the current view.
		for (int i = 0; i < elementPanel.getComponentCount(); i++) {
			if (elementPanel.getComponent(i) instanceof PageElement) {
				PageElement pe = (PageElement) elementPanel.getComponent(i);
				if (pe.showsPage(document.currentPage)) {
					if (!elementPanel.getVisibleRect().contains(pe.getBounds())) {
						scrollPane.getVerticalScrollBar().setValueIsAdjusting(true);

						Rectangle visibleElementRect = pe.getBounds();
						visibleElementRect
								.translate(-elementPanel.getVisibleRect().x, -elementPanel.getVisibleRect().y);

						if (DebugLog.debugEnabled) {
							DebugLog.log("SelectCurrent - Scrolling to=" + visibleElementRect);
						}
						scrollPane.getViewport().scrollRectToVisible(visibleElementRect);

						scrollPane.getVerticalScrollBar().setValueIsAdjusting(false);
					}
				}
			}
		}
	}

	@Override
	public Dimension getMaximumSize() {
		// while the content panel is hidden, limit the height to the preferred height
		if ( !contentPanel.isVisible() ) {
			// With only the header showing, the maximum height is capped at the preferred height,
			// so the panel does not grow taller than its visible part.
			return new Dimension(super.getMaximumSize().width, getPreferredSize().height);
		}
		return super.getMaximumSize();		
	}

	/**
	 * Releases the icon cache and unregisters the listener from the document.
	 */
	public final void unregister() {
		// The icon cache may be absent, so it is released only when both the set and its cache
		// exist.
		if ( currentSpreads != null && currentSpreads.iconCache != null ) {
			currentSpreads.iconCache.release();
		}
		document.removeListener(selectedPagelistener);
	}

	public final void close() {
		// Listeners are removed before the owner detaches the panel, so a detached panel receives
		// no document events.
		unregister();
		pageListListener.detachPanel(this);
	}

	/**
	 * Updates the visibility of the header and content panels from the
	 * current settings and view mode.
	 */
	private void updateVisibility() {
		// Without marked pages the header and content keep their current visibility.
		if (!document.hasMarkedPages()) {
			return;
		}
		// page list visibility setting
		boolean wantVisible = document.settings.getBoolean(32, false);
		// The panel shows only when setting 32 asks for it, the view is in image or document mode
		// and the current page is marked.
		boolean willBeVisible = wantVisible & ((document.isImageModeOn() || document.isDocumentMode())
				&& document.isCurrentPageMarked());
		// The panels are toggled only when the wanted state differs from the current one.
		if (willBeVisible != contentPanel.isVisible()) {
			this.headerPanel.setVisible(willBeVisible);
			this.contentPanel.setVisible(willBeVisible);
		}
	}

	/**
	 * Rebuild the pagelist panel when the page set has changed or when forced.
	 */
	private void rebuild(boolean force) {

		updateVisibility();

		// Outside image and document mode, or on an unmarked page, nothing is rebuilt, though
		// updateVisibility has already run.
		if ((!document.isImageModeOn() && !document.isDocumentMode()) || !document.isCurrentPageMarked()) {
			return;
		}

		try {
			// The flag and the look-and-feel change are both undone in the finally block, even
			// when a step below throws.
			rebuilding = true;
			document.setLookAndFeel();

			// Proceeds when the page set object changed or when forced. A forced call with the
			// same set keeps its icon cache and skips refreshPages.
			if (!(ImageViewController.getPageList(document.currentPage) == this.currentSpreads) || force) {
				if (!(ImageViewController.getPageList(document.currentPage) == this.currentSpreads)) {
					// The old set's icon cache is released before the swap, and the new set's
					// cache is activated after its pages are refreshed.
					if ( this.currentSpreads != null && this.currentSpreads.iconCache != null ) {
						this.currentSpreads.iconCache.release();
					}
					this.currentSpreads = ImageViewController.getPageList(document.currentPage);
					
					if ( this.currentSpreads != null ) {
						try {
							// A failed page refresh is reported to the user, but the rebuild
							// continues with the new set.
							document.refreshPages(false);
						} catch (Exception e1) {
							e1.printStackTrace();
							UiHelper.showError(document.getFrame(), Messages.getString("PagelistUpdateError"), e1);
						}
						
						if ( this.currentSpreads.iconCache != null ) {
							this.currentSpreads.iconCache.activate();
						}
					}
				}
				
				if ( DebugLog.debugEnabled ) {
					DebugLog.log("Create pagelist view: spread count=" + currentSpreads.getSpreadCount());
				}

				// Make sure all of the labels are present in the combo list
				spreadComboBox.removeAllItems();
				
				// With no page set, the combo is left empty and the element grid is not touched.
				if ( this.currentSpreads != null ) {
					// The combo gets the first pageCount pages, while the grid below gets one
					// element per spread.
					for ( int i = 0; i < this.currentSpreads.pageCount; i++ ) {
						spreadComboBox.addItem(this.currentSpreads.pages.get(i));
					}

					//Populate the list of spreads
					elementPanel.removeAll();
					try {
						// Width and height pairs chosen by setting 34; the default 1 gives
						// 100x200. A setting outside 0 to 2 throws inside this try and is reported
						// as a pagelist update error.
						final int[][] size = { { 75, 150 }, { 100, 200 }, { 150, 300 } };
						PageElement pageElement = null;
						int index=0;
	
						// element size setting, an index into the sizes above
						int setting = document.settings.getInt(34, 1);
	
						for (index=0; index < currentSpreads.getSpreadCount(); index++) {
							// Each element takes the spread's two getPage results and an icon
							// cache sized by the chosen pair.
							pageElement = new PageElement(
									currentSpreads.getPage(index, true),
									currentSpreads.getPage(index, false), 
									currentSpreads.getIconCache(document, 
											size[setting][0], size[setting][1]), document);
							pageElement.setMaximumSize(pageElement.getPreferredSize());
							
							pageElement.setBackground(PPMetalTheme.getWindowGray());
							pageElement.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
							elementPanel.add(pageElement);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						UiHelper.showError(document.getFrame(), Messages.getString("PagelistUpdateError"), e1);
					}
	
					elementPanel.setBackground(PPMetalTheme.getWindowGray());
					// Validating lays the new elements out, so resizeElements can read their real
					// sizes.
					elementPanel.validate();
	
					resizeElements();
					
					if ( MainApplet.isMacOs() ) {
						if ( force ) {
							elementPanel.repaint();
						}
					}
				}
			}
			
			//Scroll to the selected page later on the event thread.
			if ( this.currentSpreads != null ) {
				// Deferred to the event queue so the scroll runs after the new elements are laid
				// out.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						scrollToSelectedElement();
					}
				});
	
				// This selection happens while rebuilding is true, so it updates the combo without
				// calling selectPage.
				spreadComboBox.setSelectedItem(document.currentPage);			
				listPanelScroller.updateState();
			}
			
		} finally {
			rebuilding = false;
			document.restoreLookAndFeel();
		}
	}

	/**
	 * Sets the preferred size of the element panel so that the elements fit
	 * the width of the scroll pane.
	 */
	public final void resizeElements() {
		// Starts from the scroll pane size, then switches to the first PageElement's size.
		// Elements that are not yet laid out have zero size, which skips the layout step.
		int elementWidth = scrollPane.getSize().width;
		int elementHeight = scrollPane.getSize().height;

		for (int i = 0; i < elementPanel.getComponentCount(); i++) {
			if (elementPanel.getComponent(i) instanceof PageElement) {
				PageElement elem = (PageElement) elementPanel.getComponent(i);
				elementWidth = elem.getSize().width;
				elementHeight = elem.getSize().height;
				break;
			}
		}

		if (elementWidth > 0 && elementHeight > 0) {
			// A 10-pixel margin is kept. For example, a 320x480 pane with 100x200 elements gives 3
			// columns and 2 rows. With 7 elements, which is more than 6, 16 more pixels are
			// reserved for the scroll bar: (320-26)/100 gives 2 columns.
			int nColumns = Math.max(1, (scrollPane.getSize().width - 10) / elementWidth);
			int nRows = Math.max(1, (scrollPane.getSize().height - 10) / elementHeight);

			// If not all elements fit, leave room for the vertical scroll bar.
			if (elementPanel.getComponentCount() > nColumns * nRows) {
				nColumns = Math.max(1, (scrollPane.getSize().width - 10 - 16) / elementWidth);
			}

			if (DebugLog.debugEnabled) {
				DebugLog.log("Pagelist resizePanelElements (w,h,cnt,dx)=(" + elementWidth + ", " + elementHeight
						+ ", " + elementPanel.getComponentCount() + ", " + nColumns + ")");
			}

			// The row count is the element count divided by the columns, rounded up. In the
			// 7-element, 2-column example this gives 4 rows, for a 200x800 panel.
			elementPanel.setPreferredSize(new Dimension(nColumns * elementWidth, elementHeight
					* ((elementPanel.getComponentCount() + nColumns - 1) / nColumns)));
			if (DebugLog.debugEnabled) {
				DebugLog.log("Pagelist resizePanelElements new Preferred Size=" + elementPanel.getPreferredSize());
			}
		}

		// Runs even when the sizes were zero; its own guards decide whether anything changes.
		adjustScrollbars();
	}

	/**
	 * This method is called from within the constructor to initialise the form.
	 */
	private void initComponents() {
		headerPanel = new javax.swing.JPanel();
		contentPanel = new javax.swing.JPanel();
		scrollPane = new javax.swing.JScrollPane();
		elementPanel = new javax.swing.JPanel();
		listPanel = new javax.swing.JPanel();
		footerPanel = new javax.swing.JPanel();
		leftButtonPanel = new javax.swing.JPanel();
		floatButton = new javax.swing.JButton();
		rightButtonPanel = new javax.swing.JPanel();
		refreshButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();

		// The header is placed north, the content (scroll pane over the combo row) in the centre
		// and the footer south.
		setLayout(new java.awt.BorderLayout());

		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

		add(headerPanel, java.awt.BorderLayout.NORTH);

		contentPanel.setLayout(new java.awt.BorderLayout());

		// A left-aligned FlowLayout without gaps wraps the elements into rows whose width comes
		// from the preferred size that resizeElements sets.
		elementPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));

		scrollPane.setViewportView(elementPanel);

		contentPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.X_AXIS));

		contentPanel.add(listPanel, java.awt.BorderLayout.SOUTH);

		add(contentPanel, java.awt.BorderLayout.CENTER);

		footerPanel.setLayout(new java.awt.BorderLayout());

		floatButton.setFocusPainted(false);
		floatButton.setFocusable(false);
		floatButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				floatPanel();
			}
		});

		leftButtonPanel.add(floatButton);

		footerPanel.add(leftButtonPanel, java.awt.BorderLayout.WEST);

		refreshButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				reloadDocumentInfo();
			}
		});

		rightButtonPanel.add(refreshButton);

		closeButton.setFocusPainted(false);
		closeButton.setFocusable(false);
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dockPanel();
			}
		});

		rightButtonPanel.add(closeButton);

		footerPanel.add(rightButtonPanel, java.awt.BorderLayout.EAST);

		add(footerPanel, java.awt.BorderLayout.SOUTH);

	}

	/**
	 * Reloads the document info in session mode and rebuilds the pagelist.
	 */
	private void reloadDocumentInfo() {
		// Unlike refreshDocumentInfo, this does not check staleness and catches every exception.
		// The rebuild is forced even if the reload fails or is skipped.
		if (document.isSessionMode()) {
			try {
				document.setWaitCursor(true);
				document.documentSession.loadDocumentInfo();
			} catch (Exception e1) {
				e1.printStackTrace();
				System.out.println("Session callback getdocumentinfo failed");
				UiHelper.showError(this, Messages.getString("DocumentViewError") + " " + document.currentPage, e1);
			} finally {
				document.setWaitCursor(false);
			}
		}
		rebuild(true);
	}

	/**
	 * The user has chosen to close this panel.
	 */
private void dockPanel(){
	// The panel is detached through close before the controller is told to hide the tags.
	close();
	document.showTags(false);
}

/**
 * The user has chosen to float this panel.
 */
private void floatPanel(){
	// The panel is detached through close before the controller toggles and then shows the tags.
	close();
	document.toggleTags();	
	document.showTags(true);
}

	/**
	 * Created in initComponents. In window mode the refresh and close buttons are restyled and
	 * moved into the header, while this float button stays in the hidden footer.
	 */
	private javax.swing.JButton closeButton;
	private javax.swing.JButton floatButton;
	private javax.swing.JButton refreshButton;
	private javax.swing.JPanel rightButtonPanel;
	private javax.swing.JPanel leftButtonPanel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JPanel elementPanel;
	private javax.swing.JPanel footerPanel;
	private javax.swing.JPanel headerPanel;
	private javax.swing.JPanel listPanel;
	private javax.swing.JScrollPane scrollPane;

}
