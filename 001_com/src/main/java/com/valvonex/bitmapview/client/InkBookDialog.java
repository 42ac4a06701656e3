package com.valvonex.bitmapview.client;

import com.valvonex.core.UiUtils;
import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/* The InkBookDialog presents a page-oriented or list/find oriented view
 * of an ink table file. Every name and color in the specified ink table
 * is displayed, allowing the users to choose from anywhere in the table. */
@SuppressWarnings("serial")
public final class InkBookDialog extends JDialog implements SelectionListener
{

	/**
	 * Shared by all instances; each new dialog reloads this file in its constructor.
	 */
	private static String lastPath = null;
	/**
	 * Null until a file loads. layoutPages and updateList check for it, while other readers expect
	 * a loaded table.
	 */
	private Vector books = null;
	private String searchText = "";
	/**
	 * Holds the chosen color once the dialog closes by Apply, double click or onItemCleared; null
	 * after Cancel.
	 */
	public NamedColor selectedBook = null;
    /**
     * Index into the unfiltered books, used in pages mode; -1 means nothing is selected.
     */
    int selectedIndex = -1;

    public InkBookDialog(Frame parent, boolean modal, Vector books)
	{
		super(parent, modal);
		this.books = books;
		buildUi();
		loadButton.setText(Messages.getString("InkBookLoad"));
		findButton.setText(Messages.getString("InkBookFind"));
		applyButton.setText(Messages.getString("InkBookApply"));
		cancelButton.setText(Messages.getString("CancelButton"));

		// Clear out the list control to be sure it's empty until we load it
		ColorListCellRenderer lcr = new ColorListCellRenderer(false);
		lcr.setPreferredSize(new Dimension(400, 16));
		bookList.setCellRenderer(lcr);
		// Removes the placeholder items set in buildUi.
		if (bookList.getModel().getSize() > 0) bookList.setListData(new Vector<>());

		// Load the previous file, if one was loaded
		if ((lastPath != null) && (lastPath.trim().length() != 0))
			loadFile(lastPath, false);

	}

	public static String getLastPath()
	{
		return lastPath;
	}

	public static void setLastPath(String lastPathPar)
	{
		lastPath = lastPathPar;
	}


	// Required when implementing 'SelectionListener' interface. Used to track the
	// selected item when the InkBook is laid out with page-oriented design.
	public final void onItemSelected(int itemIndex)
	{
		this.selectedIndex = itemIndex;

		// Make selection visible on pages
		if (pagesPanel.isVisible())
		{
		    Component[] comps = pagesPanel.getComponents();
			for (int ii = 0; ii < comps.length; ii++)
			{
			    Component comp = comps[ii];
				if (comp instanceof InkBookPanel)
				{
				    InkBookPanel bookPanel = (InkBookPanel)comp;
					bookPanel.setSelectedIndex(itemIndex);
				}
			}
		}

		updateApplyButton();
	}

	// Selects the item and, if it has a name, accepts it and closes the dialog
	public final void onItemCleared(int itemIndex)
	{
		this.selectedIndex = itemIndex;

		// Out-of-range indexes, including -1 from a failed search, select without closing.
		if ((this.selectedIndex < 0) || (this.selectedIndex >= books.size()))
		{
			onItemSelected(itemIndex);
			return;
		}

		NamedColor color = (NamedColor) books.get(this.selectedIndex);
		// Entries with a blank name can't be accepted, matching the rule for the Apply button.
		if (color.getName2().trim().length() == 0)
			onItemSelected(itemIndex);
		else
		{
			selectedBook = color;
			this.setVisible(false);
			this.dispose();
		}
	}

	private void buildUi()
	{

		//--- Instance creation
		northPanel = new JPanel();
		loadPanel = new JPanel();
		loadButton = new JButton();
		titleLabel = new JLabel();
		searchPanel = new JPanel();
		searchField = new JTextField();
		findButton = new JButton();
	    pagesPanel = new JPanel();
		listContainer = new JPanel();
		listScroll = new JScrollPane();
		listPanel = new JPanel();
		bookList = new JList<>();
		buttonPanel = new JPanel();
		applyButton = new JButton();
		cancelButton = new JButton();

		//--- Layout content pane
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		northPanel.setLayout(new BorderLayout());

		//--- Layout 'loadPanel'
		loadPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		loadButton.setText("Load Ink Book...");
		loadButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onLoadClicked(e);
			}
		});
		loadPanel.add(loadButton);

		titleLabel.setText("Name of Ink Book + Copyright notice");
		loadPanel.add(titleLabel);

		northPanel.add(loadPanel, BorderLayout.NORTH);

		//--- Layout 'searchPanel'
		searchPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		searchField.setPreferredSize(new Dimension(60, 20));
		searchField.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onSearchAction();
			}
		});
		searchField.addKeyListener(new KeyAdapter()
		{
			public final void keyReleased(KeyEvent e)
			{
				onSearchKeyReleased();
			}
		});
		searchPanel.add(searchField);

		findButton.setText("Find");
		findButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				findNext();
			}
		});

		searchPanel.add(findButton);

		northPanel.add(searchPanel, BorderLayout.CENTER);

		getContentPane().add(northPanel, BorderLayout.NORTH);

		//--- Layout 'pagesPanel'
		pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));

		// Both pagesPanel and listContainer go into CENTER. BorderLayout lays out the last one
		// added, so listContainer shows until layoutPages or updateList swaps them.
		getContentPane().add(pagesPanel, BorderLayout.CENTER);

		//--- Layout 'listContainer'
		listContainer.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		listContainer.setMinimumSize(new Dimension(500, 300));
		listContainer.setLayout(new BorderLayout());

		listPanel.setLayout(new BorderLayout());

		bookList.setModel(new AbstractListModel()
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

		bookList.addMouseListener(new MouseAdapter()
		{
			public final void mouseClicked(MouseEvent e)
			{
				onListClicked(e);
			}
		});
		bookList.addListSelectionListener(new ListSelectionListener()
		{
			public final void valueChanged(ListSelectionEvent e)
			{
				onListSelectionChanged();
			}
		});

		listPanel.add(bookList, BorderLayout.CENTER);

		listScroll.setViewportView(listPanel);

		listContainer.add(listScroll, BorderLayout.CENTER);

		getContentPane().add(listContainer, BorderLayout.CENTER);

		//--- Layout 'buttonPanel'
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		applyButton.setText("Apply");
		applyButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onApply();
			}
		});

		buttonPanel.add(applyButton);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
		});

		buttonPanel.add(cancelButton);

		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		pack();
	}

	// Returns the next index in the Vector of colors whose name
	// contains the searched-for string. Returns -1 if the search
	// string was empty or didn't match anything in the vector
	private int findMatchFrom(int from)
	{
		// Search is a case-sensitive substring match on getName2 and wraps around. With 10
		// entries, from = 7 and the only match at 3, indexes 7..9 are checked, then 0..6, and 3 is
		// returned. When from equals books.size(), only the second loop finds anything.
		if (searchText.length() == 0)
			return -1;
		for (int ii = from; ii < books.size(); ii++)
		{
			NamedColor color = (NamedColor) books.get(ii);
			if (color.getName2().indexOf(searchText) != -1)
				return ii;
		}
		if (from != 0)
		{
			for (int ii = 0; ii < from; ii++)
			{
				NamedColor color = (NamedColor) books.get(ii);
				if (color.getName2().indexOf(searchText) != -1)
					return ii;
			}
		}

		return -1;

	}

	private Vector filteredBooks()
	{
		// Will return the color entries that pass the current filter - which is the
		// searched-for text
		if (searchText.length() == 0)
		{
			return books;
		}

		// Only pass on colors that have the search text

		Vector result = new Vector();
		for (int ii = 0; ii < books.size(); ii++)
		{
			NamedColor color = (NamedColor) books.get(ii);
			if (color.getName2().indexOf(searchText) != -1)
				result.add(color);
		}
		return result;
	}

	// Layout the color entries on the pages panel, one InkBookPanel per row,
	// sized to fit within the pages panel.
	private void layoutPages(int numRows)
	{

		if (books != null)
		{
			getContentPane().remove(pagesPanel);
			getContentPane().remove(listContainer);
			pagesPanel.removeAll();

			int booksPerRow = books.size();
			// Rounds up: 25 inks in 4 rows give 7 per row, so each swatch is 600 / 7 = 85 wide and
			// 210 / 4 = 52 high. An empty table makes this 0, the division below throws, and
			// loadFile reports it as a read error.
			booksPerRow = (booksPerRow + numRows - 1) / numRows;

			int pantoneWidth = 600 / booksPerRow;
			int pantoneHeight = 210 / numRows;

			// Place each row on the pages panel
			for (int ii = 0; ii < numRows; ii++)
			{
				InkBookPanel row = new InkBookPanel(books,
													 ii,
													 numRows,
													 pantoneWidth,
													 pantoneHeight,
													 this);

				pagesPanel.add(row);
			}

			getContentPane().add(pagesPanel, BorderLayout.CENTER);

			validate();
			// Resizes the dialog to fit the new rows.
			setSize(this.getPreferredSize());
		}

		updateApplyButton();

	}

	private void updateList()
	{

        // Don't rebuild the list if we don't have a book object
        if (books != null)
        {
			getContentPane().remove(pagesPanel);
			getContentPane().remove(listContainer);
			bookList.removeAll();
			bookList.setListData(filteredBooks());
			getContentPane().add(listContainer, BorderLayout.CENTER);
			validate();
        }

		updateApplyButton();

	}

	/**
	 * In pages mode a search moves the selection to the first match; in list mode it filters the
	 * list instead.
	 */
	private void refresh()
	{
		// Called to parse the search control and refresh the swatch panel.
		// Also update the 'apply' button as appropriate.

		// Find the first match (if any) and, if found, select the item
		if (pagesPanel.isVisible())
			onItemSelected(findMatchFrom(0));
		else
			updateList();

		updateApplyButton();

	}

	private void updateApplyButton()
	{


		// This local shadows the selectedBook field, which stays untouched here.
		NamedColor selectedBook = null;

		if (pagesPanel.isVisible())
		{
			if (selectedIndex != -1)
				selectedBook = (NamedColor) books.get(selectedIndex);
		}
		else
		{
			if (bookList.getSelectedIndex() != -1)
				selectedBook = (NamedColor) bookList.getSelectedValue();
		}

		applyButton.setEnabled((selectedBook != null) && !(selectedBook.getName2().trim().length() == 0));

	}

	private void loadFile(String path, boolean listMode)
	{

		// Load the supplied file into the current InkBook dialog.
		try
		{
			InkTableFile file = new InkTableFile(path);
			books = file.inks;

			boolean pagesMode = (file.height > 0) && (listMode == false);
			if (pagesMode)
			{
				layoutPages(file.height);
			}
			else
			{
				updateList();
			}
			// The visibility of pagesPanel is the mode flag: refresh, findNext, onApply and
			// updateApplyButton choose pages or list behaviour by it.
			pagesPanel.setVisible(pagesMode);
			listContainer.setVisible(!pagesMode);

			titleLabel.setText(file.name);
			titleLabel.setToolTipText(path);

			// Updated only after a successful load, so a file that failed is not reopened by the
			// next dialog.
			lastPath = path;
		}
		catch (Exception exc)
		{
		    UiUtils.showError(this, Messages.getString("InkBookReadError") + " " + path, exc);
		}

	}


	private void onLoadClicked(ActionEvent event)
	{
		// Called when user elects to select a new Ink Book to load
		LookAndFeel oldLooknFeel = UIManager.getLookAndFeel();
		try {
			// The file chooser is shown under the system look and feel, and the previous one is
			// restored right after. A failure either way is only logged, and the chooser still
			// opens.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception: " + ex.getMessage());
		}
		JFileChooser fc = new JFileChooser(lastPath);
		fc.setDialogTitle(Messages.getString("InkBookOpenTitle"));
		fc.setMultiSelectionEnabled(false);
		int returnVal = fc.showOpenDialog(null);
		try {
			UIManager.setLookAndFeel(oldLooknFeel);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception: " + ex.getMessage());
		}
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fc.getSelectedFile();
			// Clears the search first so the new table is not filtered or matched by the old text.
			searchText = "";
			searchField.setText(searchText);
			// Holding Shift while clicking Load forces list mode even for a table that has pages.
			loadFile(selectedFile.getPath(),
					((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
		}

	}

	private void onApply()
	{

		// Called when the 'apply' button is clicked.
		selectedBook = (NamedColor) (pagesPanel.isVisible() ? books.get(selectedIndex)
				: bookList.getSelectedValue());
		this.setVisible(false);
		this.dispose();

	}

	/**
	 * Refreshes only when the text changed, so Enter after typing doesn't repeat the search.
	 */
	private void onSearchAction()
	{

		// Called when 'enter' is pressed in the search field
		if (!searchField.getText().equals(searchText))
		{
			searchText = searchField.getText();
			refresh();
		}

	}

    private void onSearchKeyReleased()
	{

		// Called when a key is released in the search control. Each
		// time this occurs, update the matches highlighted.
		if (!searchField.getText().equals(searchText))
		{
			searchText = searchField.getText();
			refresh();
		}

	}


	private void onListSelectionChanged()
	{

		updateApplyButton();

	}

	private void onListClicked(MouseEvent event)
	{

		// Called when the list is clicked on. Select the item on a double click
		if (event.getClickCount() >= 2)
		{
			// Unlike Apply, a double click accepts the entry without checking for a blank name.
			if (bookList.getSelectedIndex() == -1)
				return;

			selectedBook = (NamedColor) bookList.getSelectedValue();
			this.setVisible(false);
			this.dispose();
		}

	}

	private void onCancel()
	{

		// User clicked 'cancel'
		selectedBook = null;
		this.setVisible(false);
		this.dispose();

	}

	// Sets the current swatch selection to the next entry matching
	// the searched-for text, if the edit control is not empty.
	private void findNext()
	{
		// Find does nothing in list mode, where the list is already filtered. It starts after the
		// current selection, so -1 starts at 0.
		if (pagesPanel.isVisible())
			onItemSelected(findMatchFrom(selectedIndex + 1));
	}

	private JButton applyButton;
	private JButton cancelButton;
	private JButton findButton;
	private JButton loadButton;
	private JTextField searchField;
	private JLabel titleLabel;
	private JList bookList;
	private JPanel buttonPanel;
	private JPanel northPanel;
	private JPanel searchPanel;
	private JPanel loadPanel;
	private JPanel listPanel;
	private JPanel pagesPanel;
	private JPanel listContainer;
	private JScrollPane listScroll;

	//--- Main entry point

	private static void launchDemo()
	{

		EventQueue.invokeLater(new Runnable()
		{
			public final void run()
			{
				// No table is passed, so the dialog shows content only if lastPath names a
				// readable file.
				final InkBookDialog dialog = new InkBookDialog(new JFrame(), true, null);
				dialog.addWindowListener(new WindowAdapter()
				{
					public final void windowClosing(WindowEvent e)
					{
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});

	}


}
