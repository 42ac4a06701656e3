/*
 * Builds a vertical panel of mode toggle buttons and per-mode settings rows, and keeps the working
 * view transform for them in params. Each mode button calls handleModeSelect with its mode number.
 * setMode stores that number in params and sends params to the owner through updateSettings, then
 * refreshMode selects the matching button and shows only that mode's rows. Field and popup
 * listeners write into params directly and send it the same way. Settings coming from the owner
 * arrive as applySettings, which copies them into params and rewrites every field.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

@SuppressWarnings("serial")
public final class ModeSettingsPanel extends JPanel {
	private JPanel modeButtonsPanel;
	/**
	 * One toggle per mode, 1 to 6 in this order; refreshMode leaves at most one of them selected.
	 */
	private JToggleButton tacButton = new JToggleButton();
	private JToggleButton flexoPlateButton = new JToggleButton();
	private JToggleButton flexoPrintButton = new JToggleButton();
	private JToggleButton breakOutButton = new JToggleButton();
	private JToggleButton regErrButton = new JToggleButton();
	private JToggleButton screenSetsButton = new JToggleButton();
	/**
	 * Separator row, shown only while a mode other than 0 is displayed.
	 */
	private JPanel modeInfoPanel;
	
	private JPanel tooltipPanel;
	private JLabel tooltipLabel = new JLabel();
	
	
	/**
	 * Package-visible so TacLevelListener can reach its slider.
	 */
	LabeledSliderPanel tacLevelField;
	
	LabeledSliderPanel fprFvdField; // also for flexoprint and breakout
	LabeledSliderPanel fprFdpaField; // flexoprint
	LabeledSliderPanel fprRangeField; // flexoprint
	
	LabeledSliderPanel regErrMaxField;
	
	private JPanel colorPanel;
	private JPanel regErrPanel;
	private JButton tryAgainButton;
	private JPanel plateColorPanel;

	/**
	 * Shows the current plate colour name; clicking it opens the colour list through
	 * PlateColorListener.
	 */
	PopupCheckBox plateColorBox;
	
	private JPanel highlightPanel;
	JButton highlightButton = new JButton();
	SelectAllTextField highlightValueField = new SelectAllTextField();
	JLabel highlightValueLabel = new JLabel();
	
	/**
	 * Receives every parameter change through updateSettings, and supplies the selection, page
	 * count, tool mode and flag settings.
	 */
	AnnotationSource owner;
	/**
	 * Shared working transform. Listeners mutate it in place and then send the same object, so
	 * applySettings copies into it rather than replacing it.
	 */
	ViewTransform params;
	
	ModeSettingsPanel(AnnotationSource owner) {
		super();
		this.owner = owner;
		// params has to be set here, before the fields below read their initial values from it.
		this.params = owner.getViewTransform().copy();
		
		// Replaces the static name list that PlateColorListener hands to the picker. The picked
		// list index becomes params.pcol, so the order of these five names fixes colour indices 0
		// to 4.
		ViewTransform.pcolNames = new String[] {
				Messages.getMessage("ViewXPlateColorCyrelRed"),
				Messages.getMessage("ViewXPlateColorCyrelBlue"),
				Messages.getMessage("ViewXPlateColorOliveGreen"),
				Messages.getMessage("ViewXPlateColorSafronYellow"),
				Messages.getMessage("ViewXPlateColorHighContrastBlueAndWhite") };
		
		//
		// 0: mode buttons
		//
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(0.0f);
		
		ComponentFactory.styleButton(tacButton, this, "tac20.png", "tac20disabled.png",
				"ViewXTacTT", null, new TacModeListener(this), null, null);
		ComponentFactory.styleButton(flexoPlateButton, this, "flexoplate20.png", "flexoplate20disabled.png",
				"ViewXFlexoPlateTT", null, new FlexoPlateListener(this), null, null);
		ComponentFactory.styleButton(flexoPrintButton, this, "flexoprint20.png", "flexoprint20disabled.png",
				"ViewXFlexoPrintTT", null, new FlexoPrintListener(this), null, null);
		ComponentFactory.styleButton(breakOutButton, this, "breakout20.png", "breakout20disabled.png",
				"ViewXBreakOutTT", null, new BreakOutListener(this), null, null);
		ComponentFactory.styleButton(regErrButton, this, "regerr20.png", "regerr20disabled.png",
				"ViewXRegErrTT", null, new RegErrListener(this), null, null);
		ComponentFactory.styleButton(screenSetsButton, this, "screensets20.png", "screensets20disabled.png",
				"ViewXScreenSetsTT", null, new ScreenSetsListener(this), null, null);
		
		modeButtonsPanel = ComponentFactory.createRow();
		modeButtonsPanel.add(tacButton, null);
		modeButtonsPanel.add(ComponentFactory.createSpacer());
		modeButtonsPanel.add(flexoPlateButton, null);
		modeButtonsPanel.add(ComponentFactory.createSpacer());
		modeButtonsPanel.add(flexoPrintButton, null);
		modeButtonsPanel.add(ComponentFactory.createSpacer());
		modeButtonsPanel.add(breakOutButton, null);
		modeButtonsPanel.add(ComponentFactory.createSpacer());
		modeButtonsPanel.add(regErrButton, null);
		// The screen sets button joins the row only in local mode, or in an applet with no server
		// behind it. Otherwise it is still created and updated by refreshMode and
		// updateScreenSetsButton, but it is never shown.
		if (owner.isLocalMode() || (AnnotationSource.isAppletRunning() && !owner.isServerBacked())) {
			modeButtonsPanel.add(ComponentFactory.createSpacer());
			modeButtonsPanel.add(screenSetsButton, null);
		}
		add(modeButtonsPanel);
		
		//
		// 1: mode info panel
		//
		modeInfoPanel = ComponentFactory.createHorizontalSeparator();
		add(modeInfoPanel);
		
		//
		// 2: mode tooltip
		//
		tooltipPanel = ComponentFactory.createRow();
		tooltipPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		tooltipPanel.add(tooltipLabel);
		add(tooltipPanel);
		
		//
		// 3: custom fields - FPR
		//
		
		fprFvdField = new LabeledSliderPanel(this, Messages.getMessage("ViewXFprFvd"), params.fvd, new FprFvdListener(this, owner));
		add(fprFvdField);
		
		fprFdpaField = new LabeledSliderPanel(this, Messages.getMessage("ViewXFprFdpa"), params.fdp, new FprFdpaListener(this, owner));
		add(fprFdpaField);
		
		fprRangeField = new LabeledSliderPanel(this, Messages.getMessage("ViewXFprRange"), params.range, new NumericFieldListener(this, owner));
		add(fprRangeField);
		
		//
		// 4: custom fields - reg err
		//
		
		regErrMaxField = new LabeledSliderPanel(this, Messages.getMessage("ViewXRegErrMaxError"), params.regerr,
				10.0, "mm", false, new MaxErrorListener(this, owner),
				0, 100, 10, 25, 5, true, true);
		add(regErrMaxField);
		
		//
		// 5: custom fields - TAC
		//
		
		tacLevelField = new LabeledSliderPanel(this, Messages.getMessage("ViewXTacLevel"), params.tac,
				1.0, "%", true, new TacLevelListener(this, owner),
				0, 400, Math.round((float)params.tac), 100, 25, true, true);
		add(tacLevelField);
		
		//
		// 6: custom fields - Plate color
		//
		
		plateColorPanel = ComponentFactory.createRow();
		plateColorPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 0));
		// label
		plateColorPanel.add(new JLabel(Messages.getMessage("ViewXPlateColorLabel")));
		plateColorPanel.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(4, 4)));
		// popup box
		plateColorBox = new PopupCheckBox(params.getPcolName());
		// Opens the colour list popup anchored to this box.
		plateColorBox.addActionListener(new PlateColorListener(this, owner));
		plateColorPanel.add(plateColorBox);
		add(plateColorPanel);
		
		//
		// 7: custom fields - Reg. Error try again
		//
		regErrPanel = ComponentFactory.createRow();
		regErrPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 0));
		tryAgainButton = new JButton(Messages.getMessage("ViewXRegErrTryAgain"));
		// Maximum width is set to the preferred width so the BoxLayout row does not stretch the
		// button; height is capped at 23 pixels.
		tryAgainButton.setMaximumSize(new java.awt.Dimension(tryAgainButton.getPreferredSize().width, 23));
		tryAgainButton.setMargin(new java.awt.Insets(0, 14, 0, 14));
		tryAgainButton.setFocusable(false);
		tryAgainButton.setRolloverEnabled(true);
		// Each press calls incrementCounter, which raises params.regind and resends params.
		tryAgainButton.addActionListener(new TryAgainListener(this));
		regErrPanel.add(tryAgainButton);
		add(regErrPanel);
		
		//
		// 8: custom fields - highlight
		//
		
		
		ComponentFactory.styleButton(highlightButton, this,
				"empty20.gif", null,
				"ViewXHighlightColorTT", null, new HighlightColorListener(this),
				null, null);
		// The same colour is passed for both swatch arguments. The icon is rebuilt again in
		// applySettings and pickHighlightColor whenever the colour changes.
		highlightButton.setIcon(DiffModeBar.createSwatch(this.params.getColor(), this.params.getColor()));
		// value field
		highlightValueField.setMinimumSize(new java.awt.Dimension(30, 21));
		highlightValueField.setPreferredSize(new java.awt.Dimension(40, 21));
		highlightValueField.setMaximumSize(new java.awt.Dimension(40, 21));
		
		
		// The editable field and the label beside it both show adisp; applySettings sets both
		// again together.
		highlightValueField.setText(Double.toString(params.adisp));
		// Committed text is parsed into params.adisp by HighlightValueListener.
		highlightValueField.commitHandler = new HighlightValueListener(this, owner);
		highlightValueLabel.setText(Double.toString(params.adisp));
		SliderPopup highlightField = new SliderPopup(Messages.getMessage("ViewXArtworkLabel"), highlightValueField, highlightValueLabel);
		
		highlightPanel = ComponentFactory.createRow();
		highlightPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 2, 0));
		highlightPanel.add(new JLabel(Messages.getMessage("ViewXHighlightLabel")));
		highlightPanel.add(highlightButton);
		highlightPanel.add(highlightField);
		highlightPanel.add(highlightValueField);
		highlightPanel.add(highlightValueLabel);
		highlightPanel.add(javax.swing.Box.createRigidArea(new java.awt.Dimension(4, 4)));
		highlightPanel.add(new JLabel("%"));
		add(highlightPanel);
		
		//
		// 9: screen sets panel
		//
		
		colorPanel = new ScreenSetsPanel(this.owner, owner.getFrame().navigator);
		// Shown only in mode 6.
		add(colorPanel);
		
		//
		// update global settings listener
		//
		owner.addAnnotationListener(new ModeSettingsChangeListener(this));
		// settings flag 63 enables the flexo and breakout modes
		SettingsFlagListener flagChange = new SettingsFlagListener(this);
		// Registered for the same flag that setActive(false) reads when deciding whether the flexo
		// and breakout buttons are enabled.
		owner.settings.addListener(63, flagChange);
		
		
		// start with no mode selected
		setActive(false);
	}
	
	
	/**
	 * Called by each mode button listener with that button's mode number; the event source must be
	 * a JToggleButton or the cast fails. Deselecting the pressed button turns the request into
	 * mode 0. For example, pressing TAC while mode 1 is active deselects it, so mode becomes 0 and
	 * setMode(0) clears the view. A request equal to the current mode sends nothing, and only
	 * refreshes the buttons.
	 */
	void handleModeSelect(java.util.EventObject e, int mode) {
		JToggleButton button = (JToggleButton)e.getSource();
		boolean isSet = button.isSelected();
		
		if (!isSet)
			mode = 0;
		
		if (params.mode == mode) { // update anyway to make sure we have the correct button selected
			refreshMode(params.mode);
			return;
		}
		
		// modes: 0 none, 1 TAC, 2 flexo plate, 3 flexo print, 4 breakout, 5 reg. error, 6 screen sets
		
		
		setMode(mode);
	}
	
	/**
	 * Marks the owner busy, stores the mode, sends params and refreshes the view. The finally
	 * block clears busy even when updateSettings throws, and the error is then printed and shown
	 * in a dialog.
	 */
	private void setMode(int mode) {
		try {
			owner.setBusy(true);
			
			this.params.mode = mode;
			
			owner.updateSettings(params);
			refreshMode(params.mode);
		}
		catch(Exception e) {
			e.printStackTrace();
			UiUtils.showError(this, Messages.getMessage("ViewXModeError"), e);
		}
		finally {
			owner.setBusy(false);
		}
	}
	
	
	/**
	 * Selects only the button for the mode and shows only the rows that mode uses: 1 TAC level and
	 * highlight; 2 FVD and plate colour; 3 FVD, FDP and range; 4 FVD and highlight; 5 max error
	 * and try again; 6 screen sets. Mode 0 deselects every button and hides the separator, the
	 * tooltip and every row.
	 */
	final void refreshMode(int mode) {
		tacButton.setSelected(mode == 1);
		flexoPlateButton.setSelected(mode == 2);
		flexoPrintButton.setSelected(mode == 3);
		breakOutButton.setSelected(mode == 4);
		regErrButton.setSelected(mode == 5);
		screenSetsButton.setSelected(mode == 6);
		
		// Stays empty for mode 0, whose tooltip row is hidden below.
		String mode_tooltip = "";
		switch (mode) {
			case 1:
				mode_tooltip = tacButton.getToolTipText();
				break;
			case 2:
				mode_tooltip = flexoPlateButton.getToolTipText();
				break;
			case 3:
				mode_tooltip = flexoPrintButton.getToolTipText();
				break;
			case 4:
				mode_tooltip = breakOutButton.getToolTipText();
				break;
			case 5:
				mode_tooltip = regErrButton.getToolTipText();
				break;
			case 6:
				mode_tooltip = screenSetsButton.getToolTipText();
				break;
			
		}
		
		tooltipLabel.setText(mode_tooltip);
		modeInfoPanel.setVisible(mode != 0);
		tooltipPanel.setVisible(mode != 0);
		
		fprFvdField.setVisible(mode == 2 || mode == 3 || mode == 4);
		fprFdpaField.setVisible(mode == 3);
		fprRangeField.setVisible(mode == 3);
		
		regErrMaxField.setVisible(mode == 5);
		tacLevelField.setVisible(mode == 1);
		
		plateColorPanel.setVisible(mode == 2);
		regErrPanel.setVisible(mode == 5);
		highlightPanel.setVisible(mode == 1 || mode == 4);
		
		colorPanel.setVisible(mode == 6);
	}
	
	/**
	 * Handles a new index from the owner. If screen sets mode is active and ComponentUtils rejects
	 * the index, the mode is reset to 0 and sent to the owner. In every case the screen sets
	 * button is then re-evaluated.
	 */
	void onDeviceChanged(int index) {
		// reset mode if a selected screen set is no longer valid
		if (params.mode == 6) {
			if (!ComponentUtils.isValidMode(index))
				setMode(0);
		}
		
		updateScreenSetsButton();
	}
	
	/**
	 * Enabled only when the owner's selection is non-null and non-empty and its current tool mode
	 * passes ComponentUtils.isValidMode.
	 */
	final void updateScreenSetsButton() {
		Vector selection = owner.getSelection();
		boolean isEnabled = (selection != null && selection.size() > 0 &&
				ComponentUtils.isValidMode(owner.getToolMode()));
		screenSetsButton.setEnabled(isEnabled);
	}
	
	/**
	 * Only the inactive case does anything; passing true changes nothing. Inactive sets
	 * params.mode to -1, which matches no real mode, so the next click sends its mode even if that
	 * is 0. It then clears the view and enables the flexo and breakout buttons if flag 63 is on or
	 * the owner reports any pages.
	 */
	void setActive(boolean active) {
		if (!active) {
			params.mode = -1;
			refreshMode(0);
			
			boolean isEnabled = owner.settings.getFlagSetting(63, false) || (owner.getPageCount() != 0);
			flexoPlateButton.setEnabled(isEnabled);
			flexoPrintButton.setEnabled(isEnabled);
			breakOutButton.setEnabled(isEnabled);
			
			updateScreenSetsButton();
		}
	}
	
	/**
	 * Returns early when sameAs reports the incoming settings equal to params, leaving the fields
	 * untouched. Otherwise it copies them into the existing params object, rewrites every field,
	 * the plate colour text and the swatch, and then refreshes the view for the copied mode.
	 */
	void applySettings(ViewTransform _params) {
		if (params.sameAs(_params))
			return;
		
		params.copyFrom(_params);
		
		fprFvdField.setValueText(Double.toString(this.params.fvd)); // also flexoprint, flexoplate
		fprFdpaField.setValueText(Double.toString(this.params.fdp)); // flexoprint
		fprRangeField.setValueText(Double.toString(this.params.range)); // flexoprint
		regErrMaxField.setValueText(Double.toString(this.params.regerr)); // regerr
		tacLevelField.setValueText(Double.toString(this.params.tac)); // TAC
		fprFvdField.setValueText(Double.toString(this.params.fvd)); // flexoplate
		
		plateColorBox.setText(this.params.getPcolName());
		
		highlightButton.setIcon(DiffModeBar.createSwatch(this.params.getColor(), this.params.getColor()));
		highlightValueField.setText(Double.toString(this.params.adisp));
		highlightValueLabel.setText(Double.toString(this.params.adisp));
		
		// update mode!
		refreshMode(params.mode);
	}


	/**
	 * Opens the owner's colour dialog starting from the current colour, stores the result as
	 * packed RGB in rgbh, redraws the swatch and sends params. Any Throwable raised along the way
	 * is shown in an error dialog.
	 */
	void pickHighlightColor() {
		try {
			
			Color cur = this.params.getColor();
			
			cur = owner.pickColor(cur, Messages.getMessage("ViewXHighlightColorSelect"));
			
			this.params.rgbh = cur.getRGB();
			highlightButton.setIcon(DiffModeBar.createSwatch(this.params.getColor(), this.params.getColor()));
			
			owner.updateSettings(params);
		}
		catch(Throwable th) {
			UiUtils.showError(this, Messages.getMessage("ViewXHighlightColorError"), th);
		}
	}


	/**
	 * Raises params.regind by one and sends params. If sending fails, the local increment remains
	 * and an error dialog is shown.
	 */
	void incrementCounter() {
		try {
			this.params.regind++;
			this.owner.updateSettings(params);
		}
		catch(Throwable th) {
			UiUtils.showError(this, Messages.getMessage("ViewXParamError"), th);
		}
	}


}
