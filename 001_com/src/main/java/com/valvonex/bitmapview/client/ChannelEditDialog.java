/*
 * A modal internal frame for editing the display color, visibility and name of each channel in a
 * list, one channel at a time. The constructor deep-copies the channels into editedChannels, so
 * every edit goes to the copies while originalChannels stays untouched. The Previous, Next and
 * file-combo actions each commit the visible channel with applyEdits before moving index and
 * redrawing with showCurrentChannel. OK refuses to close until every channel has been visited,
 * then passes the edited and original lists to each registered ChannelEditCallback. Color can come
 * from the RGB fields, the editable color combo with auto-completion, a palette dialog or a
 * JColorChooser.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

final public class ChannelEditDialog extends ModalInternalFrame {

	// Swing component declarations
	private JButton cancelButton;

	private JButton displayColorButton;

	private JButton colorPatchButton;

	private JButton nextButton;

	private JButton okButton;

	private JButton prevButton;

	private JButton resetButton;

	private JCheckBox displayOpaqueBox;

	private JCheckBox opaqueBox;

	private JCheckBox paletteCheckBox;

	private JComboBox fileCombo;

	private JComboBox colorCombo;

	private JLabel redLabel;

	private JLabel greenLabel;

	private JLabel blueLabel;

	private JLabel origRedLabel;

	private JLabel origGreenLabel;

	private JLabel origBlueLabel;

	private JPanel buttonPanel;

	private JPanel mainPanel;

	private JPanel originalPanel;

	private JPanel displayPanel;

	private JPanel paletteRow;

	private JPanel filePanel;

	private JTextField origBlueField;

	private JTextField nameField;

	private JTextField fileNameField;

	private JTextField origGreenField;

	private JTextField origRedField;

	private SelectOnFocusTextField redField;

	private SelectOnFocusTextField greenField;

	private SelectOnFocusTextField blueField;

	// End of swing component declarations

	Vector editedChannels;

	/**
	 * Always an element of editedChannels, never a copy of one, so writing to its fields edits the
	 * list entry that listeners receive; null only until the constructor's first
	 * showCurrentChannel.
	 */
	ColorChannel currentChannel = null;

	/**
	 * Snapshot of the current channel's base values, taken when a channel is shown, when the combo
	 * editor gains focus and after a combo pick made outside key editing; onComboKeyReleased
	 * restores from it when the typed text matches no entry.
	 */
	ColorChannel backupChannel = new ColorChannel("", 0, false, -1);

	/**
	 * The caller's channels; they are read as color sources and for the combo's first entries but
	 * are never changed here.
	 */
	Vector originalChannels;

	/**
	 * Optional extra channels listed in the color combo after a null separator; null means no such
	 * section.
	 */
	Vector otherChannels;

	/**
	 * Named colors listed last in the color combo; it is filled with four defaults in the
	 * constructor when null and some channel still lacks the applied flag.
	 */
	Vector palette;

	/**
	 * Position in editedChannels of the channel on screen; the file combo and the first section of
	 * the color combo use the same ordering.
	 */
	int index = 0;

	/**
	 * Set while showCurrentChannel selects the channel in the color combo, so onColorComboAction
	 * ignores that selection instead of copying a source's color over the channel.
	 */
	boolean updatingCombo = false;

	/**
	 * Static, so the checkbox choice carries over to later dialogs in the same session.
	 */
	static boolean updatePalette = true;

	/**
	 * One chooser shared by all instances; showColorChooser resets its preview and color before
	 * each use.
	 */
	static JColorChooser colorChooser = new JColorChooser();

	TitledBorder originalBorder = new TitledBorder(Messages
			.getString("ChanOrigTitle"));

	TitledBorder displayBorder = new TitledBorder(Messages
			.getString("ChanDispTitle"));

	TitledBorder filesBorder = new TitledBorder(Messages
			.getString("ChanFilesTitle"));

	public boolean accepted;

	/**
	 * Callbacks notified in the order they were added.
	 */
	private Vector listeners = new Vector(1, 1);

	boolean multipleFiles;

	boolean inkPickEnabled;

	/**
	 * True only while onComboKeyReleased runs, so the combo selection it makes does not overwrite
	 * backupChannel.
	 */
	boolean keyEditing = false;

	JDesktopPane desktop2;

	Frame owner;

	/**
	 * Blocks a nested warning while one is open, because showing the message can move focus and
	 * fire another commit for the same field.
	 */
	boolean errorShown = false;

	public ChannelEditDialog(Vector channels1, Vector channels2,
			Vector palette, JDesktopPane desktop, Frame owner, Icon icon,
			boolean multipleFiles, boolean inkPickEnabled,
			ColorChannel initialChannel) {
		// initComponents below reads palette and multipleFiles, so these fields must be set before
		// it is called.
		super(true, desktop, Messages.getString("ChanEditTitle"), icon, true,
				false);
		this.owner = owner;
		this.originalChannels = channels1;
		this.otherChannels = channels2;
		this.palette = palette;
		this.multipleFiles = multipleFiles;
		this.inkPickEnabled = inkPickEnabled;
		// Each entry is a copy of the matching original; a channel whose low flag bit is clear
		// means the user has not yet applied edits to it, and any such channel calls for a
		// palette.
		editedChannels = new Vector(originalChannels.size());
		boolean needsPalette = false;
		for (int i = 0; i < originalChannels.size(); i++) {
			ColorChannel ch;
			// bit 1 of the flags marks a channel whose edits have been applied
			if (((ch = (ColorChannel) ((ColorChannel) originalChannels.get(i))
					.copy()).flags & 1) == 0)
				needsPalette = true;
			editedChannels.add(ch);
		}
		// Components are built before texts and icons are set, and before the combo is filled,
		// because every call below uses the fields it creates.
		initComponents();
		resetButton.setToolTipText(Messages.getString("ChanResetTT")); //$NON-NLS-1$
		prevButton.setToolTipText(Messages.getString("ChanPrevTT")); //$NON-NLS-1$
		nextButton.setToolTipText(Messages.getString("ChanNextTT")); //$NON-NLS-1$
		okButton.setText(Messages.getString("OkButton")); //$NON-NLS-1$
		// The height is held at 23 to match the icon buttons, while the width follows the
		// localized label.
		okButton.setMaximumSize(new Dimension(okButton.getPreferredSize().width, 23));
		cancelButton.setText(Messages.getString("CancelButton")); //$NON-NLS-1$
		cancelButton.setMaximumSize(new Dimension(cancelButton
				.getPreferredSize().width, 23));
		origBlueLabel.setText(Messages.getString("BlueShort")); //$NON-NLS-1$
		origRedLabel.setText(Messages.getString("RedShort")); //$NON-NLS-1$
		displayOpaqueBox.setText(Messages.getString("Opaque")); //$NON-NLS-1$
		origGreenLabel.setText(Messages.getString("GreenShort")); //$NON-NLS-1$
		nameField.setText(Messages.getString("ChanName")); //$NON-NLS-1$
		redLabel.setText(Messages.getString("RedShort")); //$NON-NLS-1$
		greenLabel.setText(Messages.getString("GreenShort")); //$NON-NLS-1$
		blueLabel.setText(Messages.getString("BlueShort")); //$NON-NLS-1$
		opaqueBox.setText(Messages.getString("Opaque")); //$NON-NLS-1$
		fileNameField.setText(Messages.getString("ChanFileName")); //$NON-NLS-1$
		paletteCheckBox.setText(Messages.getString("ChanUpdatePalette")); //$NON-NLS-1$
		colorPatchButton.setToolTipText(Messages.getString("ChanColorPatchTT")); //$NON-NLS-1$
		colorCombo.setToolTipText(Messages.getString("ChanColorComboTT")); //$NON-NLS-1$
		// The icon buttons drop the margins set in initComponents so the 20-pixel icons fill the
		// 23-pixel buttons.
		resetButton.setMargin(SidebarPanel.noInsets());
		resetButton.setIcon(GuiUtils.loadIcon("Undo20.gif", this));
		resetButton.setDisabledIcon(GuiUtils.loadIcon("Undo20Disabled.gif", this));
		prevButton.setMargin(SidebarPanel.noInsets());
		prevButton.setIcon(GuiUtils.loadIcon("Back20.gif", this));
		prevButton.setDisabledIcon(GuiUtils.loadIcon("Back20Disabled.gif", this)); //$NON-NLS-1$
		nextButton.setMargin(SidebarPanel.noInsets());
		nextButton.setIcon(GuiUtils.loadIcon("Forward20.gif", this));
		nextButton.setDisabledIcon(GuiUtils.loadIcon("Forward20Disabled.gif", this)); //$NON-NLS-1$
		// The original-color swatch only displays a color; it is never clicked.
		displayColorButton.setEnabled(false);
		// The color combo is laid out as originals, then a null separator and the other channels
		// if present, then a null separator and the palette if present. With 2 originals, 3 others
		// and 4 palette colors, indexes 0-1 are originals, 2 is null, 3-5 are others, 6 is null
		// and 7-10 are the palette; onColorComboAction and onComboKeyReleased depend on this
		// order.
		for (int i = 0; i < originalChannels.size(); i++) {
			colorCombo.addItem(originalChannels.get(i));
		}
		if (otherChannels != null) {
			colorCombo.addItem(null);
			for (int i = 0; i < otherChannels.size(); i++) {
				colorCombo.addItem(otherChannels.get(i));
			}
		}
		// The default four colors are built only when the caller gave no palette. initComponents
		// has already run, so the palette row and its checkbox are built only for a palette that
		// was passed in.
		if (needsPalette && palette == null) {
			palette = new Vector(4);
			palette.add(new NamedColor(Messages.getString("Cyan"), Color.cyan
					.getRGB(), false, 3));

			palette.add(new NamedColor(Messages.getString("Magenta"),
					Color.magenta.getRGB(), false, 3));

			palette.add(new NamedColor(Messages.getString("Yellow"),
					Color.yellow.getRGB(), false, 3));

			palette.add(new NamedColor(Messages.getString("Black"),
					Color.black.getRGB(), false, 3));
			this.palette = palette;
		}
		if (palette != null) {
			colorCombo.addItem(null);
			for (int i = 0; i < palette.size(); i++) {
				colorCombo.addItem(palette.get(i));
			}
		}
		// Several channels get a file combo whose entry i is the file name of channel i, so its
		// selected index doubles as a channel index; a single channel shows its name in the
		// read-only field.
		if (multipleFiles) {
			if (editedChannels.size() > 1) {
				fileCombo.setMaximumRowCount(8);
				for (int i = 0; i < originalChannels.size(); i++) {
					String path = ((ColorChannel) editedChannels.get(i)).filePath;
					fileCombo.addItem(path != null ? new File(path).getName() : "");
				}
				fileNameField.setVisible(false);
			} else {
				fileCombo.setVisible(false);
			}
		}
		// An initial channel that is null or not in the list leaves indexOf at -1, and the dialog
		// then opens on the first channel.
		this.index = this.originalChannels.indexOf(initialChannel);
		if (this.index == -1)
			this.index = 0;
		showCurrentChannel();
		updateButtons();
		pack();
		// Packing before setting the minimum size keeps the frame from being shrunk below its
		// natural layout.
		setMinimumSize(getPreferredSize());
	}

	public final void addListener(ChannelEditCallback listener) {
		listeners.add(listener);
	}

	/**
	 * Each listener gets the same two vectors; an exception from any listener stops the loop and
	 * reaches the caller, and every caller shows it in an error dialog.
	 */
	private void notifyListeners() throws Exception {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			ChannelEditCallback listener = (ChannelEditCallback) e.nextElement();
			listener.accept(editedChannels, originalChannels);
		}
	}

	/**
	 * Redraws only the editable side from currentChannel; it also normalizes what the user typed,
	 * so " 12 " is shown again as "12" after a commit.
	 */
	private void updateColorFields() {
		redField.setText(String.valueOf(currentChannel.color.getRed()));
		greenField.setText(String.valueOf(currentChannel.color.getGreen()));
		blueField.setText(String.valueOf(currentChannel.color.getBlue()));
		opaqueBox.setSelected(currentChannel.visible);
		colorPatchButton.setBackground(currentChannel.color);
	}

	/**
	 * Sets currentChannel to the entry at index and refreshes both panels from it. The original
	 * side shows originalColor and originalVisible, while the editable side shows color and
	 * visible. It also resets backupChannel so a failed auto-complete goes back to this state.
	 */
	private void showCurrentChannel() {
		currentChannel = ((ColorChannel) editedChannels.get(index));
		backupChannel.copyBaseFrom(currentChannel);
		String name1 = currentChannel.filePath != null ? new File(
				currentChannel.filePath).getName() : "";
                // With more than one channel the file combo is selected by name; its action sees
                // an index equal to the current one and does nothing.
                if (editedChannels.size() > 1) {
                    fileCombo.setSelectedItem(name1);
                }
                else {
                    fileNameField.setText(name1);
                    fileNameField.setEnabled(currentChannel.filePath != null);
                }
		nameField.setText(currentChannel.getStoredName());
		origRedField.setText(String.valueOf(currentChannel.originalColor
				.getRed()));
		origGreenField.setText(String.valueOf(currentChannel.originalColor
				.getGreen()));
		origBlueField.setText(String.valueOf(currentChannel.originalColor
				.getBlue()));
		displayOpaqueBox.setSelected(currentChannel.originalVisible);
		displayColorButton.setBackground(currentChannel.originalColor);
		updatingCombo = true;
		colorCombo.setSelectedItem(currentChannel);
		updatingCombo = false;
		updateColorFields();
	}

	/**
	 * Buttons are not focusable, so a click on Next, Previous or OK leaves focus in an RGB field
	 * whose value was never committed; that field is read here before anything else. It then
	 * copies the combo editor's text into the name, takes the opaque checkbox and sets the low
	 * flag bit that onOkAction checks.
	 */
	private void applyEdits() {
		if (currentChannel == null) {
			return;
		}
		if (redField.hasFocus()) {
			commitFieldColor(redField);
		}
		if (greenField.hasFocus()) {
			commitFieldColor(greenField);
		}
		if (blueField.hasFocus()) {
			commitFieldColor(blueField);
		}
		// Only a real change in text sets the name and marks the channel fresh, so passing through
		// a channel without typing keeps the name it had.
		if (!currentChannel.getName2().equals(
				colorCombo.getEditor().getItem().toString())) {
			currentChannel.name = colorCombo.getEditor().getItem().toString();
			currentChannel.fresh = true;
		}
		currentChannel.visible = opaqueBox.isSelected();
		currentChannel.flags |= 1;
	}

	/**
	 * Reset depends on the channel reporting itself modified, and the arrows are disabled at the
	 * two ends of the list, so index never leaves the range 0 to size-1.
	 */
	private void updateButtons() {
		resetButton.setEnabled(currentChannel.isModified());
		prevButton.setEnabled(index > 0);
		nextButton.setEnabled(index < editedChannels.size() - 1);
	}

	private void initComponents() {
		buttonPanel = new JPanel();
		resetButton = new JButton();
		prevButton = new JButton();
		nextButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		mainPanel = new JPanel();
		originalPanel = new JPanel();
		origBlueField = new JTextField();
		origBlueLabel = new JLabel();
		origRedLabel = new JLabel();
		displayOpaqueBox = new JCheckBox();
		origRedField = new JTextField();
		origGreenLabel = new JLabel();
		origGreenField = new JTextField();
		displayColorButton = new JButton();
		nameField = new JTextField();
		displayPanel = new JPanel();
		colorCombo = new JComboBox();
		redLabel = new JLabel();
		greenLabel = new JLabel();
		blueLabel = new JLabel();
		redField = new SelectOnFocusTextField();
		greenField = new SelectOnFocusTextField();
		blueField = new SelectOnFocusTextField();
		opaqueBox = new JCheckBox();
		colorPatchButton = new JButton();
		filePanel = new JPanel();
		fileNameField = new JTextField();
		fileCombo = new JComboBox();
		paletteRow = new JPanel();
		paletteCheckBox = new JCheckBox();
                // One listener shared by all three RGB fields; commitFieldColor finds the channel
                // by comparing the field.
                NumberFieldListener numberFieldListener = new NumberFieldListener() {
                    @Override
                    public final void fieldCommitted(SelectOnFocusTextField field){
                        commitFieldColor(field);
                        updateButtons();
                    }
                };
                Insets TEXT_FIELD_INSETS = SelectOnFocusTextField.margin;
                // Fixed at 30 pixels wide, which leaves room for a three-digit component value.
                Dimension TEXT_FIELD_SIZE = new Dimension(30, 22);


		// The bottom row holds, left to right, reset, previous and next, a small gap, OK, a gap
		// and cancel.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(new EmptyBorder(new Insets(6, 10, 6, 10)));
		resetButton.setMargin(new Insets(10, 10, 10, 10));
		resetButton.setMaximumSize(new Dimension(23, 23));
		resetButton.setFocusable(false);
		resetButton.setPreferredSize(new Dimension(23, 23));
		resetButton.setRolloverEnabled(true);
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onResetAction();
			}
		});
		buttonPanel.add(resetButton);
		prevButton.setMargin(new Insets(10, 10, 10, 10));
		prevButton.setMaximumSize(new Dimension(23, 23));
		prevButton.setFocusable(false);
		prevButton.setPreferredSize(new Dimension(23, 23));
		prevButton.setRolloverEnabled(true);
		prevButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onPrevAction();
			}
		});
		buttonPanel.add(prevButton);
		nextButton.setMargin(new Insets(10, 10, 10, 10));
		nextButton.setMaximumSize(new Dimension(23, 23));
		nextButton.setFocusable(false);
		nextButton.setPreferredSize(new Dimension(23, 23));
		nextButton.setRolloverEnabled(true);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onNextAction();
			}
		});
		buttonPanel.add(nextButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(2, 10)));
		okButton.setMargin(new Insets(0, 14, 0, 14));
		okButton.setFocusable(false);
		okButton.setRolloverEnabled(true);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onOkAction();
			}
		});
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(2, 10)));
		cancelButton.setMargin(new Insets(0, 2, 0, 2));
		cancelButton.setFocusable(false);
		cancelButton.setRolloverEnabled(true);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onCancelAction();
			}
		});
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The palette row holds the static update-palette checkbox and a hint box; it sits in the
		// content pane's center, between the main panel at the top and the buttons at the bottom.
		if (palette != null) {
			paletteRow.setLayout(new BoxLayout(paletteRow, BoxLayout.X_AXIS));
			paletteRow.setBorder(new EmptyBorder(new Insets(4, 6, 4, 6)));
			paletteCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
			paletteCheckBox.setSelected(updatePalette);
			paletteCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					updatePalette = paletteCheckBox.isSelected();
				}
			});
			paletteRow.add(paletteCheckBox);
			HintCheckBox hintBox = new HintCheckBox("", true, this, Messages
					.getString("ChannelPaletteHint"), Messages
					.getString("HintTitle"));
			paletteRow.add(hintBox);
			getContentPane().add(paletteRow, BorderLayout.CENTER);
		}
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setBorder(new EmptyBorder(new Insets(0, 6, 0, 6)));
		// Both color panels share a grid: row 0 holds the name, row 1 alternating labels and
		// fields in columns 0 to 5, row 2 the opaque checkbox and row 3 a swatch spanning every
		// column.
		originalPanel.setLayout(new GridBagLayout());
		originalPanel.setBorder(originalBorder);
		originalPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		origBlueField.setEditable(false);
		origBlueField.setMinimumSize(TEXT_FIELD_SIZE);
		origBlueField.setPreferredSize(TEXT_FIELD_SIZE);
		origBlueField.setMargin(TEXT_FIELD_INSETS);
		GridBagConstraints gridBagConstraints29;
		gridBagConstraints29 = new java.awt.GridBagConstraints();
		gridBagConstraints29.gridx = 5;
		gridBagConstraints29.gridy = 1;
		gridBagConstraints29.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints29.weightx = 1.0;
		gridBagConstraints29.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origBlueField, gridBagConstraints29);
		origBlueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints30;
		gridBagConstraints30 = new java.awt.GridBagConstraints();
		gridBagConstraints30.gridx = 4;
		gridBagConstraints30.gridy = 1;
		gridBagConstraints30.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origBlueLabel, gridBagConstraints30);
		origRedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints31;
		gridBagConstraints31 = new java.awt.GridBagConstraints();
		gridBagConstraints31.gridx = 0;
		gridBagConstraints31.gridy = 1;
		gridBagConstraints31.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origRedLabel, gridBagConstraints31);
		displayOpaqueBox.setHorizontalTextPosition(SwingConstants.LEFT);
		// Every click is undone by updateDisplayOpaque, so this checkbox only shows the original
		// visibility.
		displayOpaqueBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateDisplayOpaque();
			}
		});
		GridBagConstraints gridBagConstraints32;
		gridBagConstraints32 = new java.awt.GridBagConstraints();
		gridBagConstraints32.gridx = 0;
		gridBagConstraints32.gridy = 2;
		gridBagConstraints32.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints32.fill = GridBagConstraints.BOTH;
		gridBagConstraints32.insets = new Insets(6, 0, 0, 0);
		originalPanel.add(displayOpaqueBox, gridBagConstraints32);
		origRedField.setEditable(false);
		origRedField.setMinimumSize(TEXT_FIELD_SIZE);
		origRedField.setPreferredSize(TEXT_FIELD_SIZE);
		origRedField.setMargin(TEXT_FIELD_INSETS);
		GridBagConstraints gridBagConstraints33;
		gridBagConstraints33 = new java.awt.GridBagConstraints();
		gridBagConstraints33.gridx = 1;
		gridBagConstraints33.gridy = 1;
		gridBagConstraints33.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints33.weightx = 1.0;
		gridBagConstraints33.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origRedField, gridBagConstraints33);
		origGreenLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints34;
		gridBagConstraints34 = new java.awt.GridBagConstraints();
		gridBagConstraints34.gridx = 2;
		gridBagConstraints34.gridy = 1;
		gridBagConstraints34.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origGreenLabel, gridBagConstraints34);
		origGreenField.setEditable(false);
		origGreenField.setMinimumSize(TEXT_FIELD_SIZE);
		origGreenField.setPreferredSize(TEXT_FIELD_SIZE);
		origGreenField.setMargin(TEXT_FIELD_INSETS);
		GridBagConstraints gridBagConstraints35;
		gridBagConstraints35 = new java.awt.GridBagConstraints();
		gridBagConstraints35.gridx = 3;
		gridBagConstraints35.gridy = 1;
		gridBagConstraints35.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints35.weightx = 1.0;
		gridBagConstraints35.insets = new Insets(0, 2, 0, 0);
		originalPanel.add(origGreenField, gridBagConstraints35);
		displayColorButton.setBackground(new Color(255, 102, 102));
		displayColorButton.setBorder(new LineBorder(new Color(82, 93, 107)));
		GridBagConstraints gridBagConstraints36;
		gridBagConstraints36 = new java.awt.GridBagConstraints();
		gridBagConstraints36.gridx = 0;
		gridBagConstraints36.gridy = 3;
		gridBagConstraints36.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints36.fill = GridBagConstraints.BOTH;
		gridBagConstraints36.ipady = 24;
		gridBagConstraints36.insets = new Insets(2, 0, 3, 0);
		originalPanel.add(displayColorButton, gridBagConstraints36);
		nameField.setEditable(false);
		GridBagConstraints gridBagConstraints37;
		gridBagConstraints37 = new java.awt.GridBagConstraints();
		gridBagConstraints37.gridx = 0;
		gridBagConstraints37.gridy = 0;
		gridBagConstraints37.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints37.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints37.ipady = 6;
		gridBagConstraints37.weightx = 1.0;
		gridBagConstraints37.insets = new Insets(0, 0, 6, 0);
		originalPanel.add(nameField, gridBagConstraints37);
		GridBagConstraints gridBagConstraints38;
		gridBagConstraints38 = new java.awt.GridBagConstraints();
		gridBagConstraints38.gridx = 0;
		gridBagConstraints38.gridy = 1;
		gridBagConstraints38.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints38.insets = new Insets(6, 0, 6, 0);
		mainPanel.add(originalPanel, gridBagConstraints38);
		displayPanel.setLayout(new GridBagLayout());
		displayPanel.setBorder(displayBorder);
		displayPanel.setEnabled(false);
		// The combo is editable so the user can type a new name; typing runs through
		// onComboKeyReleased and onBackspaceKey, and Enter or a list pick runs through
		// onColorComboAction.
		colorCombo.setEditable(true);
		colorCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onColorComboAction(evt);
			}
		});
		((JTextField) colorCombo.getEditor().getEditorComponent())
				.setMargin(TEXT_FIELD_INSETS);
                colorCombo.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
                    public void focusGained(FocusEvent focusEvent) {
                        // The snapshot taken here is what onComboKeyReleased restores from when
                        // the typed text matches nothing.
                        backupChannel.copyBaseFrom(currentChannel);
                        selectAllText((JTextField)focusEvent.getSource());
                    }
                    public void focusLost(FocusEvent e) {
                    }
                });
                ColorListCellRenderer colorListCellRenderer00;
		colorListCellRenderer00 = new ColorListCellRenderer(false);
		colorListCellRenderer00.setPreferredSize(new Dimension(100, 16));
		colorCombo.setRenderer(colorListCellRenderer00);
		colorCombo.setMaximumRowCount(8);
		((JTextField) colorCombo.getEditor().getEditorComponent())
				.addKeyListener(new KeyAdapter() {
					public void keyReleased(KeyEvent keyEvent) {
						onComboKeyReleased(keyEvent);
					}
                                        public void keyPressed(KeyEvent keyEvent) {
                                                onBackspaceKey(keyEvent);
                                        }
				});
		GridBagConstraints gridBagConstraints39;
		gridBagConstraints39 = new java.awt.GridBagConstraints();
		gridBagConstraints39.gridx = 0;
		gridBagConstraints39.gridy = 0;
		gridBagConstraints39.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints39.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints39.insets = new Insets(0, 0, 6, 0);
		displayPanel.add(colorCombo, gridBagConstraints39);
		redLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints40;
		gridBagConstraints40 = new java.awt.GridBagConstraints();
		gridBagConstraints40.gridx = 0;
		gridBagConstraints40.gridy = 1;
		gridBagConstraints40.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(redLabel, gridBagConstraints40);
		redField.setMinimumSize(TEXT_FIELD_SIZE);
		redField.setPreferredSize(TEXT_FIELD_SIZE);
                redField.setCommitListener(numberFieldListener);
		GridBagConstraints gridBagConstraints41;
		gridBagConstraints41 = new java.awt.GridBagConstraints();
		gridBagConstraints41.gridx = 1;
		gridBagConstraints41.gridy = 1;
		gridBagConstraints41.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints41.weightx = 1.0;
		gridBagConstraints41.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(redField, gridBagConstraints41);
		greenField.setMinimumSize(TEXT_FIELD_SIZE);
		greenField.setPreferredSize(TEXT_FIELD_SIZE);
                greenField.setCommitListener(numberFieldListener);
		GridBagConstraints gridBagConstraints42;
		gridBagConstraints42 = new java.awt.GridBagConstraints();
		gridBagConstraints42.gridx = 3;
		gridBagConstraints42.gridy = 1;
		gridBagConstraints42.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints42.weightx = 1.0;
		gridBagConstraints42.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(greenField, gridBagConstraints42);
		greenLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints43;
		gridBagConstraints43 = new java.awt.GridBagConstraints();
		gridBagConstraints43.gridx = 2;
		gridBagConstraints43.gridy = 1;
		gridBagConstraints43.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(greenLabel, gridBagConstraints43);
		blueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints44;
		gridBagConstraints44 = new java.awt.GridBagConstraints();
		gridBagConstraints44.gridx = 4;
		gridBagConstraints44.gridy = 1;
		gridBagConstraints44.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(blueLabel, gridBagConstraints44);
		blueField.setMinimumSize(TEXT_FIELD_SIZE);
		blueField.setPreferredSize(TEXT_FIELD_SIZE);
                blueField.setCommitListener(numberFieldListener);
		GridBagConstraints gridBagConstraints45;
		gridBagConstraints45 = new java.awt.GridBagConstraints();
		gridBagConstraints45.gridx = 5;
		gridBagConstraints45.gridy = 1;
		gridBagConstraints45.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints45.weightx = 1.0;
		gridBagConstraints45.insets = new Insets(0, 2, 0, 0);
		displayPanel.add(blueField, gridBagConstraints45);
		opaqueBox.setHorizontalTextPosition(SwingConstants.LEFT);
		opaqueBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onOriginalOpaqueChanged();
			}
		});
		GridBagConstraints gridBagConstraints46;
		gridBagConstraints46 = new java.awt.GridBagConstraints();
		gridBagConstraints46.gridx = 0;
		gridBagConstraints46.gridy = 2;
		gridBagConstraints46.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints46.fill = GridBagConstraints.BOTH;
		gridBagConstraints46.insets = new Insets(6, 0, 0, 0);
		displayPanel.add(opaqueBox, gridBagConstraints46);
		colorPatchButton.setBackground(new Color(255, 102, 102));
		colorPatchButton.setBorder(new LineBorder(new Color(82, 93, 107)));
		colorPatchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onColorPatchAction(evt);
			}
		});
		GridBagConstraints gridBagConstraints47;
		gridBagConstraints47 = new java.awt.GridBagConstraints();
		gridBagConstraints47.gridx = 0;
		gridBagConstraints47.gridy = 3;
		gridBagConstraints47.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints47.fill = GridBagConstraints.BOTH;
		gridBagConstraints47.ipady = 24;
		gridBagConstraints47.insets = new Insets(2, 0, 3, 0);
		displayPanel.add(colorPatchButton, gridBagConstraints47);
		GridBagConstraints gridBagConstraints48;
		gridBagConstraints48 = new java.awt.GridBagConstraints();
		gridBagConstraints48.gridx = 0;
		gridBagConstraints48.gridy = 2;
		gridBagConstraints48.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints48.weightx = 1.0;
		mainPanel.add(displayPanel, gridBagConstraints48);
		filePanel.setLayout(new GridBagLayout());
		filePanel.setBorder(filesBorder);
		fileNameField.setEditable(false);
		GridBagConstraints gridBagConstraints49;
		gridBagConstraints49 = new java.awt.GridBagConstraints();
		gridBagConstraints49.gridx = 0;
		gridBagConstraints49.gridy = 0;
		gridBagConstraints49.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints49.ipady = 6;
		gridBagConstraints49.weightx = 1.0;
		gridBagConstraints49.insets = new Insets(0, 0, 3, 0);
		filePanel.add(fileNameField, gridBagConstraints49);
		// Changing the file combo moves to the channel at the same index.
		fileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onFileSelected();
			}
		});
		GridBagConstraints gridbagConstraints;
		gridbagConstraints = new java.awt.GridBagConstraints();
		gridbagConstraints.gridx = 0;
		gridbagConstraints.gridy = 0;
		gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridbagConstraints.weightx = 1.0;
		gridbagConstraints.insets = new Insets(0, 0, 3, 0);
		filePanel.add(fileCombo, gridbagConstraints);
		GridBagConstraints gridBagConstraints52;
		gridBagConstraints52 = new java.awt.GridBagConstraints();
		gridBagConstraints52.gridx = 0;
		gridBagConstraints52.gridy = 0;
		gridBagConstraints52.fill = GridBagConstraints.HORIZONTAL;
		// The file panel is built in all cases but added to the main panel only for multi-file
		// use.
		if (multipleFiles)
			mainPanel.add(filePanel, gridBagConstraints52);
		getContentPane().add(mainPanel, BorderLayout.NORTH);
	}

	private void updateDisplayOpaque() {
		displayOpaqueBox.setSelected(currentChannel.originalVisible);
	}

	/**
	 * The check for a different index stops the combo events fired by showCurrentChannel's own
	 * selection from applying edits again.
	 */
	private void onFileSelected() {
		if (index != fileCombo.getSelectedIndex()) {
			applyEdits();

			index = fileCombo.getSelectedIndex();
			showCurrentChannel();
			updateButtons();
		}
	}

	/**
	 * Opens the ink book dialog, which blocks because it is modal, then renames the current
	 * channel to the chosen book; closing with no book leaves the channel as it was.
	 */
	private void showPaletteDialog(Component field) {
		InkBookDialog inkBookDialog = new InkBookDialog(owner, true, palette);
		inkBookDialog.setTitle(Messages.getString("InkBookTitle"));
		if (field != null) {
			inkBookDialog.setLocationRelativeTo(field);
		}
		inkBookDialog.setVisible(true);
		if (inkBookDialog.selectedBook != null) {
			currentChannel.setName(inkBookDialog.selectedBook);
		}
	}

	/**
	 * The chooser is modal, so the read after setVisible runs once it closes. The OK callback only
	 * logs; Cancel resets the chooser to the channel's color, so the final read then leaves the
	 * color unchanged.
	 */
	private void showColorChooser() {
		ColorSwatch swatch = new ColorSwatch(currentChannel.color);
                swatch.setSize(swatch.getPreferredSize());
		swatch.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		ChannelEditDialog.colorChooser.setPreviewPanel(swatch);
		ChannelEditDialog.colorChooser.setColor(currentChannel.color);
		JDialog preview = JColorChooser.createDialog(this, Messages
				.getString("ChanTitle"), true, ChannelEditDialog.colorChooser, //$NON-NLS-1$
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (DebugLog.debugEnabled)DebugLog.log("Chosen color: "
								+ ChannelEditDialog.colorChooser.getColor()
										.toString());
					}
				}, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ChannelEditDialog.colorChooser
								.setColor(currentChannel.color);
					}
				});

		preview.setVisible(true);

		currentChannel.color = ChannelEditDialog.colorChooser.getColor();
	}

	/**
	 * Runs the chooser and notifies listeners without the user stepping through the dialog; a
	 * listener error is shown, not thrown.
	 */
	public final void chooseAndNotify() {
		showColorChooser();
		try {
			notifyListeners();
		} catch (Throwable x) {
			GuiUtils.showError(this, Messages
					.getString("ChanEditError"), x);
		}
	}

	/**
	 * Like chooseAndNotify but picks from the palette dialog, placed next to the given component.
	 */
	public final void pickPaletteAndNotify(Component parent) {
		showPaletteDialog(parent);
		try {
			notifyListeners();
		} catch (Throwable x) {
			GuiUtils.showError(this, Messages
					.getString("ChanEditError"), x);
		}
	}

	private void onColorPatchAction(ActionEvent evt) {
		// With ink picking enabled a plain click opens the palette dialog, and a shift-click still
		// opens the RGB chooser.
		if (inkPickEnabled && (evt.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
			showPaletteDialog((Component) evt.getSource());
		} else {
			showColorChooser();
		}
		// Both pickers write only to currentChannel, so the whole view is redrawn afterward, which
		// also refreshes backupChannel.
		showCurrentChannel();
	}

	/**
	 * Handles the editable opaque checkbox: it sets the channel's visibility at once and marks it
	 * fresh so the reset button state updates.
	 */
	private void onOriginalOpaqueChanged() {
		currentChannel.visible = opaqueBox.isSelected();
		currentChannel.fresh = true;
		updateButtons();
	}

	private void onColorComboAction(ActionEvent evt) {
		if (currentChannel == null) {
			return;
		}
		// "comboBoxEdited" follows Enter in the editor and only renames the channel;
		// "comboBoxChanged" follows a selection and copies color, visibility and name from the
		// chosen source.
		if ("comboBoxEdited".equals(evt.getActionCommand())) {
			JComboBox combo = (JComboBox) evt.getSource();
			if (!currentChannel.getName2().equals(
					combo.getSelectedItem().toString())) {
				currentChannel.name = combo.getSelectedItem().toString();
				currentChannel.fresh = true;
			}
		} else if ("comboBoxChanged".equals(evt.getActionCommand())) {
			JComboBox combo = (JComboBox) evt.getSource();
			ColorChannel originalSrc = null;
			NamedColor pickSrc = null;
			int index = combo.getSelectedIndex();
			// Negative indexes, selections made by showCurrentChannel and the null separator rows
			// only refresh the buttons.
			if (index < 0 || updatingCombo || combo.getItemAt(index) == null) {
				updateButtons();
				return;
			}
			// Index mapping example with 2 originals, 3 others and 4 palette colors: index 4 maps
			// to others[4-2-1]=others[1], and index 8 maps to palette[8-2-1-4]=palette[1]. Without
			// others the palette starts at index 3, so index 3 maps to palette[0].
			if (index < originalChannels.size()) {
				originalSrc = (ColorChannel) originalChannels.get(index);
			} else if (otherChannels != null
					&& index - originalChannels.size() - 1 < otherChannels
							.size()) {
				// editedChannels has the same size as originalChannels, so this offset matches the
				// one in the test above.
				originalSrc = (ColorChannel) otherChannels.get(index
						- editedChannels.size() - 1);
			} else {
				pickSrc = (NamedColor) palette.get(index
						- originalChannels.size()
						- 1
						- (otherChannels != null ? otherChannels.size() + 1
								: 0));
			}
			if (originalSrc != null) {
				currentChannel.color = originalSrc.color;
				currentChannel.visible = originalSrc.visible;
				currentChannel.name = originalSrc.getName2();
			} else {
				currentChannel.color = pickSrc.color;
				currentChannel.visible = pickSrc.visible;
				currentChannel.name = pickSrc.getName2();
			}
			updateColorFields();
			// A value taken from the list counts as not fresh, unlike values typed or picked by
			// hand.
			currentChannel.fresh = false;
			if (!keyEditing)
				backupChannel.copyBaseFrom(currentChannel);
		}
		updateButtons();
	}

	/**
	 * OK commits the visible channel, then scans in order for a channel without the applied flag;
	 * the first one found is shown and the dialog stays open. Example: with three channels where
	 * only 0 and 2 were visited, OK moves to channel 1.
	 */
	private void onOkAction() {
		applyEdits();
		ColorChannel channel;
		for (int i = 0; i < editedChannels.size(); i++) {
			channel = new ColorChannel((ColorChannel) editedChannels.get(i));
			if ((channel.flags & 1) == 0) {
				index = i;
				showCurrentChannel();
				updateButtons();
				return;
			}
		}
		try {
			notifyListeners();
		} catch (Throwable x) {
			GuiUtils.showError(this, Messages
					.getString("ChanEditError"), x);
		}
		// The dialog closes even when a listener failed, after the error has been shown.
		setVisible(false);
		dispose();
	}

	/**
	 * Closes without notifying listeners, so the originals and all callbacks see none of the
	 * edits.
	 */
	private void onCancelAction() {
		setVisible(false);
		dispose();
	}

	private void onNextAction() {
		applyEdits();
		index++;
		showCurrentChannel();
		updateButtons();
	}

	private void onPrevAction() {
		applyEdits();
		index--;
		showCurrentChannel();
		updateButtons();
	}

	/**
	 * The reverted channel is reselected after null because JComboBox ignores selecting the item
	 * already selected; the null step makes the editor show the reverted channel.
	 */
	private void onResetAction() {
		currentChannel.revert();
		updateColorFields();
		colorCombo.setSelectedItem(null);
		colorCombo.setSelectedItem(currentChannel);
		updateButtons();
	}

	private static void selectFieldOnFocus(FocusEvent focusEvent) {
		selectAllText((JTextField) focusEvent.getSource());
	}

	/**
	 * Commits the field that lost focus and then refreshes the reset button.
	 */
	private void onFieldFocusLost(FocusEvent focusEvent) {
		commitFieldColor((JTextField) focusEvent.getSource());
		updateButtons();
	}

	/**
	 * Enter commits the field and selects its whole text, ready for the next value.
	 */
	private void onFieldEnterKey(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			commitFieldColor((JTextField) keyEvent.getSource());
			selectAllText((JTextField) keyEvent.getSource());
		}
	}
        
        /**
         * When the selection is a non-empty tail that starts after the first character, the text
         * after the selection start is removed before the key's own handling runs. Example: "Cy"
         * typed and "an" auto-selected in "Cyan" turns back into "Cy".
         */
        static private void onBackspaceKey(KeyEvent keyEvent) {
            if (keyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                JTextField combofield = (JTextField) keyEvent.getSource();
                if (combofield.getSelectionStart() > 0 &&
                        combofield.getSelectionStart() != combofield.getSelectionEnd() &&
                        combofield.getSelectionEnd() == combofield.getText().length()
                    ) {
                    String text = combofield.getText();
                    combofield.setText(text.substring(0, combofield.getSelectionStart()));
                }
            }
        }

        // Auto-completes the typed text against the combo's channel and palette entries
        private void onComboKeyReleased(KeyEvent keyEvent) {
		// The finally block clears keyEditing even on the early returns below.
		try {
			keyEditing = true;
			JTextField combofield = (JTextField) keyEvent.getSource();
			String text = combofield.getText();
			if (text.length() <= 0)
				return;
			// Navigation and modifier keys must not trigger completion, or the caret keys would
			// keep reselecting the completed tail.
			if (keyEvent.isActionKey()
					|| keyEvent.getKeyCode() == KeyEvent.VK_TAB
					|| keyEvent.getKeyCode() == KeyEvent.VK_DELETE
					|| keyEvent.getKeyCode() == KeyEvent.VK_LEFT
					|| keyEvent.getKeyCode() == KeyEvent.VK_RIGHT
					|| keyEvent.getKeyCode() == KeyEvent.VK_UP
					|| keyEvent.getKeyCode() == KeyEvent.VK_DOWN
					|| keyEvent.getKeyCode() == KeyEvent.VK_PAGE_UP
					|| keyEvent.getKeyCode() == KeyEvent.VK_PAGE_DOWN
					|| keyEvent.getKeyCode() == KeyEvent.VK_SHIFT)
				return;
			if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
				selectAllText(combofield);
				return;
			}
			// The search starts after the originals and the first separator, so it sees only other
			// channels and palette entries, and null rows are skipped. An exact match wins at
			// once; otherwise the shortest case-sensitive prefix match is kept, and once there is
			// one, matches that ignore case are skipped. An entry equal to the text ignoring case
			// always replaces the candidate, while a prefix match ignoring case replaces it only
			// if none exists or it is shorter.
			int start = originalChannels.size() + 1;
			NamedColor bestCandidate = null;
			for (int i = start; i < colorCombo.getItemCount(); i++) {
				NamedColor color = null;
				Object item = colorCombo.getItemAt(i);
				if (item == null)
					continue;
				else
					color = (NamedColor) item;
				String value = color.getName2();
				if (text.equals(value)) {
					bestCandidate = color;
					break;
				} else if (value.startsWith(text)) {
					if (bestCandidate != null
							&& bestCandidate.getName2().startsWith(text)
							&& value.length() >= bestCandidate.getName2()
									.length())
						continue;
					bestCandidate = color;
				} else if (bestCandidate != null
						&& bestCandidate.getName2().startsWith(text))
					continue;
				else if (text.equalsIgnoreCase(value)
						|| (value.toLowerCase().startsWith(text.toLowerCase()))
						&& (bestCandidate == null || value.length() < bestCandidate
								.getName2().length())) {
					bestCandidate = color;
				}
			}
			// Example: typing "Cy" with "Cyan" in the palette selects it, sets the text to "Cyan"
			// and selects "an" at 2..4. Typing "cy" keeps the user's case and shows "cyan", with
			// the same selection.
			if (bestCandidate != null) {
				colorCombo.setSelectedItem(bestCandidate);
				String combinedText = bestCandidate.getName2();
				if (!combinedText.startsWith(text))
					combinedText = text
							+ combinedText.substring(text.length());
				combofield.setText(combinedText);
				if (bestCandidate.getName2().length() > text.length()) {
					combofield.setSelectionStart(text.length());
					combofield.setSelectionEnd(bestCandidate.getName2()
							.length());
				}
			} else {
                            // No match: the channel returns to its base values from when the
                            // editor gained focus and takes the typed text as its name, so a
                            // partial completion does not leave a stale color behind.
                            currentChannel.copyBaseFrom(backupChannel);
                            currentChannel.setName(text);
                            currentChannel.fresh = true;
                            updateColorFields();
                            combofield.setText(text);
			}
		} finally {
			keyEditing = false;
		}
                }

	private static void selectAllText(JTextField field) {
		field.setSelectionStart(0);
		field.setSelectionEnd(field.getText().length());
	}

	/**
	 * Only the component of the given field is replaced. A non-number throws
	 * NumberFormatException, and a value outside 0-255 makes the Color constructor throw
	 * IllegalArgumentException; both end in the warning below. For example, "300" in the red field
	 * shows the warning and selects the text again.
	 */
	private void commitFieldColor(JTextField field) {
		try {
			Color color = currentChannel.color;
			if (field == redField) {
				color = new Color(Integer.parseInt(field.getText().trim()),
						currentChannel.color.getGreen(), currentChannel.color
								.getBlue());
			} else if (field == greenField) {
				color = new Color(currentChannel.color.getRed(), Integer
						.parseInt(field.getText().trim()),
						currentChannel.color.getBlue());
			} else if (field == blueField) {
				color = new Color(currentChannel.color.getRed(),
						currentChannel.color.getGreen(), Integer.parseInt(field
								.getText().trim()));
			}
			// An unchanged value leaves the fresh flag alone, so leaving a field without typing
			// does not count as an edit.
			if (!currentChannel.color.equals(color)) {
				colorPatchButton.setBackground(color);
				currentChannel.color = color;
				currentChannel.fresh = true;
			}
			updateColorFields();
		} catch (Exception x) {
			if (!errorShown) {
				errorShown = true;
				field.requestFocus();
				selectAllText(field);
				GuiUtils.showMessage(this,
						Messages.getString("ChanNumberError"), Messages.getString("ErrorTitle"),
						JOptionPane.WARNING_MESSAGE);
				errorShown = false;
			}
		}
	}

	/**
	 * Builds a one-channel dialog with no other channels, no palette and ink picking on, which
	 * makes the constructor create the default four-color palette.
	 */
	private static void showTestDialog() {
		Vector originalChannels = new Vector();
		originalChannels.add(new ColorChannel("Red",
				(new Color(255, 0, 0)).getRGB(), false, 0));
		(new ChannelEditDialog(originalChannels, null, null, new JDesktopPane(),
				new Frame(), null, false, true, null)).show();
	}
}
