/*
 * Builds the bar of comparison view buttons and keeps it in step with the controller's tool mode.
 * Button clicks and popup menu items go through small listener classes to applyMode, which asks
 * the controller for the new mode. Changes come back through ModeObserverAdapter into setMode and
 * syncMode, which update the selected and visible buttons and save the sub mode, color space and
 * recto-verso style to the settings. Popup menus are rebuilt on each popup trigger from the
 * controller's current state. The look and feel is swapped while a popup is built and restored
 * afterwards.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.plaf.ColorUIResource;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class DiffModeBar extends JPanel {

	private JToggleButton currentButton = new JToggleButton();
	private JToggleButton previousButton = new JToggleButton();
	/**
	 * Package-visible so ModeButtonMouseListener can tell by identity which button sent an event.
	 */
	JToggleButton bothButton = new JToggleButton();
	JToggleButton highlightButton = new JToggleButton();
	JToggleButton differenceButton = new JToggleButton();
	JToggleButton splitButton = new JToggleButton();
	JToggleButton rectoVersoButton = new JToggleButton();
	JToggleButton neutralButton = new JToggleButton();
	JToggleButton blinkButton = new JToggleButton();

	JPopupMenu popupMenu;
	private JPanel buttonPanel;

	/**
	 * Only added to this bar in the horizontal layout, and the popup offers to toggle it only
	 * then.
	 */
	DiffPanel filterPanel;
	ActionListener menuItemListener;
	ActionListener splitMenuListener = null;
	ActionListener rectoVersoListener = null;
	AnnotationSource controller;

	/**
	 * True when the controller is server backed; then the neutral button gets the mode popup, and
	 * a stored sub mode of 5 is kept.
	 */
	boolean hasNeutralMode;
	boolean vertical;

	// Last compare mode, stored as mode - 2
	private int subMode;
	/**
	 * Holds the codes the buttons send: 0 current, 1 previous, 2 to 4 the compare buttons, 5
	 * split, 6 or 8 recto-verso, 7 neutral, 10 blink; syncMode sets -1 briefly to force setMode to
	 * refresh.
	 */
	int mode = 0;
	final String[] menuLabels = {
			Messages.getMessage("DiffAddColor"), Messages.getMessage("DiffSubColor"), Messages.getMessage("DiffBothColors"), Messages.getMessage("DiffResetColor")
	};
	final String[] tooltips = {
			Messages.getMessage("DiffBothTT"),
			Messages.getMessage("DiffBothShowTT"),
			Messages.getMessage("DiffBothHighlightTT"),
			Messages.getMessage("DiffDifferenceTT")
	};
	final String[] colorSpaceLabels = {
			Messages.getMessage("DiffColorSpace") + " "
					+ Messages.getMessage("DiffColorSpaceDefault"),
			Messages.getMessage("DiffColorSpace") + " "
					+ Messages.getMessage("DiffColorSpaceChannels"),
			Messages.getMessage("DiffColorSpace") + " "
					+ Messages.getMessage("DiffColorSpaceHsv"),
			Messages.getMessage("DiffColorSpace") + " "
					+ Messages.getMessage("DiffColorSpaceAutomatic")
	};
	/**
	 * Mode codes matching tooltips and buttonIcons by index; the mode popup uses them to check the
	 * item for the current tool mode, e.g. index 2 is 3.
	 */
	final int[] modeCodes = {
			7,
			2,
			3,
			4
	};
	static final String[] buttonIcons = {
			"ViewBothN20.gif",
			"ViewBoth20.gif",
			"ViewBothH20.gif",
			"ViewBothC20.gif"
	};
	/**
	 * Indexed by color space; the popup loop starts at 1, so entry 0 is never loaded.
	 */
	static final String[] channelIcons = {
			"notused",
			"compare_channels20.png",
			"compare_hsv20.png",
			"compare_automatic20.png"
	};
	final String[] splitLabels = {
			Messages.getMessage("DiffSplitTileAuto"),
			Messages.getMessage("DiffSplitTileHor"),
			Messages.getMessage("DiffSplitTileVer")
	};

	DiffModeBar(AnnotationSource controller, boolean vertical) {
		this.controller = controller;
		this.vertical = vertical;
		hasNeutralMode = controller.isServerBacked();

		// Setting 15 defaults to 1, which is mode 3 in the mode - 2 encoding.
		subMode = controller.settings.getOrPutInt(15, 1);
		// Unknown sub modes fall back to 1; 5 is kept only with the neutral mode
		if ((!hasNeutralMode || subMode != 5)
				&& subMode != 0
				&& subMode != 1
				&& subMode != 2) {
			subMode = 1;
		}
		ComponentFactory.styleButton(currentButton, this, "ViewCurrent20.gif", null, "DiffCurrentTT", null, new CurrentModeListener(this), null, null);
		ComponentFactory.styleButton(previousButton, this, "ViewPrevious20.gif", null, "DiffPrevTT", null, new PreviousModeListener(this), null, null);
		ModeButtonMouseListener buttonMouseListener =
				new ModeButtonMouseListener(this, controller);
		ComponentFactory.styleButton(bothButton, this, "ViewBoth20.gif", null, "DiffBothShowTT", null, null, null, buttonMouseListener);
		ComponentFactory.styleButton(highlightButton, this, "ViewBothH20.gif", null, "DiffBothHighlightTT", null, null, null, buttonMouseListener);
		ComponentFactory.styleButton(differenceButton, this, "ViewBothC20.gif", null, "DiffDifferenceTT", null, null, null, buttonMouseListener);
		ComponentFactory.styleButton(splitButton, this, "ViewBothSideBySide20.gif", null, "DiffBothSplitTT", null, null, null, new SplitMouseListener(this));
		ComponentFactory.styleButton(rectoVersoButton, this, "ViewBothRectoVerso20.gif", null, "DiffBothRectoVersoTT", null, null, null, buttonMouseListener);
		// Without the neutral mode this is a plain action to mode 7; with it, the button gets the
		// same click and popup handling as the compare buttons.
		ComponentFactory.styleButton(neutralButton, this, "ViewBothN20.gif", null, "DiffBothTT", null, hasNeutralMode ? null : new FilterModeListener(this), null, hasNeutralMode ? buttonMouseListener : null);
		ComponentFactory.styleButton(blinkButton, this, "ViewBothTimer20.png", null, "DiffBothBlinkingTT", null, new BlinkModeListener(this), null, null);

		// The order depends on the neutral mode: with it, the neutral button joins the compare
		// group and recto-verso is added at the end; without it, recto-verso is not placed in the
		// bar.
		buttonPanel = ComponentFactory.createRow();
		buttonPanel.add(currentButton, null);
		buttonPanel.add(ComponentFactory.createSpacer());
		buttonPanel.add(previousButton, null);
		buttonPanel.add(ComponentFactory.createSpacer());
		buttonPanel.add(bothButton, null);
		if (hasNeutralMode) {
			buttonPanel.add(highlightButton, null);
			buttonPanel.add(differenceButton, null);
			buttonPanel.add(neutralButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(blinkButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(splitButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(rectoVersoButton, null);
		}
		else {
			buttonPanel.add(highlightButton, null);
			buttonPanel.add(differenceButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(blinkButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(neutralButton, null);
			buttonPanel.add(ComponentFactory.createSpacer());
			buttonPanel.add(splitButton, null);
		}

		filterPanel = new DiffPanel(controller, true, 126);

		// In the vertical layout this bar runs along X, so the titled column of buttons sits
		// between two gaps, and the filter panel is not added.
		setLayout(new BoxLayout(this, vertical ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setOpaque(false);

		if (vertical) {
			JPanel panel = ComponentFactory.createRow();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			ComponentFactory.setTitle(panel, Messages.getMessage("CompareToolsTitle"));

			panel.add(buttonPanel);
			add(ComponentFactory.createHorizontalGap());
			add(panel);
			add(ComponentFactory.createHorizontalGap());
		}
		else {
			add(buttonPanel);
			add(filterPanel);
		}

		// These listeners are used only by the popup menus, which are built after construction.
		splitMenuListener = new SplitMenuListener(this, controller);
		rectoVersoListener = new DiffSplitListener(this, controller);
		menuItemListener = new DiffToolListener(this, controller);

		// Controller updates reach syncMode and setMode through this adapter.
		controller.addListener(new ModeObserverAdapter(this));

		// With an unflagged, unrotated page this only sets mode to 0 without touching the buttons.
		syncMode(false);
	}

	/**
	 * Asks the controller for mode i with the busy flag set around the call; mode itself changes
	 * only in setMode and syncMode. Any failure is printed and shown in an error dialog, and busy
	 * is cleared in every case.
	 */
	void applyMode(int i) {
		// A toggle button flips its own selection when clicked, so re-applying the selection puts
		// it back when the mode stays the same.
		if (mode == i) { // Already in the desired mode
			updateSelection(mode);
			return;
		}
		try {
			controller.setBusy(true);
			controller.setToolMode(i);
		}
		catch (Throwable e) {
			e.printStackTrace();
			UiUtils.showError(
					this, Messages.getMessage("DiffModeError"), e);
		}
		finally {
			controller.setBusy(false);
		}
	}

	/**
	 * Blink is tested first, so it wins over the other cases. A sub mode i maps to buttonIcons[i -
	 * 1], e.g. 3 gives ViewBothH20.gif; any other mode gets the first icon.
	 */
	public static ImageIcon modeIcon(int i, Object source) {
		String iconName;
		if (ComponentUtils.isBlinkMode(i)) {
			iconName = "ViewBothTimer20.png";
		}
		else if (i == 0) {
			iconName = "ViewCurrent20.gif";
		}
		else if (i == 1) {
			iconName = "ViewPrevious20.gif";
		}
		else if (ComponentUtils.isSubMode(i)) {
			iconName = buttonIcons[i - 2 + 1];
		}
		else {
			iconName = buttonIcons[0];
		}
		return UiUtils.loadIcon(iconName, source);
	}

	/**
	 * Without an approval page the both button stands for all of 2, 3 and 4, and the other two
	 * stay unselected.
	 */
	final void updateSelection(int i) {
		currentButton.setSelected(i == 0);
		previousButton.setSelected(i == 1);
		if (controller.hasApprovalPage()) {
			bothButton.setSelected(
					i == 2);
			highlightButton.setSelected(
					i == 3);
			differenceButton.setSelected(
					i == 4);
		}
		else {
			bothButton.setSelected(i == 2 ||
					i == 3 ||
					i == 4);
			highlightButton.setSelected(false);
			differenceButton.setSelected(false);
		}
		splitButton.setSelected(
				ComponentUtils.isSplitMode(i));
		rectoVersoButton.setSelected(i == 6
				|| i == 8);
		neutralButton.setSelected(i == 7);
		blinkButton.setSelected(ComponentUtils.isBlinkMode(i));
	}

	/**
	 * Recto-verso modes get a two-item style choice; the other modes get compare modes, color
	 * items and, with an approval page, color spaces and tools.
	 */
	void showModePopup(MouseEvent e, int i) {
		JMenuItem menuItem;
		try {
			controller.swapLookAndFeel();
			popupMenu = new JPopupMenu();
			if (i == 6
					|| i == 8) {
				final String[] rectoVersoStyles = {
						Messages.getMessage("RectoVersoHor"),
						Messages.getMessage("RectoVersoVer")
				};
				popupMenu = new JPopupMenu();
				// Item j is checked when it equals the stored style in setting 26; its command is
				// just j, read by rectoVersoListener.
				for (int j = 0; j < 2; j++) {
					menuItem = popupMenu.add(
							new JRadioButtonMenuItem(
									rectoVersoStyles[j],
									null,
									j == controller.settings.getOrPutInt(26, 0)
							));
					menuItem.setActionCommand(String.valueOf(j));
					menuItem.addActionListener(rectoVersoListener);
				}
			}
			else {
				if (controller.hasApprovalPage()) {
					// Index 0 is the neutral mode code 7, offered only when the neutral mode
					// exists.
					int k = hasNeutralMode ? 0 : 1;
					for (int j = k; j < buttonIcons.length; j++) {
						// Checked when its code is the current tool mode, or when both are blink
						// modes.
						menuItem = new JRadioButtonMenuItem(tooltips[j],
								UiUtils.loadIcon(buttonIcons[j], this),
								modeCodes[j] == controller.getToolMode()
								|| (ComponentUtils.isBlinkMode(modeCodes[j])
								&& ComponentUtils.isBlinkMode(controller.getToolMode())));
						// Commands put the button's mode above the low 8 bits and the item below
						// them: colors 0 to 3, compare modes 4 to 7, filter 8, channel map 9,
						// color spaces 11 to 13. For i = 3 and j = 1 this gives 768 + 5 = 773.
						menuItem.setActionCommand(String.valueOf((i << 8) + j + 4));
						menuItem.addActionListener(menuItemListener);
						popupMenu.add(menuItem);
					}
					popupMenu.addSeparator();
				}
				for (int j = 0; j < menuLabels.length; j++) {
					ImageIcon icon;
					// Items 0 and 1 show one mode color each, item 2 shows both colors in halves,
					// and the last item uses an undo icon.
					switch (j) {
					case 0:
						icon = DiffModeBar.createSwatch(
								controller.getModeColor(0), null);
						break;
					case 1:
						icon = DiffModeBar.createSwatch(
								controller.getModeColor(1), null);
						break;
					case 2:
						icon = DiffModeBar.createSwatch(
								controller.getModeColor(0),
								controller.getModeColor(1));
						break;
					default:
						icon = UiUtils.loadIcon("Undo20.gif", this);
						break;
					}
					menuItem = new JMenuItem(menuLabels[j], icon);
					popupMenu.add(menuItem);
					menuItem.setActionCommand(String.valueOf((i << 8) + j));
					menuItem.addActionListener(menuItemListener);
				}
				if (controller.hasApprovalPage()) {
					popupMenu.addSeparator();
					for (int j = 1; j < colorSpaceLabels.length; j++) {
						menuItem = new JRadioButtonMenuItem(
								colorSpaceLabels[j],
								UiUtils.loadIcon(channelIcons[j], this),
								filterPanel.colorSpace == j);
						menuItem.setActionCommand(String.valueOf((i << 8) + 10 + j));
						menuItem.addActionListener(menuItemListener);
						popupMenu.add(menuItem);
					}
					popupMenu.addSeparator();
					// Offered only in smart mode and the horizontal layout, where filterPanel is
					// in the bar.
					if (controller.isSmartMode()) {
						if (!vertical) {
							menuItem = new JMenuItem(Messages
									.getMessage(filterPanel.isVisible() ?
											"DiffAdjustFilterOff"
											: "DiffAdjustFilterOn"));
							menuItem.setActionCommand(String.valueOf((i << 8) + 8));
							menuItem.addActionListener(menuItemListener);
							popupMenu.add(menuItem);
						}
					}
					menuItem = new JMenuItem(Messages.getMessage("MapChanTitle") + "...");
					menuItem.setActionCommand(String.valueOf((i << 8) + 9));
					menuItem.addActionListener(menuItemListener);
					popupMenu.add(menuItem);
				}
			}
			// Puts the button states back to mode in case the press toggled the source button.
			updateSelection(mode);
			JToggleButton button = (JToggleButton)e.getSource();
			// Opens at the button's right edge, level with its top.
			popupMenu.show(button, button.getWidth(), 0);
		}
		finally {
			// Runs even if building the menu throws, so the swapped look and feel is always
			// restored.
			controller.restoreLookAndFeel();
		}
	}

	/**
	 * One radio item per split style, checked by the controller's margin style, plus a margins
	 * check box. Commands 0 to 2 pick a style and 3 toggles margins in SplitMenuListener.
	 */
	void showSplitPopup(MouseEvent e) {
		try {
			controller.swapLookAndFeel();
			final String[] splitIcons = {
					"SplitChannels20.gif",
					"SplitChannelsHor20.gif",
					"SplitChannelsVer20.gif"
			};
			popupMenu = new JPopupMenu();
			JMenuItem menuItem;
			for (int i = 0; i < splitLabels.length; i++) {
				menuItem = popupMenu.add(
						new JRadioButtonMenuItem(splitLabels[i],
								UiUtils.loadIcon(splitIcons[i], this),
								i == controller.getMarginStyle()));
				menuItem.setActionCommand(String.valueOf(i));
				menuItem.addActionListener(splitMenuListener);
			}
			popupMenu.addSeparator();
			menuItem = popupMenu.add(
					new JCheckBoxMenuItem(Messages.getMessage("DiffBothSplitShowDiff"),
							controller.isMarginsOn()));
			// The check box carries the icon of the last compare mode from settings.
			menuItem.setIcon(modeIcon(
					loadSubMode(controller.settings), this));
			menuItem.setActionCommand(String.valueOf(splitLabels.length));
			menuItem.addActionListener(splitMenuListener);
			updateSelection(mode);
			JToggleButton button = (JToggleButton)e.getSource();
			popupMenu.show(button, button.getWidth(), 0);
		}
		finally {
			controller.restoreLookAndFeel();
		}
	}

	// Returns the last compare mode, or 3 if the stored one is not a sub mode
	public static int loadSubMode(PreferenceStore settings) {
		// A stored 1 gives 3; with no stored value the default 0 gives 2 before the check.
		int i = settings.getOrPutInt(15, 0) + 2;
		if (!ComponentUtils.isSubMode(i)) {
			i = 3;
		}
		return i;
	}

	void toggleFilter() {
		filterPanel.setVisible(!filterPanel.isVisible());
	}

	/**
	 * Remote updates are ignored.
	 */
	void syncMode(boolean fromRemote) {
		if (!fromRemote) {
			if (controller.isPageFlagged()
					|| controller.getRotation() != 0) {
				// Reset so setMode cannot skip the controller's mode as unchanged.
				mode = -1;
				setMode(controller.getToolMode());
			}
			else {
				mode = 0;
			}
		}
	}

	/**
	 * Records mode i and updates selection, saved settings and button visibility; a repeated call
	 * with the same mode does nothing.
	 */
	final void setMode(int i) {
		if (i == mode) {
			return;
		}
		mode = i;
		updateSelection(mode);
		// Neutral mode 7 is stored as sub mode 5, the value the constructor keeps only with the
		// neutral mode.
		if (ComponentUtils.isSubMode(mode)
				|| (hasNeutralMode && mode == 7)) {
			subMode = mode - 2;
			controller.settings.setIntSetting(15, subMode);
		}
		if (ComponentUtils.isColorSpaceMode(mode)) {
			controller.settings.setIntSetting(21, mode);
		}
		// Mode 8 stores 1 and mode 6 stores 0 in setting 26, written only when it differs.
		if (mode == 6 || mode == 8) {
			int i2 = mode == 8 ? 1 : 0;
			if (i2 != controller.settings.getOrPutInt(26, 0)) {
				controller.settings.setIntSetting(26, i2);
			}
		}
		// Only the button for the stored sub mode is shown, e.g. sub mode 1 shows highlightButton;
		// sub mode 5 hides all three.
		if (controller.hasApprovalPage()) {
			bothButton.setVisible(subMode == 0);
			highlightButton.setVisible(subMode == 1);
			differenceButton.setVisible(subMode == 2);
		}
		else {
			bothButton.setVisible(subMode == 0
					|| subMode == 1
					|| subMode == 2);
			highlightButton.setVisible(false);
			differenceButton.setVisible(false);
		}
		// Without the neutral mode this button is always shown; with it, only while sub mode 5 is
		// stored.
		neutralButton.setVisible(!hasNeutralMode
				|| subMode == 5);
	}

	/**
	 * Both halves get the same color, so the swatch is uniform.
	 */
	public static ImageIcon createSwatch(Color uiColor) {
		return createSwatch(uiColor, uiColor);
	}

	/**
	 * The left color fills the whole 20 by 20 square, then the right color repaints the right
	 * half, so (a, null) is plain a and (a, b) is split; a one-pixel separator-colored border is
	 * drawn last.
	 */
	public static ImageIcon createSwatch(Color left, Color right) {
		final int w = 20;
		final int h = 20;
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = result.getGraphics();
		ColorUIResource border = FontCatalog.getSeparatorColor();
		if (left != null) {
			g.setColor(left);
			g.fillRect(0, 0, w, h);
		}
		if (right != null) {
			g.setColor(right);
			// w / 2 is 10, so the right half covers columns 10 to 19.
			g.fillRect(w / 2, 0, w / 2, h);
		}
		g.setColor(border);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		return new ImageIcon(result);
	}
}
