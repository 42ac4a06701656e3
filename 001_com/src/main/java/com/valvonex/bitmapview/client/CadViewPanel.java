/*
 * Builds the sidebar panel that controls how a CAD or SVG overlay is shown over an image. Three
 * grouped toggle buttons pick the view mode: graphics (0), CAD (1), or combined (2 and up), where
 * the combined mode's lighten level comes from a popup. Two more buttons toggle names and bridges,
 * and two tables list the document's layers and classes with visibility checkboxes. Every change
 * goes through a setter that updates the shared `settings`, syncs the buttons and passes
 * `settings` to `session.setOverlayOptions`. Row visibility travels as int bitmasks with one bit
 * per row, where a set bit means visible. Session callbacks and view-source version changes drive
 * `refresh`, `applySettings` and `refreshTables`.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.xml.Feature;
import com.valvonex.bitmapview.client.xml.ShapeClass;
import com.valvonex.bitmapview.client.xml.SvgDocument;
import com.valvonex.libndy.Icons;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Lays out top to bottom: the button row, then the layers scroll pane and its resize handle, then
 * the classes scroll pane and its handle. Each pane and its handle are hidden together by
 * `refreshTables`.
 */
public final class CadViewPanel extends JPanel
{
	ChannelModel viewSource;
	
	// Session info
	ImageViewController session = null;
	/**
	 * The panel's working copy of the overlay options, which every setter edits before handing it
	 * to the session. The setters compare incoming values against it to decide whether anything
	 * changed.
	 */
	ViewSettings2 settings = new ViewSettings2();

	
	// Layers and classes for SVG mode
	// layerRows == null means hide the table
	private static final int ROW_HEIGHT = 18;

	// table contents
	Vector layerRows = null;
	/**
	 * Rows shown in the tables. The row index doubles as the bit index in the layer and class
	 * masks. A null value hides the pane.
	 */
	Vector classRows = null;

	boolean pendingRefresh;

	// view mode and names
	int viewIndex = 0;
	/**
	 * Popup labels for the combined view. Entry i corresponds to view mode i + 2 and to
	 * `viewIndex` i.
	 */
	final String[] viewNames = new String[]{
		Messages.getString("CadNormal"), Messages.getString("CadLighten"), Messages.getString("CadLightenMore")
	};
	/**
	 * Bridge popup labels. Item 0 means bridges off. Item i above 0 means bridges on with
	 * `bitmapMode` i - 1.
	 */
	final String[] bridgeNames = new String[]{
		Messages.getString("CadBridgesShowNone"), Messages.getString("CadBridgesShowBridges"),
		Messages.getString("CadBridgesShowNicks"), Messages.getString("CadBridgesShowBoth")
	};
	JToggleButton viewButton     = new JToggleButton();
	JToggleButton graphicsButton = new JToggleButton();
	JToggleButton cadButton      = new JToggleButton();
	ButtonGroup   viewGroup      = new ButtonGroup();
	JToggleButton namesButton    = new JToggleButton();
	JToggleButton bridgesButton  = new JToggleButton();



	// Layers and classes tables
	JScrollPane layersScroll;
	JLabel layersResizer;
	JScrollPane classesScroll;
	JLabel classesResizer;


	/**
	 * Serves as both editor and renderer for the name column. It returns one shared label,
	 * refilled for each cell with the row text, a tooltip and an optional colour swatch.
	 */
	final class IconCellEditor  extends AbstractCellEditor 
	implements TableCellEditor, TableCellRenderer
	{
		private JLabel label;
		JTable table = null;
		int row = -1;

		public IconCellEditor() {
			label = new JLabel();
			label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
			label.addMouseListener(new CheckCellClickListener(this, CadViewPanel.this));
		}

		public final Component getTableCellEditorComponent
		(JTable table, Object value, boolean isSelected, int row, int column) 
		{
			this.table = table;
			// A value that is not a String leaves the label showing whatever the previous cell put
			// there.
			if (value instanceof String) {
				label.setText((String) value);
				label.setToolTipText((String) value);
				
				// add a color icon; the model reports the row's color for column -1
				Color c;
				if ( (c = (Color) table.getModel().getValueAt(row, -1))!= null ) {
					label.setIcon( DiffModePanel.pairSwatchIcon(c, c) ); // single color icon
				}
				else label.setIcon( null );
			}
			// The table and row of the last cell drawn or edited stay on the editor, so its click
			// listener has a cell to refer to.
			this.row = row;

			return label;
		}

		/**
		 * Hands back the label itself rather than an edited value, so editing through this column
		 * produces no new data in the model.
		 */
		public final Object getCellEditorValue() 
		{
			return label;
		}

		public final Component getTableCellRendererComponent
		(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			return getTableCellEditorComponent(table, value, isSelected, row, column);
		}
	} // IconCellEditor



	// where a resize handle drag started
	private Point dragStart = new Point(0, 0);

	JTable layersTable = null;
	JTable classesTable = null;

	SelectionTableModel layersModel = null;
	SelectionTableModel classesModel = null;

	/**
	 * The order matters here. Buttons are styled first, then both tables and their handles are
	 * built, then everything is added to the layout. Only after that are listeners registered and
	 * the first refresh run. The refresh needs a non-null session.
	 */
	public CadViewPanel
	(final ImageViewController session, final ChannelModel viewSource) 
	{
		this.session = session;

		SidebarPanel.styleButton
		(	viewButton,	this, "Cad2View20.gif", "Cad2View20Disabled.gif",
				null, null, null,
				null, 
				new MouseHandler() {
				@Override
				public final void onPrimary(MouseEvent e)
				{
					// A primary click on the combined button reselects combined mode at the
					// lighten level chosen last. For example, with `viewIndex` 1 it requests mode
					// 3.
					onModeChanged(e, 2 + viewIndex);
				}
				@Override
				public final void onPopup(MouseEvent e)
				{
					showViewPopup();
				} }
		);
		viewMenuListener = new ActionListener() { public final void actionPerformed(ActionEvent e)
		{
			JMenuItem item = (JMenuItem) e.getSource();
			String beanLabel = item.getActionCommand();
			// The action command holds the popup index set in `showViewPopup`. Item 2, for
			// example, becomes `setView(4)`.
			Integer ii = new Integer(beanLabel);
			try {
				setView(ii.intValue() + 2);
			} catch (Throwable t) { t.printStackTrace(); }
		} };

		SidebarPanel.styleButton
		(	graphicsButton,	this, "Cad0View20.gif", "Cad0View20Disabled.gif",
				"CadViewGraphicsTT", null, new ActionListener() 
				{ public final void actionPerformed(ActionEvent e)
				{
					onGraphicsClicked(e);
				} }, null, null);
		SidebarPanel.styleButton
		(	cadButton,	this, "Cad1View20.gif",
				null,
				"CadViewCadTT", null, new ActionListener() 
				{ public final void actionPerformed(ActionEvent e)
				{
					onCadClicked(e);
				} }, null, null);
		viewGroup.add(viewButton);
		viewGroup.add(graphicsButton);
		viewGroup.add(cadButton);

		SidebarPanel.styleButton
		(	namesButton, this, "CadNames20.gif", "CadNames20Disabled.gif",
				"CadOneupTT", null, new ActionListener() 
				{ public final void actionPerformed(ActionEvent e)
				{
					toggleNames();
				} }, null, null );
		SidebarPanel.styleButton 
		(	bridgesButton, this, "CadBridges20.gif", null,
				null, null, null, null, 
				new MouseHandler() {
				@Override
				public final void onPrimary(MouseEvent e)
				{
					toggleBridges();
				}
				@Override
				public final void onPopup(MouseEvent e)
				{
					showBridgesPopup();
				} }
		);

		bridgesMenuListener = new ActionListener() {
			public final void actionPerformed(ActionEvent e)
			{
				JMenuItem item = (JMenuItem) e.getSource();
				String beanLabel = item.getActionCommand();
				Integer ii, i0;
				// item 0 turns bridges off, the others select mode index - 1
				ii = i0 = new Integer(beanLabel);
				try {
					// For example, item 2 gives `setBridges(true, 1)`, while item 0 gives
					// `setBridges(false, -1)`.
					setBridges(i0.intValue() != 0, ii.intValue() - 1);
				} catch (Throwable t) { t.printStackTrace(); }
			} };

		// Initialize Layers table:
		layersModel = new SelectionTableModel(this, layerRows, Messages.getString("CadAllLayers"));
		layersModel.addTableModelListener
		(	new javax.swing.event.TableModelListener() { public final void tableChanged
			(javax.swing.event.TableModelEvent e)
			{
				try {
					// Each model change rebuilds the mask from the rows' visible flags and pushes
					// it. `setLayerMask` returns at once when the mask matches the stored one.
					setLayerMask( layerMask() );
				} catch (Throwable t) { t.printStackTrace(); }
			} }
		);
		layersTable = new JTable()
		{
			boolean updating = false; // recursion blocking

			@Override
			public final void valueChanged
			(ListSelectionEvent e)
			{
				try {
					super.valueChanged( e );

					if (null == CadViewPanel.this
							|| null == CadViewPanel.this.session
							|| e.getValueIsAdjusting())
							return;

					// block recursion:
					if (updating)
						return;
					updating = true;

					updating = false;
				} catch (Throwable t) { t.printStackTrace(); } // valueChanged()
			}
		};
		layersTable.setModel( layersModel );
		layersTable.setTableHeader(null);
		layersTable.setRowHeight( ROW_HEIGHT );
		layersTable.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		layersTable.setRowSelectionAllowed( false );


		JCheckBox visibleCheckbox = new JCheckBox(); // shared by both tables' checkbox columns
		// Records whether Ctrl, not Shift, was held when a visibility checkbox was pressed,
		// storing the result in `shiftDown`.
		visibleCheckbox.addMouseListener
		( new MouseAdapter()
		{
			@Override
			public final void mousePressed( MouseEvent e )
			{ shiftDown = (e.getModifiers() & MouseEvent.CTRL_MASK) != 0; }
		});

		// Column 0 holds the visibility checkbox and is pinned to 20 pixels.
		TableColumn visibleColumn = layersTable.getColumnModel().getColumn(0);
		visibleColumn.setMinWidth(20);
		visibleColumn.setMaxWidth(20);

		visibleColumn.setCellEditor(new DefaultCellEditor( visibleCheckbox ));

		TableColumn filterColumn = layersTable.getColumnModel().getColumn(1);
		// Editor and renderer are separate instances because each one keeps its own label and row.
		filterColumn.setCellEditor(new IconCellEditor());
		filterColumn.setCellRenderer( new IconCellEditor() );

		// Make the divider strip a resize handle
		layersResizer = new JLabel(Icons.load("resizeCorner.png", this));
		layersResizer.addMouseListener( new MouseAdapter()
		{
			// drag to resize pane that includes the following strip
			@Override
			public final void mousePressed( MouseEvent e )
			{
				// The press point is in the handle's own coordinates. Drags are measured from it
				// relative to the scroll pane's current height.
				dragStart = e.getPoint();

				// handle, double-click: reduce to nominal
				if (e.getClickCount() > 1)
					resizeLayers(0, true);
			}
			@Override
			public final void mouseReleased( MouseEvent e )
			{
				// drag end: snap handle to multiple of item height
				Dimension scrollSize = layersScroll.getSize();
				// On release the current height is snapped and stored. For example, 110 becomes 3
				// + ((110 - 3 + 9) / 18) * 18 = 111.
				resizeLayers( scrollSize.height, true );
			}
		});
		layersResizer.addMouseMotionListener( new MouseMotionAdapter()
		{
			@Override
			public final void mouseDragged( MouseEvent e )
			{
				// scrolling: resize handle with mouse
				Point drag = e.getPoint();
				// The pane never shrinks below one row plus the 3-pixel margin, which is 21.
				// Heights are not snapped during the drag itself.
				int newHeight = Math.max( 3 + ROW_HEIGHT, drag.y - dragStart.y + layersScroll.getSize().height );

				resizeLayers( newHeight, false );
			}
		});



		// Initialize Classes table:
		classesModel = new SelectionTableModel( this, classRows, Messages.getString("CadAllClasses") );
		classesModel.addTableModelListener
			( new javax.swing.event.TableModelListener()
				{	public final void tableChanged( javax.swing.event.TableModelEvent e )
					{
						try {
							setClassMask( classMask() );
						} catch (Throwable t) { t.printStackTrace(); }
					}
				}
			);

		classesTable = new JTable()
		{
			boolean updating = false; // recursion blocking

			@Override
			public final void valueChanged
			(ListSelectionEvent e)
			{
				try {
					super.valueChanged( e );

					if (null == CadViewPanel.this
							|| null == CadViewPanel.this.session
							|| e.getValueIsAdjusting())
							return;

					// block recursion:
					if (this.updating)
						return;
					this.updating = true;

					this.updating = false;

				} catch (Throwable t) { t.printStackTrace(); } // valueChanged()
			} // valueChanged()

		}; // classesTable
		this.classesTable.setModel( this.classesModel );
		this.classesTable.setTableHeader( null );
		this.classesTable.setRowHeight( ROW_HEIGHT );
		classesTable.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		this.classesTable.setRowSelectionAllowed( false );

		visibleColumn = classesTable.getColumnModel().getColumn(0);
		visibleColumn.setMinWidth(20);
		visibleColumn.setMaxWidth(20);

		visibleColumn.setCellEditor
			( new DefaultCellEditor( visibleCheckbox ) );

		filterColumn = classesTable.getColumnModel().getColumn(1);
		filterColumn.setCellEditor( new IconCellEditor() );

		// Make the divider strip a resize handle
		classesResizer = new JLabel(Icons.load("resizeCorner.png", this));
		classesResizer.addMouseListener( new MouseAdapter()
		{
			// drag to resize pane that includes the following strip
			@Override
			public final void mousePressed( MouseEvent e )
			{
				dragStart = e.getPoint();

				// handle, double-click: reduce to nominal
				if (e.getClickCount() > 1)
					resizeClasses(0, true);
			}
			@Override
			public final void mouseReleased( MouseEvent e )
			{
				// drag end: snap handle to multiple of item height
				Dimension scrollSize = classesScroll.getSize();
				
				resizeClasses( scrollSize.height, true );
			}
		});
		classesResizer.addMouseMotionListener( new MouseMotionAdapter()
		{
			@Override
			public final void mouseDragged( MouseEvent e )
			{
				// scrolling: resize handle with mouse
				Point drag = e.getPoint();
				
				// Same rule as for the layers pane: the floor is 21 pixels and snapping waits
				// until the mouse is released.
				int newHeight = Math.max( 3 + ROW_HEIGHT, drag.y - dragStart.y + classesScroll.getSize().height );

				resizeClasses( newHeight, false );
			}
		});


		// <<<<< Done initializing

		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		this.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		JPanel viewButtonBar = SidebarPanel.createButtonRow();
		viewButtonBar.add(viewButton, null);
		viewButtonBar.add(SidebarPanel.createVerticalGap() );
		viewButtonBar.add(graphicsButton, null);
		viewButtonBar.add(SidebarPanel.createVerticalGap() );
		viewButtonBar.add(cadButton, null);
		viewButtonBar.add(SidebarPanel.createVerticalGap() );
		viewButtonBar.add(namesButton, null);
		viewButtonBar.add(SidebarPanel.createVerticalGap() );
		viewButtonBar.add(bridgesButton, null);
		
		layersScroll = new JScrollPane( layersTable );
		layersScroll.setAlignmentX( JComponent.LEFT_ALIGNMENT );

		classesScroll = new JScrollPane( classesTable );
		classesScroll.setAlignmentX( JComponent.LEFT_ALIGNMENT );

		// Set resize handle cursors
		layersResizer.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
		classesResizer.setCursor( new Cursor(Cursor.S_RESIZE_CURSOR));

		this.add(viewButtonBar );
		this.add( layersScroll );
		this.add(Box.createRigidArea(new Dimension(0,4)));
		this.add(layersResizer);
		this.add( classesScroll );
		this.add(Box.createRigidArea(new Dimension(0,4)));
		this.add( classesResizer );

		// The button states start from the default `settings`. `viewIndex` is clamped to 0 for
		// modes 0 and 1, so the tooltip lookup into `viewNames` stays in range.
		graphicsButton.setSelected(settings.viewMode == 0);
		cadButton.setSelected(settings.viewMode == 1);
		viewButton.setSelected(settings.viewMode >= 2);
		viewIndex = Math.max(0, settings.viewMode - 2);
		viewButton.setToolTipText(Messages.format("CadViewBothTT", new Object[]{viewNames[viewIndex]}));
		namesButton.setSelected(settings.sonEnabled);
		bridgesButton.setSelected(settings.scaleBarShown);
		bridgesButton.setToolTipText( Messages.getString(settings.scaleBarShown ? "CadBridgesTT2" : "CadBridgesTT") + SidebarPanel.rightClickTip );
		
		// follow version changes pushed via the view source
		viewSource.addListener
		(	new MetaAdapter() {
			@Override
			public final void onAnnotationChanged(final BitmapSettings event)
				throws Exception
			{
				// Forwards each annotation event's version. `onVersionChanged` drops versions that
				// repeat.
				onVersionChanged(event.version);
			} }
			);

		if (null != session) {
			// Session callbacks map onto panel actions. Enable changes trigger a refresh, with
			// tables skipped while busy. Pushed scan settings are applied through the setters.
			// Index changes rebuild the tables.
			session.addListener( new XmlAdapter()
			{
				@Override
				public final void setEnabled(final boolean printBusy) throws Exception
				{
					refresh(printBusy);
				}
	
				@Override
				public final void setScanSettings(final ViewSettings2 scanSettings) throws Exception 
				{
					applySettings(scanSettings);
				}
	
				@Override
				public final void setIndex(int index) throws Exception 
				{
					refreshTables();
				}
			});

			try
			{
				refresh(false);
			}
			catch (Exception e) { e.printStackTrace(); }
		}
	}






	/**
	 * Reapplies the session's overlay options and enables the graphics and combined buttons only
	 * in image mode. It restores both pane heights from session settings 112 and 113, defaulting
	 * to 83, without snapping. When `printBusy` is true the tables are left as they are.
	 */
	private void refresh(boolean printBusy)
	throws Exception
	{
		applySettings(this.session.overlayOptions);
		graphicsButton.setEnabled(session.isImageModeOn());
		viewButton.setEnabled(session.isImageModeOn());
		resizeLayers(session.settings.getInt(112, 83), false);
		resizeClasses(session.settings.getInt(113, 83), false);

		if (!printBusy) {
			refreshTables();

			// drop any edit in progress in the name columns
			TableColumn filterColumn = layersTable.getColumnModel().getColumn(1);
			// The row lists may have just been replaced, so any edit still open in a name column
			// is cancelled rather than left pointing at an old row.
			filterColumn.getCellEditor().cancelCellEditing();
			layersTable.repaint();
			filterColumn = classesTable.getColumnModel().getColumn(1);
			filterColumn.getCellEditor().cancelCellEditing();
			classesTable.repaint();
		}
	}

	/**
	 * Starts at -1 so the first version that arrives is treated as new.
	 */
	long lastVersion = -1;

	private void onVersionChanged(long newVersion)
	{
		if (newVersion == lastVersion)
			return;
		// The version is recorded even when no rebuild follows, so a repeat of it stays ignored
		// after the modes change.
		lastVersion = newVersion;

		if (!session.isServerMode())
			return;

		if (session.isImageModeOn())
			refreshTables();
	} // onVersionChanged()






	/**
	 * Each setter compares against `settings` and pushes to the session on its own. One call can
	 * therefore reach `setOverlayOptions` up to five times, and values that are already current
	 * cause no push.
	 */
	private void applySettings(ViewSettings2 viewParams)
	throws Exception
	{
		setView(viewParams.viewMode);
		setNames(viewParams.sonEnabled);
		setBridges(viewParams.scaleBarShown, viewParams.bitmapMode);
		
		setLayerMask(viewParams.lineMode);
		setClassMask(viewParams.colorMode);
	}

	final void onGraphicsClicked(ActionEvent e) {
		setMode(e, 0);
	}
	final void onCadClicked(ActionEvent e)  {
		setMode(e, 1);
	}
	/**
	 * Called with 2 + `viewIndex` from the combined button.
	 */
	final void onModeChanged(EventObject e, int v) {
		setMode(e, v);
	}
	
	
	ActionListener viewMenuListener;
	final void showViewPopup()
	{
		try {
			// The session's look-and-feel switch is undone in `finally`, even if building or
			// showing the popup throws.
			session.setLookAndFeel();
			JPopupMenu pop = new JPopupMenu();
			
			for (int ii = 0; ii < viewNames.length; ++ii) {
				JMenuItem item = new JRadioButtonMenuItem(viewNames[ii], ii == viewIndex);
				item.setActionCommand( String.valueOf(ii) );
				item.addActionListener( viewMenuListener );
				pop.add(item);
			}
			// Opens to the right of the button, level with its top edge.
			pop.show(viewButton, viewButton.getWidth(), 0);

		} finally {
			session.restoreLookAndFeel();
		}
	}

	final void toggleNames()
	{
		try {
			setNames(!settings.sonEnabled);
		} catch (Exception e) { e.printStackTrace(); }
	}
	final void toggleBridges()
	{
		try {
			setBridges(!settings.scaleBarShown, settings.bitmapMode);
		} catch (Exception e) { e.printStackTrace(); }
	}

	final void showBridgesPopup()
	{
		try {
			session.setLookAndFeel();
			JPopupMenu pop = new JPopupMenu();

			// Picks the checked item using the same mapping as `bridgeNames`. For example, bridges
			// on with `bitmapMode` 1 checks item 2, and bridges off checks item 0.
			int selection2 = settings.scaleBarShown ? settings.bitmapMode + 1 : 0;
			for (int ii = 0; ii < this.bridgeNames.length; ++ii) {
				JMenuItem item = new JRadioButtonMenuItem(this.bridgeNames[ii], ii == selection2);
				item.setActionCommand( String.valueOf(ii) );
				item.addActionListener( bridgesMenuListener );
				pop.add(item);
			}
			pop.show(bridgesButton, bridgesButton.getWidth(), 0);

		} finally {
			session.restoreLookAndFeel();
		}
	}
	ActionListener bridgesMenuListener;

	// CadViewPanel
	public final void setView(int mode) throws Exception
	{
		// An unchanged mode returns before any button update or session push.
		if (mode == settings.viewMode)
			return;
		
		settings.viewMode = mode;
		
		graphicsButton.setSelected(mode == 0);
		cadButton.setSelected(mode == 1);
		viewButton.setSelected(mode >= 2);
		
		if (mode >= 2) {
			// `viewIndex` changes only for combined modes, so switching to graphics or CAD keeps
			// the last lighten level for the next primary click.
			this.viewIndex = mode - 2;
			viewButton.setToolTipText(Messages.format("CadViewBothTT", new Object[]{viewNames[viewIndex]}));
		}

		if (null != session)
			session.setOverlayOptions(settings);
	}

	private void setNames(boolean enabled) throws Exception {
		if (enabled == settings.sonEnabled)
			return;
		settings.sonEnabled = enabled;
		
		namesButton.setSelected(enabled);
		
		if (null != session)
			session.setOverlayOptions(settings);
	}

	// CadViewPanel
	public final void setBridges(boolean enabled, int mode) throws Exception
	{
		// Both the flag and the mode must match for the call to be skipped, so changing only the
		// mode still pushes.
		if (enabled == settings.scaleBarShown && mode == settings.bitmapMode)
			return;
		settings.scaleBarShown = enabled;
		settings.bitmapMode = mode;
		
		bridgesButton.setSelected(enabled);

		final String[] bridgeTips = new String[]{ "CadBridgesTT", "CadBridgesTT2", "CadBridgesTT3", "CadBridgesTT4" };
		// Tooltip index follows the popup mapping. For example, enabled with mode 2 selects
		// "CadBridgesTT4", and disabled selects "CadBridgesTT".
		bridgesButton.setToolTipText( Messages.getString(bridgeTips[enabled ? mode + 1 : 0]) + SidebarPanel.rightClickTip );
		
		if (null != session)
			session.setOverlayOptions(settings);
	}

	// copy of the document's classes, sorted by order; equal entries keep their original order
	private static Vector sortedClasses(SvgDocument document)
	{
		Vector sorted = null;
		if (document != null && document.classes != null) {
			sorted = new Vector(document.classes.size());
			Enumeration all = document.classes.elements();
			while (all.hasMoreElements()) {
				ShapeClass kls = (ShapeClass) all.nextElement();
				int index = 0;
				Enumeration placed = sorted.elements();
				while (placed.hasMoreElements() && ((ShapeClass) placed.nextElement()).order <= kls.order)
					index++;
				sorted.add(index, kls);
			}
		}
		return sorted;
	}

	/**
	 * Layers appear only in CAD mode with a document loaded. In an active diff mode with a diff
	 * document, the diff document's layers and classes are appended after the main document's, so
	 * their mask bits follow the main rows.
	 */
	public final void refreshTables()
	{
		if (this.session.isCadMode() && this.session.getDocument() != null) {
			if (DiffModes.isActive(this.session.getDiffMode()) && this.session.getDiffDocument() != null) {
				// diff mode: show the layers of both documents
				layerRows = new Vector();
				layerRows.addAll(this.session.getDocument().layers);
				layerRows.addAll(this.session.getDiffDocument().layers);
			}
			else
				layerRows = this.session.getDocument().layers;
		}
		else
			layerRows = null;

		layersModel.setRows(layerRows);
		layersTable.revalidate();
		layersTable.repaint();
		// The layers pane hides only when there are no rows at all (null). The classes pane below
		// also hides when its list is empty.
		layersScroll.setVisible(layerRows != null);
		layersResizer.setVisible(layerRows != null);

		if (this.session.isCadMode()) {
			classRows = sortedClasses(this.session.getDocument());
			Vector diffClasses;
			if (DiffModes.isActive(this.session.getDiffMode()) && this.session.getDiffDocument() != null
					&& (diffClasses = sortedClasses(this.session.getDiffDocument())) != null) {
				// With no main-document classes, for example when no document is loaded, a fresh
				// Vector is created so the diff classes can still be listed.
				if (classRows == null)
					classRows = new Vector();
				classRows.addAll(diffClasses);
			}
		}
		else
			classRows = null;

		classesModel.setRows(classRows);
		classesTable.revalidate();
		classesTable.repaint();
		classesScroll.setVisible(classRows != null && classRows.size() > 0);
		classesResizer.setVisible(classRows != null && classRows.size() > 0);

		if (this.session.isCadMode()) {
			// The document type codes decide which buttons apply. Type 1 disables names, and type
			// 3 hides both names and bridges.
			namesButton.setEnabled(this.session.getDocument() != null && this.session.getDocument().getType() != 1);
			namesButton.setVisible(this.session.getDocument() != null && this.session.getDocument().getType() != 3);
			bridgesButton.setVisible(this.session.getDocument() != null && this.session.getDocument().getType() != 3);
		}
	} // end of refreshTables()

	private void setMode(EventObject e, int mode)
	{
		// Forces the clicked toggle to stay selected before the mode change. A null event skips
		// this and only sets the view.
		if (null != e)
			((JToggleButton)e.getSource()).setSelected(true); // keep the clicked button selected

		try {
			setView(mode);
		} catch (Exception ioe) { ioe.printStackTrace(); }
	}

	// resize to specified height using current item count to compute extra margins.
	private void resizeLayers(int height, boolean logNominal)
	{
		if (height == 0) { // means revert to item height
			int rowsPlus = ((null == this.layerRows) ? 1 : this.layerRows.size() + 1);

			// one extra row plus a small margin
			height = 3 + rowsPlus * ROW_HEIGHT;
		}
		else if (logNominal)
			// snap to a multiple of the row height
			height = 3 + ((height - 3 + (ROW_HEIGHT / 2)) / ROW_HEIGHT) * ROW_HEIGHT;

		// Minimum and maximum share the height, so `BoxLayout` keeps the pane at exactly that
		// height. Width can stretch from 155 up to 32767.
		this.layersScroll.setMaximumSize( new Dimension( 32767, height ) );
		this.layersScroll.setMinimumSize( new Dimension( 155, height ) );

		session.settings.putInt(112, height);

		this.revalidate();
	}

	// resize to specified height using current item count to compute extra margins.
	private void resizeClasses(int height, boolean logNominal)
	{
		if (height == 0) { // means revert to item height
			int rowsPlus = ((null == this.classRows) ? 1 : this.classRows.size() + 1);

			// one extra row plus a small margin
			height = 3 + rowsPlus * ROW_HEIGHT;
		}
		else if (logNominal)
			// snap to a multiple of the row height
			height = 3 + ((height - 3 + (ROW_HEIGHT / 2)) / ROW_HEIGHT) * ROW_HEIGHT;

		this.classesScroll.setMaximumSize( new Dimension( 32767, height ) );
		this.classesScroll.setMinimumSize( new Dimension( 155, height ) );

		session.settings.putInt(113, height);

		this.revalidate();
	}

	/**
	 * Reports the minimum size as preferred, so the scroll pane heights fixed by the resize
	 * methods decide the panel's height.
	 */
	@Override
	public final Dimension getPreferredSize() {
		// prefer the minimum size
		Dimension dim = super.getMinimumSize();

		return dim;
	}

	/**
	 * Sets a bit for each hidden row, then inverts, so bits past the last row read as visible. For
	 * example, with 3 rows and row 1 hidden, the result is ~0b010 = -3, and null rows give -1.
	 * Java masks shift counts to five bits, so row 32 would share bit 0.
	 */
	private int layerMask()
	{
		int value = 0;
		if (null != layerRows) {
			Feature layer;
			// set a bit for each hidden row, then invert
			for (int ii = 0; ii < this.layerRows.size(); ++ii)
				if (!(layer = (Feature) this.layerRows.get(ii)).visible)
					value |=  1 << ii;
		}

		return ~value;
	}

	private int classMask()
	{
		int value = 0;
		if (null != classRows) {
			ShapeClass kls;
			// set a bit for each hidden row, then invert
			for (int ii = 0; ii < this.classRows.size(); ++ii)
				if (!(kls = (ShapeClass) this.classRows.get(ii)).visible)
					value |=  1 << ii;
		}

		return ~value;
	}

	/**
	 * Stores the mask and, when the rows disagree with it, writes each row's visibility from its
	 * bit. If the model then notifies its listeners, the listener set up in the constructor calls
	 * this again with the recomputed mask. That call returns at once only if the recomputed mask
	 * equals `value`.
	 */
	public final void setLayerMask(final int value)
		throws Exception
	{
		if (settings.lineMode == value)
			return;
		settings.lineMode = value;

		if (layerMask() != value && null != this.layerRows) {
			// set each row's visibility from its bit in the mask
			for (int ii = 0; ii < this.layerRows.size(); ++ii) {
				Feature layer = (Feature) this.layerRows.get(ii);
				layer.visible = (0 != (value & (1 << ii)));
			}

			this.layersModel.setRows(this.layerRows);
			this.layersModel.fireTableDataChanged();
		}

		if (null != session) {
			session.setOverlayOptions(settings);
		}
	}

	/**
	 * Mirrors `setLayerMask` for class rows, using `settings.colorMode` as the stored mask.
	 */
	public final void setClassMask(final int value)
		throws Exception
	{
		if (settings.colorMode == value)
			return;
		settings.colorMode = value;

		if (classMask() != value && null != this.classRows) {
			// set each row's visibility from its bit in the mask
			for (int ii = 0; ii < this.classRows.size(); ++ii) {
				ShapeClass kls = (ShapeClass) this.classRows.get(ii);
				// For example, a value of -3 hides row 1 and shows every other row.
				kls.visible = (0 != (value & (1 << ii)));
			}

			this.classesModel.setRows(this.classRows);
			this.classesModel.fireTableDataChanged();
		}

		if (null != session) {
			session.setOverlayOptions(settings);
		}
	}

	/**
	 * True when the last press on a visibility checkbox had Ctrl held.
	 */
	boolean shiftDown = false;
}
