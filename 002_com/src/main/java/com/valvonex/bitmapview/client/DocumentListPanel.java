/*
 * Shows the model's current page, its diff partner and its cad base as three Swing lists, and
 * turns picks in those lists into changes on the model. Each list can show every candidate or only
 * the chosen entry; the viewMode bit mask (1 current, 2 diff, 4 cad) decides which. refreshToolbar
 * reads that mask, rebuilds each list through populateList and sets the toggle icons. populateList
 * builds the diff and cad lists from blocks of repeated page rows, one row per version, and stores
 * where each block starts in the page's sortOrder. selectCurrentItem and selectDiffItem reverse
 * that mapping, apply the version to the current page and redisplay it with model.showPage, after
 * which the host is notified.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public class DocumentListPanel extends JPanel {

	/**
	 * Host told after changes that alter the lists or the displayed page; refreshAndNotify also
	 * asks it to remove this panel.
	 */
	PanelHost parentListener;
	/**
	 * Model listener registered in the constructor; refreshLayout unregisters this same instance,
	 * so replacing it without removing the old one would leave the old one attached.
	 */
	private ViewAdjuster extraPanel;
	private boolean pendingRefresh;
	
	/**
	 * True only while populateList rebuilds a list, so the selection events raised by setListData
	 * and setSelectedIndex are not taken as user picks by onDiffSelectionChanged, and
	 * isElementVisible answers false meanwhile.
	 */
	private boolean ignoreSelection = false;
	/**
	 * Bit mask of expanded lists: 1 current, 2 diff, 4 cad. A set bit lists every candidate page;
	 * a clear bit lists only the chosen one. The toggles flip a bit with XOR, and a successful
	 * diff or cad pick clears that bit again.
	 */
	int viewMode;
	/**
	 * Stays true until the last constructor statement, so changeAlignment ignores combo events
	 * fired while the combo is filled and selected.
	 */
	boolean initializing = true;
	
	Icon viewCurrentIcon = null;
	Icon viewBothIcon = null;
	
	Icon currentViewIcon = null;
	Icon cadViewIcon = null;
	
	/**
	 * Color(int) ignores the alpha byte, so this is an opaque copy of the panel colour, used for
	 * the title bar, its buttons and the list selection.
	 */
	private Color backgroundColor = new Color(FontCatalog.getPanelColor().getRGB());
	AnnotationSource model;
	/**
	 * Acceptors from addListener, kept in insertion order; initial capacity 1, growing by one slot
	 * at a time.
	 */
	private Vector listeners = new Vector(1, 1);
	IconListener viewController;

	/**
	 * Builds the widgets first and styles them afterwards, so initComponents must run before any
	 * widget field is touched. topHelper and topScale may be null and are then skipped, but
	 * bottomHelper and bottomScale are used unchecked and must be non-null. model.currentPage must
	 * already hold a DocumentPage, because updateVisibility reads it through refreshToolbar.
	 */
	public DocumentListPanel(AlignPanel topHelper, TransformToolbar topScale, AlignPanel bottomHelper, TransformToolbar bottomScale, AnnotationSource model, PanelHost parentListener, boolean floater, boolean defaultToBoth) {
		this.model = model;
		this.parentListener = parentListener;
		// With defaultToBoth only the diff list starts expanded; 2 is its viewMode bit, and every
		// other list starts collapsed.
		viewMode = defaultToBoth ? 2 : 0;

		viewCurrentIcon = UiUtils.loadIcon("ViewCurrent50.png", this);
		viewBothIcon = UiUtils.loadIcon("ViewBoth50.png", this);
		currentViewIcon = UiUtils.loadIcon("ViewCurrent50.png", this);
		cadViewIcon = UiUtils.loadIcon("Cad1View50.png", this);
		
		// The annotation layer is created here only when the model has none yet, with 50 by 50
		// cells, so an existing layer is kept.
		if(model.annotationLayer == null) {
			model.annotationLayer = new IconCache(model.getFrame(), model, 50, 50, viewBothIcon);
		}

		viewController = new DocumentViewRefreshListener(this);
		
		initComponents();
		this.showCurrentToggle.setRolloverEnabled(true);
		this.showCurrentToggle.setMargin(ComponentFactory.createZeroInsets());

		this.showBothToggle.setIcon(UiUtils.loadIcon("toolbarshow20.png", this));
		this.showBothToggle.setSelectedIcon(UiUtils.loadIcon("toolbarhide20.png", this));
		this.showBothToggle.setRolloverEnabled(true);
		this.showBothToggle.setMargin(ComponentFactory.createZeroInsets());

		this.showCadToggle.setIcon(UiUtils.loadIcon("toolbarshow20.png", this));
		this.showCadToggle.setSelectedIcon(UiUtils.loadIcon("toolbarhide20.png", this));
		this.showCadToggle.setRolloverEnabled(true);
		this.showCadToggle.setMargin(ComponentFactory.createZeroInsets());

		this.closeCurrentButton.setIcon(UiUtils.loadIcon("close20.gif", this));
		this.closeCurrentButton.setRolloverEnabled(true);
		this.closeCurrentButton.setMargin(ComponentFactory.createZeroInsets());

		this.closeBothButton.setIcon(UiUtils.loadIcon("close20.gif", this));
		this.closeBothButton.setRolloverEnabled(true);
		this.closeBothButton.setMargin(ComponentFactory.createZeroInsets());

		ComponentFactory.styleButton(this.saveCadButton, this, "Save20.png", "Save20Disabled.png", "DocumentListCadSave", null, null, null, null);
		// Swatch indexes 0 and 1 are the same colour indexes that highlightDiffAdd and
		// highlightDiffSub pass to the model; refreshIcons rebuilds both swatches the same way.
		this.addColorButton.setIcon(DiffModeBar.createSwatch(this.model.getDiffColor(0), null));
		this.addColorButton.setRolloverEnabled(true);
		this.addColorButton.setFocusable(false);
		this.addColorButton.setMargin(ComponentFactory.createZeroInsets());
		this.addColorButton.setToolTipText(Messages.getMessage("DiffAddColor"));
		this.subColorButton.setIcon(DiffModeBar.createSwatch(this.model.getDiffColor(1), null));
		this.subColorButton.setRolloverEnabled(true);
		this.subColorButton.setFocusable(false);
		this.subColorButton.setMargin(ComponentFactory.createZeroInsets());
		this.subColorButton.setToolTipText(Messages.getMessage("DiffSubColor"));
		
		this.cadViewButton.setIcon(UiUtils.loadIcon("Cad1View20.gif", this));
		this.cadViewButton.setRolloverEnabled(true);
		this.cadViewButton.setFocusable(false);
		this.cadViewButton.setMargin(ComponentFactory.createZeroInsets());
		this.cadViewButton.setToolTipText(Messages.getMessage("DiffSubColor"));

		this.channelSettingsButton.setText(Messages.getMessage("DocumentListChannelSetttings"));
		// The viewAs value handed to each list's mouse listener and renderer is that list's
		// viewMode bit: 1, 2 or 4.
		setupListCell(this.currentList, 1, this.currentScroll);
		setupListCell(this.diffList, 2, this.diffScroll);
		setupListCell(this.cadList, 4, this.cadScroll);
		
		// Adding the first item to an empty JComboBox selects it and fires an action event while
		// initializing is still true.
		this.alignmentCombo.addItem(Messages.getMessage("MapChanAuto0"));
		this.alignmentCombo.addItem(Messages.getMessage("MapChanAuto1"));
		this.alignmentCombo.addItem(Messages.getMessage("MapChanAuto2"));

		this.currentLabel.setIcon(UiUtils.loadIcon("ViewCurrent20.gif", this));
		this.currentLabel.setText(Messages.getMessage("DocumentListCurrentLabel"));
		this.diffLabel.setIcon(UiUtils.loadIcon("ViewPrevious20.gif", this));
		this.diffLabel.setText(Messages.getMessage("DocumentListDiffLabel"));
		this.cadLabel.setIcon(UiUtils.loadIcon("Cad1View20.gif", this));
		this.cadLabel.setText(Messages.getMessage("DocumentListCadLabel"));

		this.channelMatchPanel.setBorder(new TitledBorder(Messages.getMessage("DocumentListChannelMatch")));
		this.alignmentTopPanel.setBorder(new TitledBorder(Messages.getMessage("DocumentListAlignment")));
		this.cadAlignPanel.setBorder(new TitledBorder(Messages.getMessage("DocumentListAlignment")));
		this.alignBottomPanel.setBorder(new TitledBorder(Messages.getMessage("DiffAdjustTitle")));

	    // Floating mode gets a title bar with a label and float and close buttons, and hides the
	    // footer row that holds the dock and close buttons.
	    if(floater) {
		    this.titleBarPanel.setBackground(backgroundColor);
		    this.titleBarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,1,0));

		    SectionPanel stackPanel = new SectionPanel(true, null, new JComponent[]{this.mainPanel, this.footerPanel});
		    titleBarPanel.add(stackPanel);
		    
		    JLabel label = new JLabel(Messages.getMessage("DocumentListTitle"));
		    label.setForeground(Color.white);
		    label.setMaximumSize(new Dimension(2000, 50));
		    label.setFont(FontCatalog.getTitleFont());
			titleBarPanel.add(label);
		    
		    JButton button;
		    button = new JButton();
		    button.setIcon(UiUtils.loadIcon("Float16.png", this));
		    button.setText("");
		    button.setToolTipText(Messages.getMessage("PanelFloat"));
		    button.setBorderPainted(false);
		    button.setFocusable(false);
		    button.setPreferredSize(new Dimension(18, 18));
		    button.setRolloverEnabled(true);
		    button.setBackground(backgroundColor);
		    button.setAlignmentX(Component.RIGHT_ALIGNMENT);
		    button.addActionListener(new ForwardToDocListAction400Listener(this));
		    titleBarPanel.add(button);
		    titleBarPanel.add(Box.createRigidArea(new Dimension(2, 10)));

		    button = new JButton();
		    button.setIcon(UiUtils.loadIcon("Close16.png", this));
		    button.setText("");
		    button.setToolTipText(Messages.getMessage("PanelClose"));
		    button.setBorderPainted(false);
		    button.setFocusable(false);
		    button.setPreferredSize(new Dimension(18, 18));
		    button.setRolloverEnabled(true);
		    button.setBackground(backgroundColor);
		    button.setAlignmentX(Component.RIGHT_ALIGNMENT);
		    button.addActionListener(new ForwardToDocListAction500bListener(this));
		    titleBarPanel.add(button);
		    
		    footerBottomPanel.setVisible(false);
	    }

	    // The footer button is labelled as float in floating mode and as dock otherwise.
	    dockButton.setText(Messages.getMessage(floater ? "PanelFloat" : "PanelDock"));
	    closePanelButton.setText(Messages.getMessage("PanelClose"));
	    
	    // Each optional alignment helper is appended after the zero-height row that initComponents
	    // placed first in the block.
	    if(topScale != null) {
			alignmentTopPanel.add(topScale);
			topScale.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
		}
		if(topHelper != null) {
			alignmentTopPanel.add(topHelper);
		    topHelper.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
			topHelper.setAlignmentX(0);
			topHelper.setAlignmentY(0.5f);
		}
		
		// The diff adjustment panel sits in alignBottomPanel, whose visibility
		// updateToolbarVisibility controls.
		DiffPanel diffPanel = new DiffPanel(model, false, null);
		alignBottomPanel.add(diffPanel);

	    bottomHelper.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
		bottomHelper.setAlignmentX(0);
		bottomHelper.setAlignmentY(0.5f);
		
	    cadAlignPanel.add(bottomScale);
	    cadAlignPanel.add(bottomHelper);
	    validate();

		// Registered only once every widget exists, since model callbacks may reach the panel from
		// here on.
		this.extraPanel = new DocListViewListener(this);
		model.setListener(this.extraPanel);
		
		// The first refresh fills all three lists; selectAlignment then clamps the model alignment
		// onto the three combo entries.
		this.updateVisibility();
		selectAlignment(model.alignment);
		updateToolbarVisibility(model.getToolMode());
		
	    // Hidden after updateToolbarVisibility, which never touches this panel.
	    cadIconPanel.setVisible(false);

	    // done initializing stuff
		initializing = false;
	}

    // while the list area is hidden, the panel does not grow beyond its preferred height
    @Override
    public Dimension getMaximumSize() {
    	if(!mainPanel.isVisible()) {
    		return new Dimension(super.getMaximumSize().width, this.getPreferredSize().height);
    	} else {
    		return super.getMaximumSize();
    	}
    }
    
	/**
	 * Model alignment values above 2 all show as the third combo entry, and changeAlignment sends
	 * that entry back as 3, so 0, 1 and 3 round-trip. Example: alignment 3 gives index 2, which
	 * changeAlignment turns back into setDiffMode(3).
	 */
	void selectAlignment(int alignment) {
	    int index = alignment;
	    if(index > 2) {
	    	index = 2;
	    }
	    alignmentCombo.setSelectedIndex(index);
	}
	
	final void updateToolbarVisibility(int toolMode) {
		// The swatch panels appear only on a flagged page in a diff tool mode; the adjustment
		// block also needs an approval page.
		boolean isVisible = model.isPageFlagged() && ComponentUtils.isDiffMode(toolMode);
		currentIconPanel.setVisible(isVisible);
		diffIconPanel.setVisible(isVisible);
		alignBottomPanel.setVisible(isVisible && model.hasApprovalPage());
	}
	
	void refreshIcons() {
		this.addColorButton.setIcon(DiffModeBar.createSwatch(this.model.getDiffColor(0), null));
		this.subColorButton.setIcon(DiffModeBar.createSwatch(this.model.getDiffColor(1), null));
	}
	
	/**
	 * Reports whether id, compared with equals, is among the rows currently scrolled into view.
	 * getFirstVisibleIndex returns -1 when no row is visible, and the i >= 0 test then skips that
	 * index, so the result is false.
	 */
	boolean isElementVisible(JList list, Object id) {
		if(ignoreSelection) {
			return false;
		} else {
			
			int firstIndex;
			int lastIndex;
			
			// The visible range is read under the list's monitor, the same lock populateList and
			// the selection handlers take around the list's data.
			synchronized (list) {
				firstIndex = list.getFirstVisibleIndex();
				lastIndex = list.getLastVisibleIndex();
			}
			
			for (int i = firstIndex; i <= lastIndex; i++) {
				
				if(i >= 0) {
					
					Object item;
					synchronized (list) {
						// The size is checked again for each row, so a model shorter than the
						// visible range ends the scan with false instead of reading past its end.
						if (i >= list.getModel().getSize()) {
							return false;
						}
						item = list.getModel().getElementAt(i);
					}
					
					if (item != null) {
						if (item.equals(id)) {
							return true;
						}
					}
				}
			}
	
			return false;
		}
	}

	/**
	 * Fixed 54-pixel rows let populateList size the scroll pane from the row count alone.
	 */
	private void setupListCell(JList list, int viewAs, JScrollPane pane) {
	    list.setFixedCellHeight(54);
	    list.setSelectionBackground(backgroundColor);
	    list.addMouseListener(new ClickToggleListener(this, viewAs));
	    list.setCellRenderer(new DocumentListRenderer(this, viewAs));
	    list.addComponentListener(new DocumentListResizeListener(this, list, pane));
	}
	
	/*
	 * Loads a JList with items possibly representing multiple revisions
	 * of a single document, using the DocumentPage object.
	 * @param list the JList to populate
	 * @param viewAs 1 (current), 2 (diff) or 4 (cad)
	 * @param currentId a DocumentPage object which for which we want to see remaining revisions in the list
	 * @param selectedId the object to select, possibly one of the revisions
	 * for currentId, or not
	 * @param pane the JScrollPane parent, used to adjust dimensions
	 */
	private void populateList(JList list, int viewAs, DocumentPage currentId, DocumentPage selectedId, JScrollPane pane) {
		
		// The diff and cad lists show one row per version of the current and selected pages; the
		// current list shows each page once.
		boolean isMultiSelect = viewAs == 2 || viewAs == 4;
		
		try {
			// Cleared in the finally block, so a failure while filling still re-enables selection
			// handling.
			this.ignoreSelection = true;

			synchronized (list) {
				list.removeAll();
			}
			
			// populate with each file, subtracting those that are currently open
			Vector items = new Vector();

			// Expanded lists every candidate page; the collapsed else branch lists only
			// selectedId.
			if (0 != (this.viewMode & viewAs)) {
	
				for (int i = 0; i < model.pages.size(); i++) {
					
					DocumentPage img;
					img = (DocumentPage) model.pages.get(i);
					
					// In the diff and cad lists the current and selected pages are skipped here
					// and added later as version rows. Every page passing this test, added or not,
					// gets sortOrder -1, which the selection handlers read as having no version
					// block. The diff list keeps only pages of the current page's diff revision;
					// the cad list keeps only pages with a cad file.
					if(!img.equals(currentId) && !img.equals(selectedId) || !isMultiSelect) {
						img.sortOrder = -1;
						if((viewAs != 2 || img.getDiffRevision() == currentId.getDiffRevision()) && (viewAs != 4 || img.hasCadFile())) {
							items.add(img);
						}
					}
				}
				
				// Row layout: currentId repeated once per version choice from index 0, then
				// selectedId repeated once per entry of its version list starting at its
				// sortOrder, then the other pages. Example: 3 choices and 2 versions give [cur,
				// cur, cur, sel, sel, others…] with selectedId.sortOrder 3, so row 4 means version
				// 1 of selectedId.
				if(isMultiSelect) {
					
					currentId.sortOrder = 0;

					Vector alignments = new Vector();

					if(viewAs == 2) {
						alignments = currentId.getVersionChoices();
					} else if (viewAs == 4) {
						alignments = currentId.getDiffVersionChoices();
					}
					
					for (int i = 0; i < alignments.size(); i++) {
						// Inserting at index 0 each time keeps all copies of currentId together at
						// the top.
						items.add(currentId.sortOrder, currentId);
					}
					
					// Name of the version now in use for this list; rows are matched against it
					// below to choose the selection, and two nulls count as a match.
					String selectedVersion = (viewAs == 2) ? currentId.getDiffVersion() : (viewAs == 4) ? currentId.getCadVersion() : currentId.getDocVersion();
					
					// When selectedId is the current page, only the first block exists and row j
					// is version choice j.
					if(!currentId.equals(selectedId)) {
						selectedId.sortOrder = alignments.size();
						
						// These lists must be the same ones selectCurrentItem and selectDiffItem
						// index after subtracting sortOrder, or a pick maps to the wrong version.
						Vector items2 = (viewAs == 2) ? selectedId.getVersionsList() : selectedId.getCadVersionList();
						
						for (int j = 0; j < items2.size(); j++) {
							items.add(selectedId.sortOrder, selectedId);
						}
						
						synchronized (list) {
							list.setListData(items);
						}
						int index;
						
						if(viewAs == 2 || viewAs == 4) {
							for (int j = 0; j < items2.size(); j++) {
								String value = ((SortableItem) items2.get(j)).name;
								// On a match the row is j + sortOrder, e.g. j 1 with sortOrder 3
								// selects row 4; without a match the list stays unselected.
								if(((selectedVersion == null && value == null) || (selectedVersion != null && (selectedVersion.equals(value))))) {
									index = j + selectedId.sortOrder;
									list.setSelectedIndex(index);
									break;
								}
							}
						} else {
							list.setSelectedValue(currentId, true);
						}
					} else {

						synchronized (list) {
							list.setListData(items);
						}
						int index;
						
						if(viewAs == 2 || viewAs == 4) {
							for (int j = 0; j < alignments.size(); j++) {
								String value = ((SortableItem) alignments.get(j)).name;
								if(((selectedVersion == null && value == null) || (selectedVersion != null && (selectedVersion.equals(value))))) {
									index = j;
									list.setSelectedIndex(index);
									break;
								}
							}
						}
						else {
							list.setSelectedValue(currentId, true);
						}
					}
				} else {
					synchronized (list) {
						list.setListData(items);
					}
					list.setSelectedValue(currentId, true);
				}
			} else {
				// the collapsed list contains only the selected item
				selectedId.sortOrder = 0;
				
				items.add(selectedId);
				
				synchronized (list) {
					list.setListData(items);
				}
			
				list.setSelectedIndex(0);
			}
			
			// An expand toggle is shown only when expanding could add rows: several pages, or for
			// the diff list several version choices.
			if(viewAs == 2) {
				this.showBothToggle.setVisible(model.pages.size() > 1 || currentId.getVersionChoices().size() > 1);
			} else if (viewAs == 1) {
				this.showCurrentToggle.setVisible(model.pages.size() > 1);
			}

		} finally {
			this.ignoreSelection = false;
		}
		
		// Runs after ignoreSelection is cleared, so it only scrolls and selects nothing.
		scrollToSelection(list);

		// Pane height follows the row count: at least one row plus 3 pixels, preferred and maximum
		// exactly all rows plus 3. Example: 4 rows of 54 give 219.
		int cellHeight = list.getFixedCellHeight();
		int listSize = list.getModel().getSize();
		
		pane.setMinimumSize(new Dimension(pane.getMinimumSize().width, cellHeight + 3));
		pane.setMaximumSize(new Dimension(pane.getMaximumSize().width, 3 + cellHeight * listSize));
		pane.setPreferredSize(new Dimension(pane.getPreferredSize().width, 3 + cellHeight * listSize));

		list.repaint();
	}
	
	/**
	 * A list with no selection returns -1 and is left where it is.
	 */
	static void scrollToSelection(JList list) {
		int index;
		index = list.getSelectedIndex();
		if (index != -1) {
			list.ensureIndexIsVisible(index);
		}
	}

	/**
	 * Rebuilds all three lists from the model's current page. An expanded list gets the hide icon
	 * and the show-selected tooltip, a collapsed one the opposite. The diff list is centred on the
	 * page's diff base, the cad list on what getCadBaseOrSelf returns.
	 */
	final void refreshToolbar() {
		this.showCurrentToggle.setIcon(UiUtils.loadIcon((0 != (viewMode & 1)) ? "toolbarhide20.png" : "toolbarshow20.png", this));
		this.showBothToggle.setIcon(UiUtils.loadIcon((0 != (viewMode & 2)) ? "toolbarhide20.png" : "toolbarshow20.png", this));
		this.showCadToggle.setIcon(UiUtils.loadIcon((0 != (viewMode & 4)) ? "toolbarhide20.png" : "toolbarshow20.png", this));

		this.showCurrentToggle.setToolTipText(Messages.getMessage((0 != (viewMode & 1)) ? "DocumentListShowSelected" : "DocumentListShowAll"));
		this.showBothToggle.setToolTipText(Messages.getMessage((0 != (viewMode & 2)) ? "DocumentListShowSelected" : "DocumentListShowAll"));
		this.showCadToggle.setToolTipText(Messages.getMessage((0 != (viewMode & 4)) ? "DocumentListShowSelected" : "DocumentListShowAll"));

		DocumentPage currentIcon = (DocumentPage) (model.currentPage);
		DocumentPage diffIcon = currentIcon.getDiffBase();
		DocumentPage cadIcon = currentIcon.getCadBaseOrSelf();
		
		// The diff row's close button needs a diff file on the page, the cad row's close button a
		// cad file.
		closeCurrentButton.setVisible(currentIcon.hasDiffFile());
		closeBothButton.setVisible(currentIcon.hasCadFile());

		// update all three lists
		populateList(this.currentList, 1, currentIcon, currentIcon, this.currentScroll);
		populateList(this.diffList, 2, currentIcon, diffIcon, this.diffScroll);
		populateList(this.cadList, 4, currentIcon, cadIcon, this.cadScroll);
		
		scrollToSelection(this.currentList);
		scrollToSelection(this.diffList);
		scrollToSelection(this.cadList);
		this.validate();
	}

	
	/**
	 * Refreshes the lists first, then shows or hides rows from the model state: diff rows need an
	 * approval page or a loaded image, the alignment block needs an approval page and a diff file,
	 * and cad rows need a viewable page with an approval page.
	 */
	final void updateVisibility() {
		
		DocumentPage currentPage = (DocumentPage) model.currentPage;
		
		// refresh all three lists
		refreshToolbar();

		diffScroll.setVisible(model.hasApprovalPage() || model.isImageLoaded());
		diffRow.setVisible(model.hasApprovalPage() || model.isImageLoaded());
		alignmentPanel.setVisible(model.hasApprovalPage() && currentPage.hasDiffFile());
		
		boolean pageViewable = model.isPageViewable();
		cadScroll.setVisible(pageViewable && model.hasApprovalPage());
		cadRow.setVisible(pageViewable && model.hasApprovalPage());
		// Reduces to: viewable, image loaded, and either an approval page or a flagged page.
		this.cadListPanel.setVisible(pageViewable && ((model.isImageLoaded() && model.hasApprovalPage())
				|| model.isImageLoaded() && !model.hasApprovalPage() && model.isPageFlagged()));
		// Save appears for a viewable page in reg-edit state and is enabled only while the page is
		// not dirty.
		saveCadButton.setVisible(pageViewable && (currentPage.isRegEdit()));
		saveCadButton.setEnabled(!(currentPage.isDirty()));
		
	}
	
	/**
	 * Stops model callbacks to this panel; the panel itself stays in its host.
	 */
	public final void refreshLayout() {
		model.removeListener(extraPanel);
	}

	/**
	 * Detaches from the model before the host removes the panel, so no callback arrives afterwards
	 * from that listener.
	 */
	public final void refreshAndNotify() {
		refreshLayout();
		parentListener.removePanel(this);
	}
	
	private JLabel cadLabel;
	private JPanel cadRow;
	private JPanel footerInnerPanel;
	JList diffList;
	private JScrollPane cadScroll;
	private JButton showCadToggle;
	private JPanel cadSpacerTwo;
	private JPanel channelEastPanel;
	JButton saveCadButton;
	private JPanel cadAlignPanel;
	private JPanel diffSpacer;
	JList currentList;
	private JLabel currentLabel;
	private JPanel currentButtons;
	private JPanel footerCenterPanel;
	private JScrollPane diffScroll;
	private JPanel diffIconPanel;
	private JPanel alignBottomRow;
	private JPanel diffRow;
	private JPanel footerBottomPanel;
	private JPanel cadButtons;
	private JPanel footerPanel;
	private JPanel closeWestPanel;
	JComboBox alignmentCombo;
	private JScrollPane currentScroll;
	private JLabel diffLabel;
	JButton addColorButton;
	private JPanel spacerPanel;
	private JPanel alignBottomPanel;
	private JPanel channelMatchPanel;
	private JPanel cadAlignRow;
	private JPanel currentRow;
	private JPanel alignmentTopPanel;
	private JButton closeBothButton;
	private JButton cadViewButton;
	private JPanel channelWestPanel;
	JList cadList;
	private JPanel cadSpacerOne;
	private JPanel alignmentPanel;
	JButton subColorButton;
	private JButton closePanelButton;
	private JButton channelSettingsButton;
	private JPanel cadIconPanel;
	private JButton showCurrentToggle;
	private JPanel titleBarPanel;
	private JPanel mainPanel;
	private JPanel closeEastPanel;
	private JPanel alignTopRow;
	private JButton showBothToggle;
	private JButton dockButton;
	private JPanel diffButtons;
	private JPanel cadListPanel;
	private JPanel currentIconPanel;
	private JButton closeCurrentButton;
	private JPanel northPanel;

    /**
     * Builds the widget tree: title bar at North; the main panel at Center with, top to bottom,
     * the current row and list, the diff row and list, a spacer, the alignment block, the cad row
     * and list and the cad align block; the footer at South. Only layout and listener wiring
     * happen here; text and icons come from the constructor.
     */
    private void initComponents() {
        northPanel = new JPanel();
        titleBarPanel = new JPanel();
        mainPanel = new JPanel();
        currentRow = new JPanel();
        currentIconPanel = new JPanel();
        addColorButton = new JButton();
        currentLabel = new JLabel();
        currentButtons = new JPanel();
        showCurrentToggle = new JButton();
        currentScroll = new JScrollPane();
        currentList = new JList();
        diffRow = new JPanel();
        diffIconPanel = new JPanel();
        subColorButton = new JButton();
        diffLabel = new JLabel();
        diffButtons = new JPanel();
        closeCurrentButton = new JButton();
        diffSpacer = new JPanel();
        showBothToggle = new JButton();
        diffScroll = new JScrollPane();
        diffList = new JList();
        spacerPanel = new JPanel();
        alignmentPanel = new JPanel();
        channelMatchPanel = new JPanel();
        channelWestPanel = new JPanel();
        alignmentCombo = new JComboBox();
        channelEastPanel = new JPanel();
        channelSettingsButton = new JButton();
        alignmentTopPanel = new JPanel();
        alignTopRow = new JPanel();
        alignBottomPanel = new JPanel();
        alignBottomRow = new JPanel();
        cadRow = new JPanel();
        cadIconPanel = new JPanel();
        cadViewButton = new JButton();
        cadLabel = new JLabel();
        cadButtons = new JPanel();
        saveCadButton = new JButton();
        cadSpacerOne = new JPanel();
        closeBothButton = new JButton();
        cadSpacerTwo = new JPanel();
        showCadToggle = new JButton();
        cadScroll = new JScrollPane();
        cadList = new JList();
        cadListPanel = new JPanel();
        cadAlignPanel = new JPanel();
        cadAlignRow = new JPanel();
        footerPanel = new JPanel();
        footerCenterPanel = new JPanel();
        footerInnerPanel = new JPanel();
        footerBottomPanel = new JPanel();
        closeWestPanel = new JPanel();
        dockButton = new JButton();
        closeEastPanel = new JPanel();
        closePanelButton = new JButton();

        setLayout(new java.awt.BorderLayout());

        northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

        titleBarPanel.setLayout(new BoxLayout(titleBarPanel, BoxLayout.LINE_AXIS));

        northPanel.add(titleBarPanel);

        add(northPanel, "North");

        mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        currentRow.setAlignmentX(0.0F);
        currentRow.setLayout(new BoxLayout(currentRow, BoxLayout.LINE_AXIS));

        currentIconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        currentIconPanel.setLayout(new BoxLayout(currentIconPanel, BoxLayout.LINE_AXIS));

        addColorButton.addActionListener(new OwnerActionForwarder(this));

        currentIconPanel.add(addColorButton);

        currentRow.add(currentIconPanel);

        currentLabel.setHorizontalAlignment(SwingConstants.LEFT);
        currentRow.add(currentLabel);

        // Row button panels are 34 pixels tall and at least 70 wide; 32767 lets BoxLayout stretch
        // them across the row.
        currentButtons.setMaximumSize(new Dimension(32767, 34));
        currentButtons.setMinimumSize(new Dimension(70, 34));
        currentButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

        showCurrentToggle.setAlignmentX(1.0F);
        showCurrentToggle.setFocusPainted(false);
        showCurrentToggle.setFocusable(false);
        showCurrentToggle.addActionListener(new OwnerActionForwarderB(this));

        currentButtons.add(showCurrentToggle);

        currentRow.add(currentButtons);

        mainPanel.add(currentRow);

        // Each list scrolls only vertically, takes single selections and never takes focus.
        currentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        currentScroll.setAlignmentX(0.0F);
        currentScroll.setFocusable(false);
        currentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        currentList.setAutoscrolls(false);
        currentList.setFocusable(false);
        currentList.addListSelectionListener(new OwnerSelectionForwarder(this));
        currentScroll.setViewportView(currentList);

        mainPanel.add(currentScroll);

        diffRow.setAlignmentX(0.0F);
        diffRow.setLayout(new BoxLayout(diffRow, BoxLayout.LINE_AXIS));

        diffIconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        diffIconPanel.setLayout(new BoxLayout(diffIconPanel, BoxLayout.LINE_AXIS));

        subColorButton.addActionListener(new ForwardToDocListAction1500Listener(this));

        diffIconPanel.add(subColorButton);

        diffRow.add(diffIconPanel);

        diffLabel.setHorizontalAlignment(SwingConstants.LEFT);
        diffRow.add(diffLabel);

        diffButtons.setMaximumSize(new Dimension(32767, 34));
        diffButtons.setMinimumSize(new Dimension(70, 34));
        diffButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

        closeCurrentButton.setAlignmentX(1.0F);
        closeCurrentButton.setFocusPainted(false);
        closeCurrentButton.setFocusable(false);
        closeCurrentButton.addActionListener(new ForwardToDocListAction1600Listener(this));

        diffButtons.add(closeCurrentButton);

        diffSpacer.setMaximumSize(new Dimension(7, 10));
        diffSpacer.setMinimumSize(new Dimension(7, 10));
        diffSpacer.setPreferredSize(new Dimension(7, 10));
        diffButtons.add(diffSpacer);

        showBothToggle.setAlignmentX(1.0F);
        showBothToggle.setFocusPainted(false);
        showBothToggle.setFocusable(false);
        showBothToggle.addActionListener(new ForwardToDocListAction1700Listener(this));

        diffButtons.add(showBothToggle);

        diffRow.add(diffButtons);

        mainPanel.add(diffRow);

        diffScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        diffScroll.setAlignmentX(0.0F);
        diffScroll.setFocusable(false);
        diffList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        diffList.setAutoscrolls(false);
        diffList.setFocusable(false);
        diffList.addListSelectionListener(new DiffListSelectionListener(this));
        diffScroll.setViewportView(diffList);

        mainPanel.add(diffScroll);

        spacerPanel.setAlignmentX(0.0F);
        spacerPanel.setMaximumSize(new Dimension(32767, 6));
        mainPanel.add(spacerPanel);

        alignmentPanel.setAlignmentX(0.0F);
        alignmentPanel.setLayout(new BoxLayout(alignmentPanel, BoxLayout.Y_AXIS));

        channelMatchPanel.setAlignmentX(0.0F);
        // Full width but at most 60 pixels tall, so the Y-axis layout cannot stretch the combo row
        // vertically.
        channelMatchPanel.setMaximumSize(new Dimension(2147483647, 60));
        channelMatchPanel.setLayout(new java.awt.BorderLayout());

        alignmentCombo.setAlignmentX(0.0F);
        alignmentCombo.setFocusable(false);
        alignmentCombo.setMaximumSize(new Dimension(100, 24));
        alignmentCombo.addActionListener(new ForwardToDocListAction1900Listener(this));

        channelWestPanel.add(alignmentCombo);

        channelMatchPanel.add(channelWestPanel, "West");

        channelSettingsButton.setFocusPainted(false);
        channelSettingsButton.setFocusable(false);
        channelSettingsButton.setHorizontalAlignment(SwingConstants.RIGHT);
        channelSettingsButton.addActionListener(new ForwardToDocListAction2000Listener(this));

        channelEastPanel.add(channelSettingsButton);

        channelMatchPanel.add(channelEastPanel, "East");

        alignmentPanel.add(channelMatchPanel);

        alignmentTopPanel.setAlignmentX(0.0F);
        alignmentTopPanel.setLayout(new BoxLayout(alignmentTopPanel, BoxLayout.Y_AXIS));

        alignTopRow.setAlignmentX(0.0F);
        // Zero-height rows start each alignment block; the constructor appends the scale, helper
        // and diff panels after them.
        alignTopRow.setMaximumSize(new Dimension(32767, 0));
        alignTopRow.setOpaque(false);
        alignTopRow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        alignmentTopPanel.add(alignTopRow);

        alignmentPanel.add(alignmentTopPanel);

        alignBottomPanel.setLayout(new BoxLayout(alignBottomPanel, BoxLayout.Y_AXIS));

        alignBottomRow.setAlignmentX(0.0F);
        alignBottomRow.setMaximumSize(new Dimension(32767, 0));
        alignBottomRow.setOpaque(false);
        alignBottomRow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        alignBottomPanel.add(alignBottomRow);

        alignmentPanel.add(alignBottomPanel);

        mainPanel.add(alignmentPanel);

        cadRow.setAlignmentX(0.0F);
        cadRow.setLayout(new BoxLayout(cadRow, BoxLayout.LINE_AXIS));

        cadIconPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        cadIconPanel.setLayout(new BoxLayout(cadIconPanel, BoxLayout.LINE_AXIS));

        cadViewButton.addActionListener(new ForwardToDocListAction2100Listener(this));

        cadIconPanel.add(cadViewButton);

        cadRow.add(cadIconPanel);

        cadLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cadRow.add(cadLabel);

        cadButtons.setMaximumSize(new Dimension(32767, 34));
        cadButtons.setMinimumSize(new Dimension(70, 34));
        cadButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

        saveCadButton.setAlignmentX(1.0F);
        saveCadButton.setFocusPainted(false);
        saveCadButton.setFocusable(false);
        saveCadButton.addActionListener(new ForwardToDocListAction2200Listener(this));

        cadButtons.add(saveCadButton);

        cadSpacerOne.setMaximumSize(new Dimension(7, 10));
        cadSpacerOne.setMinimumSize(new Dimension(7, 10));
        cadSpacerOne.setPreferredSize(new Dimension(7, 10));
        cadButtons.add(cadSpacerOne);

        closeBothButton.setAlignmentX(1.0F);
        closeBothButton.setFocusPainted(false);
        closeBothButton.setFocusable(false);
        closeBothButton.addActionListener(new ForwardToDocListAction2300Listener(this));

        cadButtons.add(closeBothButton);

        cadSpacerTwo.setMaximumSize(new Dimension(7, 10));
        cadSpacerTwo.setMinimumSize(new Dimension(7, 10));
        cadSpacerTwo.setPreferredSize(new Dimension(7, 10));
        cadButtons.add(cadSpacerTwo);

        showCadToggle.setAlignmentX(1.0F);
        showCadToggle.setFocusPainted(false);
        showCadToggle.setFocusable(false);
        showCadToggle.addActionListener(new ForwardToDocListAction2400Listener(this));

        cadButtons.add(showCadToggle);

        cadRow.add(cadButtons);

        mainPanel.add(cadRow);

        cadScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        cadScroll.setAlignmentX(0.0F);
        cadScroll.setFocusable(false);
        cadList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        cadList.setAutoscrolls(false);
        cadList.setFocusable(false);
        cadList.addListSelectionListener(new CadListSelectionListener(this));
        cadScroll.setViewportView(cadList);

        mainPanel.add(cadScroll);

        cadListPanel.setLayout(new BoxLayout(cadListPanel, BoxLayout.Y_AXIS));

        cadAlignPanel.setLayout(new BoxLayout(cadAlignPanel, BoxLayout.Y_AXIS));

        cadAlignRow.setAlignmentX(0.0F);
        cadAlignRow.setMaximumSize(new Dimension(32767, 0));
        cadAlignRow.setOpaque(false);
        cadAlignRow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        cadAlignPanel.add(cadAlignRow);

        cadListPanel.add(cadAlignPanel);

        mainPanel.add(cadListPanel);

        add(mainPanel, "Center");

        footerPanel.setLayout(new BoxLayout(footerPanel, BoxLayout.Y_AXIS));

        footerCenterPanel.setLayout(new java.awt.BorderLayout());

        footerInnerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));

        footerCenterPanel.add(footerInnerPanel, "Center");

        footerPanel.add(footerCenterPanel);

        footerBottomPanel.setLayout(new java.awt.BorderLayout());

        dockButton.setFocusPainted(false);
        dockButton.setFocusable(false);
        dockButton.addActionListener(new ForwardToDocListAction500Listener(this));

        closeWestPanel.add(dockButton);

        footerBottomPanel.add(closeWestPanel, "West");

        closePanelButton.setFocusPainted(false);
        closePanelButton.setFocusable(false);
        closePanelButton.addActionListener(new FooterCloseListener(this));

        closeEastPanel.add(closePanelButton);

        footerBottomPanel.add(closeEastPanel, "East");

        footerPanel.add(footerBottomPanel);

        add(footerPanel, "South");

    }

	/**
	 * Clears the diff of the current page and redisplays it. A multipage document asks first:
	 * result 2 returns with nothing changed, 0 also clears the diff of every other DocumentPage in
	 * its page sequence, and any other result clears only the current page. Cache entries that are
	 * not DocumentPage are skipped.
	 */
	void closeCurrentDocument() {
		DocumentPage imageToClose = (DocumentPage) (model.currentPage);
		
		// for multipage documents, optionally clear the diff of all other pages as well
		if(imageToClose.isMultiPage()) {

			int multipageDecision = UiUtils.showConfirm(model.getFrame(), Messages.getMessage("FileCloseDiffMultipage"), Messages.getMessage("FileCloseDiffMultipageTitle"), 1);

			if(multipageDecision == 2) {
				return;
			} else if(multipageDecision == 0) {

				PageSequence otherList = imageToClose.getPageSequence();
				for (int i = 0; i < otherList.cache.size(); i++) {
					if (otherList.cache.get(i) instanceof DocumentPage) {
						DocumentPage otherPage = (DocumentPage) otherList.cache.get(i);
						if (!otherPage.equals(imageToClose)) {
							otherPage.clearDiff();
						}
					}
				}
			}
		}
		// clear the diff of the current page
		imageToClose.clearDiff();
        // A failure in showPage or the host notification is shown as an error dialog; the cleared
        // diff stays cleared.
        try {
			model.showPage((DocumentPage) imageToClose, false);
            parentListener.notifyChanged(this);
        }
        catch (Throwable e) {
            UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
            e.printStackTrace();
        }
	}

	/**
	 * Index 1 is the same colour the subtract swatch shows.
	 */
	void highlightDiffSub() {
		try {
			model.setDiffHighlight(1);
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DiffHighlightError"), e);
		}
	}

	/**
	 * Index 0 is the same colour the add swatch shows.
	 */
	void highlightDiffAdd() {
		try {
			model.setDiffHighlight(0);
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DiffHighlightError"), e);
		}
	}

	void runDiff() {
		model.showPageSetup();
	}

	/**
	 * Maps the combo index to a diff mode: 0 and 1 pass through and 2 becomes 3, the inverse of
	 * selectAlignment. Ignored during construction.
	 */
	void changeAlignment() {
		if(initializing) {
			return;
		}
		try {
			int value = alignmentCombo.getSelectedIndex();
			model.setDiffMode(value == 2 ? 3 : value);
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
			e.printStackTrace();
		}
	}

	/**
	 * Acts only while the current list is expanded and a different page is chosen: shows it and,
	 * on a flagged page in tool mode 1, switches to the tool mode stored under setting 21, default
	 * 3. The host is notified in every case, even when nothing was selected.
	 */
	void selectCurrentDocument() {
		try {
			DocumentPage selectedPage = (DocumentPage) (currentList.getSelectedValue());
			if(selectedPage != null && (viewMode & 1) != 0) {
				if(!selectedPage.equals((DocumentPage) (model.currentPage))) {
					model.showPage((DocumentPage) selectedPage, false);
					if (model.isPageFlagged() && model.getToolMode() == 1) {
						model.setToolMode(model.settings.getOrPutInt(21, 3));
					}
				}
			}
			parentListener.notifyChanged(this);
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
			e.printStackTrace();
		}
	}

	/**
	 * Flips the diff bit and rebuilds the lists, so the diff list expands to all candidates or
	 * collapses to the chosen one.
	 */
	void toggleBothVisible() {
		viewMode ^= 2;
        refreshToolbar();
		parentListener.notifyChanged(this);
	}

	/**
	 * Same as toggleBothVisible for the current list's bit 1.
	 */
	void toggleCurrentVisible() {
		viewMode ^= 1;
        refreshToolbar();
		parentListener.notifyChanged(this);
	}

	/**
	 * Turns a diff list row into a diff version and diff image on the current page, returning true
	 * when something changed. The row index is mapped back through the block layout populateList
	 * built.
	 */
	private boolean selectCurrentItem(Object selectedId, int selectedIndex) throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {

		if (Log.enabled) {
			Log.log("selectionChanged: " + selectedId + "; index: " + selectedIndex);
		}
		
		boolean notify = false;
		
		if (selectedId instanceof DocumentPage) {
			
			DocumentPage selectedPage = (DocumentPage) (selectedId);
			DocumentPage currentPage = (DocumentPage) (model.currentPage);

			Vector alignables = currentPage.getVersionChoices();
					
			// Version name for the row: the index goes straight into the current page's choices
			// when the current page was picked, the index minus sortOrder into the picked page's
			// versions when it has a block, and otherwise the current diff version is kept.
			// Example: sortOrder 3 and row 4 give versions[1].
			String scope = currentPage.equals(selectedId) ? ((SortableItem) alignables.get(selectedIndex)).name : selectedPage.sortOrder != -1 ? ((SortableItem) selectedPage.getVersionsList().get(selectedIndex - selectedPage.sortOrder)).name : currentPage.getDiffVersion();

			// Unless isChangedRef reports a difference, nothing is touched and false is returned.
			if (currentPage.isChangedRef(selectedPage, scope)) {
				
				if(selectedId.equals(currentPage)) {
					currentPage.setDiffVersion(((SortableItem) alignables.get(selectedIndex)).name, ((SortableItem) alignables.get(selectedIndex)).scope);
				} else if(selectedPage.sortOrder != -1) {
					Vector list = selectedPage.getVersionsList();
					currentPage.setDiffVersion(((SortableItem) list.get(selectedIndex - selectedPage.sortOrder)).name, ((SortableItem) list.get(selectedIndex - selectedPage.sortOrder)).scope);
				}
					
				// The diff image is replaced only when the diff base is a different page; a
				// version change on the same base keeps the image.
				if (!currentPage.getDiffBase().equals(selectedId)) {
						
					DocumentPage diffTo = (DocumentPage) (selectedId);
					currentPage.setDiffImage(diffTo, false);
						
					// When both documents are multipage, a dialog decides how their pages are
					// paired.
					if (currentPage.isMultiPage() && ((DocumentPage) selectedId).isMultiPage()) {
						int currentPageNo = currentPage.getPageNo();
						int docPage = diffTo.getPageNo();
						int max = currentPage.getPageCount();
						int maxOther = ((DocumentPage) selectedId).getPageCount();
						PageCompareDialog pcs = new PageCompareDialog(model.getFrame().getMainFrame(), docPage, max, maxOther);
						pcs.setTitle(Messages.getMessage("PagelistCompareTitle") + " : " + currentPage.getDisplayName() + " <-> " + ((DocumentPage) selectedId).getDisplayName());
						pcs.setLocationRelativeTo(getParent());
						
						pcs.setVisible(true);
						
						// Cancelling removes the diff image just set, so the current page ends
						// with no diff.
						if(pcs.cancelled) {
							currentPage.setDiffImage(null, false);
						} else {
							int dp1 = pcs.selectedPage;
							int dp2 = currentPageNo;
							int range = pcs.selectedRange;
							// A selected range above 0 pairs pages in sequence; 0 or less changes
							// only the current page's diff.
							boolean userConfirmed = range > 0;
							
							// start both page sequences at the same offset
							if(range == 2) {
								int offset = Math.min(dp1, dp2) - 1;
								dp1 -= offset;
								dp2 -= offset;
							}
							
							PageSequence otherList = ((DocumentPage) selectedId).getPageSequence();
	
							if (userConfirmed) {
								PageSequence thisList = currentPage.getPageSequence();
								// Page numbers are 1-based and cache indices 0-based; both advance
								// together until either passes its page count. Example: dp1 2, dp2
								// 1, maxOther 4, max 3 pair this pages 1–3 with other pages 2–4.
								// Entries that are not DocumentPage are skipped but still use up
								// their numbers.
								for (; dp1 <= maxOther && dp2 <= max; dp1++, dp2++) {
									if (thisList.cache.get(dp2-1) instanceof DocumentPage && otherList.cache.get(dp1-1) instanceof DocumentPage) {
										DocumentPage thisPage = (DocumentPage) thisList.cache.get(dp2-1);
										DocumentPage otherPage = (DocumentPage) otherList.cache.get(dp1-1);
										thisPage.setDiffImage(otherPage, false);
									}
								}
							} else {
								// Without pairing, the current page is re-pointed only when the
								// dialog named a page other than the one already set.
								if(dp1 != docPage) {
									if(otherList.cache.get(dp1-1) instanceof DocumentPage) {
										DocumentPage dp = (DocumentPage) otherList.cache.get(dp1-1);
										currentPage.setDiffImage(dp, false);
									}
								}
							}
						}
					}	
				}

				// On a flagged page still in tool mode 0, the tool mode then switches to setting
				// 21, default 3.
				model.showPage((DocumentPage) currentPage, false);
					
				if (model.isPageFlagged() && model.getToolMode() == 0) {
					model.setToolMode(model.settings.getOrPutInt(21, 3));
				}

				notify = true;
			}
		}
		
		return notify;
	}

	/**
	 * Handles diff list picks only while that list is expanded and not being rebuilt. After a
	 * change it collapses the list, rebuilds and notifies the host, and may offer page setup when
	 * colour matching is needed and setting 29, default true, allows it; answer 0 opens it.
	 */
	void onDiffSelectionChanged() {
		if (ignoreSelection)
			return;

		try {
			if ((viewMode & 2) != 0) {
				boolean notify;
				DocumentPage selectedId = null;
				int selectedIndex;
				// Value and index are read together under the list's monitor so they describe the
				// same row.
				synchronized (diffList) {
					if (diffList.getSelectedValue() instanceof DocumentPage) {
						selectedId = (DocumentPage) diffList.getSelectedValue();
					}
					
					if(selectedId == null) {
						return;
					}
					selectedIndex = diffList.getSelectedIndex();
				}
				
				if (Log.enabled) {
					Log.log("Diff selectionChanged: id=" + selectedId + "; index=" + selectedIndex);
				}
				
				notify = selectCurrentItem(selectedId, selectedIndex);
				
				if (notify) {
					// 0xfd clears only bit 2 of the three used bits, collapsing the diff list.
					viewMode &= 0xfd;
					refreshToolbar();
					parentListener.notifyChanged(this);
				}
				// Runs whether or not the pick changed anything.
				if (model.isPageFlagged() && model.getToolMode() == 0) {
					model.setToolMode(model.settings.getOrPutInt(21, 3));
				}
				
				// A page that is not flagged hides the swatch and adjustment panels, since
				// updateToolbarVisibility needs a flagged page to show them.
				if(!model.isPageFlagged()) {
					updateToolbarVisibility(0);
				}
				
				if (notify && model.isColorMatchingNeeded() && model.settings.getBoolSetting(29, true)) {
					int result = UiUtils.showConfirm(model.getFrame(), Messages.getMessage("DocumentListWarning"), Messages.getMessage("DocumentListTitle"), 0);
					if(result == 0) {
						model.showPageSetup();
					}
				}
			}
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
			e.printStackTrace();
		}

	}

	/**
	 * Detaches and asks the host to remove the panel, then toggles the rulers flag and passes true
	 * to setHidden; discardAndClose skips the toggle and passes false.
	 */
	void saveAndClose() {
		refreshAndNotify();
		model.toggleRulersFlag();
		model.setHidden(true);
	}

	void discardAndClose() {
		refreshAndNotify();
		model.setHidden(false);
	}
	
	/**
	 * Cad list counterpart of selectCurrentItem: maps a row to a cad version and cad base on the
	 * current page and returns true when either changed.
	 */
	private boolean selectDiffItem(Object selectedId, int selectedIndex) throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {

		if (Log.enabled) {
			Log.log("selectionChanged: " + selectedId + "; index: " + selectedIndex);
		}
		
		boolean notify = false;
		
		if (selectedId instanceof DocumentPage) {
			
			DocumentPage selectedPage = (DocumentPage) (selectedId);
			DocumentPage currentPage = (DocumentPage) (model.currentPage);

			Vector alignables = currentPage.getDiffVersionChoices();
			
			// Same row mapping as selectCurrentItem, but a row before the picked page's block
			// start keeps the current cad version instead of indexing with a negative offset.
			String scope = currentPage.equals(selectedId) ? ((SortableItem) alignables.get(selectedIndex)).name 
					: selectedPage.sortOrder != -1 && selectedIndex >= selectedPage.sortOrder ? ((SortableItem) selectedPage.getCadVersionList().get(selectedIndex - selectedPage.sortOrder)).name : currentPage.getCadVersion();
			
			// Proceeds when the cad base differs from the pick or the cad version differs from the
			// row's name; in both comparisons null equals null.
			if ((currentPage.getCadBaseObject() == null || !currentPage.getCadBaseObject().equals(selectedPage)) 
					&& (currentPage.getCadBaseObject() != null || selectedPage != null) 
					|| (currentPage.getCadVersion() == null || !currentPage.getCadVersion().equals(scope))
					&& (currentPage.getCadVersion() != null || scope != null)) {
				
				if(selectedId.equals(currentPage)) {
					currentPage.setCadVersion(((SortableItem) alignables.get(selectedIndex)).name, ((SortableItem) alignables.get(selectedIndex)).scope);
				} else if(selectedPage.sortOrder != -1 && selectedIndex >= selectedPage.sortOrder) {
					Vector list = selectedPage.getCadVersionList();
					currentPage.setCadVersion(((SortableItem) list.get(selectedIndex - selectedPage.sortOrder)).name, ((SortableItem) list.get(selectedIndex - selectedPage.sortOrder)).scope);
				}

				// The cad base is replaced only when the page getCadBaseOrSelf returns differs
				// from the pick.
				if (!currentPage.getCadBaseOrSelf().equals(selectedId)) {	
					DocumentPage cadTo = (DocumentPage) (selectedId);
					currentPage.setCadBase(cadTo);
				}
				model.showPage((DocumentPage) currentPage, false);
				notify = true;
			}
		}
		
		return notify;
	}
	
	/**
	 * Same flow as onDiffSelectionChanged for the cad list: acts only while it is expanded, and
	 * after a change 0xfb clears bit 4 to collapse it.
	 */
	void onCadSelectionChanged() {
		try {
			if ((viewMode & 4) != 0) {
				DocumentPage selectedId = null;
				int selectedIndex;
				synchronized (cadList) {
					if (cadList.getSelectedValue() instanceof DocumentPage) {
						selectedId = (DocumentPage) cadList.getSelectedValue();
					}
					
					if(selectedId == null) {
						return;
					}
					selectedIndex = cadList.getSelectedIndex();
				}
				
				if (Log.enabled) {
					Log.log("Cad selectionChanged: id=" + selectedId + "; index=" + selectedIndex);
				}
				
				boolean notify = selectDiffItem(selectedId, selectedIndex);
				
				if (notify) {
					viewMode &= 0xfb;
					refreshToolbar();
					parentListener.notifyChanged(this);
				}
			}
		}
		catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
			e.printStackTrace();
		}

	}

	static void doNothing() {

	}

	/**
	 * Removes every cad link of the current page—base, version, file and style—then redisplays it
	 * and notifies the host.
	 */
	void clearCadLinks() {
		DocumentPage page = ((DocumentPage) model.currentPage);
		page.setCadBase(null);
		page.setCadVersion(null, null);
		page.setCadFile(null);
		page.setStyle(null);
		
        try {
			model.showPage((DocumentPage) page, false);
            parentListener.notifyChanged(this);
        }
        catch (Throwable e) {
            UiUtils.showError(this, Messages.getMessage("DocumentListSelectionError"), e);
            e.printStackTrace();
        }
	}

	void toggleCadVisible() {
		viewMode ^= 4;
        refreshToolbar();
		parentListener.notifyChanged(this);
	}
	
	/**
	 * Applies the cad alignment of the page shown here through the session, whose own current
	 * image may be a different page.
	 */
	void saveCad() {
		
		try {
			ImageSource toDraw = model.currentPage;
			
			if(null != toDraw && model.isSessionActive()) {
				// temporarily point the session at the current page while saving
				DocumentPage original = model.session.currentImage;
				// The finally block restores the session image and lifts the suspension even if
				// setCadAlignment throws; the exception then reaches the outer catch.
				try {
					model.setSuspended(true);
					model.session.currentImage = (DocumentPage) toDraw;
					model.session.setCadAlignment();
				} finally {
					model.session.currentImage = (DocumentPage) original;
					model.setSuspended(false);
				}
			}
			// Reached only when nothing threw, so a failed save leaves the button enabled; it is
			// also disabled when no session was active.
			saveCadButton.setEnabled(false);
		} catch(Exception ex) {
			UiUtils.showError(model.getFrame(), Messages.getMessage("DocumentListCadSaveError"), ex);
		}
	}
	
	/**
	 * Passes the current selection of the diff list to every registered Acceptor.
	 * 
	 * @return true if at least one Acceptor returns true
	 */
	private boolean notifyListeners() throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
		Object selected;
		int index;
		boolean hasChanged;

		// Value and index are read once, under the list's monitor, and every acceptor sees the
		// same pair.
		synchronized (diffList) { 
			selected = diffList.getSelectedValue();
			index = diffList.getSelectedIndex();
		}
		
		hasChanged = false;
		
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			Acceptor accept = (Acceptor) (e.nextElement());
			// |= evaluates each accept call, so every acceptor runs even after one returned true;
			// with none registered the result is false.
			hasChanged |= accept.accept(selected, index);
		}
		
		return hasChanged;
	}
	
	/**
	 * Appends without a duplicate check, so an acceptor added twice is called twice.
	 */
	public final void addListener(Acceptor next) {
		listeners.add(next);
	}
}
