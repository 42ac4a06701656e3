/*
 * Shows a dialog that pairs editable color channels from two sides by abbreviation and lets the
 * user copy base settings between a selected left and right channel. The constructor copies the
 * given channels and builds the Swing layout. It then calls refresh, which runs setMatchMode,
 * rebuildLists and updateButtonStates in that order. Every copy, reset or mode change goes back
 * through refresh. The steps share state through each channel's type and flags fields, which
 * rebuildLists rewrites on every pass. After the dialog closes, a caller can read cancelled,
 * channels, matchMode and promptUnmatched.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ImageLoader;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public final class ChannelMapDialog extends JDialog {
	/**
	 * Stays false when OK closes the dialog; the Cancel button and the window close box set it to
	 * true.
	 */
	public boolean cancelled = false;

	/**
	 * Passed to sameAbbreviation while pairing; the radios set 0, 1 or 3.
	 */
	public int matchMode = 0;

	/**
	 * Holds the objects returned by copy(), in the caller's order; list entries and all edits in
	 * this dialog refer to these objects.
	 */
	public Vector channels = new Vector();

	private JList leftList;
	private JList rightList;

	/**
	 * Follows promptBox and is updated each time the box is toggled.
	 */
	public boolean promptUnmatched;

	/**
	 * Static, so the choice is shared by every dialog in the process and becomes the initial state
	 * of autoDefaultBox in the next one.
	 */
	public static boolean autoMatchDefault = false;

	public ChannelMapDialog(Vector channels, int matchMode, String leftTitle,
			String rightTitle, Frame parentFrame, boolean verbose,
			boolean promptUnmatched, boolean modal) {
		super(parentFrame, modal);
		this.matchMode = matchMode;
		this.promptUnmatched = promptUnmatched;

		setTitle(Messages.getString("MapChanTitle"));

		// make copies of channels
		for (int i = 0; i < channels.size(); i++) {
			// Each element must be a ColorChannel or the cast throws, and the vector itself must
			// be non-null for size() to work.
			ColorChannel c = (ColorChannel) channels.get(i);
			c = (ColorChannel) c.copy();
			this.channels.add(c);
		}

		// do basic GUI init
		initComponents();

		optionsPanel.setBorder(new TitledBorder(Messages
				.getString("MapChanAutoMatch")));

		mode0Radio.setText(Messages.getString("MapChanAuto0"));
		mode1Radio.setText(Messages.getString("MapChanAuto1"));
		mode2Radio.setText(Messages.getString("MapChanAuto2"));
		autoDefaultBox.setText(Messages.getString("MapChanAutoDefault"));
		promptBox.setText(Messages.getString("MapChanPrompUnmatched"));
		infoArea.setText(Messages.getString("MapChanText"));

		// create the renderers for the two lists
		ColorListCellRenderer renderer = new ColorListCellRenderer(verbose,
				true);
		// One renderer instance serves both lists, giving their cells a preferred size of 100 by
		// 16.
		renderer.setPreferredSize(new Dimension(100, 16));
		leftList.setCellRenderer(renderer);
		rightList.setCellRenderer(renderer);

		JLabel leftTitleLabel = new JLabel(leftTitle);
		leftTitleLabel.setToolTipText(leftTitle);
		leftTitleLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// The title sits in the scroll pane's column header, so it stays in view while the list
		// scrolls; the tooltip shows titles too long for the column.
		leftScroll.setColumnHeaderView(leftTitleLabel);

		JLabel rightTitleLabel = new JLabel(rightTitle);
		rightTitleLabel.setToolTipText(rightTitle);
		rightTitleLabel
				.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		rightScroll.setColumnHeaderView(rightTitleLabel);

		// set ok/cancel captions

		okButton.setText(Messages.getString("OkButton"));
		cancelButton.setText(Messages.getString("CancelButton"));
		
		// rebuild lists
		refresh();

		// Called after refresh, so the packed size accounts for the filled lists and the captions.
		pack();
	}

	// rebuild lists only
	private void rebuildLists() {

		// Builds both list models: pairs first, row by row, then a null separator, then unpaired
		// channels on their own side; non-editable channels are never listed. Example, assuming
		// sameAbbreviation matches the two R channels: editable left A "R", left B "G", right C
		// "R" gives left [A, null, B] and right [C].
		Vector vLeft = new Vector();
		Vector vRight = new Vector();

		// reset editable channel flags
		int flag = 0;
		// Every pass starts from scratch. The paired bit of type is cleared, and each editable
		// channel gets one flags bit at its index among editable channels. A flags value with more
		// than one bit therefore marks a channel already paired.
		for (int i = 0; i < channels.size(); i++) {
			ColorChannel ch = (ColorChannel) channels.get(i);

			if (ch.isEditable()) {
				// clear type. only the paired bit is reset, this retains the
				// left/right side bit
				ch.type = ch.type & 1;

				// assign one flag per editable channel
				ch.flags = 1L << flag;
				flag++;
			}
		}

		// do auto matching. the goal here is to match channels by
		// abbreviation

		flag = 0;
		// Counts the pairs found so far; it is also the insertion index that keeps pairs ahead of
		// unpaired entries, in matching order, in both lists.
		int pairCount = 0;
		for (int i = 0; i < channels.size(); i++) {
			// get channel to match
			ColorChannel A = (ColorChannel) channels.get(i);

			// skip non editable channels
			if (!A.isEditable())
				continue;

			// scan all channels following A, mark advances with every
			// scanned editable channel
			int mark = flag;
			// Only channels after A are tried, so each pair is found from its earlier member; mark
			// tracks B's editable index just as flag tracks A's.
			for (int j = i + 1; j < channels.size(); j++) {
				// get channel to match
				ColorChannel B = (ColorChannel) channels.get(j);

				// skip non editable channels
				if (!B.isEditable())
					continue;
				mark++;

				// skip non optional pairs
				if ((B.flags != 1L << mark))
					continue;

				// skip channels on the same side
				if ((A.type & 1) == (B.type & 1))
					continue;

				// match abbreviations
				if (A.sameAbbreviation(B, matchMode)) {
					// mark A and B as matched
					A.flags |= 1L << mark;
					// Each member gets the other's bit, so B's flags no longer equal its single
					// bit and later A's skip it; type bit 2 keeps both out of the unpaired adds
					// below.
					B.flags |= 1L << flag;
					A.type |= 2;
					B.type |= 2;

					// add channels as first items in the lists, increase
					// pairCount so that next items
					// go after
					vLeft.add(pairCount, A);
					// The earlier channel of the pair goes to the left list whatever its side bit.
					vRight.add(pairCount, B);
					pairCount++;
					// Stops at the first match, leaving later channels free for other A's.
					break; // next A
				}
			}

			// now add unpaired items at end
			if (A.type == 0)
				vLeft.add(A);
			else if (A.type == 1)
				vRight.add(A);

			// Advanced only for editable channels, so flag stays equal to A's editable index.
			flag++;

		}

		// separate the pairs from the unpaired items
		if (pairCount > 0) {
			// A null row is inserted only where unpaired entries follow on that side, so a list
			// holding only pairs gets no trailing separator.
			if (pairCount < vLeft.size())
				vLeft.add(pairCount, null);
			if (pairCount < vRight.size())
				vRight.add(pairCount, null);
		}

		// setListData replaces each list's model, which in Swing also clears that list's
		// selection.
		leftList.setListData(vLeft);
		rightList.setListData(vRight);

	}

	/**
	 * Update button states
	 */
	private void updateButtonStates() {
		// With no selection, or with the separator row selected, the value reads as null.
		ColorChannel current = (ColorChannel) leftList.getSelectedValue();
		ColorChannel copy = (ColorChannel) rightList.getSelectedValue();

		// Copying needs a non-compound channel selected on both sides.
		boolean enabled = (current != null && !current.isCompound())
				&& (copy != null && !copy.isCompound());

		copyToRightButton.setEnabled(enabled);
		copyToLeftButton.setEnabled(enabled);

		// reset button
		enabled = (current != null && current.isModified())
				|| (copy != null && copy.isModified());
		// Reset needs only one side: either selected channel reporting a change enables it.
		resetButton.setEnabled(enabled);

		return;
	}

	/**
	 *  Refresh the lists and enable/disable buttons
	 */
	private void refresh() {

		// refresh lists
		setMatchMode(matchMode);

		// Runs after the rebuild; since the rebuild clears both selections, the copy and reset
		// buttons end up disabled after each refresh.
		updateButtonStates();

		return;
	}

	private void initComponents() {
		contentPanel = new JPanel();
		leftScroll = new JScrollPane();
		rightScroll = new JScrollPane();
		leftList = new JList();
		rightList = new JList();
		bottomPanel = new JPanel();
		southPanel = new JPanel();
		resetButton = new JButton();
		okButton = new JButton();
		cancelButton = new JButton();
		infoArea = new JTextArea();
		centerPanel = new JPanel();
		buttonPanel = new JPanel();
		leftPanel = new JPanel();
		copyToRightButton = new JButton();
		copyToLeftButton = new JButton();
		optionsPanel = new JPanel();
		new JLabel();
		mode0Radio = new JRadioButton();
		mode1Radio = new JRadioButton();
		mode2Radio = new JRadioButton();
		autoDefaultBox = new JCheckBox();
		promptBox = new JCheckBox();

		// Closing the window counts as cancelling.
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				dismiss();
			}
		});

		mode0Radio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onModeRadio(e);
			}
		});

		mode0Radio.setFocusable(false);
		mode1Radio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onModeRadio(e);
			}
		});

		mode1Radio.setFocusable(false);
		mode2Radio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onModeRadio(e);
			}
		});

		mode2Radio.setFocusable(false);
		// The initial state comes from the static default shared by all dialogs.
		autoDefaultBox.setSelected(autoMatchDefault);
		autoDefaultBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveAutoMatchDefault();
			}
		});

		// The group keeps only one radio selected; setMatchMode still selects one explicitly after
		// each rebuild.
		ButtonGroup group = new ButtonGroup();
		group.add(mode0Radio);
		group.add(mode1Radio);
		group.add(mode2Radio);

		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.add(mode0Radio);
		optionsPanel.add(mode1Radio);
		optionsPanel.add(mode2Radio);
		optionsPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		optionsPanel.add(autoDefaultBox);

		copyToRightButton.setRolloverEnabled(true);
		copyToRightButton.setFocusable(false);
		copyToRightButton.setMargin(SidebarPanel.noInsets());
		// Icons are looked up by file name through ImageLoader; the disabled variant shows while
		// the button is disabled.
		Icon icon = ImageLoader.getIcon("Forward20.gif", this);
		copyToRightButton.setIcon(icon);
		icon = ImageLoader.getIcon("Forward20Disabled.gif", this);
		copyToRightButton.setDisabledIcon(icon);

		copyToRightButton.setToolTipText((String) Messages
				.getString("MapChanCopyLR"));
		// Square buttons sized to the sidebar row height; the maximum size is set to match so
		// BoxLayout does not stretch them.
		copyToRightButton.setPreferredSize(new Dimension(SidebarPanel
				.getRowHeight(), SidebarPanel.getRowHeight()));
		copyToRightButton.setMaximumSize(copyToRightButton.getPreferredSize());
		copyToRightButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						copyLeftToRight();
					}
				});

		copyToLeftButton.setRolloverEnabled(true);
		copyToLeftButton.setFocusable(false);
		copyToLeftButton.setMargin(SidebarPanel.noInsets());
		icon = ImageLoader.getIcon("Back20.gif", this);
		copyToLeftButton.setIcon(icon);
		icon = ImageLoader.getIcon("Back20Disabled.gif", this);
		copyToLeftButton.setDisabledIcon(icon);
		copyToLeftButton.setToolTipText((String) Messages
				.getString("MapChanCopyRL"));
		copyToLeftButton.setPreferredSize(new Dimension(SidebarPanel
				.getRowHeight(), SidebarPanel.getRowHeight()));
		copyToLeftButton.setMaximumSize(copyToLeftButton.getPreferredSize());
		copyToLeftButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				copyRightToLeft();
			}
		});

		resetButton.setRolloverEnabled(true);
		resetButton.setFocusable(false);
		resetButton.setMargin(SidebarPanel.noInsets());
		icon = ImageLoader.getIcon("Undo20.gif", this);
		resetButton.setIcon(icon);
		icon = ImageLoader.getIcon("Undo20Disabled.gif", this);
		resetButton.setDisabledIcon(icon);
		resetButton
				.setToolTipText((String) Messages.getString("ChanResetTT"));
		resetButton.setPreferredSize(new Dimension(SidebarPanel.getRowHeight(),
				SidebarPanel.getRowHeight()));
		resetButton.setMaximumSize(resetButton.getPreferredSize());
		resetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				resetSelected();
			}
		});

		// now set promptBox
		promptBox.setSelected(promptUnmatched);
		promptBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				savePromptUnmatched();
			}
		});

		buttonPanel
				.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.setBorder(new EmptyBorder(new java.awt.Insets(0, 3, 0, 3)));
		buttonPanel.add(copyToRightButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		buttonPanel.add(copyToLeftButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		buttonPanel.add(resetButton);

		// set up single selection

		leftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		leftList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			// Guards against re-entry if updating the buttons fires another selection event on
			// this list.
			boolean updating = false;

			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				if (updating)
					return;

				try {
					updating = true;

					// Events fired while a selection change is still adjusting are ignored; only
					// the settled selection updates the buttons.
					if (!e.getValueIsAdjusting())
						updateButtonStates();
				} finally {
					updating = false;
				}	
			}
		});

		rightList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rightList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			boolean updating = false;

			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				if (updating)
					return;
				try {
					updating = true;

					if (!e.getValueIsAdjusting())
						updateButtonStates();

				} finally {
					updating = false;
				}
			}
		});

		leftScroll.setViewportView(leftList);
		leftScroll.setPreferredSize(new Dimension(200, 250));

		rightScroll.setViewportView(rightList);
		rightScroll.setPreferredSize(new Dimension(200, 250));

		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(leftScroll, BorderLayout.CENTER);
		leftPanel.add(buttonPanel, BorderLayout.EAST);

		infoArea.setLineWrap(true);
		infoArea.setWrapStyleWord(true);
		infoArea.setEditable(false);
		JLabel temp = new JLabel();
		// A throwaway label supplies the default label background, so the read-only text area
		// looks like a label.
		infoArea.setBackground(temp.getBackground());

		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				accept();
			}
		});

		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				cancel();
			}
		});

		bottomPanel.add(okButton);
		bottomPanel.add(cancelButton);

		southPanel.setLayout(new BorderLayout());
		southPanel.add(infoArea, BorderLayout.NORTH);
		southPanel.add(promptBox, BorderLayout.SOUTH);

		centerPanel.setLayout(new BorderLayout());
		centerPanel
				.setBorder(new EmptyBorder(new java.awt.Insets(5, 2, 2, 2)));
		// The left list with its button column sits west, and the right list takes the remaining
		// width.
		centerPanel.add(leftPanel, BorderLayout.WEST);
		centerPanel.add(rightScroll, BorderLayout.CENTER);
		centerPanel.add(southPanel, BorderLayout.SOUTH);

		contentPanel.setBorder(new EmptyBorder(
				new java.awt.Insets(5, 5, 0, 5)));

		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(optionsPanel, BorderLayout.NORTH);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		contentPanel.add(bottomPanel, BorderLayout.SOUTH);

		getContentPane().add(contentPanel);
	}

	/**
	 *  Select match mode and refreshes the lists.
	 * 
	 * @param mode the match mode
	 */
	private void setMatchMode(int mode) {
		// Stored before rebuildLists because the pairing reads matchMode.
		matchMode = mode;

		// rebuild lists
		rebuildLists();

		// set
		mode0Radio.setSelected(mode == 0);
		mode1Radio.setSelected(mode == 1);
		// Any mode of 2 or more, including the 3 set by the third radio, shows on mode2Radio.
		mode2Radio.setSelected(mode >= 2);

		return;
	}

	/**
	 *  Handler for the auto match default check box
	 */
	private void saveAutoMatchDefault() {
		boolean newMatch = autoDefaultBox.isSelected();

		// set value
		autoMatchDefault = newMatch;
	}

	/**
	 *  Handler for the prompt unmatched check box
	 */
	private void savePromptUnmatched() {
		boolean newPrompt = promptBox.isSelected();

		// set value
		promptUnmatched = newPrompt;
	}

	/**
	 * The third radio maps to mode 3, not 2.
	 */
	private void onModeRadio(java.awt.event.ActionEvent e) {
		if (e.getSource() == mode0Radio)
			setMatchMode(0);
		else if (e.getSource() == mode1Radio)
			setMatchMode(1);
		else if (e.getSource() == mode2Radio)
			setMatchMode(3);

		return;
	}

	/**
	 * Copies base settings from the selected left channel onto the selected right one. If either
	 * is null or compound, only the refresh happens.
	 */
	private void copyLeftToRight() {
		ColorChannel current = (ColorChannel) leftList.getSelectedValue();
		ColorChannel copy = (ColorChannel) rightList.getSelectedValue();

		if (current != null && !current.isCompound() && copy != null
				&& !copy.isCompound()) {
			copy.copyBaseFrom(current);
		}

		// Rebuilds the pairing and the button states from the changed channel.
		refresh();
	}

	/**
	 * Mirror of copyLeftToRight: the selected left channel takes base settings from the selected
	 * right one.
	 */
	private void copyRightToLeft() {
		ColorChannel current = (ColorChannel) leftList.getSelectedValue();
		ColorChannel copy = (ColorChannel) rightList.getSelectedValue();

		if (current != null && !current.isCompound() && copy != null
				&& !copy.isCompound()) {
			current.copyBaseFrom(copy);
		}

		refresh();
	}

	/**
	 * Reverts each selected channel that reports a change; the two sides are handled separately,
	 * so either may be null.
	 */
	private void resetSelected() {
		ColorChannel current = (ColorChannel) leftList.getSelectedValue();
		ColorChannel copy = (ColorChannel) rightList.getSelectedValue();

		if (current != null && current.isModified())
			current.revert();

		if (copy != null && copy.isModified())
			copy.revert();

		refresh();
	}

	/** 
	 *  Accepts dialog settings
	 */
	private void accept() {
		// Leaves cancelled false; the edited channels stay readable from the channels field.
		setVisible(false);
		dispose();
	}

	/** 
	 *  Cancels dialog settings
	 */
	private void cancel() {
		cancelled = true;

		setVisible(false);
		dispose();
	}

	/**
	 *  Same as cancel
	 */
	private void dismiss() {
		// Reached from the window close box.
		cancelled = true;

		setVisible(false);
		dispose();
	}

	/**
	 * Builds a modal dialog under a new frame with mode 0, non-verbose rendering and prompting
	 * turned on.
	 */
	private static void showDemo() {
		Vector chanList = null;
		new ChannelMapDialog(chanList, 0, "Left", "Right", new JFrame(), false,
				true, true).setVisible(true);
	}

	// Variables declaration - do not modify
	private JPanel contentPanel;

	private JScrollPane leftScroll;

	private JScrollPane rightScroll;

	private JPanel bottomPanel;

	private JPanel southPanel;

	private JButton resetButton;

	private JButton okButton;

	private JButton cancelButton;

	private JTextArea infoArea;

	private JPanel centerPanel;

	private JPanel buttonPanel;

	private JPanel leftPanel;

	private JButton copyToRightButton;

	private JButton copyToLeftButton;

	private JPanel optionsPanel;

	private JLabel hintLabel;

	private JRadioButton mode0Radio;

	private JRadioButton mode1Radio;

	private JRadioButton mode2Radio;

	private JCheckBox autoDefaultBox;

	private JCheckBox promptBox;

}
