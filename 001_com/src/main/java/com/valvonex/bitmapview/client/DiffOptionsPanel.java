/*
 * Edits the session's difference-preview settings: a threshold percentage, plus a "resolution
 * mode" integer that packs filter, color space, enhance and HSV mode into bit fields. Local fields
 * mirror the session. loadState decodes them, refreshControls pushes them into the controls under
 * the updating guard, and onChanged and applyChoice send edits back through session.setResolution.
 * A session listener reloads the fields when the settings change elsewhere. layoutRows rebuilds a
 * SpringLayout grid whose rows depend on setting 402 and the color space. setVisible combines the
 * stored visibility for the tag with conditions read from the session.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * Panel with button controls to allow selection of color
 * space and adjustment level for difference previews.
 */
public final class DiffOptionsPanel extends JPanel
{
	/**
	 * Color space values; they double as indices into colorSpaceCombo, whose entries are in the
	 * same order.
	 */
	static final int DEFAULT = 0;
	static final int CHANNELS = 1;
	static final int HSV = 2;
	static final int AUTOMATIC = 3;
	
	ImageViewController session;
	
	/**
	 * Compared against incoming values so the session is written only on a real change.
	 */
	double threshold;
	int colorSpace;
	int enhance;
	int hsvMode;
	int diffFilter;
	/**
	 * Read once from isRulerOn in the constructor; setVisible requires it to be true.
	 */
	boolean adjustable;
	
	/**
	 * Set while refreshControls fills the controls, so the combo ActionListeners' onChanged calls
	 * return early instead of writing back to the session.
	 */
	boolean updating = false;
	/**
	 * Settings id for the stored visibility; when null nothing is stored, and layoutRows treats
	 * the panel as visible.
	 */
	Integer tag;
	
	JToggleButton channelsButton = new JToggleButton();
	JToggleButton hsvButton = new JToggleButton();
	JToggleButton automaticButton = new JToggleButton();
	
	/**
	 * Set while a warning dialog is open, so a second commit during that time does not open
	 * another dialog.
	 */
	private boolean busy = false;
	private javax.swing.JPanel thresholdPanel;
	private com.valvonex.bitmapview.client.LabeledRow thresholdRow;
	private javax.swing.JLabel percentLabel;
	private com.valvonex.bitmapview.client.SelectOnFocusTextField thresholdField;
	private javax.swing.JPanel filterPanel;
	private javax.swing.JLabel filterLabel;
	private javax.swing.JComboBox filterCombo;
	private javax.swing.JPanel hsvPanel;
	private javax.swing.JLabel hsvLabel;
	private javax.swing.JComboBox hsvCombo;
	private javax.swing.JPanel colorSpacePanel;
	private javax.swing.JLabel colorSpaceLabel;
	private javax.swing.JComboBox colorSpaceCombo;
	private javax.swing.JPanel enhancePanel;
	private javax.swing.JLabel enhanceLabel;
	private javax.swing.JComboBox enhanceCombo;
	private javax.swing.JPanel gridPanel;
	
	public DiffOptionsPanel(ImageViewController session, boolean separators, Integer tag) {
		this.session = session;
		this.tag = tag;
		this.adjustable = session.isRulerOn();
		// loadState must run before buildUi, because layoutRows reads colorSpace; refreshControls
		// must run after it, because it needs the controls.
		loadState();
		buildUi(separators);
		refreshControls();
		
		// Right-click
		addMouseListener(new MouseAdapter() {
			// Remembered from the press because platforms differ on whether isPopupTrigger is true
			// at press or at release.
			private boolean metaDown = false;
			@Override
			public void mousePressed(MouseEvent e) {
				this.metaDown = e.isMetaDown();
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				this.metaDown |= e.isMetaDown();
				boolean popTrigger = e.isPopupTrigger() || metaDown;
				if(popTrigger)
					showPopup(e);
			}
		});
		
		// Track changes in the diff settings made elsewhere
		session.addListener(new ViewSettingsListener() {
			@Override
			public void setScale(int cm, double ss) throws Exception { 
				
				// Check for changes
				if(threshold != ss || currentState() != cm) {
					// Load extended settings, too
					threshold = ss;
					// Decodes each field of the packed mode; refreshControls then writes all of
					// them to the controls under the updating guard.
					colorSpace = colorSpaceOf(cm);
					enhance = enhanceOf(cm);
					diffFilter = filterOf(cm);
					hsvMode = hsvOf(cm);
					refreshControls();
				}
			}
			@Override
			public void setEnabled(boolean e) throws Exception {
				// Only a disable reloads the state; an enable is ignored.
				if(!e)
					reloadState();
			}
			@Override
			public void setIndex(int ii) throws Exception {
				reloadState();
			}
		});
		
		// Initial state
		if(tag != null)
			setVisible(session.settings.getBoolean(tag.intValue(), false));
	}
	
	/**
	 * Swaps in the new color space just long enough to pack the state, then restores the old one.
	 * The local field changes only when the session reports the new mode back through setScale.
	 */
	public void applyColorSpace(int colorSpace) throws Exception {
		int csvSave = this.colorSpace;
		this.colorSpace = colorSpace;
		int state = currentState();
		this.colorSpace = csvSave;
		session.setResolution(state, threshold);
	}
	
	public int getColorSpace() {
		return this.colorSpace;
	}
	
	@Override
	public void setVisible(boolean f) {
		// Persist state to settings
		if(tag != null)
			session.settings.setBoolean(tag.intValue(), f);
		// The requested flag is stored as given, but the panel shows only when it is adjustable,
		// the session is single-page and CodeChecks.isTwoToFour accepts the diff mode value.
		super.setVisible(f & (adjustable && session.isSinglePage() && CodeChecks.isTwoToFour(session.getDiffModeValue())) );
	}
	
	// Settings packed in an integer with structure HSV.ENHANCE.COLORSPACE.FILTER
	private static int filterOf(int resolutionMode) {
		// Bits 0-2 are the filter, 3-5 the color space, 6-7 enhance and 8-11 the HSV mode.
		return resolutionMode & 0x07;
	}
	
	public static int colorSpaceOf(int resolutionMode) {
		return (resolutionMode / 8) & 0x07;
	}
	
	/**
	 * Despite the name, mode replaces the color space field; hsv, enhance and filter are kept from
	 * resolutionMode.
	 */
	public static int withFilter(int resolutionMode, int mode) {
		return pack(hsvOf(resolutionMode), enhanceOf(resolutionMode), mode, filterOf(resolutionMode));
	}
	
	private static int enhanceOf(int resolutionMode) {
		return (resolutionMode / 64) & 0x03;
	}
	
	private static int hsvOf(int resolutionMode) {
		return (resolutionMode / 256) & 0x0F;
	}
	
	/**
	 * pack(3, 2, 1, 4) = 768 + 128 + 8 + 4 = 908. Decoding gives 908 & 7 = 4, (908/8) & 7 = 1,
	 * (908/64) & 3 = 2 and (908/256) & 15 = 3. Nothing is masked here, so an out-of-range value
	 * spills into the next field up.
	 */
	private static int pack(int hsvMode, int enhance, int colorSpace, int substitute) {
		return hsvMode * 256 + enhance * 64 + colorSpace * 8 + substitute;
	}
	
	private int currentState() {
		return pack(hsvMode, enhance, colorSpace, diffFilter);
	}
	
	private void loadState() {
		threshold = session.getResolution();
		colorSpace = colorSpaceOf(session.getResolutionMode());
		enhance = enhanceOf(session.getResolutionMode());
		diffFilter = filterOf(session.getResolutionMode());
		hsvMode = hsvOf(session.getResolutionMode());
	}
	
	/**
	 * Also applies the stored visibility again, since setVisible depends on session state that may
	 * have changed.
	 */
	private void reloadState() {
		loadState();
		refreshControls();
		// Initial state
		if(tag != null)
			setVisible(session.settings.getBoolean(tag.intValue(), false));
	}
	
	private void buildUi(boolean separators) {
		thresholdField = new com.valvonex.bitmapview.client.SelectOnFocusTextField();
		thresholdRow = new com.valvonex.bitmapview.client.LabeledRow(Messages.getString("DiffAdjustThreshold"), thresholdField);
		percentLabel = new javax.swing.JLabel("%");
		
		thresholdField.setMinimumSize(new java.awt.Dimension(30, 21));
		thresholdField.setPreferredSize(new java.awt.Dimension(40, 21));
		NumberFieldListener nfl = new NumberFieldListener() {
			@Override
			public void valueEntered(SelectOnFocusTextField src) {
				onChanged();
			}};
		// Committing the field runs onChanged, which parses the text and sends every setting to
		// the session.
		thresholdField.setCommitListener(nfl);
		
		thresholdPanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
		thresholdPanel.add(thresholdField);
		thresholdPanel.add(percentLabel);
		
		filterLabel = new javax.swing.JLabel(Messages.getString("DiffAdjustFilter"));
		filterLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 0));
		// The filter index is the packed filter field: 3 bits hold these six entries.
		filterCombo = new javax.swing.JComboBox(new String[] {
			Messages.getString("DiffFilterAutomatic"),
			Messages.getString("DiffFilterOff"),
			Messages.format("DiffFilter", new Object[] { "A" }),
			Messages.format("DiffFilter", new Object[] { "B" }),
			Messages.format("DiffFilter", new Object[] { "C" }),
			Messages.format("DiffFilter", new Object[] { "D" })});
		filterCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onChanged();
			}});
		
		filterPanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
		filterPanel.add(filterCombo);
		
		hsvLabel = new javax.swing.JLabel(Messages.getString("DiffHsvMode"));
		hsvLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 0));
		// Create and populate the combo box.
		hsvCombo = new javax.swing.JComboBox(new String[] { 
			Messages.getString("DiffHsvAutomatic"),
			Messages.getString("DiffHsvRGB1"),
			Messages.getString("DiffHsvGray1"),
			Messages.getString("DiffHsvRGB2"),
			Messages.getString("DiffHsvGray2"),
			Messages.getString("DiffHsvRGB3"),
			Messages.getString("DiffHsvGray3"),
			Messages.getString("DiffHsvRGB4"),
			Messages.getString("DiffHsvGray4") });
		// Shows all nine HSV entries without scrolling; the packed field has 4 bits.
		hsvCombo.setMaximumRowCount(9);
		hsvCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onChanged();
			}});
		
		hsvPanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
		hsvPanel.add(hsvCombo);
		
		colorSpaceLabel = new javax.swing.JLabel(Messages.getString("DiffColorSpace"));
		colorSpaceLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 0));
		// Create and populate the combo box.
		colorSpaceCombo = new javax.swing.JComboBox(new String[] { 
			Messages.getString("DiffColorSpaceDefault"),
			Messages.getString("DiffColorSpaceChannels"),
			Messages.getString("DiffColorSpaceHsv"),
			Messages.getString("DiffColorSpaceAutomatic")});
		colorSpaceCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onChanged();
				// Rebuilds the grid after onChanged has stored the new color space, because the
				// extra row depends on it.
				layoutRows();
			}});
		
		colorSpacePanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
		
		// There is no button for DEFAULT; choosing it in the combo leaves all three toggles off.
		SidebarPanel.styleButton(channelsButton, this, "compare_channels20.png", null, "DiffColorSpaceChannels",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { applyChoice(CHANNELS); }}, null, null);
		SidebarPanel.styleButton(hsvButton, this, "compare_hsv20.png", null, "DiffColorSpaceHsv",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { applyChoice(HSV); }}, null, null);
		SidebarPanel.styleButton(automaticButton, this, "compare_automatic20.png", null, "DiffColorSpaceAutomatic",
			null, new ActionListener() { public void actionPerformed(ActionEvent ev) { applyChoice(AUTOMATIC); }}, null, null);
		
		colorSpacePanel.add(channelsButton, null);
		colorSpacePanel.add(Box.createRigidArea(new Dimension(5, 20)));
		colorSpacePanel.add(hsvButton, null);
		colorSpacePanel.add(Box.createRigidArea(new Dimension(5, 20)));
		colorSpacePanel.add(automaticButton, null);
		
		enhanceLabel = new javax.swing.JLabel(Messages.getString("DiffEnhance"));
		enhanceLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 0));
		// Create and populate the combo box.
		enhanceCombo = new javax.swing.JComboBox(new String[] { 
			Messages.getString("DiffEnhanceAutomatic"),
			Messages.getString("DiffEnhanceOff"),
			Messages.getString("DiffEnhanceOn") });
		enhanceCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onChanged();
			}});
		
		enhancePanel = new javax.swing.JPanel(new FlowLayout(FlowLayout.LEFT, 2, 3));
		enhancePanel.add(enhanceCombo);
		
		gridPanel = new javax.swing.JPanel(new SpringLayout());
		gridPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(new EmptyBorder(new Insets(2, 0, 2, 0) ));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		
		// Enclose pre-made rows with horizontal rules
		if(separators)
			add(com.valvonex.bitmapview.client.SidebarPanel.createHorizontalRule());
		add(gridPanel);
		if(separators)
			add(com.valvonex.bitmapview.client.SidebarPanel.createHorizontalRule());
		
		layoutRows();
	}
	
	private void layoutRows() {
		gridPanel.removeAll();
		// Setting 402 controls whether the advanced rows are shown
		boolean showAdvanced = session.settings.isForced(402, false) || session.settings.getBoolean(402, false);
		int rows = 2;
		gridPanel.add(colorSpaceLabel);
		gridPanel.add(colorSpacePanel);
		
		if(showAdvanced) {
			gridPanel.add(enhanceLabel);
			gridPanel.add(enhancePanel);
			++rows;
			// Channels adds the filter row and HSV adds the HSV row; default and automatic add
			// nothing more. For example, advanced shown with HSV gives four rows: color space,
			// enhance, HSV and threshold.
			switch(colorSpace) {
			case CHANNELS:
				gridPanel.add(filterLabel);
				gridPanel.add(filterPanel);
				++rows;
				break;
			case HSV:
				gridPanel.add(hsvLabel);
				gridPanel.add(hsvPanel);
				++rows;
				break;
			default: {
				break;
				}
			}
		}
			
		gridPanel.add(thresholdRow);
		gridPanel.add(thresholdPanel);
		
		// rows must equal the number of label/control pairs added above, or the grid will not line
		// up.
		com.valvonex.bitmapview.client.SpringGridUtil.makeGrid(gridPanel, rows, 2, 0, 0, 2, 0);
		
		// Set sensible expectations for maximum height
		setMaximumSize(new Dimension(getMaximumSize().width, getMinimumSize().height));
		// Re-apply the stored visibility after the layout change
		boolean visible = true;
		if(tag != null)
			visible = session.settings.getBoolean(this.tag.intValue(), false);
		// Hiding and then showing again forces a layout refresh. setVisible stores each flag, so
		// the stored value is written back last.
		setVisible(false);
		setVisible(visible);
	}
	
	private void onChanged() {
		if(updating) return;
		
		try {
			// Parsed first, so invalid text aborts the whole update and leaves every local field
			// unchanged.
			double value = Double.parseDouble(thresholdField.getText());
			int colorSpace = colorSpaceCombo.getSelectedIndex();
			int enhance = enhanceCombo.getSelectedIndex();
			int filter = filterCombo.getSelectedIndex();
			int hsv = hsvCombo.getSelectedIndex();
			// Any single difference sends the full packed state and threshold together.
			if(value != threshold ||
				filter != diffFilter || hsv != hsvMode ||
				colorSpace != this.colorSpace || enhance != this.enhance) {
				threshold = value;
				diffFilter = filter;
				hsvMode = hsv;
				this.colorSpace = colorSpace;
				this.enhance = enhance;
				session.setResolution(this.currentState(), threshold);
			}
			// Runs even when nothing changed, so the toggle buttons always match the combo.
			syncToggles(colorSpace);
		} catch(NumberFormatException t) {
			if(!busy) {
				busy = true;
				thresholdField.requestFocus();
				thresholdField.selectContents();
				// Catch wrong entry, show alert
				Dialogs.showMessage(this, Messages.getString("ErrorFloatingPointNumber"), Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
				busy = false;
			}
		} catch(Exception t) {
			if(!busy) {
				busy = true;
				// Show alert
				Dialogs.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] { t.getMessage() }), Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
				busy = false;
			}
		}
	}
	
	private void refreshControls() {
		// Read before setText, which loses the selection; the contents are selected again
		// afterwards so typing replaces them.
		boolean tracked = this.thresholdField.isFocusOwner();
		updating = true;
		try {
			thresholdField.setText(Double.toString(threshold));
			// Each setSelectedIndex may fire a combo ActionListener; updating makes those calls to
			// onChanged return at once.
			syncToggles(colorSpace);
			colorSpaceCombo.setSelectedIndex(colorSpace);
			enhanceCombo.setSelectedIndex(this.enhance);
			filterCombo.setSelectedIndex(diffFilter);
			hsvCombo.setSelectedIndex(hsvMode);
		} finally {
			// Cleared in finally so a control that throws cannot leave further edits ignored.
			updating = false;
		}
		if(tracked)
			thresholdField.selectContents();
	}
	
	private void showPopup(MouseEvent e) {
		final String[] NAMES = {
			null,
			null
			};
		final Icon[] ICONS = {
			null,
			null
			};
		final int SHOW_ADVANCED_INDEX = 0;
		final int SHOW_TOOLS_INDEX = 1;
		// Setting ids: 402 advanced rows, 49 tools panel
		final int[] IDS = {
			402, 
			49
			};
		
		boolean shiftDown = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
		NAMES[SHOW_ADVANCED_INDEX] = Messages.getString(this.session.settings.getBoolean(402, false) ? "DiffAdvancedHide" : "DiffAdvancedShow");
		NAMES[SHOW_TOOLS_INDEX] = Messages.getString(this.session.settings.getBoolean(49, session.settings.toolsPanelDefault) ? "ToolsPanelHide" : "ToolsPanelShow");
		
		// The advanced item is checked when Shift is held or the setting is on, but never when the
		// setting is forced. The tools item shows toolsPanelDefault.
		boolean[] checked = {
			(shiftDown || this.session.settings.getBoolean(402, false)) && !this.session.settings.isForced(402, false),
			this.session.settings.toolsPanelDefault
			};
		Boolean[] enabled = {
			null, 
			null,
			};
		
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JMenuItem m = (JMenuItem)ae.getSource();
				String cmd = m.getActionCommand();
				// The action command is parsed as a settings id: positive ids are flipped, and
				// flipping 402 rebuilds the rows.
				int id = new Integer(cmd);
				if(id > 0) {
					DiffOptionsPanel.this.session.settings.setBoolean(id, !DiffOptionsPanel.this.session.settings.getBoolean(id, false));
					if(id == 402)
						layoutRows();
				}
			}
		};
		
		try {
			// The look and feel is restored in finally even if showing the menu throws.
			session.setLookAndFeel();
			SidebarPanel.showMenu(e, NAMES, ICONS, IDS, checked, enabled, null, listener);
		} finally {
			session.restoreLookAndFeel();
		}
	}
	
	private void applyChoice(int choice) {
		try {
			// applyColorSpace leaves this.colorSpace unchanged, so the toggles show the new choice
			// only once setScale has delivered it.
			applyColorSpace(choice);
			syncToggles(colorSpace);
		} catch(Exception t) {
			Dialogs.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] { t.getMessage() }), Messages.getString("ErrorTitle"), JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Choices 1 to 3 select one button; DEFAULT (0) deselects all three.
	 */
	private void syncToggles(int choice) {
		channelsButton.setSelected(choice == CHANNELS);
		hsvButton.setSelected(choice == HSV);
		automaticButton.setSelected(choice == AUTOMATIC);
	}
}
