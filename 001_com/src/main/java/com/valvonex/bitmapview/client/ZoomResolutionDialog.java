/*
 * Lets the user edit a resolution value held in Settings under key 72, with POINTS_PER_MM as the
 * default, shown and parsed in the settings unit. Input may be a plain number or a fraction "a/b".
 * parseResolution runs on focus loss, after which the field is reformatted, and on OK, after which
 * the value is saved and the dialog disposed. With null settings, as in runStandalone, the text is
 * parsed as a plain double and nothing is stored.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ErrorDialog;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class ZoomResolutionDialog extends JDialog {
	/**
	 * 72 points per inch divided by 25.4 millimetres per inch.
	 */
	public static final double POINTS_PER_MM = 2.834645669291339;
	/**
	 * Last successfully parsed value; a failed parse leaves it unchanged.
	 */
	private double resolution;
	private Settings settings;

	private JButton cancelButton;
	private JButton okButton;
	private JLabel valueLabel;
	private JLabel unitLabel;
	private JPanel northPanel;
	private JPanel southPanel;
	private JPanel buttonPanel;
	private JPanel fieldPanel;
	private JPanel hintPanel;
	private JTextArea hintArea;
	private JTextField placeholderField;
	private JTextField resolutionField;


	/**
	 * The fields are filled only after initComponents has created them, replacing its placeholder
	 * texts with the formatted value, the unit label and the localised strings.
	 */
	public ZoomResolutionDialog (Frame parent, boolean modal, Settings settings) {
		super(parent, Messages.getString("ZoomOneToOneAdjustRes"), modal);	//$NON-NLS-1$

		this.settings = settings;
		resolution = settings != null ? settings.getDouble(72, POINTS_PER_MM) : POINTS_PER_MM;

		initComponents();

		if (settings != null) {
			resolutionField.setText(settings.unit.format(resolution));
			unitLabel.setText(settings.unit.getUnitLabel());
		}
		valueLabel.setText(Messages.getString("ZoomOneToOneAdjustResLabel"));	//$NON-NLS-1$
		hintArea.setText(Messages.getString("ZoomOneToOneAdjustResHint"));	//$NON-NLS-1$
		okButton.setText(Messages.getString("OkButton"));	//$NON-NLS-1$
		cancelButton.setText(Messages.getString("CancelButton"));	//$NON-NLS-1$

		focusField();
	}


	private void initComponents() {

		placeholderField = new JTextField();
		northPanel = new JPanel();
		fieldPanel = new JPanel();
		valueLabel = new JLabel();
		resolutionField = new JTextField();
		unitLabel = new JLabel();
		hintPanel = new JPanel();
		hintArea = new JTextArea();
		southPanel = new JPanel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		placeholderField.setText("jTextField1");

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(350, 200));

		northPanel.setLayout(new BorderLayout());

		fieldPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));

		valueLabel.setText("label");
		valueLabel.setInheritsPopupMenu(false);
		fieldPanel.add(valueLabel);

		resolutionField.setMaximumSize(new Dimension(90, 20));
		resolutionField.setMinimumSize(new Dimension(90, 20));
		resolutionField.setPreferredSize(new Dimension(90, 20));
		// Leaving the field validates and reformats it at once instead of waiting for OK.
		resolutionField.addFocusListener(new FocusAdapter() {
			@Override
			public final void focusLost(FocusEvent evt) {
				onFieldFocusLost();
			}
		});
		fieldPanel.add(resolutionField);

		unitLabel.setText("unit");
		fieldPanel.add(unitLabel);

		northPanel.add(fieldPanel, BorderLayout.WEST);

		getContentPane().add(northPanel, BorderLayout.NORTH);

		hintPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		hintPanel.setLayout(new BorderLayout());

		hintArea.setColumns(20);
		hintArea.setFont(new Font("Tahoma", 0, 11)); // NOI18N
		hintArea.setLineWrap(true);
		hintArea.setRows(5);
		hintArea.setText("hint");
		hintArea.setWrapStyleWord(true);
		hintArea.setFocusable(false);
		hintArea.setOpaque(false);
		hintPanel.add(hintArea, BorderLayout.CENTER);

		getContentPane().add(hintPanel, BorderLayout.CENTER);

		southPanel.setLayout(new BorderLayout());

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				confirm();
			}
		});
		buttonPanel.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancel();
			}
		});
		buttonPanel.add(cancelButton);

		southPanel.add(buttonPanel, BorderLayout.EAST);

		getContentPane().add(southPanel, BorderLayout.SOUTH);

		// pack sizes the dialog from its contents, bounded by the 350×200 minimum set above.
		pack();
	}


	/**
	 * A fraction is divided first, so "72/25.4" becomes "2.834645669291339", and the result then
	 * goes through settings.unit.parse like any other text. Two or more slashes are rejected. On
	 * failure an error dialog shows the text, which is already divided if unit.parse failed, then
	 * the field is reselected and false returned.
	 */
	private boolean parseResolution() {
		String value = resolutionField.getText();
		try {
			String[] parts = value.split("/");	//$NON-NLS-1$
			if (parts.length == 2) {
				double num = Double.parseDouble(parts[0]);
				double denom = Double.parseDouble(parts[1]);
				value = Double.toString(num / denom);
			} else if (parts.length > 2) {
				ErrorDialog.showError(this, Messages.getString("ZoomOneToOneAdjustResError") + " \"" + value + "\"", null);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$	//$NON-NLS-4$
				focusField();
				return false;
			}

			resolution = settings != null ? settings.unit.parse(value) : Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			ErrorDialog.showError(this, Messages.getString("ZoomOneToOneAdjustResError") + " \"" + value + "\"", e);	//$NON-NLS-1$	//$NON-NLS-2$	//$NON-NLS-3$	//$NON-NLS-4$
			focusField();
			return false;
		}
	}


	/**
	 * Selecting all before focusing lets the next keystroke replace the whole value.
	 */
	private void focusField() {
		resolutionField.selectAll();
		resolutionField.requestFocus();
	}


	/**
	 * A bad entry keeps the dialog open; a good one is written back to settings before the dialog
	 * closes.
	 */
	private void confirm() {
		if (!parseResolution())
			return;
		if (settings != null)
			settings.setDouble(72, resolution);
		setVisible(false);
		dispose();
	}


	private void cancel() {
		setVisible(false);
		dispose();
	}


	/**
	 * On success the field is rewritten in settings.unit's format; on failure only the error
	 * dialog shows.
	 */
	private void onFieldFocusLost() {
		if (parseResolution() && settings != null) {
			resolutionField.setText(settings.unit.format(resolution));
		}
	}


	/**
	 * Tries Nimbus and otherwise keeps the default look and feel, logging any failure. The dialog
	 * is built on the event thread with null settings, so nothing is saved. Closing the window
	 * ends the JVM, while OK and Cancel only dispose the dialog.
	 */
	public static void runStandalone() {
		/* Set the Nimbus look and feel */
		/* If Nimbus is not available, stay with the default look and feel. */
		try {
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager
					.getInstalledLookAndFeels()) {
						if ("Nimbus".equals(info.getName())) {
							javax.swing.UIManager.setLookAndFeel(info.getClassName());
							break;
						}
					}
		} catch (ClassNotFoundException | InstantiationException ex) {
			java.util.logging.Logger.getLogger(ZoomResolutionDialog.class.getName())
			.log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException | UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(ZoomResolutionDialog.class.getName())
			.log(java.util.logging.Level.SEVERE, null, ex);
		}

		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				ZoomResolutionDialog dialog = new ZoomResolutionDialog(new JFrame(), true, null);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}


}
