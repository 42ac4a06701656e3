/*
 * Builds the viewer's side panel as a vertical stack of collapsible sections inside a scroll pane;
 * each section is a header row with a toggle and a title, followed by its body. The constructor
 * creates the child panels and the navigator canvas, then buildLayout adds the sections through
 * createSection, which stores each toggle in sectionButtons under its panel ID. updateVisibility
 * later reads those toggles, the viewer's state and the settings to show or hide each header and
 * body, so buildLayout must have run first. Static helpers build popup menus, spacers, separators
 * and styled buttons for other panels.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 *
 * This class creates and manages all ui components for the BitMapView
 *
 */
public final class ComponentFactory extends JPanel {

	public BitmapViewPanel channels;
	private ToolPanel tools;
	private ToolbarPanel view;
	private CadViewOptionsPanel cad;
	private ClientHost layers;

	public AnnotationToolbar annotations;
	public ApprovalPanel application;

	public InfoPanel info;

	public EditorCanvas navigator;
	private JPanel toolsHeader = null;
	private JPanel navigatorBody;
	private JPanel channelsHeader;
	private JPanel cadHeader;
	private JPanel layersHeader;
	private JPanel applicationHeader = null;
	private JPanel annotationsHeader = null;
	/**
	 * Set by each constructor call; styleButton appends it to the tooltips of buttons that get a
	 * click handler.
	 */
	public static String rightClickTip;
	private JLabel resizeCorner;
	Point dragStart = new Point(0, 0);
	// the viewer this panel controls
	AnnotationSource viewer;
	// user preference settings
	PreferenceStore settings;

	// layout fields
	private BoxLayout layout;
	private JPanel contentPanel;
	
	/**
	 * Maps each panel ID, boxed as an Integer, to the section toggle made by createSection; the
	 * toggle is read back as a JToggleButton.
	 */
	private Hashtable sectionButtons = new Hashtable(5);
	
	/**
	 * Static, so the latest constructor call overwrites it for all instances.
	 */
	private static Dimension navigatorSize;
	private Color background = new Color(FontCatalog.getColor().getRGB());
	private int savedWidth;
	private int savedHeight;

	/**
	 * Fill color shared by the horizontal and vertical separators.
	 */
	public static final Color separatorColor = new Color(167, 164, 172);
	
	/**
	 *  Constructor, builds the side panel with its collapsible sections
	 *  
	 */
	public ComponentFactory(AnnotationSource viewer, EditorCanvas canvas, PreferenceStore settings) throws MessageException, IOException, InterruptedException, URISyntaxException{
		this.viewer = viewer;
		this.settings = settings;
		// Width and height come from settings 109 and 110, with 128 as the default;
		// resizeNavigator writes the same keys.
		navigatorSize = new Dimension(settings.getOrPutInt(109, 128), settings.getOrPutInt(110, 128));
		// Mac builds use a different message key for the right-click hint.
		rightClickTip = " - " + Messages.getMessage(MainApplet.isMac() ?"RightClickOptionMacTT" : "RightClickOptionTT" ) ; 
		this.contentPanel = new JPanel();
		this.layout = new BoxLayout(this.contentPanel, BoxLayout.Y_AXIS );
		this.contentPanel.setLayout(this.layout);
		// create components
		this.channels		= new BitmapViewPanel(viewer, canvas);
		// The viewer may be null; in that case it gets no link to the channels panel, and
		// buildLayout skips its listener and the first visibility pass.
		if (viewer!=null) viewer.channelsPanel = this.channels;
		this.tools 			= new ToolPanel(canvas, viewer, settings, false);
		this.view 			= new ToolbarPanel(canvas, viewer, settings, false);
		this.cad 			= new CadViewOptionsPanel(viewer, canvas);
		this.layers 		= new ClientHost(viewer, canvas);
		this.annotations 	= new AnnotationToolbar(viewer, canvas, false);
		this.application 	= new ApprovalPanel(viewer, false, false, null);
		this.info 			= new InfoPanel(viewer, canvas);
		this.navigator = new EditorCanvas(false, navigatorSize, settings, viewer, null, null, null );
		this.resizeCorner = new JLabel(UiUtils.loadIcon("resizeCorner.png", this));
		// The minimum is the stored size and the maximum height matches it, so BoxLayout may widen
		// the navigator up to 1000 px but never change its height.
		this.navigator.setMinimumSize(new Dimension(navigatorSize.width, navigatorSize.height));
		this.navigator.setMaximumSize(new Dimension(1000, navigatorSize.height));
		this.navigator.setAlignmentX(LEFT_ALIGNMENT);
		// Each canvas registers the other's annotationListener, so annotation events reach both
		// the main canvas and the navigator.
		this.navigator.addHandler(canvas.annotationListener);
		canvas.addHandler(this.navigator.annotationListener);
		this.navigatorBody = new JPanel();			
		this.navigatorBody.setLayout(new BoxLayout(this.navigatorBody, BoxLayout.Y_AXIS ));
		this.navigator.setMode(3);
		
		// post-initialization wiring
		// build the sections
		this.buildLayout(); 
		// context menu on the panel background
		if (settings.smoothScroll && settings.contextMenuEnabled) this.contentPanel.addMouseListener(new ControlPanelPopupTriggerListener(this));
	}

	/**
	 *  Lays out the collapsible sections and registers the listeners that refresh their visibility.
	 */
	private void buildLayout() {		
		// layout components in a nested container to scroll if needed
		this.setLayout(new BorderLayout( ));
		// toolbar
		this.toolsHeader = createSection(Messages.getMessage("ToolsTitle"),100, new JComponent[]{ this.tools });		
		// Each section is added as its header and then its body, so the vertical order of
		// contentPanel follows the order of these blocks.
		this.contentPanel.add(this.toolsHeader);
		this.tools.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.tools  );
		// navigator
		this.contentPanel.add(createSection(Messages.getMessage("NavigatorTitle"),102, new JComponent[]{ this.navigatorBody }));				
		this.navigatorBody.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.navigatorBody);
		
		// Fetched by the ID 102 that createSection just stored; the change listener runs whenever
		// the navigator toggle changes.
		JToggleButton button = ((JToggleButton)sectionButtons.get(new Integer(102)) );
		button.addChangeListener(		new SliderChangeListener(this)		);
		// The resize corner under the navigator gets a press listener, a drag listener and a
		// south-resize cursor.
		this.resizeCorner.addMouseListener(		new DragStartListener(this)		);
		this.resizeCorner.addMouseMotionListener(		new ResizeDragListener(this)		);
		this.resizeCorner.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR ));
		this.navigatorBody.add(Box.createRigidArea(new Dimension(0,4)));
		this.navigatorBody.add(this.navigator);			 
		this.navigatorBody.add(Box.createRigidArea(new Dimension(0,4)));			 
		this.navigatorBody.add(this.resizeCorner);
		// view
		this.contentPanel.add(createSection(Messages.getMessage("ViewTitle"),117, new JComponent[]{ this.view }));				
		this.view.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.view);
		// channels
		this.channelsHeader = createSection(Messages.getMessage("ChannelsTitle"),101, new JComponent[]{ this.channels });
		this.contentPanel.add(this.channelsHeader);
		this.channels.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.channels);
		// CAD
		this.cadHeader = createSection(Messages.getMessage("CadTitle"),111, new JComponent[]{ this.cad });
		this.contentPanel.add(this.cadHeader);
		this.cad.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.cad);
		// Host
		this.layersHeader = createSection(Messages.getMessage("LayersTitle"), 134, new JComponent[]{this.layers });
		this.contentPanel.add(this.layersHeader);
		this.layers.setBorder(new EmptyBorder(5,5,0,4)); 
		this.contentPanel.add(this.layers);
		// annotations		
		if(this.settings.syncEnabled ){
			this.annotationsHeader = createSection(Messages.getMessage("AnnPanelTitle"), 107, new JComponent[]{this.annotations });
			this.contentPanel.add(this.annotationsHeader);
			this.annotations.setBorder(new EmptyBorder(0,5,0,4));
			this.contentPanel.add(this.annotations);
		}		
		// log
		if(this.settings.logEnabled){
			this.applicationHeader = createSection(Messages.getMessage("AppTitle"),108, new JComponent[]{ this.application });
			this.contentPanel.add(this.applicationHeader);
			this.application.setBorder(new EmptyBorder(0,5,0,4));
			this.contentPanel.add(this.application);
		}
		
		// info
		this.contentPanel.add(createSection(Messages.getMessage("InfoTitle"),118, new JComponent[]{ this.info }));				
		this.info.setBorder(new EmptyBorder(0,5,0,4));
		this.contentPanel.add(this.info);

		JScrollPane scrollPane = new JScrollPane(this.contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		Border paneBorder = scrollPane.getBorder();
		// The negative bottom and right insets make the combined border one pixel thinner on those
		// sides than the pane's own border.
		EmptyBorder fillBorder = new EmptyBorder(0,0,-1,-1);
		scrollPane.setBorder(new CompoundBorder(  fillBorder, paneBorder));
		this.add(scrollPane, BorderLayout.CENTER);
				
		// One reloader serves settings 48 and 49, which updateVisibility reads as the hidden mask
		// and the hide flag, and 107, the annotations section ID.
		RefreshCallback3 reloader = new RefreshCallback3(this);							
		this.settings.addListener(48, reloader);
		this.settings.addListener(49, reloader);
		this.settings.addListener(107, reloader);
		// Without a viewer there is no listener and no first visibility pass, because
		// updateVisibility calls the viewer directly.
		if (this.viewer != null) {
			this.viewer.addListener(new RefreshListener(this));  // initialize visibility
			this.updateVisibility();  // load initial state
		}			

		// calling validate manually triggers an update of the layout metrics
		this.validate();
		

	}
	/**
	 * A header follows whether its section applies to the viewer's current state; a body also
	 * needs the section's expanded setting, stored under the same ID used in createSection. The
	 * navigator reads its toggle directly instead.
	 */
	final void updateVisibility(){
		// load user preferences
		int hiddenMask = this.settings.getOrPutInt(  48, 123	);
		boolean HideElementsInChild 			= this.settings.getBoolSetting( 49, 	this.settings.smoothScroll	);
		// update sections visibility
		// navigator
		JToggleButton button = ((JToggleButton)sectionButtons.get(new Integer(102)) );
		// Shown only when its toggle is selected and the viewer has an approval page, a loaded
		// image or a read-only page.
		this.navigatorBody.setVisible(  button.isSelected()	&& (   this.viewer.hasApprovalPage()   || this.viewer.isImageLoaded() || this.viewer.isReadOnlyPage()   )  );
		// CAD
		this.cad.setVisible(  this.settings.saveEnabled && this.viewer.isImageLoaded()   && this.settings.getBoolSetting(111, true )   );
		this.cadHeader.setVisible( this.settings.saveEnabled && this.viewer.isImageLoaded()   );
		// layers
		boolean layersEnable = (this.viewer.hasChannels() && ComponentUtils.isValidToolMode( this.viewer.getToolMode())	);
		this.layers.setVisible(layersEnable  && this.settings.getBoolSetting(134, true));
		this.layersHeader.setVisible(layersEnable );
		// channels
		this.channels.setVisible(this.viewer.hasApprovalPage()  && this.settings.getBoolSetting(101, true ));
		this.channelsHeader.setVisible(this.viewer.hasApprovalPage() );
		// tools 
		boolean forceToolsPanelShowing = (!HideElementsInChild || ( (~hiddenMask) & 3) != 0 );
		this.toolsHeader.setVisible(forceToolsPanelShowing );
		this.tools.setVisible(forceToolsPanelShowing);
		// With hiding on, the tool panel gets the inverted mask, so each set bit becomes a cleared
		// one; otherwise 255 leaves all eight low bits on.
		this.tools.setVisibilityMask(HideElementsInChild? ~hiddenMask  : 255  );
		// logging		
		if(this.settings.logEnabled){
			boolean appsIsVisible = !HideElementsInChild  || (hiddenMask&16) ==0;
			// Both need an active session whose page is navigable; the body also needs setting 108
			// to be true.
			this.applicationHeader.setVisible(this.viewer.isSessionActive() && this.viewer.session.isPageNavigable() && appsIsVisible);
			this.application.setVisible( this.viewer.isSessionActive() && this.viewer.session.isPageNavigable()&& this.settings.getBoolSetting(108, true) && appsIsVisible);
		}
		// sync sub-panel 
		if(this.settings.syncEnabled  ){
			boolean chatIsVisible = !HideElementsInChild  || (hiddenMask&8) ==0;
			// Annotations need an approval page or a loaded image, and the body also needs setting
			// 107.
			this.annotationsHeader.setVisible(	(this.viewer.hasApprovalPage() || this.viewer.isImageLoaded()) && chatIsVisible);			
			this.annotations.setVisible(	(this.viewer.hasApprovalPage() || this.viewer.isImageLoaded()) && this.settings.getBoolSetting(107, true) && chatIsVisible );			
		}
	}
	/**
	 * resizes the navigator to a square: the requested size less the indent, at least 155 px,
	 * at most the current height, and never below 10 px
	 * @param navigatorDimension
	 * @throws InterruptedException 
	 * @throws IOException 
	 * @throws MessageException 
	 * @throws URISyntaxException 
	 */
	public final void resizeNavigator(int navigatorDimension) throws MessageException, IOException, InterruptedException, URISyntaxException{
		Dimension currentSize = this.navigator.getSize() ;
		// Takes off 12 px for the indent, then clamps. For example, 200 gives 188, which the 155
		// floor keeps; a current height of 150 then cuts it to 150. The height cap can undo the
		// 155 floor, and 10 is the final floor.
		int x =  navigatorDimension - 3 - 5 -4 ;
		x = Math.max(x, 155);
		x = Math.min(x, currentSize.height);
		x = Math.max(x, 10);
		Dimension xx = new Dimension(x, x);		
		navigator.setViewSize(  xx);
		// force refresh
		navigator.setVisible(false);
		navigator.setVisible(true);
		// save to settings
		this.settings.setIntSetting(109 , x);
		this.settings.setIntSetting(110 , x);
	}
	/**
	 * Creates toggling collapsed/expanded section with stylized label
	 * @param title
	 * @param panelID
	 * @param contents
	 * @return
	 */
	private JPanel createSection(String title, int panelID, JComponent[] contents ){
		JPanel headerWidget = new JPanel();
		headerWidget.setLayout(new BoxLayout(headerWidget, BoxLayout.X_AXIS));
		headerWidget.setBackground(background);
		// The toggle starts expanded unless the setting for panelID says otherwise, since the
		// default passed in is true.
		SectionPanel section = new SectionPanel(this.settings.getBoolSetting(panelID, true), null, contents);		
		sectionButtons.put(new Integer(panelID), section);
		// The toggle reports changes along with its panel ID, and a listener on that ID's setting
		// is handed the toggle, which ties the two together.
		section.addChangeListener( new CheckBoxChangeListener(this, panelID  )  );
		this.settings.addListener(panelID, new CheckBoxBinding(this, section));
		headerWidget.add(section);
		JLabel sideLabel = new JLabel(title);
		sideLabel.setForeground(Color.white);
		// The height is capped at 15 while the width may stretch across the header.
		sideLabel.setMaximumSize(new Dimension(2000,15));
		sideLabel.setFont(FontCatalog.getFont());
		headerWidget.add(sideLabel);
		headerWidget.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		return headerWidget;
	}
	// pop-up management
	void showContextMenu(MouseEvent e){	
			
		// prepare menu contents
		String toggle_tree_lbl = Messages.getMessage((this.settings.getBoolSetting(60, this.viewer.isViewHidden()))?"ViewXHide" : "ViewXShow");
		String toggle_grey1_lbl = Messages.getMessage((this.settings.getBoolSetting(63, false) )?"ViewXDisable1Bit" : "ViewXEnable1Bit");
		String sidePanel_caption = Messages.getMessage((this.settings.getBoolSetting(49, this.settings.smoothScroll) )?"ToolsPanelHide" : "ToolsPanelShow");
		Object[] menuItemNames	= new String[]{toggle_tree_lbl, toggle_grey1_lbl, sidePanel_caption 	};
		Icon[] menuItemIcons	= new Icon[]{null, null, null };
		// These IDs become the action commands ToggleMenuListener receives, and they match the
		// setting keys read above.
		int[] menuItemIDs 		  	= new int[]{ 60, 63, 49 };
		// Disabled items are left out rather than greyed, because populateMenu skips them; with
		// showToolbar off, only the side-panel item can appear.
		boolean cancontrolFactoryVis 	= this.settings.showToolbar;
		boolean canToggleTreeActivation	= cancontrolFactoryVis && this.settings.getBoolSetting(60, this.viewer.isViewHidden());
		boolean canToggleSidePanel = this.settings.smoothScroll;
		boolean[] menuItemEnabled  = new boolean[]{ cancontrolFactoryVis, canToggleTreeActivation, canToggleSidePanel};
		Boolean[] checks 		= new Boolean[]{null,  null, null };
		Boolean[] radios 		= null;
		ToggleMenuListener clicker = new  ToggleMenuListener(this);
		// The look and feel is swapped only while the menu is built and shown, and the finally
		// block restores it even when that throws.
		try {
			this.viewer.swapLookAndFeel();					
			showMenuForEvent(e, menuItemNames, menuItemIcons, menuItemIDs, menuItemEnabled, checks, radios, clicker);
		} finally {
			this.viewer.restoreLookAndFeel();
		}
	}
	// Dynamic menu creation
	public static void populateMenu(JPopupMenu popup, Object[] editItems, Icon[] icons, int[] IDs, boolean[] enableFlags, Boolean[] checkFlags, Boolean[] radioFlags, 	ActionListener listener){
		// An invisible empty item goes first, so popup index 0 never holds one of editItems.
		JMenuItem mi = new JMenuItem("" );
		mi.setVisible(false);
		popup.add(mi);
		for (int j = 0; j < editItems.length; j++) {
			 // Every non-null array is indexed by j and must be at least as long as editItems; a
			 // false flag drops the entry entirely, even a separator.
			 if  (enableFlags!=null && !enableFlags[j]   ) continue;   
			if (editItems[j] != null) {
			    // Button
			    JMenuItem item ;
			    // A ready JMenuItem is added as it is, with no action command or listener attached
			    // here.
			    if (editItems[j] instanceof javax.swing.JMenuItem)
			    	item = (JMenuItem )editItems[j];
			    else {
				    // Radio flags take precedence over check flags; with neither, the item is
				    // plain.
				    if (radioFlags!= null &&  radioFlags[j] != null) {
				        item = new JRadioButtonMenuItem(editItems[j].toString(),radioFlags[j].booleanValue());
				    } else if (checkFlags!= null && checkFlags[j] != null) {
				        item = new JCheckBoxMenuItem(editItems[j].toString(),checkFlags[j].booleanValue());
				    }
				    else {
				        item = new JMenuItem(editItems[j].toString());    	        			       
				    }
				    // The action command is the ID when IDs is given, otherwise the index: IDs
				    // {60, 63, 49} give 63 for the second item.
				    item.setActionCommand(IDs!= null?String.valueOf(IDs[j]):String.valueOf(j));
				    item.addActionListener(listener);
			    }
				popup.add(item);
				// When icons is given, every added item, ready-made ones included, gets icons[j],
				// so a null entry clears an icon.
				if (icons!=null) item.setIcon(icons[j]);
			} else {
			    // Add separator
			    popup.addSeparator();			   
			}
		}	
	}
	public static void showMenuAt(	MouseEvent e,
			JPopupMenu popup, Object[] editItems, Icon[] icons, int[] IDs, boolean[] enableFlags, Boolean[] checkFlags, Boolean[] radioFlags, 	ActionListener listener) {
		// Add items to popup
		populateMenu( popup,     editItems, icons, IDs, enableFlags, checkFlags, radioFlags,listener);
		Point mouse = e.getPoint();
		Component source = (Component)e.getSource();
		// Buttons open the menu at their right edge, aligned to the top; other sources open it 2
		// px below and to the right of the pointer.
		if (source instanceof JButton ) {
			popup.show(source, source.getWidth(), 0);
		} else if (source instanceof JToggleButton  ) {
			popup.show(source, source.getWidth(), 0);
		} else {
		    popup.show((Component)e.getSource(), mouse.x + 2, mouse.y + 2);
		}
	}
	public static void showMenuForEvent(MouseEvent e,
			Object[] editItems, Icon[] icons, int[] IDs, boolean[] enableFlags, Boolean[] checkFlags,Boolean[] radioFlags, 	ActionListener listener) {
		// A fresh popup is made on each call, so items never pile up across shows.
		JPopupMenu popup = new JPopupMenu();
		showMenuAt( e, popup,     editItems, icons, IDs, enableFlags, checkFlags, radioFlags, listener);
	}

	// UI helpers
	public static  JPanel createRow(){	
		JPanel row = new JPanel();		
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS  ));
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		row.setOpaque(false);
		return row;
	}
	public static  Insets createZeroInsets(){
		Insets zeroInsets = new Insets(0,0,0,0);
		return zeroInsets;
	}
	public static  int getRowHeight(){
		return 26;
	}
	public static  Component createSpacer(){
		return Box.createRigidArea(new Dimension(10,30));
	}
	public static  Component createHorizontalGap(){
		return Box.createHorizontalStrut(5);
	}
	public static  JPanel createHorizontalSeparator(){	
		JPanel myJPanel = new JPanel();
		myJPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		myJPanel.setPreferredSize(new Dimension(100,1));
		myJPanel.setMinimumSize(new Dimension(100,1));
		myJPanel.setMaximumSize(new Dimension(1000,1));
		myJPanel.setBackground(separatorColor);	
		return myJPanel;

	}
	public static  JPanel createVerticalSeparator(){		
		JPanel	myJPanel = new JPanel();
		myJPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		myJPanel.setPreferredSize(new Dimension(1,10));
		myJPanel.setMinimumSize(new Dimension(1,10));
		myJPanel.setMaximumSize(new Dimension(1,1000));	
		myJPanel.setBackground(separatorColor);	
		return myJPanel;
	}
	/**
	 * Applies the shared button look. With a handler, the icon gets a corner mark, the tooltip
	 * gets the right-click hint, and a ButtonMouseListener routes taps.
	 */
	public static void styleButton(AbstractButton b, Container parent, String iconName, String rolloverIconName, String tipText, String fallbackText, ActionListener actionListener, MouseListener contextListener, MouseHandler2 handler)
	{			
		b.setRolloverEnabled(true);
		b.setFocusable(false);
		b.setMargin(ComponentFactory.createZeroInsets());						
		if (handler != null) {
			// mark buttons that have a click handler with dots in the corner
			Image img = UiUtils.loadIcon(iconName, parent).getImage();
			// Waits until the image has loaded so its width and height are known before it is
			// copied; any failure is ignored.
			try {
				MediaTracker mt = new MediaTracker(b);
				mt.addImage(img, 0);
				mt.waitForID(0);				
			} catch (Exception e) {
				// sad but will be painted anyway
			}
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D tg = thumb.createGraphics();
			tg.drawImage(img, 0,0,null);
			tg.setColor(new Color(15,15,15));    // RGB for dark grey
			// Each drawRect of size 1 outlines a 2 by 2 block, so three small marks fill the
			// bottom-right corner.
			tg.drawRect(w-2, h-2, 1, 1);
			tg.drawRect(w-1, h-3, 1, 1);
			tg.drawRect(w-3, h-1, 1, 1);
			b.setIcon(new ImageIcon(thumb));
		} else {
			b.setIcon(UiUtils.loadIcon(iconName, parent));
		}
		b.setOpaque(false);
		// The second icon name is used as the disabled icon.
		if (rolloverIconName!=null)	b.setDisabledIcon(UiUtils.loadIcon(rolloverIconName, parent));
		// A message key gives a localized tip, plus the right-click hint when there is a handler;
		// without a key, fallbackText is used as it is.
		b.setToolTipText( tipText!=null? Messages.getMessage(tipText) + (handler!=null? ComponentFactory.rightClickTip: "" ) : fallbackText);
		if (actionListener != null) 	b.addActionListener(actionListener);
		if (handler != null) {
			b.addMouseListener( new ButtonMouseListener(  handler )  );
		}
	}
	public static JPanel createTitleSpacer(){

		JPanel spacer = new JPanel();			
		spacer.setPreferredSize(new Dimension(1,40));
		spacer.setMinimumSize(new Dimension(1,40));
		spacer.setMaximumSize(new Dimension(1,40));	
		spacer.setBackground(new Color(100,100,100,100));
		return spacer;
	}
	public static void setTitle(JPanel contents, String  title){
		// Replaces any border on contents with a 10 px bottom gap, then appends a label whose
		// negative insets tighten its vertical space.
		contents.setBorder(  BorderFactory.createEmptyBorder(0, 0, 10, 0) );
		JLabel titleLabel = new JLabel(title);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(  -2,0, -2, 0));
		contents.add(  titleLabel);
	}
	private static int sectionHeight = 40;
	/**
	 * Returns 134, the layers section ID, whatever baseColor is.
	 */
	public static int getLayersId(int baseColor){ 
		return 134;
	} 
}
