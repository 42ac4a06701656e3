/*
 * Modal dialog for entering the resolution used for one-to-one zoom. The constructor reads scale
 * from the preference store, or a default when there is none, builds the form, then fills the
 * field through the store's sync formatter. validateInput parses the field into scale, accepting a
 * plain number or one fraction such as 144/2. The focus, OK and Cancel listeners call back into
 * the dialog and read scale and settings, and the OK listener writes scale back to setting 72.
 * launchStandalone shows the dialog by itself on the event queue.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * A dialog to adjust the resolution used for one-to-one zoom.
 */
public class ZoomAdjustDialog extends JDialog {
	/**
	 * Used when no store is given, and passed to the store as the default for setting 72.
	 */
	private static double DEFAULT_SCALE = 2.834645669291339;
    /**
     * May be null; each use inside this class checks it first.
     */
    PreferenceStore settings;
	/**
	 * Current value, changed only by a successful validateInput.
	 */
	double scale;
    /**
     * Creates the dialog.
     *
     * @param	p	parent frame
     * @param	b	unused, the dialog is always modal
     * @param	s	settings to initialize with, may be null
     */
    public ZoomAdjustDialog(Frame p, boolean b, PreferenceStore s) {
		super(p, Messages.getMessage("ZoomOneToOneAdjustRes"), true);
        settings = s;
		if(s != null) {
			scale = settings.getDoubleSetting(72, DEFAULT_SCALE);
		} else {
			scale = DEFAULT_SCALE;
		}
        // Must run before the fields are used below, because it creates them.
        initComponents();
		if(settings != null) {
			// Without a store the value field stays empty and the unit label keeps its placeholder
			// text.
			valueField.setText(settings.sync.formatResolutionValue(scale));
			unitLabel.setText(settings.sync.getUnitLabel());
		}

		// Replaces the placeholder texts set in initComponents with localized messages.
		valueLabel.setText(Messages.getMessage("ZoomOneToOneAdjustResLabel"));
		hintArea.setText(Messages.getMessage("ZoomOneToOneAdjustResHint"));
		okButton.setText(Messages.getMessage("OkButton"));
		cancelButton.setText(Messages.getMessage("CancelButton"));

		focusValueField();
    }

    /* called from within the constructor to initialize the form */
    private void initComponents() {
		placeholderField = new JTextField();
		topPanel = new JPanel();
		inputPanel = new JPanel();
		valueLabel = new JLabel();
		valueField = new JTextField();
		unitLabel = new JLabel();
		hintPanel = new JPanel();
		hintArea = new JTextArea();
		bottomPanel = new JPanel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		placeholderField.setText("jTextField1");

		// Closing the window disposes the dialog without storing anything.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new java.awt.Dimension(350, 200));
		topPanel.setLayout(new java.awt.BorderLayout());

		inputPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 0, 0));

		valueLabel.setText("label");
		valueLabel.setInheritsPopupMenu(false);
		inputPanel.add(valueLabel);

		valueField.setMaximumSize(new java.awt.Dimension(90, 20));
		valueField.setMinimumSize(new java.awt.Dimension(90, 20));
		valueField.setPreferredSize(new java.awt.Dimension(90, 20));
		// Leaving the field validates it and, on success, rewrites it in the store's format.
		valueField.addFocusListener(new ValueFieldFocusListener(this));

		inputPanel.add(valueField);

		unitLabel.setText("unit");
		inputPanel.add(unitLabel);

		topPanel.add(inputPanel, BorderLayout.WEST);

		getContentPane().add(topPanel, BorderLayout.NORTH);

		hintPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
		hintPanel.setLayout(new java.awt.BorderLayout());

		hintArea.setColumns(20);
		hintArea.setFont(new java.awt.Font("Tahoma", 0, 11));
		hintArea.setLineWrap(true);
		hintArea.setRows(5);
		hintArea.setText("hint");
		hintArea.setWrapStyleWord(true);
		hintArea.setFocusable(false);
		hintArea.setOpaque(false);
		hintPanel.add(hintArea, java.awt.BorderLayout.CENTER);

		getContentPane().add(hintPanel, BorderLayout.CENTER);

		bottomPanel.setLayout(new java.awt.BorderLayout());

		okButton.setText("OK");
		okButton.addActionListener(new ZoomAdjustOkListener(this));
		buttonPanel.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ZoomAdjustCancelListener(this));
		buttonPanel.add(cancelButton);

		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}

	final boolean validateInput() {
		String s = valueField.getText();
		try {
			// For example, "144/2" splits into two parts and becomes "72.0" before the final
			// parse, while text with no slash gives one part and passes through unchanged.
			String[] temp = s.split("/");
			if(temp.length == 2) {
				double numerator = Double.parseDouble(temp[0]);
				double denominator = Double.parseDouble(temp[1]);
				double quotient = numerator/denominator;
				s = Double.toString(quotient);
			} else if(temp.length > 2) {
				UiUtils.showError(this, Messages.getMessage("ZoomOneToOneAdjustResError")+" \""+s+"\"", null);
				focusValueField();
				return false;
			}
			/*
			 * if there is input problem, no double will be gotten. exception
			 * is thrown in which case we don't jump down to this.
			 */
			scale = settings != null ? settings.sync.parseValue(s) : Double.parseDouble(s);
			// Reached only when every parse succeeded, so scale now holds the new value.
			return true;
		} catch(NumberFormatException nfe) {
			// The message quotes s, which is the typed text unless a fraction was already reduced
			// to its quotient.
			UiUtils.showError(this, Messages.getMessage("ZoomOneToOneAdjustResError") + " \"" + s + "\"", nfe);
			focusValueField();
		}
		return false;
	}

	private JTextField placeholderField;
	private JLabel valueLabel;
	/**
	 * Package-visible so the focus listener can rewrite its text.
	 */
	JTextField valueField;
	private JLabel unitLabel;
	private JTextArea hintArea;

	private JButton okButton;
	private JButton cancelButton;

	private JPanel topPanel;
	private JPanel bottomPanel;
	private JPanel buttonPanel;
	private JPanel inputPanel;
	private JPanel hintPanel;

	/**
	 * Selecting all before taking focus lets the user overwrite the old value by simply typing.
	 */
	private void focusValueField() {
		valueField.selectAll();
		valueField.requestFocus();
	}

	/**
	 * Stays open when validation fails; otherwise it stores scale under setting 72 when a store
	 * exists, then hides and disposes.
	 */
	private void confirmAndClose() {
		if(!validateInput()) {
			return;
		}
		if(this.settings != null) {
			this.settings.setDoubleSetting(72, scale);
		}
		setVisible(false);
		dispose();
	}

	private void cancelAndClose() {
		setVisible(false);
		dispose();
	}

	/**
	 * After a valid entry it rewrites the field in the store's format; without a store the field
	 * keeps the text as typed.
	 */
	private void refreshValue() {
		if(validateInput() && settings != null) {
			valueField.setText(settings.sync.formatResolutionValue(scale));
		}
	}

	/**
	 * Shows the dialog on its own with the Nimbus look and feel.
	 */
	private static void launchStandalone() {
		/*
		 * If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Uses the first installed look and feel named Nimbus, if there is one.
			for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch(ClassNotFoundException ex) {
			// Each failure is only logged, and the dialog is still shown with the current look and
			// feel.
			Logger.getLogger(ZoomAdjustDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch(InstantiationException ex) {
			Logger.getLogger(ZoomAdjustDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch(IllegalAccessException ex) {
			Logger.getLogger(ZoomAdjustDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch(javax.swing.UnsupportedLookAndFeelException ex) {
			Logger.getLogger(ZoomAdjustDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new DialogLauncher());
	}
}
