/*
 * Shows a document's annotations in a PageTablePanel table, with a filter combo box, option
 * checkboxes and dock, refresh and close buttons, all kept in step with an ImageViewController.
 * The constructor builds the components, registers a ViewSettingsListener with the controller and
 * a ResultCallback under settings key 54, wires the mouse and selection listeners, and ends with
 * refresh(). refresh() caches the document's mode values and then calls rebuildFilters(true),
 * which reloads the table and refills the combo. After that it resizes the rows and updates
 * visibility. Two flags are shared across callbacks: updating stops table syncing from writing the
 * selection back to the document, and filterReady stops combo rebuilds from counting as user
 * filter choices. unregister(), reached through close(), removes both registrations.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AnnotationPanel extends JPanel {

	/**
	 * Controller whose annotations, settings and filters this panel reads and writes.
	 */
	ImageViewController document;
	/**
	 * Receives detachPanel(this) from close().
	 */
	PanelListener host;
	/**
	 * The listener and callback instances are kept in fields so that unregister() can remove the
	 * same objects that were registered.
	 */
	ViewSettingsListener documentListener;
	ResultCallback annotationListener;

	PageTablePanel annotationTable;

	private int zoomLevel;
	/**
	 * Cached copy of document.getAnnotationMode(), taken in refresh(); the view-settings listener
	 * compares incoming values with it to decide whether to refresh.
	 */
	private int viewWidth;
	/**
	 * Cached copy of document.getAnnotationSet(); updateVisibility() shows the popup checkbox and
	 * the filter row only when it is 0.
	 */
	private int viewMode;
	/**
	 * True only while the table scrolls to the document's selected annotation, so that
	 * showAnnotation() returns early and does not select that row back into the document.
	 */
	private boolean updating = false;
	/**
	 * False while rebuildFilters() refills the combo, because each removeAllItems/addItem call can
	 * fire action events that onFilterChanged() must ignore.
	 */
	private boolean filterReady = false;
	
	/**
	 * Shared by the filter combo and FilterEditDialog, so both draw filters with the same icons
	 * and separators.
	 */
	private ListCellRenderer renderer;
	
	/**
	 * Time of the last rebuildFilters() call; setFilters compares the document's getEarliestDate()
	 * against it.
	 */
	Date lastRefresh = new Date();
	
	private JButton closeButton;
	private JButton floatButton;
	private JButton dockButton;
	private JButton refreshButton;
	private JButton editButton;
	private JToggleButton lockButton;
	private JCheckBox fitViewBox;
	private JCheckBox showSelectedPopupBox;
	private JCheckBox showSelectedBox;
	private JLabel filterOnLabel;
	private JComboBox filterCombo;
	private JPanel buttonPanel;
	private JPanel dockPanel;
	private JPanel listPanel;
	private JPanel bottomPanel;
	private JPanel headerPanel;
	private JPanel checkboxPanel;
	private JPanel filterPanel;
	private JPanel filterAreaPanel;
	private JPanel filterFieldPanel;
	private JPanel feedbackFieldPanel;
	private JLabel feedbackLabel;
	private JPanel feedbackPanel;

	/**
	 * buildUi() must run first, because the floating branch and every listener below use the
	 * components it creates; the final refresh() fills the table once all listeners are in place.
	 */
	public AnnotationPanel(ImageViewController _document, PanelListener _host, boolean floating) {
		document = _document;
		host = _host;
		buildUi();
		// Container.add removes a component from its old parent, so adding refreshButton and
		// closeButton here moves them out of the bottom buttonPanel into the header; both keep the
		// confirmSave/undock listeners attached in buildUi().
		if (floating) {
			//Floating mode: the controls go into the header and the bottom bar is hidden
			Color bg = new Color(PPMetalTheme.getPrimaryLight().getRGB());
			headerPanel.setBackground(bg);
			headerPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
			DragHandle dragHandle = new DragHandle(true, null, new JComponent[] { listPanel });
			headerPanel.add(dragHandle);

			JLabel jLabel1 = new JLabel(Messages.getString("DocumentAnnotationTitle"));
			jLabel1.setForeground(Color.white);
			jLabel1.setMaximumSize(new Dimension(2000, 50));
			jLabel1.setFont(PPMetalTheme.createBoldFont());
			headerPanel.add(jLabel1);

			this.refreshButton.setIcon(UiUtil.getIcon("Refresh16.png", this)); // NOI18N
			this.refreshButton.setText("");
			this.refreshButton.setToolTipText(Messages.getString("PanelRefresh"));
			this.refreshButton.setFocusable(false);
			this.refreshButton.setBorderPainted(false);
			this.refreshButton.setPreferredSize(new Dimension(18, 18));
			this.refreshButton.setRolloverEnabled(true);
			refreshButton.setBackground(bg);
			refreshButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			headerPanel.add(refreshButton);

			headerPanel.add(Box.createRigidArea(new java.awt.Dimension(2, 10)));
			this.floatButton.setIcon(UiUtil.getIcon("Float16.png", this)); // NOI18N
			this.floatButton.setText("");
			this.floatButton.setToolTipText(Messages.getString("PanelFloat"));
			this.floatButton.setFocusable(false);
			this.floatButton.setBorderPainted(false);
			this.floatButton.setPreferredSize(new Dimension(18, 18));
			this.floatButton.setRolloverEnabled(true);
			this.floatButton.setBackground(bg);
			this.floatButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			// In floating mode the float button performs dock(), the same action dockButton has in
			// docked mode.
			this.floatButton.addActionListener(new java.awt.event.ActionListener() {
				public final void actionPerformed(java.awt.event.ActionEvent evt) {
					dock();
				}
			});
			headerPanel.add(floatButton);
			headerPanel.add(Box.createRigidArea(new java.awt.Dimension(2, 10)));
			this.closeButton.setIcon(UiUtil.getIcon("Close16.png", this)); // NOI18N
			this.closeButton.setText("");
			this.closeButton.setToolTipText(Messages.getString("PanelClose"));
			this.closeButton.setFocusable(false);
			this.closeButton.setBorderPainted(false);
			this.closeButton.setPreferredSize(new Dimension(18, 18));
			this.closeButton.setRolloverEnabled(true);
			closeButton.setBackground(bg);
			closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
			headerPanel.add(closeButton);

			// Hidden because its refresh and close buttons now sit in the header, which leaves the
			// dock button unreachable in floating mode.
			bottomPanel.setVisible(false);

		} else {
			this.dockButton.setText(Messages.getString("PanelDock"));
			this.refreshButton.setText(Messages.getString("PanelRefresh"));
			this.closeButton.setText(Messages.getString("PanelClose"));
		}

		// Each setter refreshes only when a value differs from the cached one, so repeated
		// notifications with unchanged values do no work. Example: setThreshold(t, 3, 0) with
		// viewWidth 3 and viewMode 1 stores viewMode 0 and refreshes.
		this.documentListener = new ViewSettingsListener() {
			@Override
			public final void setThreshold(int threshold, int param, int rotation) throws Exception {
				if ((viewWidth != param)
						|| (viewMode != rotation)) {
					viewWidth = param;
					viewMode = rotation;
					refresh();
				}
			}

			@Override
			public final void setDepth(int page) throws Exception {
				if (viewWidth != page) {
					viewWidth = page;
					refresh();
				}
			}

			@Override
			public final void setRotation(int rotation) throws Exception {
				if (viewMode != rotation) {
					viewMode = rotation;
					refresh();
				}
			}

			// Only disabling triggers a refresh; enabling does nothing here.
			@Override
			public final void setEnabled(boolean enabled) throws Exception {
				if (!enabled) {
					refresh();
				}
			}

			@Override
			public final void clear() throws Exception {
			}

			// A rebuild happens when forceRebuild or hasTargets is set, or when the document's
			// earliest date is null or later than lastRefresh. Only forceRebuild is passed on, so
			// hasTargets alone reloads the table but keeps the combo items: forceRebuild false
			// with hasTargets true calls rebuildFilters(false).
			@Override
			public final void setFilters(boolean hasTargets, boolean hasFeedback, boolean hasAnnProps, boolean hasExternAnn, boolean forceRebuild) throws Exception {
				boolean rebuild = forceRebuild;

				rebuild |= hasTargets;

				// Rebuild if annotations changed after the last refresh
				if (!rebuild) {
					Date latest = document.getEarliestDate();
					if ((latest == null) || (latest.after(lastRefresh))) {
						rebuild = true;
					}
				}

				if (rebuild) {
					rebuildFilters(forceRebuild);
				}

				//Sync the annotation table selection to the viewed annotation
				Annotation incoming = document.getSelectedAnnotation();
				Annotation selected = annotationTable.getSelectedItem();
				// Sync when exactly one side is null, or when both are set but have different
				// roots, compared by reference. Example: document selection null with a table row
				// selected calls scrollToItem(null).
				if (!((incoming == null) == (selected == null))
						|| ((incoming != null) && (incoming.getRoot() != selected.getRoot()))) {
					//When synching the table to the annotation, do not write the selection back to the document
					updating = true;
					annotationTable.scrollToItem(incoming);
					updating = false;
				}
			}
		};
		// Must be matched by removeListener in unregister(), or the controller keeps notifying a
		// closed panel.
		document.addListener(documentListener);

		// Any change reported under key 54 reloads the table and the feedback label but leaves the
		// combo items as they are.
		this.annotationListener = new ResultCallback() {
			public final void accept(Object result) {
				rebuildFilters(false);
			}
		};
		document.settings.registerCallback(54, annotationListener);

		// One adapter serves both the scroll pane and the table. mousePopupState records meta-down
		// on press and ORs it in on release, so a popup counts as triggered if the button was down
		// at either event, whichever event the platform flags with isPopupTrigger.
		MouseAdapter listener = new MouseAdapter() {
			private boolean mousePopupState = false;

			@Override
			public final void mouseClicked(MouseEvent e) {
				// rowAtPoint returns -1 below the last row, so a double-click on empty table space
				// opens nothing. mouseClicked follows mouseReleased, so the row is already
				// selected when openSelected() reads it.
				if (e.getClickCount() > 1) {
					if (e.getSource() instanceof JTable) {
						JTable aTable = (JTable) e.getSource();
						int row = aTable.rowAtPoint(e.getPoint());
						if (row >= 0) {
							openSelected();
						}
					}
				}
			}

			@Override
			public final void mousePressed(MouseEvent e) {
				mousePopupState = e.isMetaDown();
			}

			@Override
			public final void mouseReleased(MouseEvent e) {
				mousePopupState |= e.isMetaDown();
				boolean mousePopup = e.isPopupTrigger() || mousePopupState;
				if (e.getSource() instanceof JTable) {
					JTable aTable = (JTable) e.getSource();
					int row = aTable.rowAtPoint(e.getPoint());
					// The clicked row is selected before any popup is handled, so a context menu
					// acts on that row.
					if (row >= 0) {
						selectRow(row);
					}
				}

				if (mousePopup) {
					document.handleMouse(e, -1);
				} else {
					// A plain click on the scroll pane outside the table clears the document
					// selection; the canvas is repainted only when selectAnnotation reports true.
					if (e.getSource() instanceof JScrollPane) {
						if (document.selectAnnotation(null)) {
							document.getFrame().canvas.repaint();
						}
					}
				}
			}

		};
		annotationTable.getScrollPane().addMouseListener(listener);
		annotationTable.getTable().addMouseListener(listener);

		JTable table = annotationTable.getTable();
		// Rows come in pairs: an even row is moved to the odd row below it, which fires this
		// listener again. An odd row whose item has a review state moves two rows up while row >=
		// 2, e.g. 4 goes to 5 and then to 3. Other odd rows call updatePrintSettings(). A cleared
		// selection gives -1, and since -1 % 2 is -1 in Java it takes the odd branch.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent evt) {
				JTable tab = annotationTable.getTable();
				// Adjusting events are skipped, so the logic runs once per finished selection.
				if (evt.getValueIsAdjusting()) {
				} else if (evt.getSource() == tab.getSelectionModel() && tab.getRowSelectionAllowed()) {
					int row = tab.getSelectedRow();
					if (row % 2 == 0) {
						tab.setRowSelectionInterval(row + 1, row + 1);
					} else {
						
						Annotation selectedItem = annotationTable.itemAt(row, false);
						if (selectedItem != null && selectedItem.hasReviewState() && row >= 2) {
							tab.setRowSelectionInterval(row - 2, row - 2);
						} else {
							document.updatePrintSettings();
						}
					}
				} else if (evt.getSource() == tab.getColumnModel().getSelectionModel()) {
					tab.getColumnSelectionAllowed();
				}
			}
		});

		//Do initial refresh
		refresh();
	}

	/**
	 * While listPanel is hidden, the height is capped at the preferred height so the parent layout
	 * does not stretch the header-only panel; the width stays unbounded.
	 */
	@Override
	public Dimension getMaximumSize() {
		if (!listPanel.isVisible()) {
			return new Dimension(super.getMaximumSize().width, this.getPreferredSize().height);
		}
		return super.getMaximumSize();
	}

	/**
	 * Removes exactly what the constructor registered, using the same key 54.
	 */
	public final void unregister() {
		document.removeListener(documentListener);
		document.settings.removeCallback(54, annotationListener);
	}

	/**
	 * Unregisters before detaching, so the host's teardown cannot trigger refreshes on this panel.
	 */
	public final void close() {
		unregister();
		host.detachPanel(this);
	}

	//This method is called from within the constructor to
	// initialize the form.
	private void buildUi() {
		annotationTable = new PageTablePanel(document, 11, true, true);
		annotationTable.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 1));

		headerPanel = new JPanel();
		listPanel = new JPanel();
		bottomPanel = new JPanel();
		dockPanel = new JPanel();
		dockButton = new JButton();
		buttonPanel = new JPanel();
		checkboxPanel = new JPanel();
		filterPanel = new JPanel();
		filterAreaPanel = new JPanel();
		// Both sub-panels are built on the same controller and sit above the filter row in
		// filterAreaPanel.
		filterFieldPanel = new AnnotationModePanel(document);
		feedbackFieldPanel = new AutoReviewPanel(document);
		feedbackPanel = new JPanel();
		refreshButton = new JButton();
		closeButton = new JButton();
		floatButton = new JButton();
		editButton = new JButton();
		lockButton = new JToggleButton();
		fitViewBox = new JCheckBox();
		showSelectedBox = new JCheckBox();
		showSelectedPopupBox = new JCheckBox();
		filterOnLabel = new JLabel();
		filterCombo = new JComboBox();
		feedbackLabel = new JLabel();

		// Header goes north, listPanel (filters, table, checkboxes) in the center, and the
		// dock/refresh/close bar south.
		setLayout(new BorderLayout());

		//Create the header
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
		add(headerPanel, BorderLayout.NORTH);

		listPanel.setLayout(new BorderLayout());

		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
		checkboxPanel.add(fitViewBox);
		checkboxPanel.add(showSelectedBox);
		checkboxPanel.add(showSelectedPopupBox);
		listPanel.add(checkboxPanel, BorderLayout.SOUTH);

		listPanel.add(annotationTable, BorderLayout.CENTER);

		fitViewBox.setText(Messages.getString("AnnListFitView"));
		// The three checkboxes start from settings 42, 43 and 51, each defaulting to true; their
		// sync methods write changes back.
		fitViewBox.setSelected(document.settings.getBoolean(42, true));
		fitViewBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				syncFitView();
			}
		});

		showSelectedBox.setText(Messages.getString("AnnListShowSel"));
		showSelectedBox.setSelected(document.settings.getBoolean(43, true));
		showSelectedBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				syncShowSelected();
			}
		});

		showSelectedPopupBox.setText(Messages.getString("AnnListShowSelPopup"));
		showSelectedPopupBox.setSelected(document.settings.getBoolean(51, true));
		showSelectedPopupBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				syncShowSelectedPopup();
			}
		});

		filterOnLabel.setText(Messages.getString("AnnFilterOn"));
		filterOnLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

		// The prototype fixes the combo's width, whatever the length of the filter names.
		filterCombo.setPrototypeDisplayValue("XXXXXXXXXXX");
		filterCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				onFilterChanged();
			}
		});
		filterCombo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
		filterCombo.setMaximumRowCount(25);

		// Null items, which rebuildFilters() inserts as separators, render as a SeparatorLine.
		// XmlRecord items show toString() with an icon chosen by subtype: the raw status icon for
		// StatusFilter, the user icon for TextFilter, otherwise the "None" icon. Other values,
		// such as the leading "all" string, keep the default text with the "None" icon.
		renderer = new DefaultListCellRenderer() {
			final Component separator = new SeparatorLine();
			final Icon noneIcon = AnnotationDialog.statusIcons.getIcon("None", this);
			final Icon userIcon = UiUtil.getIcon("user16.gif", this);

			@Override
			public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value == null) {
					return separator;
				}

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof XmlRecord) {
					XmlRecord option = (XmlRecord) value;
					setText(option.toString());
					Icon keepIcon = (value instanceof StatusFilter) ? AnnotationDialog.statusIcons.getIcon(((StatusFilter) value).getRawStatus(), this)
							: ((value instanceof TextFilter) ? userIcon : noneIcon);
					setIcon(keepIcon);
				} else {
					setIcon(noneIcon);
				}
				return this;
			}
		};
		filterCombo.setRenderer(renderer);	
		
		// Setting 68 (default false) gives the lock button's initial state and tooltip;
		// toggleKeep() writes it back.
		boolean keepFilter = document.settings.getBoolean(68, false);

		lockButton.setFocusable(false);
		lockButton.setRolloverEnabled(true);
		lockButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				toggleKeep(evt);
			}
		});
		lockButton.setIcon(UiUtil.getIcon("Lock16.gif", this)); // NOI18N
		lockButton.setSelectedIcon(UiUtil.getIcon("Lock16Sel.gif", this)); // NOI18N
		lockButton.setPreferredSize(new Dimension(18, 18));
		lockButton.setMaximumSize(new Dimension(18, 18));
		lockButton.setText("");
		lockButton.setToolTipText(Messages.getString((keepFilter ? "AnnFilterLockTT2" : "AnnFilterLockTT")));
		lockButton.setSelected(keepFilter);

		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 1));
		filterPanel.add(lockButton);
		filterPanel.add(filterOnLabel);
		filterPanel.add(filterCombo);
		
		editButton.setFocusable(false);
		lockButton.setRolloverEnabled(true);
		editButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				editSelectedFilter();
			}
		});
		editButton.setIcon(UiUtil.getIcon("edittext16.png", this)); // NOI18N
		editButton.setPreferredSize(new Dimension(18, 18));
		editButton.setMaximumSize(new Dimension(18, 18));
		editButton.setToolTipText(Messages.getString("AnnFilterEdit"));
		// Hidden at first; onFilterChanged() shows it only while a container filter is chosen.
		editButton.setVisible(false);

		filterPanel.add(editButton);
		
		
		filterAreaPanel.setLayout(new BoxLayout(filterAreaPanel, BoxLayout.Y_AXIS));
		filterAreaPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		filterFieldPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 2));
		filterAreaPanel.add(filterFieldPanel);
		
		feedbackFieldPanel.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 2));
		filterAreaPanel.add(feedbackFieldPanel);
				
		filterAreaPanel.add(filterPanel);		
		
		feedbackPanel.setLayout(new BoxLayout(feedbackPanel, BoxLayout.X_AXIS));
		feedbackPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		feedbackPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 2));
		feedbackPanel.add(feedbackLabel);

		filterAreaPanel.add(feedbackPanel);
		
		// Filter area order, top to bottom: mode panel, review panel, filter row, feedback row.
		listPanel.add(filterAreaPanel, "North");
		
		add(listPanel, BorderLayout.CENTER);
		
		bottomPanel.setLayout(new BorderLayout());

		dockButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				dock();
			}
		});
		dockPanel.add(dockButton);

		bottomPanel.add(dockPanel, BorderLayout.WEST);

		refreshButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				confirmSave();
			}
		});
		buttonPanel.add(refreshButton);

		closeButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				undock();
			}
		});
		buttonPanel.add(closeButton);

		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Width is the panel width minus 18, e.g. 300 gives 282; before the panel is laid out
	 * getWidth() is 0, giving -18. Re-setting the inner panel as the viewport view makes the
	 * scroll pane use the new preferred size. A layoutRows failure is only printed, and validate()
	 * still runs.
	 */
	private void resizeTable() {
		int width = this.getWidth() - 18;
		annotationTable.getInnerPanel().setPreferredSize(new Dimension(width, annotationTable.getInnerPanel().getPreferredSize().height));
		annotationTable.getScrollPane().remove(annotationTable.getInnerPanel());
		annotationTable.getScrollPane().setViewportView(annotationTable.getInnerPanel());

		try {
			annotationTable.layoutRows(width);
		} catch (FormattedException e) {
			System.out.println(e.toString());
		}
		annotationTable.getScrollPane().validate();
	}

	/**
	 * The popup checkbox is enabled only while setting 43 is false, so it must be called after
	 * that setting is written.
	 */
	private void updateVisibility() {
		this.showSelectedPopupBox.setEnabled(!document.settings.getBoolean(43, true));
		this.showSelectedPopupBox.setVisible(this.viewMode == 0);
		
		//Update filter
		this.filterPanel.setVisible(this.viewMode == 0);
	
	}

	/**
	 * Setting 42 is passed as the siblings flag of the selection.
	 */
	private void selectRow(int rowx) {
		showAnnotation(rowx, document.settings.getBoolean(42, true));
	}

	/**
	 * On row -1 the call goes ahead only when the current selection exists and is persisted;
	 * otherwise the row's item is selected in the document and the canvas repainted.
	 */
	private void showAnnotation(int rowx, boolean siblings) {
		if (updating) {
			//Don't modify the selected annotation if we are syncing the table with the incoming selection
			return;
		}

		//Don't do anything if there is no annotation to deselect
		if ((rowx == -1)) {
			Annotation currentSelection = document.getSelectedAnnotation();
			if ((currentSelection == null) || !currentSelection.isPersisted()) {
				return;
			}
		}
		Annotation rowAnnot = annotationTable.itemAt(rowx, true);
		document.selectAnnotationFull(rowAnnot, true, true, siblings, false, true);
		document.getFrame().canvas.repaint();
	}

	/**
	 * Uses the table's current selected row, not a clicked point; nothing happens if that row has
	 * no item.
	 */
	private void openSelected() {
		JTable table = annotationTable.getTable();
		int rowx = table.getSelectedRow();
		Annotation rowAnnot = annotationTable.itemAt(rowx, true);
		if (rowAnnot != null) {
			//Deselect first so the annotation is selected afresh
			document.selectAnnotationFull(null, true, true, true, false, true);
			document.selectAnnotationFull(rowAnnot, true, true, true, false, true);
		}
	}

	/**
	 * Acts only on a real change. Turning the option on reopens the selected annotation before the
	 * new value is stored; turning it off only stores it.
	 */
	private void syncFitView() {
		boolean fit = fitViewBox.isSelected();
		if (document.settings.getBoolean(42, true) != fit) {
			if (fit) {
				openSelected();
			}
			document.settings.setBoolean(42, fit);
		}
	}

	/**
	 * The setting is written before updateVisibility(), which reads key 43 to enable the popup
	 * checkbox.
	 */
	private void syncShowSelected() {
		boolean fit = showSelectedBox.isSelected();
		if (document.settings.getBoolean(43, true) != fit) {
			document.settings.setBoolean(43, fit);
			updateVisibility();
		}
	}

	private void syncShowSelectedPopup() {
		boolean show = showSelectedPopupBox.isSelected();
		if (document.settings.getBoolean(51, true) != show) {
			document.settings.setBoolean(51, show);
		}
	}

	/**
	 * Closes this panel first, then has the document toggle and show its boxes; undock() closes
	 * and hides them.
	 */
	private void dock() {
		this.close();
		document.toggleBoxes();
		document.showBoxes(true);
	}

	private void undock() {
		close();
		document.showBoxes(false);
	}

	/**
	 * Prompts only when hasAnnotationsMatching(false) is true. The result follows JOptionPane's
	 * YES/NO/CANCEL values 0/1/2: 2 returns without saving or refreshing, 0 saves, and 1 still
	 * calls saveAnnotations with save false. A save failure is reported, and refresh() runs
	 * anyway.
	 */
	private void confirmSave() {
		boolean save = false;
		boolean hasUpdate = document.hasAnnotationsMatching(false);
		if (hasUpdate) {
			int bresult = UiUtil.confirm(this, Messages.getString("AnnSavePrompt"), Messages.getString("AnnTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
			if (bresult == 2) {
				return; //Cancel
			}
			save = (bresult == 0);
		}

		try {
			document.saveAnnotations(save, true, null);
		} catch (Throwable ex) {
			ex.printStackTrace();
			UiUtil.showError(this, Messages.getString("AnnUpdateError"), ex);
		}
		
		refresh();
	}

	/**
	 * Builds three lists keyed by AnnFilterType. TARGET holds one TextFilter per unique target,
	 * cast to String. STATUS holds any-status and then each state name shifted by one, so
	 * [a,b,c,d] gives b,c,d,a. TARGET_STATUS holds, per target, InkRef(null, target) plus one per
	 * state, with null separators between targets: 2 targets and 4 states give 11 entries.
	 */
	private void showFilterDialog(XmlRecord filter) {
		//Show a filter dialog
		Object[] targets = this.document.getUniqueAnnotationTargets();
		HashMap<String, List<? extends XmlRecord>> filters = new HashMap<String, List<? extends XmlRecord>>();
		List<TextFilter> textFilters = new ArrayList<TextFilter>();
		for (int i = 0; i < targets.length; i++) {
			TextFilter filterText = new TextFilter((String) targets[i]);
			textFilters.add(filterText);
		}
		filters.put(AnnFilterType.TARGET, textFilters);

		List<StatusFilter> statusFilters = new ArrayList<StatusFilter>();
		statusFilters.add(new StatusFilter(null));
		//Offset the status enum to start after the None status
		for (int i = 0; i < Annotation.STATE_NAMES.length; i++) {
			statusFilters.add(new StatusFilter(Annotation.STATE_NAMES[(i + 1) % Annotation.STATE_NAMES.length]));
		}
		filters.put(AnnFilterType.STATUS, statusFilters);

		List<InkRef> inkFilters = new ArrayList<InkRef>();
		for (int i = 0; i < targets.length; i++) {
			if (i != 0) {
				inkFilters.add(null);
			}
			inkFilters.add(new InkRef(null, (String) targets[i]));
			for (int j = 0; j < Annotation.STATE_NAMES.length; j++) {
				inkFilters.add(new InkRef(Annotation.STATE_NAMES[(j + 1) % Annotation.STATE_NAMES.length], (String) targets[i]));
			}
		}
		filters.put( AnnFilterType.TARGET_STATUS, inkFilters);

		try {
			// Each change made in the dialog is applied at once through setCurrentFilter(filter,
			// true), and any error is shown.
			FilterEditDialog fDialog = new FilterEditDialog(document.getFrame().getWindow(), true,
					filters,
					(NamedFilter) filter,
					renderer,
					new ViewListener() {
								public final void onChange(XmlRecord filter) { 
									try {

										document.setCurrentFilter(filter, true);
									} catch (Exception ex) {
										UiUtil.showError(AnnotationPanel.this, Messages.getString("ErrorTitle"), ex);
									}
								}
							});
			fDialog.setLocationRelativeTo(document.getFrame().getWindow());
			// initialized stays true while the dialog is showing, so a rebuildFilters() call
			// meanwhile leaves the combo selection alone; finally resets it even when construction
			// or display throws.
			document.setCurrentFilter(filter, true);
			FilterEditDialog.initialized = true;
			fDialog.setVisible(true);
		} catch (Exception ex) {
			UiUtil.showError(this, Messages.getString("ErrorTitle"), ex);
		} finally {
			FilterEditDialog.initialized = false;
		}
		// Afterwards a current filter that cannot be selected is cleared, and the edit button is
		// hidden whenever no filter remains.
		XmlRecord cfilter = null;

		try {
			cfilter = document.getCurrentFilter();
			if (cfilter != null && !cfilter.isSelectable()) {
				document.setCurrentFilter((XmlRecord) null, false);
				cfilter = null;
			}
			if (cfilter == null) {
				editButton.setVisible(false);
			}
		} catch (Exception ex) {
			UiUtil.showError(this, Messages.getString("ErrorTitle"), ex);
		}
	}

	private void editSelectedFilter() {
		// Index 0 is the "all" entry and -1 means nothing selected, so both give null; only
		// container filters open the dialog.
		XmlRecord filter = (filterCombo.getSelectedIndex() <= 0) ? null : (XmlRecord) filterCombo.getSelectedItem();
		if (filter != null && filter.isContainer()) {
			showFilterDialog(filter);
		}
	}

	/**
	 * Setting 68 makes rebuildFilters() keep a selected target filter in the combo even when its
	 * target is no longer listed.
	 */
	private void toggleKeep(ActionEvent evt) {
		boolean keep = ((JToggleButton) evt.getSource()).isSelected();
		lockButton.setToolTipText(Messages.getString(keep ? "AnnKeepTT2" : "AnnKeepTT"));
		document.settings.setBoolean(68, keep);
	}

	/**
	 * A container filter shows the edit button; if it cannot be selected, the dialog opens instead
	 * of applying it. A separator or the "all" entry gives null, which clears the filter. When
	 * setCurrentFilter reports true, the selection is cleared and the canvas repainted.
	 */
	private void onFilterChanged() {
		//Ignore call from rebuild of combo box
		if (!this.filterReady) {
			return;
		}
		XmlRecord filter = (filterCombo.getSelectedIndex() <= 0) ? null : (XmlRecord) filterCombo.getSelectedItem();
		if (filter != null && filter.isContainer()) {
			editButton.setVisible(true);
			if (!filter.isSelectable()) {
				showFilterDialog(filter);
				return;
			}
		} else {
			editButton.setVisible(false);
		}
		try {
			if (document.setCurrentFilter(filter, false)) {
				//Clear current selection
				if (document.selectAnnotation(null)) {
					document.getFrame().canvas.repaint();
				}
			}
		} catch (Exception ex) {
			UiUtil.showError(this, Messages.getString("ErrorTitle"), ex);
		}
	}

	/**
	 * Modes are cached first so updateVisibility() sees the new viewMode, and the rebuild runs
	 * before resizeTable() so row layout measures the reloaded rows.
	 */
	private void refresh() {
		//get the current document mode
		viewWidth = document.getAnnotationMode();
		viewMode = document.getAnnotationSet();

		//Reload the table and the filter list
		rebuildFilters(true);

		//Resize the rows
		resizeTable();

		updateVisibility();
	}

	/**
	 * The table is always reloaded, and the combo is refilled only when fullRefresh is true. The
	 * order is: "all", [separator, targets, separator], an optional kept target, any-status with
	 * its composite, separator, each state with its composite, separator, and the custom filter or
	 * a placeholder. Example: 2 targets and 4 states with no lock give 18 items.
	 */
	synchronized private void rebuildFilters(boolean fullRefresh) {
		//Refresh the list of filters
		lastRefresh = new Date();
		annotationTable.reloadTable();

		XmlRecord selected = document.getCurrentFilter();

		if (fullRefresh) {
			try {
				this.filterReady = false;
				this.filterCombo.removeAllItems();
				this.filterCombo.addItem(Messages.getString("AnnFilterAll"));

				Object[] targets = this.document.getUniqueAnnotationTargets();
				List<TextFilter> textFilters = new ArrayList<TextFilter>();

				if (targets.length > 0) {
					filterCombo.addItem(null);
					for (int i = 0; i < targets.length; i++) {
						TextFilter textFilter = new TextFilter((String) targets[i]);
						textFilters.add(textFilter);
						this.filterCombo.addItem(textFilter);
					}
					filterCombo.addItem(null);
				}
			
				boolean keepFilter = document.settings.getBoolean(68, false);
				if (keepFilter) {
					// contains() uses equals, so the kept filter is added only when no TextFilter
					// built from the current targets equals it.
					if ((selected != null) && selected.getType().equals(AnnFilterType.TARGET) && !textFilters.contains(selected)) {
						this.filterCombo.addItem(selected);
					}
				}

				StatusFilter anyStatus = new StatusFilter(null);
		
				this.filterCombo.addItem(anyStatus);
				this.filterCombo.addItem(new CompositeFilter(anyStatus, null, 0, false, false));			
				filterCombo.addItem(null);

				//Offset the status enum to start after the None status
				for (int i = 0; i < Annotation.STATE_NAMES.length; i++) {
					StatusFilter status = new StatusFilter(Annotation.STATE_NAMES[(i + 1) % Annotation.STATE_NAMES.length]);
			
					this.filterCombo.addItem(status);
					this.filterCombo.addItem(new CompositeFilter(status, null, 0, false, false));			
				}
				filterCombo.addItem(null);
		
				NamedFilter customFilter = document.getCustomFilter();
				if (customFilter != null) {
					filterCombo.addItem(customFilter);
				} else {
					filterCombo.addItem(new NamedFilter(Messages.getString("AnnFilterCustom"), null));
				}
			} finally {
				// Restored in finally, so a failure while filling the combo does not leave later
				// user choices ignored.
				filterReady = true;
			}
		}
		
		// Shows two counts from getAnnotationsFiltered calls that differ only in their third
		// argument.
		if (selected != null) {
			int filterCount = document.getAnnotationsFiltered(true, false, true, false).size();
			int unfilteredCount = document.getAnnotationsFiltered(true, false, false, false).size();
			this.feedbackLabel.setText(Messages.format("AnnFilterFeedback",
					new Object[] { Integer.valueOf(filterCount), Integer.valueOf(unfilteredCount) }));
		}
		
		// With no current filter the combo returns to the "all" entry. Otherwise the filter is
		// reselected, unless the filter dialog is showing. filterReady is already true here, so
		// these selection changes can reach onFilterChanged().
		feedbackPanel.setVisible(selected != null);
		if (selected == null) {
			this.filterCombo.setSelectedIndex(0);
		} else if (!FilterEditDialog.initialized) {
			this.filterCombo.setSelectedItem(selected);
		}
	}
	
}
