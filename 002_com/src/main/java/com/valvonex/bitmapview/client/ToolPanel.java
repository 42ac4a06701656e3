/*
 * Builds a Swing tool bar whose toggle buttons each choose a display mode stored in the
 * PreferenceStore, and whose plain buttons drive zoom and rotate calls on the EditorCanvas. Each
 * select method marks its toggle and writes its mode value, and syncToggleSelection reads the
 * stored mode back so exactly the matching toggle shows as selected. Mouse and action listeners
 * built here call back into the handle-double-click and show-menu methods. The menu methods build
 * parallel arrays of titles, icons, command values, enable flags, markers and check states, and
 * pass them to ComponentFactory with one of the listener fields. Enabled state follows the
 * AnnotationSource's approval page and page mode, and visibility follows the mask plus setting 44.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class ToolPanel extends JPanel
{
	/**
	 * Each toggle stands for one display-mode value: zoom 1, ruler 8, caliper 25, pan 5, color
	 * picker 6, screen 7, barcode 22, barcode text 24, braille 23. The select methods write these
	 * values and syncToggleSelection reads them back.
	 */
	JToggleButton zoomToggle = new JToggleButton();
	JToggleButton rulerToggle = new JToggleButton();
	JToggleButton caliperToggle = new JToggleButton();
	JToggleButton panToggle = new JToggleButton();
	JToggleButton colorPickerToggle = new JToggleButton();
	JToggleButton screenToggle = new JToggleButton();
	JToggleButton barcodeToggle = new JToggleButton();
	JToggleButton barcodeTextToggle = new JToggleButton();
	JToggleButton brailleToggle = new JToggleButton();
	private JButton zoomOutButton = new JButton();
	private JButton zoomFitPageButton = new JButton();
	private JButton zoomFitWidthButton = new JButton();
	private JButton zoomFitHeightButton = new JButton();
	private JButton zoomOneToOneButton = new JButton();
	/**
	 * Row panels that group the buttons; in the advanced layout buildToolbar replaces
	 * navigationPanel and measurementPanel with titled wrapper groups, so later visibility changes
	 * act on the whole group, title included.
	 */
	private JPanel navigationPanel = ComponentFactory.createRow();
	private JPanel measurementPanel = ComponentFactory.createRow();
	private JPanel screenGroupPanel = ComponentFactory.createRow();
	private JPanel barcodePanel = ComponentFactory.createRow();
	private JPanel barcodeTextPanel = ComponentFactory.createRow();
	private JPanel braillePanel = ComponentFactory.createRow();
	private JPanel colorPickerPanel = ComponentFactory.createRow();
	private JPanel zoomButtonsPanel = ComponentFactory.createRow();
	private JPanel spacerPanel = ComponentFactory.createRow();

	/**
	 * Shared with the listener objects created in the constructor, which get this panel and reach
	 * back through these fields and the select and show methods.
	 */
	EditorCanvas viewController;
	AnnotationSource document;
	PreferenceStore settings;

	/**
	 * Chooses between two layouts in buildToolbar and, in updateEnabledState, whether unavailable
	 * tools are also hidden rather than only disabled.
	 */
	private boolean advancedLayout;

	// bit 1: navigation tools, bit 2: measurement tools
	private int visibilityMask = 3;

	// Menu item listeners.

	ActionListener zoomMenuListener = null;		// listener for zoom menu
	ActionListener rulerMenuListener = null;		// listener for ruler menu
	ActionListener caliperMenuListener = null;		// listener for caliper menu
	ActionListener screenMenuListener = null;		// listener for screen menu
	ActionListener secondReadoutMenuListener = null; // listener for 2nd readout menu
	ActionListener languageMenuListener = null; // listener for language menu
	ActionListener readoutMenuListener = null;	// listener for readout menu
	
	private String pendingText;
	private int unusedFlagK;
	private int unusedFlagL;
	private int unusedFlagM;
	private int unusedFlagN;
	private int unusedFlagO;


	/**
	 * The listener fields must be set before buildToolbar so they exist when the menus are shown;
	 * document may be null, and the null checks below skip all document wiring in that case.
	 */
	public ToolPanel(EditorCanvas viewController, AnnotationSource document, PreferenceStore settings, boolean advancedLayout) {
		this.viewController = viewController;
		this.document = document;
		this.settings = settings;
		this.advancedLayout = advancedLayout;

		// Install the menu listeners
		this.rulerMenuListener = new RulerColorMenuListener(this, document, settings);
		this.caliperMenuListener = new CaliperMenuListener(this, document);
		this.zoomMenuListener = new ToolPanelZoomMenuListener(this, settings, document);
		this.readoutMenuListener = new ToolToggleItemListener(this, settings);
		this.screenMenuListener = new ScreenItemListener(this, document, settings);
		this.secondReadoutMenuListener = new BarcodeToggleListener(this, settings);
		this.languageMenuListener = new BrailleItemListener(this, settings);
		
		buildToolbar();

		// Registers a callback on settings key 105 that is handed this panel, so that changes to
		// that setting can reach the tool bar after construction.
		settings.addListener(105, new ToolToggleSyncCallback(this));
		if (document != null)
			document.setFlagListener(new FlagChangeAdapter(this));

		// Runs after the buttons exist so the initial selection matches the display mode already
		// stored in settings.
		syncToggleSelection();
		if (document != null) {
			// updateEnabledState dereferences document on every line, so it only runs when a
			// document was supplied.
			updateEnabledState();
		}
	}

	/**
	 * Bit 1 shows the navigation tools and bit 2 the measurement tools; updateVisibility applies
	 * the new mask at once.
	 */
	public final void setVisibilityMask(int mask) {
		this.visibilityMask = mask;
		updateVisibility();
	}


	/**
	 * Compares the stored mode with each toggle's value; a mode not in the list, such as 0, leaves
	 * every toggle unselected.
	 */
	final void syncToggleSelection() {
		// sync the buttons
		int mode = settings.getDisplayMode();
		zoomToggle.setSelected(1 == mode);
		rulerToggle.setSelected(8 == mode);
		caliperToggle.setSelected(25 == mode);
		panToggle.setSelected(5 == mode);
		colorPickerToggle.setSelected(6 == mode);
		screenToggle.setSelected(7 == mode);
		barcodeToggle.setSelected(22 == mode);
		barcodeTextToggle.setSelected(24 == mode);
		brailleToggle.setSelected(23 == mode);
	}

	/**
	 * Styles every button with its icon, tooltip and listener, fills the row panels, then arranges
	 * them as either titled side-by-side groups (advanced) or stacked rows. It ends with
	 * updateVisibility so the mask applies from the start.
	 */
	private void buildToolbar() {
		// Add the buttons to the tool bar panel.
		ComponentFactory.styleButton(zoomToggle, this, "Zoom20.gif", null, null, "<html>&nbsp;" + Messages.getMessage(
			 MainApplet.isMac()? "ZoomMacTT":"ZoomTT") + "<br>&nbsp;" +
			  Messages.getMessage(MainApplet.isMac()? "ZoomOutMacTT":"ZoomOutTT") + "<br>" +
			  ComponentFactory.rightClickTip + "</html>", null, null, new SelectToolMouseListener(this));
		ComponentFactory.styleButton(rulerToggle, this, "Ruler20.gif", null, "RulerTT", null, null, null, new LineToolMouseListener(this));
		ComponentFactory.styleButton(caliperToggle, this, "Caliper20.png", null, "CaliperTT", null, null, null, new PencilToolMouseListener(this));
		ComponentFactory.styleButton(panToggle, this, "hand20.gif", null, MainApplet.isMac()? "PanMacTT":"PanTT", null, new CanvasActionListener(this), null, null);
		ComponentFactory.styleButton(colorPickerToggle, this, "colorpicker20.gif", "colorpicker20Disabled.gif", "ToolPercentageTT", null, null, null, new RectToolMouseListener(this));
		ComponentFactory.styleButton(screenToggle, this, "Screen20.gif", "Screen20Disabled.gif", "ToolScreenTT", null, null, null, new EllipseToolMouseListener(this));
		ComponentFactory.styleButton(barcodeToggle, this, "barcode20.png", "barcode20disabled.png", "ToolBarcodeTT", null, null, null, new FillToolMouseListener(this));
		ComponentFactory.styleButton(barcodeTextToggle, this, "barcode20.png", "barcode20disabled.png", null, "<html>&nbsp;" + Messages.getMessage("ToolBarcodeTT") + ComponentFactory.rightClickTip + "<br>&nbsp;<b>Powered by Global Vision</b><br></html>", null, null, new TextToolMouseListener(this));
		ComponentFactory.styleButton(brailleToggle, this, "braille20.png", "braille20disabled.png", null, brailleTooltip(), null, null, new EraseToolMouseListener(this));

		ComponentFactory.styleButton(zoomOutButton, this, "zoomout20.png", null, "ZoomZoomout", null, new ZoomOutActionListener(this), null, null);
		ComponentFactory.styleButton(zoomFitPageButton, this, "zoomfitpage20.png", null, "ZoomFitToPage", null, new CommandOneListener(this), null, null);
		ComponentFactory.styleButton(zoomFitWidthButton, this, "zoomfitwidth20.png", null, "ZoomFitWidth", null, new CommandTwoListener(this), null, null);
		ComponentFactory.styleButton(zoomFitHeightButton, this, "zoomfitheight20.png", null, "ZoomFitHeight", null, new CommandThreeListener(this), null, null);
		ComponentFactory.styleButton(zoomOneToOneButton, this, "zoomonetoone20.png", null, "ZoomOneToOne", null, null, null, new PanToolMouseListener(this));

		navigationPanel.add(zoomToggle, null);
		navigationPanel.add(ComponentFactory.createSpacer());
		navigationPanel.add(zoomOutButton, null);
		navigationPanel.add(ComponentFactory.createSpacer());
		navigationPanel.add(panToggle, null);
	
		measurementPanel.add(rulerToggle, null);
		measurementPanel.add(ComponentFactory.createSpacer());
		measurementPanel.add(caliperToggle, null);
		colorPickerPanel.add(ComponentFactory.createSpacer());
		colorPickerPanel.add(colorPickerToggle, null);
		measurementPanel.add(colorPickerPanel);
		screenGroupPanel.add(ComponentFactory.createSpacer());
		screenGroupPanel.add(screenToggle, null);
		measurementPanel.add(screenGroupPanel);
		// The barcode, barcode-text and braille tools are only added when their settings flags are
		// on; when a flag is off its row panel stays empty and is never placed on the tool bar.
		if (settings.snapToGrid) {
			barcodePanel.add(ComponentFactory.createSpacer());
			barcodePanel.add(barcodeToggle, null);
			measurementPanel.add(barcodePanel);
		}
		if (settings.antialias) {
			barcodeTextPanel.add(ComponentFactory.createSpacer());
			barcodeTextPanel.add(barcodeTextToggle, null);
			measurementPanel.add(barcodeTextPanel);
		}
		if (settings.showRulers) {
			braillePanel.add(ComponentFactory.createSpacer());
			braillePanel.add(brailleToggle, null);
			measurementPanel.add(braillePanel);
		}

		// Only the advanced layout puts a leading spacer here, because there this row follows the
		// pan toggle inside the navigation row.
		if (advancedLayout)
			zoomButtonsPanel.add(ComponentFactory.createSpacer());
		zoomButtonsPanel.add(zoomFitPageButton, null);
		zoomButtonsPanel.add(ComponentFactory.createSpacer());
		zoomButtonsPanel.add(zoomFitWidthButton, null);
		zoomButtonsPanel.add(ComponentFactory.createSpacer());
		zoomButtonsPanel.add(zoomFitHeightButton, null);
		zoomButtonsPanel.add(ComponentFactory.createSpacer());
		zoomButtonsPanel.add(zoomOneToOneButton, null);

		JPanel content = ComponentFactory.createRow();
		// Advanced layout: the zoom row joins the navigation row, and both tool groups get a
		// vertical BoxLayout and a title. They are placed left to right with spacerPanel between
		// them.
		if (advancedLayout) {
			navigationPanel.add(zoomButtonsPanel);

			// Wrap navigation and measurement tools in titled groups.
			JPanel navigationGroup = ComponentFactory.createRow();
			navigationGroup.setLayout(new BoxLayout(navigationGroup, BoxLayout.Y_AXIS));
			ComponentFactory.setTitle(navigationGroup, Messages.getMessage("NavigationToolsTitle"));
			navigationGroup.add(navigationPanel);
			JPanel measurementGroup = ComponentFactory.createRow();
			measurementGroup.setLayout(new BoxLayout(measurementGroup, BoxLayout.Y_AXIS));
			ComponentFactory.setTitle(measurementGroup, Messages.getMessage("MeasurementToolsTitle"));
			measurementGroup.add(measurementPanel);

			content.add(ComponentFactory.createHorizontalGap());
			content.add(navigationGroup);
			spacerPanel.add(ComponentFactory.createHorizontalGap());
			spacerPanel.add(ComponentFactory.createHorizontalGap());
			spacerPanel.add(ComponentFactory.createTitleSpacer());
			spacerPanel.add(ComponentFactory.createHorizontalGap());
			spacerPanel.add(ComponentFactory.createHorizontalGap());
			content.add(spacerPanel);
			content.add(measurementGroup);
			content.add(ComponentFactory.createHorizontalGap());
			// Reassigned so updateVisibility and other code act on the titled wrappers; from here
			// on the fields no longer refer to the inner rows.
			navigationPanel = navigationGroup;
			measurementPanel = measurementGroup;
		} else {
			// Plain layout: only the navigation row sits in content, and the zoom and measurement
			// rows are stacked beneath it at the bottom of this method.
			spacerPanel.add(ComponentFactory.createSpacer());
			content.add(navigationPanel);
		}

		setOpaque(false);
		setAlignmentX(LEFT_ALIGNMENT);
		// A vertical BoxLayout stacks content and, in the plain layout, the zoom and measurement
		// rows beneath it.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(content);
		if (!advancedLayout) {
			add(zoomButtonsPanel);
			add(measurementPanel);
		}
		updateVisibility();
	}

	/**
	 * Example: mask 1 shows navigation and hides measurement and spacer; mask 3 shows all three.
	 * The zoom row also needs setting 44 to be true, the same setting the zoom menu's show/hide
	 * item reflects.
	 */
	final void updateVisibility() {
		navigationPanel.setVisible((visibilityMask & 1) != 0);
		measurementPanel.setVisible((visibilityMask & 2) != 0);
		spacerPanel.setVisible(((visibilityMask & 1) != 0) && ((visibilityMask & 2) != 0));
		zoomButtonsPanel.setVisible((visibilityMask & 1) != 0 && settings.getBoolSetting(44, false));
	}

	/**
	 * Most of the tools need an approval page on the document; the screen tool also needs page
	 * mode 0. Example: approval page present and page mode 2 leaves the screen toggle disabled
	 * while the color picker stays enabled.
	 */
	final void updateEnabledState() {
		boolean approval = document.hasApprovalPage();
		colorPickerToggle.setEnabled(approval);
		boolean singlePage = document.hasApprovalPage() && document.getPageMode() == 0;
		screenToggle.setEnabled(singlePage);
		boolean approval2 = document.hasApprovalPage();
		barcodeToggle.setEnabled(approval2);
		barcodeTextToggle.setEnabled(approval2);
		boolean approval3 = document.hasApprovalPage();
		brailleToggle.setEnabled(approval3);

		// In the advanced layout unavailable tools are hidden as well as disabled. The barcode,
		// barcode-text and braille rows are only touched when their settings flag is on, matching
		// the condition under which buildToolbar added them.
		if (advancedLayout) {
			colorPickerPanel.setVisible(approval);
			screenGroupPanel.setVisible(singlePage);
			if (settings.snapToGrid)
				barcodePanel.setVisible(approval2);
			if (settings.antialias)
				barcodeTextPanel.setVisible(approval2);
			if (settings.showRulers)
				braillePanel.setVisible(approval3);
		}

		// Switch back to the zoom tool if the screen tool is active but unavailable
		if (document.getPageMode() != 0) {
			// Mode 7 is the screen tool's value; selecting the zoom toggle and writing mode 1
			// keeps the toggles and the stored mode in step.
			if (settings.getDisplayMode() == 7) {
				zoomToggle.setSelected(true);
				settings.setDisplayMode(1);
			}
		}
	}

	// Zooms to the selection when one is active, otherwise fits the page.
	private void zoomFitToggle() throws MessageException, IOException, InterruptedException, URISyntaxException {
		// The canvas zooms to the selection only when one is active and the axis is not visible;
		// every other case calls snapshotState(true).
		if (viewController.isSelectionActive()) {
			if (!viewController.axisVisible) {
				viewController.zoomToSelection();
			} else {
				viewController.snapshotState(true);
			}
		} else  {
			viewController.snapshotState(true);
		}
	}

	//-----------------------------------------------
	// Zoom row of buttons
	//-----------------------------------------------

	void zoomOutAction() {
		// Any exception from the canvas is shown to the user as a ZoomFitError dialog with this
		// panel as parent, instead of reaching the Swing event thread.
		try {
			viewController.zoomOut();
		} catch (Exception e) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), e);
		}
	}

	void zoomFitPageAction() {
		try {
			viewController.snapshotState(true);
		} catch (Exception e) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), e);
		}
	}

	void zoomFitWidthAction() {
		try {
			viewController.rotateClockwise();
		} catch (Exception e) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), e);
		}
	}

	void zoomFitHeightAction() {
		try {
			viewController.rotateCounterclockwise();
		} catch (Exception e) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), e);
		}
	}

	/**
	 * Setting 73 is the same flag that checks the real-size item in the one-to-one submenu, so a
	 * plain click repeats the mode last chosen there.
	 */
	void applyZoomOneToOne() {
		boolean realSize = settings.getBoolSetting(73, false);
		applyFitMode(realSize);
	}

	// zoom fit actions

	void applyFitMode(boolean wantRealScale) {
		try {
			viewController.zoomToFit(wantRealScale);
		} catch (Exception e) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), e);
		}
	}

	/**
	 * Acts only on double or later clicks. Throwable is caught so any failure, errors included,
	 * becomes a ZoomFitError dialog.
	 */
	void handleZoomDoubleClick(MouseEvent e) {
		try {
			if (e.getClickCount() > 1) {
				if (viewController.isSelectionActive()) {
					if (!viewController.axisVisible) {
						viewController.zoomToSelection();
					} else {
						viewController.snapshotState(true);
					}
				} else {
					viewController.snapshotState(true);
				}
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("ZoomFitError"), ex);
		}
	}

	void selectColorPicker() {
		colorPickerToggle.setSelected(true);
		settings.setDisplayMode(6);
	}

	/**
	 * A double-click on a disabled tool does nothing. Otherwise the selection found by the canvas
	 * and the current zoom scale are passed to the document's percent dialog.
	 */
	void handlePercentDoubleClick(MouseEvent e) {
		if (!colorPickerToggle.isEnabled())
			return;

		try {
			if (e.getClickCount() > 1) {
				document.openPercentDialog(viewController.findSelectionAt(false, 0), viewController.getZoomScale(), this);
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("PercentError"), ex);
		}
	}

	void selectScreen() {
		screenToggle.setSelected(true);
		settings.setDisplayMode(7);
	}

	/**
	 * Returns early when the screen tool is disabled, for example when the page mode is not 0, so
	 * no dialog opens in that state.
	 */
	void handleScreenDoubleClick(MouseEvent e) {
		if (!screenToggle.isEnabled())
			return;

		try {
			if (e.getClickCount() > 1) {
				document.openScreenDialog(viewController.findSelectionAt(false, 512), this);
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("ScreenError"), ex);
		}
	}

	void selectBarcode() {
		barcodeToggle.setSelected(true);
		settings.setDisplayMode(22);
	}

	void selectBarcodeText() {
		barcodeTextToggle.setSelected(true);
		settings.setDisplayMode(24);
	}

	void selectBraille() {
		brailleToggle.setSelected(true);
		settings.setDisplayMode(23);
	}

	/**
	 * An empty selection rectangle is skipped quietly: no dialog and no error message.
	 */
	void handleBarcodeDoubleClick(MouseEvent e) {
		if (!barcodeToggle.isEnabled())
			return;

		try {
			if (e.getClickCount() > 1) {
				DoubleRect selectionRect = viewController.findSelectionAt(true, 0);
				if (!selectionRect.isEmpty()) {
					document.openBarcode(selectionRect, this);
				}
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("BarcodeError"), ex);
		}
	}

	void handleBarcodeTextDoubleClick(MouseEvent e) {
		if (!barcodeTextToggle.isEnabled())
			return;

		try {
			if (e.getClickCount() > 1) {
				DoubleRect selectionRect = viewController.findSelectionAt(true, 0);
				if (!selectionRect.isEmpty()) {
					document.openBarcodeText(selectionRect, this);
				}
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("BarcodeError"), ex);
		}
	}

	/**
	 * Unlike the other handlers there is no try block here because printBraille catches and
	 * reports its own failures.
	 */
	void handleBrailleDoubleClick(MouseEvent e) {
		if (!brailleToggle.isEnabled())
			return;

		if (e.getClickCount() > 1)
			printBraille();
	}

	void selectZoom() {
		zoomToggle.setSelected(true);
		settings.setDisplayMode(1);
	}

	void selectRuler() {
		rulerToggle.setSelected(true);
		settings.setDisplayMode(8);
	}

	void selectCaliper() {
		caliperToggle.setSelected(true);
		settings.setDisplayMode(25);
	}

	void selectPan() {
		panToggle.setSelected(true);
		settings.setDisplayMode(5);
	}

	/**
	 * Ten menu rows in parallel arrays; null titles paired with command -1 are separators. The
	 * first four rows reflect display setting 16 (read with default 1) and the angle rows reflect
	 * setting 25 (default 0).
	 */
	void showRulerMenu(MouseEvent e) {
		String[] txts = {
							 Messages.getMessage("RulerDisplayModeOff"),
							 Messages.getMessage("RulerDisplayModeDA"),
							 Messages.getMessage("RulerDisplayModeXYDA"),
							 Messages.getMessage("RulerDisplayModeAll"),
							 null,
							 Messages.getMessage("RulerAngleCW"),
							 Messages.getMessage("RulerAngleCCW"),
							 null,
							 Messages.getMessage("RulerDisplayColorChange"),
							 Messages.getMessage("RulerDisplayColorReset"),
		};
		Icon[] icons = {
						   null,
						   null,
						   null,
						   null,
						   null,
						   null,
						   null,
						   null,
						   DiffModeBar.modeIcon(document.getDiffMode(), null),
						   UiUtils.loadIcon("Undo20.gif", this),
		};
		int[] cmds = {0, 1, 2, 3, -1, 5, 6, -1, 8, 9};
		int displayMode = settings.getOrPutInt(16, 1);
		int angleMode = settings.getOrPutInt(25, 0);
		Boolean[] states = {displayMode == 0,
							displayMode == 1,
							displayMode == 2,
							displayMode == 3,
							null,
							angleMode == 0,
							angleMode == 1,
							null,
							null,
							null};
		// swapLookAndFeel and restoreLookAndFeel bracket every menu in this class; the finally
		// block restores the look even if building or showing the menu throws.
		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, txts,
			icons, cmds, null, null, states,
			rulerMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	/**
	 * Saved points are formatted with the page resolution when the document is in single-layer
	 * view; otherwise both ratios stay 1, so points are formatted unscaled.
	 */
	void showCaliperMenu(MouseEvent e) {
		double pageRatioX = 1;
		double pageRatioY = 1;
		if (document.isSingleLayerView()) {
			pageRatioX = document.getPageScale().resX;
			pageRatioY = document.getPageScale().resY;
		}

		boolean fixedPointScale = settings.getBoolSetting(71, false);
		// Save and reset are enabled only when the document currently has a scroll point.
		boolean saveCurrent = document.getScrollPoint() != null;
		final int MENU_CMD_FREE = 0;
		final int MENU_CMD_FIXED = 1;
		final int MENU_RESET = 3;
		final int MENU_CMD_SAVE = 2;
		final int MENU_CMD_DELETE = 4;
		final int MENU_ITEM_FIRST = 100;
		Object[] scrollPoints = settings.getSortedPoints();
		int menuItems = (scrollPoints == null) ? 0 : scrollPoints.length;
		// free/fixed items, separator, saved points and a separator if there are any, then change, save and reset items
		int totalItems = 6 + menuItems + ((menuItems > 0) ? 1 : 0);

		String[] titles = new String[totalItems];
		Icon[] icons = new Icon[totalItems];
		int[] values = new int[totalItems];
		Boolean[] markers = new Boolean[totalItems];
		Boolean[] checks = new Boolean[totalItems];
		boolean[] enable = new boolean[totalItems];
		for (int i = 0; i < totalItems; i++) {
			icons[i] = null;
			markers[i] = null;
			enable[i] = true;
			switch (i) {
			case 0:
				titles[i] = Messages.getMessage("CaliperFree");
				values[i] = MENU_CMD_FREE;
				checks[i] = !fixedPointScale;
				break;
			case 1:
				titles[i] = Messages.getMessage("CaliperFixed");
				values[i] = MENU_CMD_FIXED;
				checks[i] = fixedPointScale;
				break;
			case 2:
				titles[i] = null;
				values[i] = -1;
				checks[i] = null;
				break;
			default:
				checks[i] = null;
				if (i == totalItems - 1) {
					titles[i] = Messages.getMessage("CaliperReset");
					values[i] = MENU_RESET;
					enable[i] = saveCurrent;
				} else if (i == totalItems - 2) {
					titles[i] = Messages.getMessage("CaliperSave");
					values[i] = MENU_CMD_SAVE;
					enable[i] = saveCurrent;
				} else if (i == totalItems - 3) {
					titles[i] = Messages.getMessage("CaliperChange");
					values[i] = MENU_CMD_DELETE;
				} else if (i == totalItems - 4) {
					titles[i] = null;
					values[i] = -1;
				} else {
					// Saved-point rows start at index 3, so point k is at row 3+k and sends
					// command 100+k; for example the second point sends 101. Its marker is set
					// when it equals the last point stored in settings.
					titles[i] = CaliperDialog.formatCaliper((Point2D)scrollPoints[i - 3], settings.sync, pageRatioX, pageRatioY);
					values[i] = MENU_ITEM_FIRST + (i - 3);
					markers[i] = ((Point2D)scrollPoints[i - 3]).equals(settings.getLastPoint());
				}
				break;
			}
		}
		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, titles, icons, values, enable, markers, checks, caliperMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	/**
	 * Builds a one-row menu whose label says Off while setting 36 is non-zero (default 1) and On
	 * otherwise. All other arrays are null, so only the title is supplied.
	 */
	void showReadoutMenu(MouseEvent e) {
		int flag = settings.getOrPutInt(36, 1);
		boolean turningOff = flag != 0;

		String[] titles = {Messages.getMessage(turningOff ? "ReadoutPopupOff" : "ReadoutPopupOn")};
		Icon[] icons = null;
		int[] values = null;
		boolean[] enable = null;
		Boolean[] markers = null;
		Boolean[] checks = null;

		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, titles,
			icons, values, enable, markers, checks,
			readoutMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	// ---------------------------------------------------------------------------------------------------------

	void showScreenMenu(MouseEvent e) {
		// Setting 35 (default 1) picks the on/off label as in the readout menu.
		int flag = settings.getOrPutInt(35, 1);
		boolean turningOff = flag != 0;

		final int MENU_CMD_ONOFF = 0;
		final int MENU_CMD_UPLOAD = 1;
		final int MENU_CMD_CW = 2;
		final int MENU_CMD_CCW = 3;
		final int MENU_SEPARATOR = -1;

		// On/off toggle, separator, then the screen items
		String[] titles = { 	Messages.getMessage(turningOff ? "ReadoutPopupOff" : "ReadoutPopupOn"),
							null,
							Messages.getMessage("ScreenXMP"),
							Messages.getMessage("ScreenCW"),
							Messages.getMessage("ScreenCCW"),
						};
		int[] values = { 	MENU_CMD_ONOFF,
							MENU_SEPARATOR,
							MENU_CMD_UPLOAD,
							MENU_CMD_CW,
							MENU_CMD_CCW,
						};
		// The upload item is enabled only while the applet is running and the document is not a
		// read-only view.
		boolean[] enable = {true, true, AnnotationSource.isAppletRunning() && !document.isReadOnlyView(), true, true};
		// The three screen rows are checked by the document's screen mode: 0, 1 and 2 in menu
		// order.
		Boolean[] checks = {null, null, document.getScreenMode() == 0, document.getScreenMode() == 1,
			document.getScreenMode() == 2};

		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, titles,
			null, values, enable, null, checks,
			screenMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}

	}

	// ---------------------------------------------------------------------------------------------------------

	void showSecondReadoutMenu(MouseEvent e) {
		// Same one-row on/off pattern as the readout menu, driven by setting 55 and handled by
		// secondReadoutMenuListener.
		int flag = settings.getOrPutInt(55, 1);
		boolean turningOff = flag != 0;

		String[] titles = { Messages.getMessage(turningOff ? "ReadoutPopupOff" : "ReadoutPopupOn") };
		Icon[] icons = null;
		int[] values = null;
		boolean[] enable = null;
		Boolean[] checks = null;

		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, titles,
			icons, values, enable, null, checks,
			secondReadoutMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	// ---------------------------------------------------------------------------------------------------------

	final String brailleTooltip() {
		return "<html>&nbsp;" + Messages.getMessage("ToolBrailleTT") + ComponentFactory.rightClickTip + "<br>&nbsp;" +
			   Messages.getMessage("BrailleSelLang") + "&nbsp;<b>" + (document != null ? document.getBrailleLanguage() : "") + "</b><br>" + "&nbsp;<b>Powered by Global Vision</b><br></html>";
	}

	// ---------------------------------------------------------------------------------------------------------

	void showLanguageMenu(MouseEvent e) {
		// Setting 58 (default 1) picks the on/off label; the language rows follow a separator.
		int flag = settings.getOrPutInt(58, 1);
		boolean turningOff = flag != 0;

		// On/off toggle, separator, then the languages
		String[] titles = { 	Messages.getMessage(turningOff ? "ReadoutPopupOff" : "ReadoutPopupOn"),
							null,
							Messages.getMessage("LanuguageAutomatic"),
							Messages.getMessage("LanuguageAlbanian"),
							Messages.getMessage("LanuguageBasqueSpain"),
							Messages.getMessage("LanuguageBelarusian"),
							Messages.getMessage("LanuguageBulgarian"),
							Messages.getMessage("LanuguageCatalanSpain"),
							Messages.getMessage("LanuguageCroatian"),
							Messages.getMessage("LanuguageCzech"),
							Messages.getMessage("LanuguageDanish"),
							Messages.getMessage("LanuguageDutch"),
							Messages.getMessage("LanuguageEnglish"),
							Messages.getMessage("LanuguageEnglishUK"),
							Messages.getMessage("LanuguageEstonian"),
							Messages.getMessage("LanuguageFarosesDenmark"),
							Messages.getMessage("LanuguageFinnish"),
							Messages.getMessage("LanuguageFrench"),
							Messages.getMessage("LanuguageFrenchTraditional"),
							Messages.getMessage("LanuguageGalicianSpain"),
							Messages.getMessage("LanuguageGerman"),
							Messages.getMessage("LanuguageGreek"),
							Messages.getMessage("LanuguageGreenlandic"),
							Messages.getMessage("LanuguageHungarian"),
							Messages.getMessage("LanuguageIcelandic"),
							Messages.getMessage("LanuguageIrishGaelic"),
							Messages.getMessage("LanuguageItalian"),
							Messages.getMessage("LanuguageKazakh"),
							Messages.getMessage("LanuguageLatvian"),
							Messages.getMessage("LanuguageLithuanian"),
							Messages.getMessage("LanuguageMaltese"),
							Messages.getMessage("LanuguageNorwegian"),
							Messages.getMessage("LanuguagePolish"),
							Messages.getMessage("LanuguagePortuguese"),
							Messages.getMessage("LanuguageRomanian"),
							Messages.getMessage("LanuguageRussian"),
							Messages.getMessage("LanguageSerbian"),
							Messages.getMessage("LanguageSlovakian"),
							Messages.getMessage("LanuguageSlovene"),
							Messages.getMessage("LanuguageSpanish"),
							Messages.getMessage("LanuguageSwedish"),
							Messages.getMessage("LanuguageTurkish"),
							Messages.getMessage("LanuguageUkrainian"),
							Messages.getMessage("LanuguageUzbek")};
		// Every language row sends 100 plus the language code it is checked against below.
		// Example: the Danish row sends 117 and is checked when setting 61 equals 17; Automatic
		// sends 100 and matches 0. The titles, values and checks arrays each hold 44 entries and
		// must stay in the same order.
		int[] values = { 	0, -1, 100, 124, 125, 126, 119, 127, 128, 120, 117, 115, 101, 129, 121, 130, 107, 102, 131, 132,
							108, 118, 133, 114, 134, 123, 109, 135, 110, 122, 116, 136, 103, 104, 111, 105, 137, 138, 112, 106, 113,
							139, 140, 141};
		// Setting 61 holds the chosen language code, read with default 0, which checks the
		// Automatic row.
		int language = settings.getOrPutInt(61, 0);
		// one check state per language item, in menu order
		Boolean[] checks = {null, null,
						   (language == 0),
						   (language == 24),
						   (language == 25),
						   (language == 26),
						   (language == 19),
						   (language == 27),
						   (language == 28),
						   (language == 20),
						   (language == 17),
						   (language == 15),
						   (language == 1),
						   (language == 29),
						   (language == 21),
						   (language == 30),
						   (language == 7),
						   (language == 2),
						   (language == 31),
						   (language == 32),
						   (language == 8),
						   (language == 18),
						   (language == 33),
						   (language == 14),
						   (language == 34),
						   (language == 23),
						   (language == 9),
						   (language == 35),
						   (language == 10),
						   (language == 22),
						   (language == 16),
						   (language == 36),
						   (language == 3),
						   (language == 4),
						   (language == 11),
						   (language == 5),
						   (language == 37),
						   (language == 38),
						   (language == 12),
						   (language == 6),
						   (language == 13),
						   (language == 39),
						   (language == 40),
						   (language == 41)
						   };

		try {
			document.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, titles,
			null, values, null, null, checks,
			languageMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}

	}

	// ---------------------------------------------------------------------------------------------------------

	/**
	 * Show a menu that contains the various zoom functions.
	 */
	void showZoomMenu(MouseEvent e) {
		// Setting 44 also controls whether updateVisibility shows the zoom row, so the last item's
		// label names the opposite of the current state.
		boolean hidden = settings.getBoolSetting(44, false);

		try {
			document.swapLookAndFeel();

			// The one-to-one entry is a real JMenu placed among the strings of texts. Its mouse
			// listener is handed the outer popup that showMenuAt fills.
			JPopupMenu popup = new JPopupMenu();
			JMenu zoomOneToOneMenu = new JMenu(Messages.getMessage("ZoomOneToOne"));
			populateOneToOneMenu(zoomOneToOneMenu.getPopupMenu());
			zoomOneToOneMenu.addMouseListener(new PopupDismissListener(this, popup));

			Object[] texts = {
								 Messages.getMessage("ZoomZoomout"),
								 Messages.getMessage("ZoomFitToPage"),
								 Messages.getMessage("ZoomFitWidth"),
								 Messages.getMessage("ZoomFitHeight"),
								 zoomOneToOneMenu,
								 null,
								 Messages.getMessage(hidden ? "ZoomOptionsHide" : "ZoomOptionsShow")
			};
			Icon[] icons = {
							   UiUtils.loadIcon("zoomout20.png", this),
							   UiUtils.loadIcon("zoomfitpage20.png", this),
							   UiUtils.loadIcon("zoomfitwidth20.png", this),
							   UiUtils.loadIcon("zoomfitheight20.png", this),
							   UiUtils.loadIcon("zoomonetoone20.png", this),
							   null,
							   null,
			};
			// Commands 0 to 4 match the five zoom actions in row order, -1 is the separator and 5
			// is the show/hide item; the submenu uses its own range 10 to 14.
			int[] cmds = {0, 1, 2, 3, 4, -1, 5};
			ComponentFactory.showMenuAt(e, popup, texts, icons, cmds, null, null, null, zoomMenuListener);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	/**
	 * Construct the submenu for the 1 to 1 item on the zoom menu.
	 */
	private void populateOneToOneMenu(JPopupMenu popup) {
		// Setting 73 checks either the auto or the real-size click item. The pixel and real-size
		// items and the separator above them are enabled only when the document is in single-layer
		// view.
		boolean realSize = settings.getBoolSetting(73, false);
		boolean useAxis = document.isSingleLayerView();

		String[] texts = {
							 Messages.getMessage("ZoomOneToOneClickAuto"),
							 Messages.getMessage("ZoomOneToOneClickRealSize"),
							 null,
							 Messages.getMessage("ZoomOneToOneAdjustRes"),
							 null,
							 Messages.getMessage("ZoomOneToOnePixel"),
							 Messages.getMessage("ZoomOneToOneRealSize")
		};
		int[] cmds = {10, 11, -1, 12, -1, 13, 14};
		boolean[] enabled = {
								true,	// auto
								true,	// real size
								true,		// sep
								true,	// adjust res
								useAxis,		// sep
								useAxis,	// pixel
								useAxis	// realsize
		};
		Boolean[] states = {
							   !realSize,
							   realSize,
							   null,
							   null,
							   null,
							   null,
							   null,
		};
		ComponentFactory.populateMenu(popup, texts, null, cmds, enabled, null, states, zoomMenuListener);
	}

	// ---------------------------------------------------------------------------------------------------------

	void showContextMenu(MouseEvent e) {
		try {
			document.swapLookAndFeel();

			JPopupMenu popup = new JPopupMenu();
			populateOneToOneMenu(popup);
			Component applied = (Component)e.getSource();
			popup.show(applied, applied.getWidth(), 0);
		} finally {
			document.restoreLookAndFeel();
		}
	}

	/**
	 * Shared by the braille double-click handler. An empty selection is skipped, and any Throwable
	 * becomes a BrailleError dialog with this panel as parent.
	 */
	final void printBraille() {
		try {
			DoubleRect sel = viewController.findSelectionAt(true, 0);
			if (!sel.isEmpty()) {
				document.openBraille(sel, this);
			}
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("BrailleError"), ex);
		}
	}
}
