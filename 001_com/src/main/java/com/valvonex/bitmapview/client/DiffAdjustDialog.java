/*
 * Lets the user edit the controller's difference settings, a threshold percentage and a filter
 * choice, which are sent together through owner.setResolution. The frame keeps its own copy of
 * both values; controller callbacks refresh that copy and the fields, and user edits are compared
 * with it so that only real changes reach the controller. refresh sets visibility from the
 * controller state, subject to the enabled flag, which closing clears and opening sets.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * An internal frame that is used to modify the difference mode's settings in the ImageViewController.
 */
public final class DiffAdjustDialog extends ModalInternalFrame {
	ImageViewController owner;
	/**
	 * Last values known to be in the controller: its resolution, and its resolution mode, which is
	 * also the combo index.
	 */
	double threshold;
	int filterIndex;
	/**
	 * Cleared when the user closes the frame, so refresh keeps it hidden; set again when the frame
	 * opens.
	 */
	boolean enabled = true;

	private JLabel thresholdLabel;
	private JLabel percentLabel;
	private SelectOnFocusTextField thresholdField;

	private JLabel filterLabel;
	/**
	 * Set while an error message is up, so a second failure in that time opens no further message.
	 */
	private boolean reporting = false;
	private JComboBox filterCombo;

	private DiffAdjustDialog(ImageViewController owner, JDesktopPane mdiPane) {
		super(false, mdiPane, Messages.get("DiffAdjustTitle"), owner.getFrame().getWindow(), true, false);
		
		this.owner = owner;
		setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		this.threshold = owner.getResolution();
		this.filterIndex = owner.getResolutionMode();

		buildUi();

		owner.addListener(new ImageViewListener() {
			@Override public final void setScale(int newMode, double newResolution) throws Exception {
				// Only differing values are stored and shown, so settings this frame just sent
				// come back without touching the fields.
				if (DiffAdjustDialog.this.threshold != newResolution
					|| DiffAdjustDialog.this.filterIndex != newMode
					) {

					// Store new settings.
					DiffAdjustDialog.this.threshold = newResolution;
					DiffAdjustDialog.this.filterIndex = newMode;

					// Display new settings.
					updateFields();
				}
			}
			
			@Override public final void setEnabled(boolean newValue) throws Exception {
				keepInDesktop((Point) null);
				
				// A disable also runs refresh, which recomputes visibility and reloads the values.
				if (!newValue)
					refresh();
			}

			@Override public final void setIndex(int newIndex) throws Exception {
				refresh();
			}
		});
		
		addInternalFrameListener(new InternalFrameAdapter() {
			public final void internalFrameOpened(final InternalFrameEvent evt) {
				DiffAdjustDialog.this.enabled = true;
			}
		});
	}

	@Override
	public final void onFrameClosing(InternalFrameEvent evt) {
		this.enabled = false;
		setVisible(false);
		GuiUtils.frameManager.update();
	}

	private void refresh() {
		// Shown only when enabled, on a single page, and with a diff mode of 2 or more other than
		// 5; mode 3 shows it, while modes 1 and 5 hide it.
		setVisible(enabled && owner.isSinglePage() && owner.getDiffModeValue() >= 2 && owner.getDiffModeValue() != 5);
		this.threshold = owner.getResolution();
		this.filterIndex = owner.getResolutionMode();

		updateFields();
	}
	
	private void buildUi() {
		thresholdLabel = new JLabel(Messages.get("DiffAdjustThreshold"));
		thresholdField = new SelectOnFocusTextField();
		percentLabel = new JLabel("%");

		thresholdField.setMinimumSize(new Dimension(30, 21));
		thresholdField.setPreferredSize(new Dimension(40, 21));

		NumberFieldListener listener = new NumberFieldListener() {
			@Override
			public final void valueCommitted(SelectOnFocusTextField field) {
				applyInput();
			}
		};
		
		thresholdField.setCommitListener(listener);

		JPanel pnlInput1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlInput1.add(thresholdLabel);
		pnlInput1.add(thresholdField);
		pnlInput1.add(percentLabel);

		filterLabel = new JLabel(Messages.get("DiffAdjustFilter"));
		// The item position is the mode sent to setResolution: 0 automatic, 1 off, 2 to 5 the
		// filters A to D.
		filterCombo = new JComboBox(new String[] {
			Messages.get("DiffFilterAutomatic"),
			Messages.get("DiffFilterOff"),
			Messages.format("DiffFilter", new Object[] {"A"}),
			Messages.format("DiffFilter", new Object[] {"B"}),
			Messages.format("DiffFilter", new Object[] {"C"}),
			Messages.format("DiffFilter", new Object[] {"D"}),
		});
		
		filterCombo.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent evt) {
				applyInput();
			}
		});

		JPanel pnlInput2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlInput2.add(filterLabel);
		pnlInput2.add(filterCombo);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(pnlInput2);
		getContentPane().add(pnlInput1);

		pack();

		setClosable(true);
		
		// Loads the values read in the constructor; an action event from this combo selection runs
		// applyInput, which finds nothing changed.
		updateFields();
	}
	
	private void applyInput() {
		try {
			// Both inputs are read on each commit or combo action and sent only when one differs
			// from the stored copy, which also keeps updateFields from echoing values back; text
			// such as "12,5" fails to parse and is reported.
			double d = Double.parseDouble(this.thresholdField.getText());
			int mode = filterCombo.getSelectedIndex();
			
			if (d != this.threshold || mode != this.filterIndex) {
				this.threshold = d;
				this.filterIndex = mode;
				this.owner.setResolution(this.filterIndex, this.threshold);
			}
		} catch (NumberFormatException ex) {
			if (!this.reporting) {
				this.reporting = true;
				// Focus goes back to the field with its text selected so the bad entry can be
				// retyped.
				this.thresholdField.requestFocus();
				this.thresholdField.selectContents();
				GuiUtils.showMessage(this, Messages.get("PrintErrorFloatingPointNumber"), Messages.get("ErrorTitle"), 2);
				this.reporting = false;
			}
		} catch (Exception ex) {
			if (!this.reporting) {
				this.reporting = true;
				GuiUtils.showMessage(this, Messages.format("ErrorAdjustmentFailed", new Object[] {ex.getMessage()}), Messages.get("ErrorTitle"), 2);
				this.reporting = false;
			}
		}
	}

	private void updateFields() {
		// The text is selected again after replacement only if the field had focus.
		boolean select = this.thresholdField.isFocusOwner();
		this.thresholdField.setText(Double.toString(this.threshold));
		this.filterCombo.setSelectedIndex(this.filterIndex);

		if (select)
			this.thresholdField.selectContents();
	}
}
