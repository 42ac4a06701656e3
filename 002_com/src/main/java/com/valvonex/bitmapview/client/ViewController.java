/*
 * Modal chooser that loads a book of colour entries from a file and lets the user pick one, either
 * from stacked SwatchStrip rows or from a searchable list. loadBook reads the file, then shows
 * thumbnail rows when the file reports a row count above zero and the list was not requested,
 * otherwise the list; both views share the center of the content pane and only one is attached at
 * a time. Strips report pointer choices through onQualityChanged and onViewChanged, which keep
 * currentIndex and push it back into every strip. Closing paths store the pick in chosenEntry,
 * null on cancel, then hide and dispose the dialog.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class ViewController extends JDialog implements ViewChangeListener
{
    /**
     * Shared by all instances: the constructor reloads it, the file chooser opens there, and it
     * changes only after a successful load.
     */
    static String lastPath = null;

    /**
     * Entries as read from the file, indexed by the absolute item numbers the strips report.
     */
    Vector entries = null;
    /**
     * Search text last applied; empty means no filter and no match.
     */
    String filterText = "";
    public BaseChannel chosenEntry = null;

    /**
     * Selected entry index in thumbnail mode, or -1; list mode uses the list's own selection
     * instead.
     */
    int currentIndex = -1;

    private JButton applyButton;
    private JButton cancelButton;
    private JButton findButton;
    private JButton loadButton;
    private JLabel titleLabel;
    JList entryList;
    private JPanel buttonPanel;
    private JPanel topPanel;
    private JPanel searchPanel;
    private JPanel loadPanel;
    private JPanel listContainer;
    JPanel thumbnailPanel;
    private JPanel listPanel;
    private JScrollPane scrollPane;
    JTextField searchField;

    /** Creates new form ViewController */
    public ViewController(Frame parent, boolean modal, Vector entries)
    {
	// Always modal, so setVisible(true) blocks the caller until one of the closing paths hides the
	// dialog.
	super(parent, true);
	this.entries  = entries;

	initComponents();

	loadButton.setText(Messages.getMessage("InkBookLoad"));
	findButton.setText(Messages.getMessage("InkBookFind"));
	applyButton.setText(Messages.getMessage("InkBookApply"));
	cancelButton.setText(Messages.getMessage("CancelButton"));

	ColorCellRenderer renderer = new ColorCellRenderer(false);
	renderer.setPreferredSize(new Dimension(400, 16));
	entryList.setCellRenderer(renderer);

	// Empties the list in case its model starts with items.
	if (entryList.getModel().getSize() > 0)
	    entryList.setListData(new Vector());

	// Reopens the book last loaded by any instance, in thumbnail view when the file supports it.
	if (lastPath != null && lastPath.trim().length() != 0)
	    loadBook(lastPath, false);
    }

    public static String getLastPath()           { return lastPath;            }
    public static void   setLastPath(String str) {        lastPath = str;      }

    /**
     * Called by a strip on a double click: a real entry with a nonblank name closes the dialog as
     * the pick, while a blank name or a padding index only becomes the selection.
     */
    public final void onViewChanged(int index)
    {
	currentIndex = index;

	if (currentIndex >= 0 && currentIndex < entries.size())
	{
	    BaseChannel entry = (BaseChannel) entries.get(currentIndex);

	    if (entry.getDisplayName().trim().length() == 0)
	    {
		onQualityChanged(index);
		return;
	    }

	    chosenEntry = entry;

	    setVisible(false);
	    dispose();
	}
	else
	    onQualityChanged(index);
    }

    public final void onQualityChanged(int index)
    {
	currentIndex = index;

	// Every strip gets the same index so each widens the same column; only the strip holding the
	// item boxes it.
	if (thumbnailPanel.isVisible())
	{
	    Component[] components = thumbnailPanel.getComponents();

	    for (int i = 0; i < components.length; ++i)
	    {
		Component component = components[i];

		if (! (component instanceof SwatchStrip))
		    continue;

		SwatchStrip strip = (SwatchStrip) component;
		strip.setSelectedIndex(index);
	    }
	}

	updateApplyButton();
    }

    private void initComponents()
    {
	topPanel = new JPanel();
	loadPanel = new JPanel();
	loadButton = new JButton();
	titleLabel = new JLabel();
	searchPanel = new JPanel();
	searchField = new JTextField();
	findButton = new JButton();
	thumbnailPanel = new JPanel();
	listPanel = new JPanel();
	scrollPane = new JScrollPane();
	listContainer = new JPanel();
	entryList = new JList();
	buttonPanel = new JPanel();
	applyButton = new JButton();
	cancelButton = new JButton();

	// Closing from the title bar disposes the dialog and leaves chosenEntry at null.
	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	topPanel.setLayout(new BorderLayout());

	loadPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

	loadButton.setText("Load Ink Book...");
	loadButton.addActionListener(new LoadButtonListener(this));

	loadPanel.add(loadButton);

	titleLabel.setText("Name of Ink Book + Copyright notice");
	loadPanel.add(titleLabel);

	topPanel.add(loadPanel, BorderLayout.NORTH);

	searchPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

	searchField.setPreferredSize(new Dimension(60, 20));
	searchField.addActionListener
	(
	    new ActionForwarder(this)
	);
	searchField.addKeyListener(new KeyReleaseForwarder(this));
	searchPanel.add(searchField);

	findButton.setText("Find");
	findButton.addActionListener
	(
	    new SecondActionForwarder(this)
	);
	searchPanel.add(findButton);

	topPanel.add(searchPanel, BorderLayout.CENTER);

	getContentPane().add(topPanel, BorderLayout.NORTH);

	thumbnailPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	// Strips are stacked top to bottom, one per row of the book.
	thumbnailPanel.setLayout(new BoxLayout(thumbnailPanel, BoxLayout.Y_AXIS));
	getContentPane().add(thumbnailPanel, BorderLayout.CENTER);

	listPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	listPanel.setMinimumSize(new Dimension(500, 300));
	listPanel.setLayout(new BorderLayout());

	listContainer.setLayout(new BorderLayout());

	entryList.setModel(new SampleListModel(this));
	entryList.addMouseListener
	(
	    new MouseClickForwarder(this)
	);
	entryList.addListSelectionListener
	(
	    new SelectionChangeForwarder(this)
	);
	listContainer.add(entryList, BorderLayout.CENTER);

	scrollPane.setViewportView(listContainer);

	listPanel.add(scrollPane, BorderLayout.CENTER);

	// BorderLayout keeps one component per position, so this replaces the thumbnail panel;
	// showThumbnails and showEntryList remove both and add back the one they need.
	getContentPane().add(listPanel, BorderLayout.CENTER);

	buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

	applyButton.setText("Apply");
	applyButton.addActionListener
	(
	    new ThirdActionForwarder(this)
	);
	buttonPanel.add(applyButton);

	cancelButton.setText("Cancel");
	cancelButton.addActionListener
	(
	    new FourthActionForwarder(this)
	);
	buttonPanel.add(cancelButton);

	getContentPane().add(buttonPanel, BorderLayout.SOUTH);

	pack();
    }

    /**
     * Case-sensitive substring search over display names that starts at start and wraps, e.g. 10
     * entries and start 7 check 7 to 9, then 0 to 6; returns -1 for an empty filter or no hit.
     */
    final int findMatch(int start)
    {
	if (filterText.length() == 0)
	    return -1;

	for (int i = start; i < entries.size(); i++)
	{
	    BaseChannel entry = (BaseChannel) entries.get(i);

	    if (entry.getDisplayName().indexOf(filterText) != -1)
		return i;
	}

	if (start != 0)
	{
	    for (int i = 0; i < start; i++)
	    {
		BaseChannel entry = (BaseChannel) entries.get(i);

		if (entry.getDisplayName().indexOf(filterText) != -1)
		    return i;
	    }
	}

	return -1;
    }

    private Vector filteredEntries()
    {
	// With no filter the entries vector itself is returned, not a copy.
	if (filterText.length() == 0)
	    return entries;

        Vector list = new Vector();

	for (int i = 0; i < entries.size(); i++)
	{
	    BaseChannel entry = (BaseChannel) entries.get(i);

	    if (entry.getDisplayName().indexOf(filterText) != -1)
		list.add(entry);
	}

	return list;
    }

    private void showThumbnails(int num)
    {
	if (entries != null)
	{
	    getContentPane().remove(thumbnailPanel);
	    getContentPane().remove(listPanel);

	    thumbnailPanel.removeAll();

	    // Columns per row are ceil(size / num), sharing a 600-pixel budget, e.g. 25 entries in 4
	    // rows give 7 columns of 85 pixels, which the strip caps at 50.
	    int width = 600 / ((entries.size() + num - 1) / num);

	    for (int i = 0; i < num; i++)
	    {
		// Strip i shows entries i, i + num, i + 2 * num and so on, so each column of the stack
		// holds num consecutive entries; each row gets 210 / num pixels of height.
		SwatchStrip strip = new SwatchStrip(entries, i, num,
		    width, 210 / num, this);

		thumbnailPanel.add(strip);
	    }

	    getContentPane().add(thumbnailPanel, BorderLayout.CENTER);
	    validate();

	    // Resizes the dialog to the new strips, since their count and width change with each book.
	    setSize(getPreferredSize());
	}

	updateApplyButton();
    }

    private void showEntryList()
    {
	if (entries != null)
	{
	    getContentPane().remove(thumbnailPanel);
	    getContentPane().remove(listPanel);

	    entryList.removeAll();
	    entryList.setListData(filteredEntries());

	    getContentPane().add(listPanel, BorderLayout.CENTER);
	    validate();
	}

	updateApplyButton();
    }

    final void applySearch()
    {
	// In thumbnail mode the search moves the selection to the first match, or clears it with -1;
	// in list mode it rebuilds the filtered list.
	if (thumbnailPanel.isVisible())
	    onQualityChanged(findMatch(0));
	else
	    showEntryList();

	updateApplyButton();
    }

    // Enable the Apply button if there is a valid selected item

    final void updateApplyButton()
    {
        BaseChannel entry = null;

	// Thumbnail mode reads currentIndex and list mode the list selection, so the button follows
	// whichever view is shown.
	if (thumbnailPanel.isVisible())
	{
	    if (currentIndex != -1 && currentIndex < entries.size())
		entry = (BaseChannel) entries.get(currentIndex);
	}
	else
	{
	    if (entryList.getSelectedIndex() != -1)
		entry = (BaseChannel) entryList.getSelectedValue();
	}

	// Entries with blank names, such as padding slots, can never be applied.
	applyButton.setEnabled
	(
	    entry != null && entry.getDisplayName().trim().length() != 0
	);
    }

    final void loadBook(String path, boolean wantList)
    {
	try
	{
	    InkTableReader2 r = new InkTableReader2(path);

	    entries = r.inks;

	    // A row count of zero or less, or a request for the list, gives the list view.
	    boolean showThumbnails = r.height > 0 && !wantList;

	    if (showThumbnails)
		showThumbnails(r.height);
	    else
		showEntryList();

	    thumbnailPanel.setVisible(showThumbnails);
	    listPanel.setVisible(!showThumbnails);

	    titleLabel.setText(r.name);
	    titleLabel.setToolTipText(path);

	    // Stored only after reading and showing succeed, so a failed load keeps the previous path.
	    lastPath = path;
	}
	catch (Exception e)
	{
	    UiUtils.showError(this,
		Messages.getMessage("InkBookReadError")+
		" " + path, e);
	}
    }

    void browseForBook(ActionEvent evt)
    {
	// The chooser is shown under the system look and feel and the previous one is restored
	// afterwards; a failure of either switch is only printed.
	LookAndFeel laf = UIManager.getLookAndFeel();

	try
	{
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    System.out.println("Exception: " + e.getMessage());
	}

	JFileChooser fc = new JFileChooser(lastPath);
	fc.setDialogTitle(Messages.getMessage("InkBookOpenTitle"));
	fc.setMultiSelectionEnabled(false);
	int choice = fc.showOpenDialog(null);

	try
	{
	    UIManager.setLookAndFeel(laf);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    System.out.println("Exception: " + e.getMessage());
	}

	if (choice == JFileChooser.APPROVE_OPTION)
	{
	    File f = fc.getSelectedFile();

	    // The filter is cleared so the new book appears unfiltered.
	    filterText = "";
	    searchField.setText(filterText);

	    // Holding Shift while pressing load forces the list view even for files with rows.
	    loadBook(f.getPath(), (evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
	}
    }

    void acceptSelection()
    {
	// Thumbnail mode takes the entry at currentIndex; list mode takes the list's selected value.
	chosenEntry = thumbnailPanel.isVisible() ?
	    (BaseChannel) entries.get(currentIndex) :
	    (BaseChannel) entryList.getSelectedValue();

	setVisible(false);
	dispose();
    }

    void onSearchAction()
    {
	// Only changed text reruns the search, so repeated Enter presses leave the view as it is.
	if (! searchField.getText().equals(filterText))
	{
	    filterText = searchField.getText();
	    applySearch();
	}
    }

    void onSearchKey()
    {
	// Runs on each key release, but keys that leave the text unchanged do nothing.
	if (! searchField.getText().equals(filterText))
	{
	    filterText = searchField.getText();
	    applySearch();
	}
    }

    void onSelectionChanged()
    {
	updateApplyButton();
    }

    void onListDoubleClick(MouseEvent evt)
    {
	// A double click commits the list item that its first click selected.
	if (evt.getClickCount() >= 2)
	{
	    if (entryList.getSelectedIndex() != -1)
	    {
		chosenEntry = (BaseChannel) entryList.getSelectedValue();

		setVisible(false);
		dispose();
	    }
	}
    }

    void cancel()
    {
	// A null pick tells the caller nothing was chosen.
	chosenEntry = null;
	setVisible(false);
	dispose();
    }

    void selectNext()
    {
	// Moves to the next match after the current entry, wrapping to the start; with no selection
	// currentIndex + 1 is 0.
	if (thumbnailPanel.isVisible())
	    onQualityChanged(findMatch(currentIndex + 1));
    }

    private static void launch()
    {
	EventQueue.invokeLater(new InkBookLauncher());
    }
}
