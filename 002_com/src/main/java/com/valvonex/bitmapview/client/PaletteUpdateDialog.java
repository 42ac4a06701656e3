package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Messages;

/**
 * Modal dialog that lists updated palette entries and lets the user
 * choose which of them to keep.
 */
public final class PaletteUpdateDialog extends JDialog {
	/**
	 * Stays null unless confirmSelection or onSaveAlways assigns it.
	 */
	public Object[]		selectedValues = null;
	public boolean		usePaletteChosen = false;

	ImageList			paletteSink;

	private boolean		showUseButton;
	private JTextArea	messageArea;
	private HintCheckBox hintLabel;
	JList				colorList;
	private JPanel 		buttonPanel;
	private JPanel 		mainPanel;
	private JPanel		messagePanel;
	private JScrollPane	listScrollPane;
	private JButton		useButton;
	private JButton		saveAlwaysButton;
	private JButton		saveNeverButton;
	private JButton		okButton;
	private JButton		cancelButton;

	public PaletteUpdateDialog(Vector entries, ImageList paletteSink, Frame owner, boolean modal,
										boolean showUseButton) {
		// Always created modal, so showing it blocks until a button handler or the close box
		// disposes it.
		super(owner, true);

		this.paletteSink = paletteSink;
		this.showUseButton = showUseButton;
		this.setTitle(Messages.getMessage("PaletteUpdateTitle"));

		//-: Create each UI element.

		mainPanel = new JPanel();
		listScrollPane = new JScrollPane();
		colorList = new JList();
		buttonPanel = new JPanel();
		useButton = new JButton();
		saveAlwaysButton = new JButton();
		saveNeverButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		messagePanel = new JPanel();
		messageArea = new JTextArea();
		hintLabel = new HintCheckBox("", false, this, Messages.getMessage("ChannelPaletteHint"),
															Messages.getMessage("HintTitle"));
		addWindowListener(new PaletteDialogWindowListener(this));

		//-: Lay out the individual elements on the dialog panel.

		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		colorList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listScrollPane.setViewportView(colorList);
		listScrollPane.setPreferredSize(new Dimension(350, 180));
		mainPanel.add(listScrollPane, BorderLayout.CENTER);

		useButton.addActionListener(new PaletteUseListener(this));
		saveAlwaysButton.addActionListener(new PaletteSaveAlwaysListener(this));
		saveNeverButton.addActionListener(new PaletteSaveNeverListener(this));
		okButton.addActionListener(new PaletteOkListener(this));
		cancelButton.addActionListener(new PaletteCancelListener(this));

		if (this.showUseButton) {
			buttonPanel.add(useButton);
		}
		buttonPanel.add(saveAlwaysButton);
		buttonPanel.add(saveNeverButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		messagePanel.setLayout(new BorderLayout());
		messagePanel.add(messageArea, BorderLayout.NORTH);
		messagePanel.add(hintLabel, BorderLayout.SOUTH);
		mainPanel.add(messagePanel, BorderLayout.NORTH);
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);

		//-: Set the display texts for each component.

		useButton.setText(Messages.getMessage("UsePaletteButton"));
		saveAlwaysButton.setText(Messages.getMessage("SaveAlwaysButton"));
		saveNeverButton.setText(Messages.getMessage("SaveNeverButton"));
		okButton.setText(Messages.getMessage("OkButton"));
		cancelButton.setText(Messages.getMessage("CancelButton"));

		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setEditable(false);
		// The message area takes the hint box's background so the two read as one panel.
		messageArea.setBackground(hintLabel.getBackground());
		messageArea.setText(Messages.getMessage("PaletteUpdateText1"));
		hintLabel.setText(Messages.getMessage("PaletteUpdateText2"));

		// Null entries, as in showDemo, leave the list empty.
		if (entries != null) {
			colorList.setListData(entries);
			// Every entry starts selected; an empty vector gives the interval (0, -1), which
			// selects nothing.
			colorList.setSelectionInterval(0, entries.size() - 1);
		}

		PaletteCellRenderer pcr = new PaletteCellRenderer(this);
		// The renderer's preferred 100x16 size makes every list row 16 pixels tall.
		pcr.setPreferredSize(new Dimension(100, 16));
		colorList.setCellRenderer(pcr);

		// Packing comes last so the size fits the texts and entries set above.
		this.pack();
	}

	/**
	 * Creates and lays out the dialog's components.
	 */
	private void buildLayout() {
		//-: Create each UI element.

		mainPanel = new JPanel();
		listScrollPane = new JScrollPane();
		colorList = new JList();
		buttonPanel = new JPanel();
		useButton = new JButton();
		saveAlwaysButton = new JButton();
		saveNeverButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		messagePanel = new JPanel();
		messageArea = new JTextArea();
		hintLabel = new HintCheckBox("", false, this, Messages.getMessage("ChannelPaletteHint"),
															Messages.getMessage("HintTitle"));
		addWindowListener(new PaletteDialogWindowListener(this));

		//-: Lay out the individual elements on the dialog panel.

		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
		colorList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listScrollPane.setViewportView(colorList);
		listScrollPane.setPreferredSize(new Dimension(350, 180));
		mainPanel.add(listScrollPane, BorderLayout.CENTER);

		useButton.addActionListener(new PaletteUseListener(this));
		saveAlwaysButton.addActionListener(new PaletteSaveAlwaysListener(this));
		saveNeverButton.addActionListener(new PaletteSaveNeverListener(this));
		okButton.addActionListener(new PaletteOkListener(this));
		cancelButton.addActionListener(new PaletteCancelListener(this));

		if (this.showUseButton) {
			buttonPanel.add(useButton);
		}
		buttonPanel.add(saveAlwaysButton);
		buttonPanel.add(saveNeverButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		messagePanel.setLayout(new BorderLayout());
		messagePanel.add(messageArea, BorderLayout.NORTH);
		messagePanel.add(hintLabel, BorderLayout.SOUTH);
		mainPanel.add(messagePanel, BorderLayout.NORTH);
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Handler for the "Use Palette" button action: marks the palette
	 * as chosen, accepts the selection and closes the dialog.
	 */
	void onUsePalette(ActionEvent e) {
		// The flag is set before confirmSelection disposes, so it is in place when the modal show
		// returns.
		usePaletteChosen = true;
		confirmSelection();
	}

	/**
	 * Handler for the "Save Always" button action: selects and accepts
	 * all palette entries, sets LocalImageServer.silentMode and closes
	 * the dialog.
	 */
	void onSaveAlways() {
		// Selecting every row first makes the result all entries, whatever the user had selected.
		colorList.setSelectionInterval(0, colorList.getModel().getSize() - 1);
		selectedValues = colorList.getSelectedValues();
		// Sets a static flag that outlives this dialog.
		LocalImageServer.silentMode = true;
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Handler for the "Save Never" button action: sets
	 * LocalImageServer.abortRequested and closes the dialog.
	 */
	void onSaveNever() {
		// Sets a static flag and leaves selectedValues untouched.
		LocalImageServer.abortRequested = true;
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Sets the public array of Objects member to the user's currently
	 * selected entries and closes the dialog.
	 */
	final void confirmSelection() {
		selectedValues =  colorList.getSelectedValues();
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Closes the dialog, disposing of its system resources.
	 */
	void closeDialog() {
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Hides this dialog without further action.
	 */
	void hideDialog() {
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Shows the dialog without entries in a new frame.
	 */
	private static void showDemo() {
		// Passes null entries and a null palette sink, so the list is empty and nothing receives
		// the palette.
		PaletteUpdateDialog pud = new PaletteUpdateDialog(null, null, new JFrame(), true, true);
		pud.setVisible(true);
	}
}
