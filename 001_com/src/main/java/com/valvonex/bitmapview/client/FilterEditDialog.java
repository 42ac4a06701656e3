/*
 * Edits an annotation filter as a horizontal row of FilterPanel rules joined by AND. Opening with
 * a filter flattens its AND tree into one panel per operand. Each add, remove or clear calls
 * refresh, which rebuilds the expression, shows it abbreviated in the south label and passes it to
 * the ViewListener. OK writes the rebuilt filter into the target's inner expression; Cancel or
 * closing the window discards the edits. showDemo runs the dialog on its own with sample users,
 * states and ink types.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Dialogs;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * UI for editing custom annotation filter criteria
 */
public final class FilterEditDialog extends JDialog
{
	
	// East
	private JPanel addPanel = new javax.swing.JPanel();
	private JButton addButton = new javax.swing.JButton();
	// Center
	private JPanel centerPanel = new javax.swing.JPanel();
	private JScrollPane scrollPane = new javax.swing.JScrollPane();
	private JPanel rulesPanel = new javax.swing.JPanel();
	// South
	private JPanel southPanel = new javax.swing.JPanel();
		private JPanel labelPanel = new javax.swing.JPanel();
		private JLabel expressionLabel = new javax.swing.JLabel();
		private JPanel buttonPanel = new javax.swing.JPanel();
		private JButton clearButton = new JButton();
		private JButton okButton = new javax.swing.JButton();
		private JButton cancelButton = new javax.swing.JButton();
	
	static boolean initialized = false;
	
	// Active filters
	private NamedFilter target = null;
	// Available filters
	private HashMap filters = null;
	private ListCellRenderer renderer = null;
	/**
	 * May be null; refresh skips the notification then.
	 */
	private ViewListener listener = null;
	
	public FilterEditDialog(Frame parent, boolean modal, HashMap filters, NamedFilter target, ListCellRenderer renderer, ViewListener listener) throws FormattedException {
		super(parent, modal);
		this.filters = filters;
		this.target = target;
		this.renderer = renderer;
		this.listener = listener;
		setTitle(Messages.getString("AnnFilterEditTitle"));
		
		// UI construction, then localized button texts
		buildLayout();
		// These localized texts replace the placeholder English set in buildLayout, so they must
		// come after it.
		okButton.setText(Messages.getString("OkButton"));
		cancelButton.setText(Messages.getString("CancelButton"));
		addButton.setText(Messages.getString("AnnFilterAdd"));
		
		if(target != null) {
			// Edit existing rules
			addRuleTree(target);
			// Shows the whole named filter, so the label is filled before any refresh.
			showExpression(target);
		} else
			// New rule - single condition
			rulesPanel.add(new FilterPanel(this, filters, AnnFilterType.USER, null, true, renderer));
	}
	
	// UI construction
	private void buildLayout() {

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		setMinimumSize(new java.awt.Dimension(800, 400));

		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addRule();
			}
		});

		addPanel.add(addButton);

		getContentPane().add(addPanel, java.awt.BorderLayout.EAST);

		centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 0, 0));
		centerPanel.setLayout(new java.awt.BorderLayout());

		scrollPane.setBorder(null);
		// Rows are laid out along the line axis, so the panel grows sideways and never scrolls
		// vertically.
		scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		rulesPanel.setLayout(new BoxLayout(rulesPanel, BoxLayout.LINE_AXIS));

		scrollPane.setViewportView(rulesPanel);

		centerPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

		southPanel.setLayout(new java.awt.BorderLayout());

		expressionLabel.setText("Filter Expression: (A OR B) and C");
		labelPanel.add(expressionLabel);

		southPanel.add(labelPanel, java.awt.BorderLayout.WEST);
		
		clearButton.setText("Clear");
		clearButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearRules();
			}
		});
		buttonPanel.add(clearButton);
		
		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				applyAndClose();
			}
		});

		buttonPanel.add(okButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelAndClose();
			}
		});

		buttonPanel.add(cancelButton);

		southPanel.add(buttonPanel, java.awt.BorderLayout.EAST);

		getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}
	
	private void addRule() {
		try {
			addNewRule();
		} catch(Exception t) {
			Dialogs.showError(this, Messages.getString("ErrorTitle"), t);
		}
	}
	
	private void applyAndClose() {
		// With no target nothing is written. buildFilter returns null when no row yields an
		// expression, and that null is then stored as the inner filter.
		if(target != null)
			target.setInner(buildFilter());
		setVisible(false);
		dispose();
	}
	
	private void cancelAndClose() {
		setVisible(false);
		dispose();
	}
	
	/**
	 * Leaves one USER row marked as first, so the dialog never shows an empty rule list after a
	 * clear.
	 */
	private void clearRules() {
		// Clear all criteria
		rulesPanel.removeAll();
		try {
			// Start again with a single default rule
			rulesPanel.add(new FilterPanel(this, filters, AnnFilterType.USER, null, true, renderer));
		} catch(Exception t) {
			Dialogs.showError(this, Messages.getString("ErrorTitle"), t);
		}
		refresh();
		validate();
	}
	
	// Compose expressions from filter rules
	private XmlRecord buildFilter() {
		XmlRecord result = null;
		Component[] comps = rulesPanel.getComponents();
		// Go through all the rules
		for(int i = 0; i < comps.length; i++)
			if(comps[i] instanceof FilterPanel) {
				// Get rule for this row
				FilterPanel p = (FilterPanel)comps[i];
				XmlRecord x = p.buildFilter();
				if(x != null)
					// Glue to other expressions by AND
					result = (result != null) ? new CompositeFilter(result, x, 1, true, true) : x;
			}
		if(result != null)
			// Save the resulting logic tree as anonymous filter
			result = new NamedFilter(Messages.getString("AnnFilterCustom"), result);
		return result;
	}
	
	/**
	 * Example: length 80 and a 100-character value give the first 77 characters plus "...", 80 in
	 * total. A length of 3 or less returns the value unchanged.
	 */
	private static String abbreviate(String value, int length) {
		if(length > 3 && value.length() > length)
			value = value.substring(0, length - 3) +"...";
		return value;
	}
	
	/**
	 * A null expression shows as an empty string; the tooltip always carries the full text.
	 */
	private void showExpression(XmlRecord expr) {
		String value = "";
		if(expr != null)
			value = expr.getValue();
		expressionLabel.setText(Messages.getString("AnnFilterExpression") +" "+ abbreviate(value, 80) );
		expressionLabel.setToolTipText(value);
	}
	
	/**
	 * Called after every structural change, so the label and listener always see the expression
	 * built from the current rows.
	 */
	public void refresh() {
		XmlRecord filter = buildFilter();
		showExpression(filter);
		if(this.listener != null)
			this.listener.onChange(filter);
	}
	
	private static void showDemo() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {

			String[] users = new String[] {
				"User 1",
				"User 2",
				"User 3",
				"User 4",
			};
			
			// Populate combo on the left
			HashMap allItems = new HashMap();
			
			// User filters
			ArrayList users2 = new ArrayList();
			for(int i = 0; i < users.length; i++)
				users2.add(new TextFilter(users[i]));
			allItems.put(AnnFilterType.USER, users2);
			
			// State filters
			ArrayList states = new ArrayList();
			states.add(new StatusFilter(null));
			// (i + 1) % n rotates the state names by one: with four names the order is 1, 2, 3, 0,
			// after the leading null entry.
			for(int i = 0; i < Annotation.STATE_NAMES.length; i++)
				states.add(new StatusFilter(Annotation.STATE_NAMES[(i + 1) % Annotation.STATE_NAMES.length]));			
			allItems.put(AnnFilterType.STATUS, states);
			
			// Individual ink types
			ArrayList inks = new ArrayList();
			for(int i = 0; i < users.length; i++) {
				// All ink by user X
				inks.add(new InkRef(null, users[i]));
				for(int j = 0; j < Annotation.STATE_NAMES.length; j++)
					// Ink by user X with given state
					inks.add(new InkRef(Annotation.STATE_NAMES[(j + 1) % Annotation.STATE_NAMES.length], users[i]));
			}
			allItems.put(AnnFilterType.INK, inks);
			
			try {
				// The target's inner is null, so addRuleTree places a single row holding a null
				// filter.
				FilterEditDialog diag = new FilterEditDialog(new JFrame(), true, allItems, new NamedFilter("Custom...", null), null, null);
                                diag.addWindowListener(new WindowAdapter() {
                                        @Override
                                        public void windowClosing(WindowEvent e) {
						// Closing the demo dialog ends the process.
						System.exit(0);
                                        }
                                });
                                diag.setVisible(true);
			} catch(Exception t) {
				t.printStackTrace();
			}
		}});
	}
	
	/**
	 * Public so a row can remove itself; refresh then rebuilds the expression without it.
	 */
	public void removeRule(Component comp) {
		rulesPanel.remove(comp);
		refresh();
		validate();
	}
	
	public void addNewRule() throws FormattedException {
		// Added rows start as STATUS and are never marked first.
		rulesPanel.add(new FilterPanel(this, filters, AnnFilterType.STATUS, null, false, renderer));
		refresh();
		validate();
	}
	
	// Populate UI elements according to original expression
	private void addRuleTree(XmlRecord filter) throws FormattedException {
		// Named filters are unwrapped, so a target that wraps a NamedFilter is descended twice.
		if(filter instanceof NamedFilter)
			// Descend to original expression
			addRuleTree(((NamedFilter)filter).getInner());
		else
		if(filter instanceof CompositeFilter) {
			CompositeFilter cf = (CompositeFilter)filter;
			// If not ANDed together anymore, do a separate row
			if(cf.getOp() != 1)
				rulesPanel.add(new FilterPanel(this, filters, AnnFilterType.USER, filter, (rulesPanel.getComponentCount() == 0), renderer));
			else {
				// Descend into left and right side of the tree
				addRuleTree(cf.getLeft());
				addRuleTree(cf.getRight());
			}
		} else
			// Customize terminal rule
			rulesPanel.add(new FilterPanel(this, filters, AnnFilterType.USER, filter, (rulesPanel.getComponentCount() == 0), renderer));
	}

}
