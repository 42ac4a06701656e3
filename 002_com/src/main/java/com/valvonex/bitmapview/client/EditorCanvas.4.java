package com.valvonex.bitmapview.client;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.KeyEventHandler;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.ScreenRect;
import com.valvonex.core.UiUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class EditorCanvas extends JComponent
{
	public static boolean enabled = true;
	String label;
	private Frame parentFrame;
	JDesktopPane desktop = null;
	private ChangeListener3 dispatcher = null;	
	private static int modeSelect = 7,modeFlip = 18,modeSkew = 19;
	//Annotation tool modes, indexed by annotation kind
	public static final int[] annotationTypes= {9, 18, 10, 16, 19, 20, 21};
	private static int handleTopLeft = 4;
	public UserSettings settings;
	int mode,originX,originY;
	boolean dragging,busy2,axisVisible,busy3,readOnly;
	BitmapPanel2 imageSource = null;
	boolean autoFit = true;
	ImageRegion selection = null;
	boolean backgroundEnabled;
	private boolean canEdit;
	boolean forceNew = true,
	showRulers = false,clickPending = false;
	private HashMap keyBindings = new HashMap();
	private MouseListener mouseHandler = null;
	private MouseMotionListener motionHandler = null;
	private ComponentListener resizeHandler = null;
	private KeyEventHandler keyDispatcher = null;
	ToolHandle startHandle = new ToolHandle(this),

		endHandle = new ToolHandle(this);
	ViewState2 viewState = new ViewState2 (this);
	Stack history = new Stack();
	private ViewCallback globalListener = new ImageReadyListener(this);
	private AnnotationListener documentListener = new RepaintListener(this);
	ViewListener annotationListener = new PointerEventHandler(this);
	Stroke2 activeSelection = new Stroke2(2),
		focusOverlay = new Stroke2(0);
	private static java.awt.Cursor handCursor = null;
	Thread worker = null;
	boolean blinkOn=false;
	PageViewer document=null;
	Vector listeners = new Vector(1,1);
	Point pressPoint = new Point(), dragOffset = new Point();
	Point2D.Double panOffset = new Point2D.Double();
	Dimension size;
	private String[] backgroundLabels = {
		Messages.getMessage("BackgroundImage"),
		Messages.getMessage("BackgroundWindow"),
		Messages.getMessage("BackgroundBoth"),
		Messages.getMessage("BackgroundReset")};
	private ActionListener actionHandler = new MenuActionListener(this);
	CollaborationThread collabWorker = null;		
	Integer collaborationId = 0,
		heightScale = 0;
	private boolean isBusy()
	{
		return busy3;
	}
	/**
	*Property getter.
	*/
	public final long getViewId()
	{
		if (viewState.view==null)
			return viewState.getView().id;
		return viewState.view.id;
	}	
	/**
	*Property setter.
	*/
	public final void setViewId (long viewId) throws MessageException,IOException,
		InterruptedException,URISyntaxException
	{
		if (viewState.view==null)
			return;
		else if (viewState.view.id==viewId)
			return;
		ViewState2 orig=viewState,v=orig.copy((Vector)null);
		v.view.id=viewId;
		setViewState(v, true, true, false);	
		updateCursor(null);
	}	
	public final void applyTool (int mode) throws MessageException,
		IOException,InterruptedException,URISyntaxException
	{
		document.setBackgroundMode (mode,viewState.view.backgroundImage,
			viewState.backgroundColor);
	}
	/**
	*Property getter.
	*/
	public final Color getBackgroundColor()
	{
		return document.useViewBackground ? 
			viewState.backgroundColor :
			FontCatalog.defaultColor();
	}		
	private void onContextMenu(MouseEvent e)
	{
		Point pos=e.getPoint();
		Object source=e.getSource();
		showPopupMenu ((EditorCanvas)source,pos);
	}
	final void showPopupMenu (Component owner, Point pos)
	{
		if (document.isBlocked())
			return;
		try
		{
			document.swapLookAndFeel();
			JPopupMenu menu=new JPopupMenu();
			JMenuItem item;
			int i;
			for (i=0;i<backgroundLabels.length;i++)
			{
				item=menu.add(backgroundLabels[i]);
				item.setActionCommand(String.valueOf(i));
				item.setIcon(i<3 ?
					LayerItem.createModeIcon (i, 
					viewState.view.backgroundImage,
					viewState.backgroundColor) :
					UiUtils.loadIcon("Undo20.gif", this));
				item.addActionListener(actionHandler);				
			}
			if ((owner instanceof EditorCanvas) &&
				settings.smoothScroll &&
				settings.confirmExit)
			{
				menu.addSeparator();
				item=menu.add(Messages.getMessage(
					settings.getBoolSetting(49, settings.smoothScroll ) ? 
					"ToolsPanelHide" : 
					"ToolsPanelShow"));
				item.setActionCommand("100");
				item.addActionListener(new MenuCommandListener(this));
			}			
			menu.show (owner,pos.x,pos.y);
		}
		finally
		{
			document.restoreLookAndFeel();
		}
	}
	private boolean matchesShiftTool (MouseEvent e,int mode)
	{
		if (e.isShiftDown() && (document.getSelectedAnnotation() != null) && 
			document.getSelectedAnnotation().isEditable() )
			return (EditorCanvas.annotationTypes[document.getSelectedAnnotation().kind] == mode);
		else
			return false;
	}
	private void createAnnotation (MouseEvent e, int mode, DoubleRect rect,
		Vector shape) throws MessageException,IOException,
		InterruptedException,URISyntaxException
	{
		if ((document.getToolMode() == 9) &&
			!rect.isInside (document.currentPage.getBounds()) &&
			(UiUtils.showConfirm(
			this,Messages.getMessage ("AnnSaveOutsidePrompt"),
			Messages.getMessage ("AnnSaveTitle"),
			JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) )
			return;
		String s=Messages.getMessage("AnnDefault");
		//index of the mode in annotationTypes
		int kind;
		switch (mode)
		{
			case 9:
				kind=0;
				break;
			case 10:
				kind=2;
				break;
			case 16:
				kind=3;
				break;
			case 18:
				kind=1;
				break;
			case 19:
				kind=4;
				break;
			case 20:
				kind=5;
				break;
			case 21:
				kind=6;
				break;
			default:
				kind=-1;
				break;
		}
		Annotation annot = new Annotation (rect, shape, s, 
			kind,settings.getDisplayName(),
			null,null,false,document,settings);
		if (matchesShiftTool(e,mode))
			annot.setParent (document.getSelectedAnnotation());
		document.addAnnotation (annot);
		if (!e.isShiftDown() && !isStickyMode(settings.getPreviousMode()) )
			settings.restoreDisplayMode();
	}
	private boolean isAnnotationAllowed()
	{
		if (document.isActiveView (this) && canShowLayer(viewState))
			return true;
		return false;
	}
	/**
	*Property getter.
	*/
	public final boolean hasPanOffset()
	{
		return !((panOffset.x == 0.0) && (panOffset.y == 0.0));
	}
	/**
	*Clears the passed in vector of collaborator names after showing them.
	@return true if the vector contained any collaborators.
	*/
	private boolean confirmJoin(Vector collaborators, boolean hasDocument)
	{
		String s=null;
		boolean b=false;
		if ((collaborators != null) && (collaborators.size() > 0))
		{
			b=true;
			for (ListIterator i=collaborators.listIterator();i.hasNext(); )
			{
				Collaborator c=(Collaborator)i.next();
				if (s==null)
					if (hasDocument)
						s=(i.hasNext()) ?
							Messages.format("CollJoinFirstMultiple", new Object[] {
							collaborationId } ) :
							Messages.format("CollJoinFirstSingle", new Object[] {
							collaborationId } );
					else
						s=Messages.getMessage("CollJoin");
				else
					s+=Messages.getMessage("CollDelim");
				s+=" "+c.name;
			}
			collaborators.removeAllElements();
			UiUtils.showMessage(this,s,
				Messages.getMessage("CollTitle"),
				JOptionPane.INFORMATION_MESSAGE);
		}
		return b;
	}
	//Logs the failure and hands it over to the event thread
	private void reportCollabFailure(String s)
	{
		if (Log.enabled)Log.log("Collaboration will be stopped after "+
			"failing with message failed with message: "+s);
		SwingUtilities.invokeLater(new CollaborationStopRunnable(
			this, s));
	}	
	/**
	*Signals the collaboration thread to stop and interrupts it.
	*/
	public final void stopCollaboration()
	{
		CollaborationThread localColabWorker=collabWorker;
		if (localColabWorker != null)
		{
			localColabWorker.stopRequested=true;
			if (localColabWorker.isAlive() )
			{
				try
				{
					localColabWorker.checkAccess();
					localColabWorker.interrupt();
				}
				catch (SecurityException e)
				{
					if (Log.enabled)System.out.println(
						"Collaboration interrupt blocked by security manager: "+
						e.getMessage());
				}
			}
			collabWorker=null; 
		}
	}
	/**
	*Sends the current view and annotations to the collaboration server and
	*restarts the collaboration thread.
	*/
	public final void updateCollaboration2(boolean annotationChanged,
		boolean listJoin,boolean firstCall) 
		throws MessageException, IOException, InterruptedException, 
		URISyntaxException
	{
		stopCollaboration ();
		if (Log.enabled)Log.log("updateCollaboration("+annotationChanged+","+
			listJoin+","+firstCall+")");		
		if (listJoin)
		{
			String query="userid="+settings.getUserId()+"&"+
				"imageid="+document.getImageId()+"&collaborationid="+collaborationId+
				"&lastid="+heightScale;		
			CollaborationResponse response = document.server.request(1, query);
			confirmJoin(response.collaborators, firstCall);
		}
		String query="userid="+settings.getUserId()+"&"+
			"imageid="+document.getImageId();
		if (collaborationId.intValue() != 0)
		{
			query+="&collaborationid="+collaborationId;
		}
		StringBuffer buff=new StringBuffer();
		if (document.hasPages())
			buff.append("<page>").append(document.currentPage.toXml()).
				append("</page>");
		buff.append("<view>").append(viewState.toXml()).append("</view>");
		buff.append("<annotation><modified>").
			append((annotationChanged) ? '1' : '0').append("</modified>");
		buff.append(document.getAnnotationsXml()).append("</annotation>");
		CollaborationResponse response = new CollaborationResponse(
			document.server.post(2,query, buff.toString()));
		if (Log.enabled)Log.log("Settings written to server "+"Ok!");
		viewState.collaborationViewId = response.viewId;
		heightScale = response.viewId;
		if (Log.enabled)Log.log("updateCollaboration: collaborateViewId="+
			heightScale);
		startCollabThread (false);
	}
	public static void reset()
	{
	}
	public final void joinCollaboration () throws MessageException, 
		IOException, InterruptedException, URISyntaxException
	{
		String query="userid="+settings.getUserId()+"&"+
			"imageid="+document.getImageId()+"&collaborationid="+collaborationId;		
		CollaborationResponse response = document.server.request(2, query);
		if (Log.enabled)Log.log("joinCollaboration: (local) collaborateViewId="+
			response.viewId);
	}	
	/*Attempt to join a collaboration session while signaling createFlag. If a join
	*attempt fails or is declined, the function is retried with createFlag set
	*to true. A return value of true indicates success. 
	*/
	private boolean startCollaboration (boolean createFlag)
	{
		forceNew=createFlag;
		try
		{
			CollaborationResponse response;
			String query="userid="+settings.getUserId()+"&"+
				"imageid="+document.getImageId()+"&forcenew="+(createFlag ? '1' : '0');
			//Join collaboration and retrieve metadata
			response = document.server.request(3, query);
			if ((response.collaborators==null) || 
				(response.collaborators.size() == 0) )
			{
				if (createFlag)
					return false;
				else
					return startCollaboration (true); //create new
			}
			else if (response.collaborators.size() == 1)
			{
				Collaborator c=(Collaborator)response.collaborators.get(0);
				if (createFlag)
				{
					collaborationId=c.id;
					UiUtils.showMessage(this,
						Messages.getMessage("CollStart")+
						" "+c.id,
						Messages.getMessage("CollTitle"),
						JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					int startIndex=c.imageName.lastIndexOf('.');
					String imageName=(startIndex > 0) ? c.imageName.substring(0,
						startIndex) : c.imageName;
					if (UiUtils.showConfirm (this,
						Messages.format("CollRunning", new Object [] {
							c.name,imageName,Integer.valueOf(c.id)}),
						Messages.getMessage("CollTitle"),
						JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
						collaborationId=c.id;
					else
						return startCollaboration (true); //create new collaboration
				}
				return true;
			}
			else//prompt chooser for instance to join in
			{
				response.collaborators.add(new Collaborator());

				CollaborationChooser dialog=new CollaborationChooser (
					response.collaborators, parentFrame,true);
				dialog.setLocationRelativeTo(this);
				dialog.setVisible (true);		
				if ((dialog.selectedIndex < 0) ||
					(dialog.selectedIndex >= response.collaborators.size() - 1))
				{
					return startCollaboration (true); //create new
				}
				else
				{
					collaborationId=((Collaborator)response.collaborators.get(
						dialog.selectedIndex)).id;
					return true;
				}
			}
		}
		catch (Throwable e)
		{
			UiUtils.showError (this,
				Messages.getMessage ("CollCreateError"),e);
			return false;
		}
	}
	/**
	*Starts the collaboration thread by first interrupting any previously running
	*collaborate thread.
	*/
	public final void startCollabThread (boolean forceUpdate)
	{
		stopCollaboration ();
		collabWorker=new CollaborationThread (this);
		collabWorker.active=forceUpdate;
		collabWorker.start ();
	}
	/**
	*Stops the worker thread and waits for it to finish.
	*/
	public final void stopThread()
	{
		try
		{
			Thread localWorker=worker;
			if (localWorker==null)
				return;
			synchronized (localWorker)
			{
				blinkOn=true;
				localWorker.interrupt();
				localWorker.join();
			}
			if (worker == null)
				return;
			synchronized (worker)
			{
				worker=null;
			}
		}
		catch (Throwable t)
		{
			if (Log.enabled)Log.log(t.toString()); 
		}
	}
	/**
	*Detaches all listeners and stops the worker and collaboration threads.
	*/
	public final void removeListeners()
	{
		for (Integer key : (Set<Integer>) keyBindings.keySet())
		{
			document.settings.removeUpdateListener(key.intValue(), 
				(UpdateListener)keyBindings.get(key) );
		}
		keyBindings.clear();
		if (dispatcher != null)
			document.settings.changeSupport.removeListener (dispatcher);
		CallbackRegistry registry=document.renderer;
		synchronized (registry.callbacks)
		{
			if (registry.callbacks.get(this.globalListener) != null)
				registry.callbacks.remove(this.globalListener);
		}
		document.removeAnnotationListener (documentListener);
		if (this.resizeHandler != null)
		{
			if (Log.enabled)Log.log ("Removing component listener");
			removeComponentListener(resizeHandler);
		}
		if (this.motionHandler != null)
		{
			if (Log.enabled)Log.log ("Removing mouse motion listener");
			this.removeMouseMotionListener (this.motionHandler);
			this.motionHandler=null;
		}
		if (this.mouseHandler != null)
		{
			if (Log.enabled)Log.log ("Removing mouse listener");
			this.removeMouseListener (this.mouseHandler);
			this.mouseHandler=null;
		}
		if (keyDispatcher != null)
		{
			if (Log.enabled)Log.log ("Removing key event dispatcher");
			this.keyDispatcher.uninstall();
			this.keyDispatcher=null;
		}
		stopThread();
		if (collabWorker != null)
			stopCollaboration();
	}
	static void onBackgroundCommand(EditorCanvas canvas, int command)
	{
		canvas.handleBackgroundCommand(command);
	}
	static void refreshDocument(EditorCanvas canvas)
	{
		canvas.document.refresh();
	}
	static void onStrokeUpdated(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.updateStroke(stroke, false);
	}
	/**
	*Replaces the active selection stroke, erasing the old one and drawing the
	*new one.
	*/
	static void setActiveSelection(EditorCanvas canvas, Stroke2 stroke)
	{
		if (!canvas.activeSelection.isEmpty() || !stroke.isEmpty())
		{
			canvas.drawStroke(canvas.getGraphics(), false, canvas.activeSelection);
			canvas.activeSelection=stroke;
			if (canvas.isVisible())
			{
				if (stroke.visible)
				{
					canvas.drawStroke(canvas.getGraphics(), true, canvas.activeSelection);
					return;
				}
				canvas.paintView((Graphics2D)canvas.getGraphics(), canvas.viewState);
			}
		}
	}
	static void onStrokeRefreshed(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.refreshStroke(stroke, false);
	}
	static void onStrokePreviewed(EditorCanvas canvas, Stroke2 stroke)
	{
		canvas.previewStroke(stroke, false);
	}
	/**
	*Replaces the focus overlay stroke, erasing the old one and drawing the
	*new one.
	*/
	static void setFocusOverlay(EditorCanvas canvas, Stroke2 stroke)
	{
		if (!canvas.focusOverlay.isEmpty() || !stroke.isEmpty())
		{
			canvas.drawStroke(canvas.getGraphics(), false, canvas.focusOverlay);
			canvas.focusOverlay=stroke;
			canvas.drawStroke(canvas.getGraphics(), true, canvas.focusOverlay);
		}
	}
	static void onViewStateChanged(EditorCanvas canvas, ViewState2 state,
		boolean changed, boolean update) throws MessageException,
		PropertyVetoException, IOException, InterruptedException,
		URISyntaxException
	{
		canvas.applyViewState(state, true, update);
	}
	static void syncBackgroundEnabled(EditorCanvas canvas)
	{
		if (canvas.backgroundEnabled != canvas.document.isBackgroundEnabled())
		{
			canvas.backgroundEnabled=!canvas.backgroundEnabled;
			canvas.repaint();
		}
	}
	static boolean startCollaborationFor(EditorCanvas canvas, boolean createFlag)
	{
		return canvas.startCollaboration(false);
	}
	static int hitTestSelectionAt(EditorCanvas canvas, Point point)
	{
		return canvas.hitTestSelection(point);
	}
	static int hitTestViewAt(EditorCanvas canvas, Point point)
	{
		return canvas.hitTestView(point);
	}
	static Annotation annotationAt(EditorCanvas canvas, Point point)
	{
		return canvas.findAnnotationAt(point);
	}
	static int hitTestAnnotationHandleAt(EditorCanvas canvas, Annotation annot,
		Point point)
	{
		return canvas.hitTestAnnotationHandle(annot, point);
	}
	static boolean canAnnotate(EditorCanvas canvas)
	{
		if (canvas.document.isActiveView(canvas) && canvas.canShowLayer(canvas.viewState))
			return true;
		return false;
	}
	static void createAnnotationFor(EditorCanvas canvas, MouseEvent e, int mode,
		DoubleRect rect, Vector shape) throws MessageException, IOException,
		InterruptedException, URISyntaxException
	{
		if ((canvas.document.getToolMode() != 9) ||
			rect.isInside(canvas.document.currentPage.getBounds()) ||
			(UiUtils.showConfirm(canvas,
			Messages.getMessage("AnnSaveOutsidePrompt"),
			Messages.getMessage("AnnSaveTitle"),
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION))
		{
			String s=Messages.getMessage("AnnDefault");
			//index of the mode in annotationTypes
			int kind;
			switch (mode)
			{
				case 9:
					kind=0;
					break;
				case 10:
					kind=2;
					break;
				case 16:
					kind=3;
					break;
				case 18:
					kind=1;
					break;
				case 19:
					kind=4;
					break;
				case 20:
					kind=5;
					break;
				case 21:
					kind=6;
					break;
				default:
					kind=-1;
					break;
			}
			Annotation annot = new Annotation (rect, shape, s,
				kind,canvas.settings.getDisplayName(),
				null,null,false,canvas.document,canvas.settings);
			if (canvas.matchesShiftTool(e,mode))
				annot.setParent (canvas.document.getSelectedAnnotation());
			canvas.document.addAnnotation (annot);
			if (!e.isShiftDown() && !isStickyMode(canvas.settings.getPreviousMode()) )
				canvas.settings.restoreDisplayMode();
		}
	}
	static boolean matchesShiftToolFor(EditorCanvas canvas, MouseEvent e, int mode)
	{
		return canvas.matchesShiftTool(e, mode);
	}
	static Point2D.Double toImagePointAt(EditorCanvas canvas, Point point,
		double tolerance)
	{
		return canvas.toImagePoint(point, 10.0);
	}
	static Point2D.Double toViewPointAt(EditorCanvas canvas, Point point,
		double tolerance)
	{
		return canvas.toViewPoint(point, 10.0);
	}
	static void setDragOffset(EditorCanvas canvas, Point point)
	{
		canvas.dragOffset=new Point(point.x-canvas.pressPoint.x,
			point.y-canvas.pressPoint.y);
	}
	static void commitStrokeFor(EditorCanvas canvas, Stroke2 stroke,
		boolean notify) throws MessageException, IOException,
		InterruptedException, URISyntaxException
	{
		canvas.commitStroke(stroke, true);
	}
	/**
	*Converts the region to image coordinates and passes it to all view
	*listeners.
	*/
	static void notifyRegionSelected(EditorCanvas canvas, ScreenRect region)
		throws MessageException, IOException, InterruptedException,
		URISyntaxException
	{
		DoubleRect rect=new DoubleRect();
		rect.p1.setLocation(canvas.viewState.toImagePoint(region.p1));
		rect.p2.setLocation(canvas.viewState.toImagePoint(region.p2));
		rect.normalize();
		for (int i=0;i<canvas.listeners.size();i++)
		{
			((ViewListener)canvas.listeners.elementAt(i)).regionSelected(rect);
		}
	}
	static void showContextMenu(EditorCanvas canvas, MouseEvent e)
	{
		Point pos=e.getPoint();
		canvas.showPopupMenu((EditorCanvas)e.getSource(), pos);
	}
	static boolean clearShowRulers(EditorCanvas canvas, boolean value)
	{
		canvas.showRulers=false;
		return false;
	}
	static boolean clearClickPending(EditorCanvas canvas, boolean value)
	{
		canvas.clickPending=false;
		return false;
	}
	static boolean confirmJoinFor(EditorCanvas canvas, Vector collaborators,
		boolean hasDocument)
	{
		return canvas.confirmJoin(collaborators, hasDocument);
	}
	static void reportCollabFailureFor(EditorCanvas canvas, String s)
	{
		if (Log.enabled)Log.log("Collaboration will be stopped after "+
			"failing with message failed with message: "+s);
		SwingUtilities.invokeLater(new CollaborationStopRunnable(
			canvas, s));
	}
}
