package com.valvonex.bitmapview.client;

import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.ErrorDialog;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One filter rule: a field, an is/is NOT operator, and a multi-select list of the filters known
 * for that field. Each change is reported to the controller through refresh.
 */
public final class FilterPanel extends JPanel
{
	/**
	 * Maps each AnnFilterType to an ArrayList of its filters. The map and its lists are the
	 * caller's, and addFilter appends to them.
	 */
	private HashMap filtersByField;
	private AnnFilterType selectedField = null;

	// Data members of the Dialog
	private FilterEditDialog controller;
	/**
	 * Guards onFieldChanged. removeAllItems, addItem and setSelectedItem in the constructor fire
	 * action events, and without this flag each would reload values and refresh the controller
	 * mid-construction.
	 */
	private boolean initialized = false;

	public FilterPanel(FilterEditDialog controller, HashMap filtersByField, AnnFilterType selectedField, XmlRecord filter, boolean isReadonly, ListCellRenderer listRenderer) throws FormattedException
	{

		this.controller = controller;
		this.filtersByField = filtersByField;
		// Must run first, because every component field is null until here.
		buildComponents();
		// First (default) combo selection should be 'is' not 'is NOT'
		operatorCombo.setSelectedIndex(0);

		if (isReadonly) westPanel.setVisible(false);
		if (isReadonly) deleteButton.setVisible(false);
		// Insert is hidden in every mode. Read-only also hides the AND label and Delete.
		insertPanel.setVisible(false);

		// Drops the placeholder items from buildComponents. Field order follows HashMap key
		// iteration and is not sorted.
		fieldCombo.removeAllItems();
		Iterator it = filtersByField.keySet().iterator();
		while (it.hasNext())
            fieldCombo.addItem(it.next());

		if (listRenderer != null)
            valueList.setCellRenderer(listRenderer);

		// If caller is asking to initialize a panel for a specific filter, add it
		if (filter != null)
			addFilter(filter);
		else if (selectedField != null)
		{
			// Otherwise, just preselect a field
			fieldCombo.setSelectedItem(selectedField);
			loadValues(selectedField);
			// The parameter shadows the field. When a filter is supplied, addFilter sets the field
			// instead.
			this.selectedField = selectedField;
		}

		initialized = true;

	}

	/**
	 * Rebuilds the panel's selections from an existing filter. Op 0 and op 2 composites are
	 * unpacked recursively, and any other op is dropped without error. Throws when the chosen
	 * field has no entry in filtersByField.
	 */
	private void addFilter(XmlRecord filter) throws FormattedException
	{
		if (filter instanceof CompositeFilter)
		{
			// A composite filter is either:
			//  1. A single filter, but negated (operator 0)
			//  2. a combination of two filters (operator 2)
			CompositeFilter composite = (CompositeFilter) filter;
			if (composite.getOp() == 0)
			{
				// If it's a not, then just negate and add the left filter
				operatorCombo.setSelectedIndex(1);
				// The operator combo is one setting for the whole panel, so a negation found at
				// any depth negates the entire rebuilt rule.
				addFilter(composite.getLeft());
			}
			else if (composite.getOp() == 2)
			{
				// Otherwise add the left and right filters
				addFilter(composite.getLeft());
				addFilter(composite.getRight());
			}
			else
			{
				// Ignore any other operator
				return;
			}
		}
		else
		{
			// Otherwise the filter must be a known type that we wish to support
			boolean handled = false;

			// Set indicator of the current selection type to equal the type of the supplied filter
			if (selectedField == null)
			{
				// Only the first leaf picks the field. Later leaves are looked up in that field's
				// list whatever their own type.
				selectedField = filter.getType();
				fieldCombo.setSelectedItem(selectedField);
				loadValues(selectedField);
			}

			// Null when no field is chosen or the field has no list; that case ends in the
			// exception below.
			ArrayList valueList = (selectedField != null) ? (ArrayList) filtersByField.get(selectedField) : null;
			if (valueList != null)
			{
				handled = true;
				// Matching is by equals, so an equal filter already listed is selected rather than
				// added twice.
				int idx = valueList.indexOf(filter);
				if (idx < 0)
				{
					// This filter is not in the list of known filters, add it to the list and select
					idx = valueList.size();
					// This list belongs to filtersByField, so the added filter stays known to
					// later panels that share the map.
					valueList.add(filter);

					// Capture selection for restore
					int[] cindices = this.valueList.getSelectedIndices();

					// Update the list in the UI
					this.valueList.removeAll();
					// setListData installs a new model, which clears the selection. The indices
					// captured above stay valid because the new filter is appended at the end.
					this.valueList.setListData(valueList.toArray());

					// Restore the selections
					if (cindices.length > 0)
					{
						this.valueList.setSelectedIndices(cindices);
					}
				}
				// Select the filter so that we can edited/delete/combine it
				this.valueList.addSelectionInterval(idx, idx);
			}

			if (!handled)
			{
				throw new FormattedException("Error: Filter not of known type: " + filter.getType());
			}
		}


	}

	// Creates a filter based on the current selections in the dialog. returns null if
	// there are no items selected - an empty list means no filter at all
	public final XmlRecord buildFilter()
	{

		Object[] selected = valueList.getSelectedValues();
		XmlRecord result = null;

		if (selected.length > 0)
		{
			// Selections fold left: A, B, C become Composite(Composite(A, B, 2), C, 2).
			for (int ii = 0; ii < selected.length; ii++)
			{
			   // Only filter objects among the selected values are combined into the result
				if (selected[ii] instanceof XmlRecord)
					result = (result == null ? (XmlRecord) selected[ii] : new CompositeFilter((XmlRecord) result,
																							  (XmlRecord) selected[ii],
																							  2, true,
																							  true));
			}
		}

		// Negation wraps the whole combination, e.g. NOT(Composite(A, B, 2)). An empty selection
		// yields null whichever operator is chosen.
		if ((result != null) && (operatorCombo.getSelectedIndex() == 1))
		{
			// 'is NOT' selected: negate the combined filter
			result = new CompositeFilter(result, null, 0, false, false);
		}

		return result;

	}

	private void loadValues(AnnFilterType filterType)
	{
		// Reload the value list with the filters known for this field
		valueList.removeAll();

		// The list data is replaced only when the field has an entry in filtersByField.
		if (filterType != null)
		{
			ArrayList valueOfList = (ArrayList) filtersByField.get(filterType);
			if (valueOfList != null)
                valueList.setListData(valueOfList.toArray());
		}

	}

	private void notifyController()
	{
		controller.refresh();
	}

	//--- Visual Composition

	private JPanel mainPanel;
	private JPanel comboPanel;

	private JComboBox fieldCombo;
	private JComboBox operatorCombo;
	private JPanel buttonPanel;
	private JButton deleteButton;
	private JScrollPane listScroll;
	private JList valueList;

	private JPanel westPanel;
	private JLabel andLabel;
	private JPanel insertPanel;
	private JButton insertButton;

	private void buildComponents()
	{

		//--- Instance creation
		mainPanel = new JPanel();
		comboPanel = new JPanel();

		fieldCombo = new JComboBox<>();
		operatorCombo = new JComboBox<>();
		buttonPanel = new JPanel();
		deleteButton = new JButton();

		listScroll = new JScrollPane();
		valueList = new JList<>();

		westPanel = new JPanel();
		andLabel = new JLabel();
		insertPanel = new JPanel();
		insertButton = new JButton();

		//--- Layout content pane
		setLayout(new BorderLayout());

		mainPanel.setLayout(new BorderLayout());

		comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.LINE_AXIS));

		fieldCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
		fieldCombo.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onFieldChanged();
			}
		});


		comboPanel.add(fieldCombo);

		// Index 0 is "is" and index 1 is "is NOT"; addFilter and buildFilter depend on these
		// indices.
		operatorCombo.setModel(new DefaultComboBoxModel<>(new String[]{"is", "is NOT"}));
		operatorCombo.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onOperatorChanged();
			}
		});

		comboPanel.add(operatorCombo);

		mainPanel.add(comboPanel, BorderLayout.NORTH);

		deleteButton.setText("Delete");
		deleteButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onDelete();
			}
		});


		buttonPanel.add(deleteButton);

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		listScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		valueList.setModel(new AbstractListModel()
		{
			String[] items = new String[]{"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

			public final int getSize()
			{
				return items.length;
			}

			public final Object getElementAt(int index)
			{
				return items[index];
			}
		});
		// This listener is not gated by initialized, so selections made by addFilter during
		// construction already reach the controller.
		valueList.addListSelectionListener(new ListSelectionListener()
		{
			public final void valueChanged(ListSelectionEvent e)
			{
				onSelectionChanged();
			}
		});


		listScroll.setViewportView(valueList);

		mainPanel.add(listScroll, BorderLayout.CENTER);

		add(mainPanel, BorderLayout.CENTER);

		andLabel.setText("AND");
		westPanel.add(andLabel);

		add(westPanel, BorderLayout.WEST);

		insertButton.setText("Insert");
		insertButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onInsert();
			}
		});


		insertPanel.add(insertButton);

		add(insertPanel, BorderLayout.LINE_END);

	}

    //--- Action Handlers

	private void onFieldChanged()
	{
		// Called when the filter type combo has changed.

		if (initialized)
		{
			// If the filter field has changed for this rule, then need to reload all values
			// and notify the controller
			selectedField = (AnnFilterType) fieldCombo.getSelectedItem();
			loadValues(selectedField);
			notifyController();
		}

	}

	private void onDelete()
	{
		// Called when user clicks on delete for a filter rule
		// notify our controller and let it assume the responsibility
		controller.removeRule(this);

	}

	private void onInsert()
	{
		// Called when user clicks on insert for a filter rule
		try
		{
			// notify our controller and let it assume the responsibility
			controller.addNewRule();
		}
		catch (Exception e)
		{
		    // Errors from addNewRule are shown to the user instead of escaping into the event
		    // thread.
		    ErrorDialog.show(this, Messages.getString("ErrorTitle"), e);
		}

	}

	private void onSelectionChanged()
	{
		// Called when selections in the value list change
		notifyController();

	}

	private void onOperatorChanged()
	{
		// Change the 'is NOT' operator. Since we don't actually add the 'is NOT'
		// until the filter is built, there is no need to parse out the 'is NOT'

		notifyController();
	}
}
