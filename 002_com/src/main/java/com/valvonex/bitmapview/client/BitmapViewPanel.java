package com.valvonex.bitmapview.client;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.TextNode;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public final class BitmapViewPanel extends JPanel {
	JLabel[] valueLabels;

	DraggableColorCheckBox[] channelButtons;

	JCheckBox[] rowCheckBoxes;

	LayerToggleBox[] channelBoxes;

	LayerToggleBox allBox = null;

	DraggableColorCheckBox channelHeader = null;

	String allTooltip;

	MouseAdapter leftClickHandler;

	MouseAdapter rightClickHandler;

	JLabel summaryLabel = null;

	Vector channels = null;

	HashMap sizeField = null, resolutionField = null, barcodeMap = null, brailleMap = null;

	boolean dirty;

	boolean useMainButtons = true;

	int singleMode = 1;

	int resolutionUnits = 0;

	int sizeUnits = 0;

	int mode = 0;

	public BitmapViewPanel(AnnotationSource viewer, EditorCanvas model) {
		this.viewer = viewer;
		this.model = model;
		this.overlay = new ReadoutDialog(this, model, viewer);
		this.resolutionUnits = viewer.settings.getIntSetting(11, 0);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.activeIcon = UiUtils.loadIcon("popup.gif", this); //$NON-NLS-1$
		this.inactiveIcon = UiUtils.loadIcon("popupempty.gif", this); //$NON-NLS-1$

		rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));

		leftClickHandler = new PopupMouseListener(this);
		rightClickHandler = new ChannelMouseListener(this, viewer);
		resetMenuListener = new ChannelResetMenuListener(this);
		splitMenuListener = new SplitChannelsListener(this, viewer);
		dropTarget = new ChannelDropAdapter(this);

		ownPanel = new DiffModeBar(viewer, false);
		this.add(ownPanel);

		ComponentFactory.styleButton(editButton, this, "Edit20.gif", //$NON-NLS-1$
		    "Edit20Disabled.gif", "ChanEditTT",
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		checkAllDefault();
		  	}
		  },
		  null,
		  null);
		ComponentFactory.styleButton(splitButton, this, "SplitChannels20.gif", //$NON-NLS-1$
		    null, "ChanSplitChannelsTT", //$NON-NLS-1$
		    null, null, null, 
		    new MouseHandler2() {
			    @Override
			    public final void onClick(MouseEvent e) {
				    toggleSplit();
			    }

			    @Override
			    public final void onPopup(MouseEvent e) {
				    showSplitMenu(e);
			    }
		    });
		ComponentFactory.styleButton(downButton, this, "Down20.gif", //$NON-NLS-1$
		    "Down20Disabled.gif", "ChanDownTT", //$NON-NLS-1$
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		moveChannelDown();
		  	}
		  }, null, null);
		ComponentFactory.styleButton(upButton, this, "Up20.gif", //$NON-NLS-1$
		    "Up20Disabled.gif", "ChanUpTT", //$NON-NLS-1$
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		moveChannelUp();
		  	}
		  }, null, null);
		ComponentFactory.styleButton(resetButton, this, "Undo20.gif", //$NON-NLS-1$
		    "Undo20Disabled.gif", "ChanResetDefsTT", //$NON-NLS-1$
		    null, null, null, 
		    new MouseHandler2() {
			    @Override
			    public final void onClick(MouseEvent e) {
			    	resetChannelsDefault();
			    }

			    @Override
			    public final void onPopup(MouseEvent e) {
			  	  showResetMenu(e);
			    }
		    });
		resetButton.setEnabled(false);
		ComponentFactory.styleButton(singleButton, this, "SingleSepBlack20.gif", //$NON-NLS-1$
		    null, null, null, 
		    viewer.isLocalMode() ? new ActionListener() {
			    public final void actionPerformed(ActionEvent aE) {
			    	toggleSingle();
			    }
		    } : null, null, 
		    viewer.isLocalMode() ? null : new MouseHandler2() {
					@Override
					public final void onClick(MouseEvent aE) {
						toggleSingle();					
					}
					@Override
					public final void onPopup(MouseEvent aE) {
						showSingleMenu(aE);					
					}
				});
		if (!viewer.isLocalMode()) {
			singleMenuListener = new MenuChanSelectListener(this);
		}

		toolbar.add(useMainButtons ? (AbstractButton)splitButton : editButton, null);
		toolbar.add(ComponentFactory.createSpacer());
		toolbar.add(downButton, null);
		toolbar.add(ComponentFactory.createSpacer());
		toolbar.add(upButton, null);
		toolbar.add(ComponentFactory.createSpacer());
		toolbar.add(resetButton, null);
		toolbar.add(ComponentFactory.createSpacer());
		toolbar.add(singleButton, null);
		this.add(toolbar);
		this.add(rowsPanel);
		this.add(Box.createRigidArea(new Dimension(0, 3)));

		model.addHandler(new ResultStatusHandler(this, viewer));
		viewer.addListener(new ViewStateListener(this, viewer));

		viewer.settings.sync.addListener(new RedrawListener(this));

		this.refreshChannels(false);
	}

	private void scrollOverlay(double x, double y) {
		overlay.setOffset(x, y);
	}

	public final void scrollOverlayPoints(
	    final Point2D.Double topLeft,
	    final Point2D.Double botRight)
	{
		overlay.placeFromBounds(topLeft, botRight);
	}

	AnnotationSource viewer;

	EditorCanvas model;

	ReadoutDialog overlay = null;

	JPopupMenu popupMenu;

	Stroke2 selectedPoint = null;

	Color highlightColor = Color.white;

	JPanel rowsPanel = new JPanel();

	JPanel ownPanel;

	ActionListener menuItemListener = new MenuSelectionListener(this);

	ActionListener checkListener = new UnitPopupListener(this);

	ActionListener channelCheckListener = new ChannelCheckListener(this);

	void checkAll() {
		try {
			boolean selected = allBox.isSelected();
			Vector channels = getChannels(false, false, false, false);
			final long mask = selected
			    ? viewer.getAllPagesMask()
			    : ((ColorChannel)channels.get(0)).mask;
			
			for (int i = 0; i < channelBoxes.length; i++) {
				channelBoxes[i].setBits(mask);
			}
			allBox.setBits(mask);

			if (exclusiveSelection) {
				selectFirstLabelled();
			}

			updateButtonStates();

			updateLabels(false);

			if (!exclusiveSelection) {
				pushCurrentSelection();
			}
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanCheckAllError"), //$NON-NLS-1$
			    err);
		}
	}

	ActionListener rowCheckListener = new ChannelExpandListener(this);

	ActionListener rowBoxListener = new
	  ActionListener() {
	    public final void actionPerformed(ActionEvent aE) {
				try {
					if ((aE.getModifiers() & 0x100) != 0) return;

					ChannelButton button = (ChannelButton)aE.getSource();
					ColorChannel node = button.node;

					pushSelection(node.mask);
					
					if (viewer == null) {
						return;
					}
					ViewState options = viewer.getViewState();
					if (options.viewMode == 0) {
						options = options.copy();
						options.viewMode = 2;
						viewer.applyViewState(options);
					}

					if (!viewer.settings.getBoolSetting(111, true)) {
						viewer.settings.setBoolSetting(111, true);
					}
				}
				catch (Throwable err) {
					UiUtils.showError(BitmapViewPanel.this,
					    Messages.getMessage("ChanCheckError"), err); //$NON-NLS-1$
				}
			}
	  };

	/**
	 * Row check box showing the CAD icon for channels that carry an original node.
	 */
	class ChannelButton extends JCheckBox {
		ColorChannel node;

		ChannelButton(ColorChannel aNode) {
			node = aNode;
			boolean isXml = aNode != null && aNode.profile != null;
			this.setIcon(UiUtils.loadIcon(isXml ? "CadView16.png" : "blank.gif", this)); //$NON-NLS-1$ //$NON-NLS-2$
			if (isXml) {
				setToolTipText(Messages.getMessage("CadChannelSelect")); //$NON-NLS-1$
			}
			this.setSelectedIcon(getIcon());
			this.setMargin(new Insets(0, 0, 0, 0));
			this.setFocusable(false);
		}
	}

	JButton editButton = new JButton();
	JToggleButton splitButton = new JToggleButton();
	JButton upButton = new JButton();
	JButton downButton = new JButton();
	JButton resetButton = new JButton();
	JToggleButton singleButton = new JToggleButton();
	JCheckBox allCheckBox;

	MouseListener pressListener = new MousePressAdapter(this);

	Icon activeIcon, inactiveIcon;

	JPanel toolbar = ComponentFactory.createRow();

	boolean exclusiveSelection = false;
	int viewType = 0;

	void setMode(int newValue) {
		int oldValue = viewer.settings.getIntSetting(27, 0);
		if (newValue != oldValue) {
			viewer.settings.setIntSetting(27, newValue);
			updateRowButtons();
		}
	}

	void openSettings() {
		viewer.showSettings();
	}

	static boolean colorTagSucceeded = false, colorTagFailed = false;

	void showChannelMenu(MouseEvent aE) {
		if (viewer.isLocalMode()) {
			return;
		}
		if (!viewer.isServerBacked()) {
			return;
		}
	  if (ToolModes.isMultiPane(mode)) {
	  	return;
	  }
  	 try {
  		 viewer.swapLookAndFeel();
  		 
  		 popupMenu = new JPopupMenu();
  		 String[] captions = new String[] {
			  	Messages.getMessage("ChannelLabelInk"), //$NON-NLS-1$
			  	Messages.getMessage("ChannelLabelFile"), //$NON-NLS-1$
			  	Messages.getMessage("ChanClose"), //$NON-NLS-1$
		  };
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				if (i < 2) {
					item = new JRadioButtonMenuItem(captions[i], null, i == viewer.settings.getIntSetting(27, 0));
				}
				else {
					item = new JMenuItem(captions[i]);
				}
				item = popupMenu.add(item);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(this.menuItemListener);
				if (i == 1)
					popupMenu.addSeparator();
			}
			popupMenu.show((Component)aE.getSource(), 20, 0);
  	}
  	finally {
  		viewer.restoreLookAndFeel();
  	}
  }

	void refreshChannels(boolean aSelection) {
		if (channels == null || !aSelection) {
			channels = viewer.getAnnotationList();
		}
		singleMode = viewer.getChannelDiffMode();
		if (!aSelection) {
			if (!viewer.isPrintNeeded() && viewer.getPrintMode() == 0) {
				mode = 0;
				rebuildRows(model.getViewId());
			}
			else {
				mode = -1;
				setChannelKind(viewer.getToolMode());
			}
		}

		toolbar.setVisible(true);

		this.ownPanel.setVisible(viewer.isPrintNeeded());
		this.updateSingleButton();
	}

	void checkAllDefault() {
	  BitmapViewPanel.this.selectChannels(getChannels(true, true, false, false),
	      this.mode == 0 ? 1 : 0, null, false, false);
	}

	private final static boolean allUnchecked(Vector<ColorChannel> v) {
		for (int i = 0; i < v.size(); i++) {
			ColorChannel col = v.get(i);
			if (!col.isMultiKind())
				continue;

			if (col.isHidden()) {
				return false;
			}
		}
		return true;
	}

	private final static boolean allChecked(Vector<ColorChannel> v) {
		for (int i = 0; i < v.size(); i++) {
			ColorChannel col = v.get(i);
			if (!col.isMultiKind())
				continue;

			if (!col.isHidden()) {
				return false;
			}
		}
		return true;
	}

	void toggleAll(ActionEvent aE) {
		try {
			ExpandToggleBox box = (ExpandToggleBox)aE.getSource();
			boolean value = box.isSelected();
			Vector<ColorChannel> v;
			v = AnnotationSource.filterChannels(this.channels, -1L, mode, true, false);
			boolean someSet = !allChecked(v);
			boolean someClear = !allUnchecked(v);
			if (!value) {
				if (someClear && someSet) {
					value = true;
					box.setSelected(true);
				}
			}
			
			for (int i = 0; i < v.size(); i++) {
				ColorChannel col = v.get(i);
				col.onSelectionChanged(value);
			}
			
			rebuildRows(model.getViewId());
			
			applySelectionMask();
		}
		catch (Throwable err) {
			UiUtils.showError(BitmapViewPanel.this, Messages
			    .getMessage("ChanCheckAllExpandError"), err); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the value for the bit flags of each checked channel and return the overall
	 * mask
	 */
	public final long selectionMask(boolean aEnabledOnly) {
		long mask = 0L;
		if (channelBoxes != null) {
			for (int i = 0; i < channelBoxes.length; i++) {
				boolean cond;
				if (aEnabledOnly) {
					cond = channelBoxes[i].isEnabled() && channelBoxes[i].isSelected();
				}
				else {
					cond = channelBoxes[i].isSelected();
				}
				if (cond) {
					mask |= channelBoxes[i].mask;
				}
			}
		}
		return mask;
	}

	private long enabledMask() {
		long mask = 0L;

		for (int i = 0; channels != null && i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			if (!channel.isPrintable() || channel.isHidden()) {
				continue;
			}
			mask |= 1L << channel.savedIndex;
		}
		return mask;
	}

	public final void applySelection(long mask) {
		boolean modified = false;
		for (int i = 0; channels != null && i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			if (!channel.isPrintable()) {
				continue;
			}
			boolean sel = (mask & (1L << channel.savedIndex)) != 0;
			if (sel != channel.isHidden()) continue;
			
			channel.onSelectionChanged(!channel.isHidden());
			modified = true;
		}
		if (modified) {
			rebuildRows(model.getViewId());
		}
	}

	void pushSelection(long aMask) throws MessageException, IOException, InterruptedException, URISyntaxException {
		model.setViewId(aMask);
	}

	private void pushCurrentSelection() throws MessageException, IOException, InterruptedException, URISyntaxException {
		this.pushSelection(this.selectionMask(false));
	}

	void saveOrder() throws MessageException, IOException, InterruptedException, URISyntaxException {
		viewer.refreshVisuals();
	}

	void updateRowButtons() {
		if (channelButtons == null) {
			return;
		}
		for (int i = 0; i < channelButtons.length; i++) {
			channelButtons[i].refreshLabels(mode, isEditable(), singleShown(), viewer.isServerBacked());
		}
	}

	void updateLabels(boolean toggle) {
		if (sizeField != null) {
			if (toggle) {
				sizeUnits = (sizeUnits + 1) % 3;
				if (sizeUnits == 2 && viewer.settings.sync.getUnitIndex() == 0) {
					sizeUnits = 0;
				}
			}

			this.refreshInfo();
			return;
		}
		else if (resolutionField != null) {
			if (toggle && resolutionUnits != 2) {
				resolutionUnits = resolutionUnits == 0 ? 1 : 0;
			}

			this.refreshResolutionInfo();
			return;
		}
		else if (this.barcodeMap != null) {
			this.updateBarcodeLabels();
			return;
		}
		else if (brailleMap != null) {
			this.updateBrailleLabels();
		}
	}

	private final static String stripHtml(String s) {
		String sl = s.toLowerCase();
		int startIndex, s1 = sl.indexOf("<html>"), s2 = sl.indexOf("<body>");
		startIndex = Math.max(s1, s2);
		if (startIndex < 0) {
			return s;
		}
		startIndex += "<1234>".length();

		int endIndex = sl.indexOf("</body>");
		if (endIndex < 0)
			endIndex = sl.indexOf("</html>");
	
		if (endIndex < 0) {
			return s;
		}
		return s.substring(startIndex, endIndex);
	}

	public final String getReadoutText(boolean aCommaSep) {
		StringBuffer str = null;
		if (this.channelButtons != null && (this.resolutionField != null || this.sizeField != null || this.barcodeMap != null || this.brailleMap != null)) {
			str = new StringBuffer();

			str.append("<html><body>"); //$NON-NLS-1$

			if (aCommaSep) {
				str.append("<table>"); //$NON-NLS-1$
			}
			else {
				str.append("<p>");
			}

			/*Get the channels sorted by render order*/
			Vector<ColorChannel> sorted = new Vector<ColorChannel>();
			for (int i = 0; i < this.channelButtons.length; i++) {
				ColorChannel node = (ColorChannel)this.channels.get(i);
				if (node.isAutoType(mode)) continue;
				int insertAt = 0;
				for (int j = 0; j < sorted.size() && sorted.get(j).index <= node.index; j++) {
					++insertAt;
				}
				sorted.add(insertAt, node);
			}

			for (int i = 0; i < sorted.size(); i++) {
				int index = 0;
				for (index = 0; index < this.channelButtons.length; index++) {
					ColorChannel node = (ColorChannel)this.channels.get(index);
					if (sorted.get(i) == node)
						break;
				}
				if (aCommaSep) {
					str.append("<tr><td>"); //$NON-NLS-1$
				}
				str.append("<b>"); //$NON-NLS-1$
				str.append(stripHtml(this.channelButtons[index].getText()));
				if (aCommaSep) {
					str.append("  </b></td><td>"); //$NON-NLS-1$
				}
				else {
					str.append("</b>: ");
				}
				if (this.sizeField != null || this.resolutionField != null || this.barcodeMap != null || this.brailleMap != null) {
					str.append(stripHtml(this.valueLabels[index].getText()));
				}
				if (aCommaSep) {
					str.append("</td></tr>"); //$NON-NLS-1$
				}
				else {
					str.append("<br/>");
				}
			}
			if (aCommaSep) {
				str.append("</table>"); //$NON-NLS-1$
				str.append("<p></p>"); //$NON-NLS-1$
			}
			else {
				str.append("</p>"); //$NON-NLS-1$
			}
			str.append("</body></html>"); //$NON-NLS-1$
		}
		return str != null ? str.toString() : null;
	}

	synchronized void rebuildRows(long mask) {
		this.rowsPanel.removeAll();
		if (channels != null) {
			try {
				viewer.swapLookAndFeel();
				boolean comp = false;
				boolean xml = false;
				Vector<ColorChannel> v = AnnotationSource.filterChannels(channels, -1L, mode, true, false);
				int checkChans = 0;
				for (int j = 0; j < v.size(); j++) {
					if (!comp && v.get(j).isMultiKind())
						comp = true;

					if (!xml && v.get(j).profile != null)
						xml = true;

					if (v.get(j).isProcess() == false) {
						checkChans++;
					}
				}
				xml &= v.size() > 1;
				if (checkChans > 1) {
					this.channelHeader = new DraggableColorCheckBox(Messages.getMessage("ChanAll"), true, Color.white, true); //$NON-NLS-1$
					this.allTooltip = isEditable()
					        ? Messages.getMessage("ChannelAllTT") + (viewer.isServerBacked() && !viewer.isLocalMode() ? this.tooltipSuffix : "") //$NON-NLS-1$
					        : null;
					this.channelHeader.setToolTipText(this.allTooltip);

					this.channelHeader.addMouseListener(this.rightClickHandler);
					this.allBox = new LayerToggleBox(this, null, viewer.getAllPagesMask(), mask);
					this.allBox.addActionListener(new ActionListener() {
		          public final void actionPerformed(ActionEvent aE) {
		              checkAll();
		          }
		      });

					summaryLabel = new JLabel(""); //$NON-NLS-1$
					summaryLabel.addMouseListener(this.pressListener);
					summaryLabel.setFont(FontCatalog.labelFont());
					
					JPanel panel = new JPanel(new BorderLayout());
					panel.setPreferredSize(new Dimension(100, 20));
					panel.setBorder(new EmptyBorder(0, -2, 0, 0));
					panel.setAlignmentX(Component.LEFT_ALIGNMENT);
					panel.add(allBox, BorderLayout.WEST);

					if (comp || xml) {
						JCheckBox expandCheckBox;
						if (comp) {
							expandCheckBox = new ExpandToggleBox(this, null, allChecked(v));
							expandCheckBox.addActionListener(new ActionListener() {
								public final void actionPerformed(ActionEvent aE) {
									toggleAll(aE);
								}
							});
						}
						else {
							expandCheckBox = new ChannelButton(null);
						}
					
						JPanel panel2 = new JPanel(new BorderLayout());
						panel2.add(expandCheckBox, BorderLayout.WEST);
						panel2.add(allBox, BorderLayout.CENTER);
						panel.add(panel2, BorderLayout.WEST);
					}
					panel.add(channelHeader, BorderLayout.CENTER);

					{
						JPanel panel2 = new JPanel();
						panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
						panel2.add(summaryLabel);

						allCheckBox = new JCheckBox();
						allCheckBox.setIcon(inactiveIcon);
						allCheckBox.setMargin(new Insets(0, 0, 0, 0));
						allCheckBox.addActionListener(checkListener);
						panel2.add(allCheckBox);
						
						panel.add(panel2, BorderLayout.EAST);
					}
	
					this.rowsPanel.add(panel, null);
					this.rowsPanel.add(ComponentFactory.createHorizontalSeparator());
				}
				else {
					this.channelHeader = null;
					this.allBox = null;
					this.summaryLabel = null;
					this.allCheckBox = null;
				}
				LayerToggleBox[] boxes = new LayerToggleBox[channels.size()];
				valueLabels = new JLabel[channels.size()];
				channelButtons = new DraggableColorCheckBox[channels.size()];
				rowCheckBoxes = new JCheckBox[channels.size()];

				ColorChannel channel = null;

				int i = 0;
				Vector renderOrder = new Vector();
				for (Enumeration e = channels.elements(); e.hasMoreElements(); i++) {
					channel = (ColorChannel)e.nextElement();
					LayerToggleBox box = new LayerToggleBox(this, channel, channel.mask, mask);
					DraggableColorCheckBox btn;
					btn = new DraggableColorCheckBox(channel, mode, isEditable(), true, isDropEnabled() ?
					    dropTarget : null, singleShown(),
					    	viewer.isServerBacked());
					btn.addMouseListener(this.rightClickHandler);
					box.addActionListener(channelCheckListener);
					box.addMouseListener(this.leftClickHandler);
					final JLabel label = new JLabel();
					label.addMouseListener(this.pressListener);
					label.setFont(FontCatalog.labelFont());
					boxes[i] = box;
					channelButtons[i] = btn;
					valueLabels[i] = label;
					if (channel.isAutoType(mode)) {
						box.setEnabled(false);
						continue;
					}
					JPanel panel = new JPanel(new BorderLayout());
					{
						panel.setPreferredSize(new Dimension(100, 20));
						panel.setBorder(new EmptyBorder(0, -2, 0, 0));
						panel.setAlignmentX(Component.LEFT_ALIGNMENT);
						panel.add(box, BorderLayout.WEST);
						
						if (comp || xml) {
							JCheckBox expander;
							if (comp) {
								if (!channel.isMultiKind()) {
									expander = new TreeConnectorBox(this, channel, channel.isProcess(), channel.isIncludedIn(mode));
								}
								else {
									expander = new ExpandToggleBox(this, channel, channel.isHidden());
				          expander.addActionListener(this.rowCheckListener);
								}
							}
							else {
								expander = new ChannelButton(channel);
				        expander.addActionListener(this.rowBoxListener);
					    }
							JPanel pane = new JPanel(new BorderLayout());
							pane.add(expander, BorderLayout.WEST);
							pane.add(box, BorderLayout.CENTER);
							panel.add(pane, BorderLayout.WEST);						
						}
						
						panel.add(btn, BorderLayout.CENTER);

						{
							JPanel panel2 = new JPanel();
							panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
							panel2.add(label);
							JCheckBox currentCheckbox = new JCheckBox();
							currentCheckbox.addActionListener(checkListener);
							currentCheckbox.setIcon(inactiveIcon);
							currentCheckbox.setMargin(new Insets(0, 0, 0, 0));
							panel2.add(currentCheckbox);
							this.rowCheckBoxes[i] = currentCheckbox;
							
							panel.add(panel2, BorderLayout.EAST);
						}
						
					}
					int j;
					for (j = 0; j < renderOrder.size()
					    && ((ColorChannel)renderOrder.get(j)).index <= channel.index; j++)
					{
					}
					renderOrder.add(j, channel);
					this.rowsPanel.add(panel, j + (checkChans > 1 ? 2 : 0));
				}
				channelBoxes = boxes;
				overlay.setItems(channels, mode, mask, singleShown(), viewer.isServerBacked(), this.pressListener, this.checkListener);
			}
			finally {
				viewer.restoreLookAndFeel();				
			}
		}
		this.updateAllBox();
		this.updateLabels(false);

		// Sizing
		{
			Dimension size = this.rowsPanel.getPreferredSize();
			size.width = 1000;
			this.rowsPanel.setMaximumSize(size);
		}

		this.rowsPanel.setVisible(false);
		this.rowsPanel.setVisible(true);
	}

	public final void setValues(HashMap aValues, Color aHighlightColor) {
		this.sizeField = aValues;
		this.highlightColor = aHighlightColor;
		overlay.setDisplayed(false);
		this.refreshInfo();
	}

	public final void setMeasures(HashMap aMeasures) {
		this.resolutionField = aMeasures;
		overlay.setDisplayed(false);
		this.refreshResolutionInfo();
	}
	
	public final void setBarcodes(HashMap aMap) {
		this.barcodeMap = aMap;
		overlay.setDisplayed(false);
		this.updateBarcodeLabels();
	}

	public final void setBraille(HashMap aMap) {
		this.brailleMap = aMap;
		overlay.setDisplayed(false);
		
		this.updateBrailleLabels();
	}


	private String formatValue(Double value, Double value2, int size) {
		String s = ""; //$NON-NLS-1$
		if (value == null) {
			return s;
		}
		if (viewer.isShowMarks()) {
			value = new Double(100 * size - value.doubleValue());
			if (value2 != null) {
				value2 = new Double(100 * size - value2.doubleValue());
			}
		}
		PageState params = viewer.getPageState();
		
		long pixels;
		double h;
		
		if (selectedPoint != null && !selectedPoint.bounds.isEmpty()) {
			pixels = Math.round(selectedPoint.bounds.getWidth() * params.resX);
			h = selectedPoint.bounds.getHeight();
		}
		else {
			pixels = Math.round(params.sizeX * params.resX);
			h = params.sizeY;
		}
		pixels *= Math.round(h * params.resY);
		MeasureUnits units = viewer.settings.sync;

		String v1;
		if (sizeUnits == 0 || viewer.getPageMode() == 1) {
			v1 = MeasureUnits.formatWithSign(value.doubleValue(), 2);
		}
		else if (sizeUnits == 1
		    || (sizeUnits == 2 && units.getUnitIndex() == 0))
		{
			v1 = Long
			    .toString(Math.round((value.doubleValue() / 100.0) * pixels));
		}
		else {
			double w, h1;
			if (selectedPoint != null && !selectedPoint.bounds.isEmpty()) {
				w = selectedPoint.bounds.getWidth();
				h1 = selectedPoint.bounds.getHeight();
			}
			else {
				w = (double)params.sizeX;
				h1 = (double)params.sizeY;
			}
			v1 = units.formatArea(w, h1 * value.doubleValue() / 100.0, params.resX,
					params.resY);
		}
		if (value2 != null
		    && (value2.doubleValue() != value.doubleValue() || mode == 9))
		{
			String v2;
			if (sizeUnits == 0 || viewer.getPageMode() == 1) {
				v2 = MeasureUnits.formatWithSign(value2.doubleValue(), 2);
			}
			else if (sizeUnits == 1
			    || (sizeUnits == 2 && units.getUnitIndex() == 0))
			{
				v2 = Long.toString(Math.round(value2.doubleValue() / 100.0
				    * pixels));
			}
			else {
				double w, h1;
				if (selectedPoint != null && !selectedPoint.bounds.isEmpty()) {
					w = selectedPoint.bounds.getWidth();
					h1 = selectedPoint.bounds.getHeight();
				}
				else {
					w = (double)params.sizeX;
					h1 = (double)params.sizeY;
				}
				v2 = units.formatArea(w, h1 * value2.doubleValue() / 100.0, params.resX,
						params.resY);
			}
			if (mode == 9) {
				if (viewer.currentPage.sideFor(viewer.getPrintMode()) == 2) {
					v1 = v1 + " : " + v2; //$NON-NLS-1$
				}
				else {
					v1 = v2 + " : " + v1; //$NON-NLS-1$
				}
			}
			else {
				v1 = v1 + "(" + v2 + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		s = v1;
		if (sizeUnits == 0 || viewer.getPageMode() == 1) {
			s += Messages.getMessage("UnitPercentShort"); //$NON-NLS-1$
		}
		else if (sizeUnits == 2) {
			s += " " + units.getAreaUnitLabel(); //$NON-NLS-1$
		}
		else {
			s += " " + Messages.getMessage("UnitPixelsShort"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return s;
	}

	final synchronized void refreshInfo() {
		if (viewer == null)
			return;

		if (!viewer.hasApprovalPage() || channels == null || valueLabels == null)
			return;

		Double totalAbs = null;
		Double totalRel = null;
		Double totalAbsA = null;
		Double totalRelA = null;

		int totalCount = 0;
		int k = 1;

		boolean comp = this.viewer.getPageMode() == 1;
		for (int i = this.channels.size() - 1; i >= 0; i--) {
			ColorChannel channel = (ColorChannel)this.channels.get(i);
			int index = channel.getSavedIndex();
			Double absLabelValue = null, relLabelValue = null;
			int countInc = 1;
			do {
				if (this.sizeField == null)
					break;

				if (!channelBoxes[index].isSelected())
					break;

				if (!channel.isPrintable()) {
					// a composite row shows the sums collected from its linked channels
					absLabelValue = totalAbsA;
					relLabelValue = totalRelA;
					countInc = k;

					totalAbsA = null;
					totalRelA = null;
					k = 0;
					break;
				}

				String key = String.valueOf(channel.savedIndex);
				absLabelValue = (Double)this.sizeField.get(key);
				if (absLabelValue == null) {
					break;
				}

				++totalCount;
				boolean plural = channel.isProcess();
				if (plural) {
					++k;
				}

				if (!CodeChecks.isOneOrEleven(mode) && (channel.kind == 0 || channel.kind == 2)
				    || CodeChecks.isOneOrEleven(mode) && (channel.kind == 1 || channel.kind == 3))
				{
					totalAbs = new Double(absLabelValue.doubleValue()
					    + (totalAbs != null ? totalAbs.doubleValue() : 0.0));
					
					if (plural) {
						totalAbsA = new Double(absLabelValue.doubleValue()
						    + (totalAbsA != null ? totalAbsA.doubleValue() : 0.0));
					}
				}
				if (!CodeChecks.isZeroOrTen(mode) && !CodeChecks.isOneOrEleven(mode)
				    && channel.kind == 1)
				{
					totalRel = new Double(absLabelValue.doubleValue()
					    + (totalRel != null ? totalRel.doubleValue() : 0.0));

					if (plural) {
						totalRelA = new Double(absLabelValue.doubleValue()
						    + (totalRelA != null ? totalRelA.doubleValue() : 0.0));
					}
				}
				else if (!CodeChecks.isZeroOrTen(mode)
				    && !CodeChecks.isOneOrEleven(mode) && channel.kind == 2)
				{
					/*Find pair node*/
					ColorChannel pair = null;
					for (Enumeration e = this.channels.elements(); e.hasMoreElements();) {
						ColorChannel node = (ColorChannel)e.nextElement();
						if (node.kind == 3 && node.mask == channel.mask) {
							pair = node;
							break;
						}
					}
					if (pair == null) {
						break;
					}
					String key2 = String.valueOf(pair.savedIndex);
					relLabelValue = (Double)this.sizeField.get(key2);
					if (relLabelValue != null) {
						totalRel = new Double(relLabelValue.doubleValue()
						    + (totalRel != null ? totalRel.doubleValue() : 0.0));

						if (plural) {
							totalRelA = new Double(relLabelValue.doubleValue()
							    + (totalRelA != null ? totalRelA.doubleValue() : 0.0));
						}
					}
				}
			}
			while (false);
			JLabel label;
			if (index < this.valueLabels.length) {
				label = this.valueLabels[index];
				if (label != null && label.isVisible()) {
					String fmt = formatValue(absLabelValue, relLabelValue,
					    countInc);
					overlay.setLine(index, fmt, null,
					    comp);
					label.setText(fmt);
					label.setToolTipText(fmt);
				}
			}
		}
		if (this.summaryLabel != null) {
			String s2 = formatValue(totalAbs, totalRel, totalCount);
			this.summaryLabel.setText(s2);

			overlay.setLine(this.valueLabels.length,
			    s2, null, comp);

			this.allCheckBox.setIcon(comp || s2.length() == 0 ? this.inactiveIcon : this.activeIcon);
			
			comp = true;

			this.channelHeader.setIcon(DraggableColorCheckBox.createColorIcon(false, this.highlightColor));
			if (highlightColor.equals(Color.white)) {
				this.channelHeader.setToolTipText(allTooltip);
			}
			else {
				this.channelHeader.setToolTipText(allTooltip != null
				    ? ("<html>" + allTooltip + "<br>" + "(" + highlightColor.getRed() + ", " + highlightColor.getGreen() + ", " + highlightColor.getBlue() + ")</html>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				    : ("(" + highlightColor.getRed() + ", " + highlightColor.getGreen() + ", " + highlightColor.getBlue() + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		else {
			overlay.setLine(this.valueLabels.length, null,
			    null, true);
		}
		for (int i = 0; i < this.rowCheckBoxes.length; i++) {
			JCheckBox cb = this.rowCheckBoxes[i];
			if (cb == null)
				continue;

			String fmt = this.valueLabels[i].getText();

			cb.setIcon(comp || fmt.length() <= 0 ? this.inactiveIcon
			    : this.activeIcon);
			if (fmt.length() > 0) {
				comp = true;
			}
		}
		if (this.sizeField != null
		    && (this.viewer.settings.getIntSetting(36, 1) != 0 || !this.viewer.settings.getBoolSetting(45,
		        true)))
		{
			overlay.setFrameIcon(UiUtils.loadIcon("colorpicker20.gif", //$NON-NLS-1$
			    this));

			overlay.refreshLayout();
			overlay.setDisplayed(true);
		}
	}

	final synchronized void refreshResolutionInfo() {
		if (this.viewer == null)
			return;

		if (!this.viewer.hasApprovalPage())
			return;

	  Vector annoNodes = (Vector)this.viewer.getChannels();
	  if (annoNodes == null || valueLabels == null) {
	  	return;
	  }

	  boolean comp = false;
		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	ColorChannel channel = (ColorChannel)e.nextElement();
    	if (!channel.isPrintable()) continue;
    	
    	String key = String.valueOf(channel.savedIndex);
    	int index = channel.getSavedIndex();
   
    	ReadoutPosition var = resolutionField == null ? null :
		    (ReadoutPosition)resolutionField.get(key);
	    
	    StringBuffer label = new StringBuffer(""); //$NON-NLS-1$
	    
	    if (var != null) {
	    	ReadoutPosition var2 = null;
	    	if (!CodeChecks.isZeroOrTen(mode) && !CodeChecks.isOneOrEleven(mode) && channel.kind == 2) {
	    		/*Find pair node*/
		    	Enumeration kv = annoNodes.elements();
		    	while (kv.hasMoreElements()) {
		    		ColorChannel n2 = (ColorChannel)kv.nextElement();
		    		if (n2.kind != 3) continue;
		    		
		    		if (n2.mask != channel.mask) continue;
		    		
			   	  key = String.valueOf(n2.savedIndex);
			   	  var2 = (ReadoutPosition)resolutionField.get(key);	    	
		    		break; 
		    	}	    	
	    	}
	    	
		  	if (this.resolutionUnits != 1) {
			    if (!var.active)
			    	label.append(Messages.getMessage("ChanNoValue"));
			    else {
			    	label.append(this.viewer.settings.sync.formatScreenValue(var.y));
			    }
		    	if (var2 != null) {
		    		if (!var2.active) {
		    			if (var.active)
		    	    	label.append("(" + Messages.getMessage("ChanNoValue") + ")");
		    		}
		    		else {
	    				if (var.y != var2.y)
				    		label.append("(" + this.viewer.settings.sync.formatScreenValue(var2.y) + ")");
		    		}
		    	}
		    	if (var.active || (var2 != null && var2.active)) {
		    		label.append(" " + this.viewer.settings.sync.getScreenUnitLabel());
		    	}
			  }

		  	if (this.resolutionUnits == 2)
		  		label.append(" ");
		  	
		  	if (this.resolutionUnits != 0) {
			    if (!var.active)
			    	label.append(Messages.getMessage("ChanNoValue"));
			    else
			    	label.append(MeasureUnits.formatDecimal(var.x, 1));
		    	if (var2 != null) {
		    		if (!var2.active) {
		    			if (var.active)
		    	    	label.append("(" + Messages.getMessage("ChanNoValue") + ")");
		    		}
		    		else {
		    			if (var.x != var2.x)
		    	    	label.append("(" + MeasureUnits.formatDecimal(var2.x, 1) + ")");
		    		}
		    	}
		    	if (var.active || (var2 != null && var2.active))
		    		label.append(" " + Messages.getMessage("UnitDegreeShort"));
		    }
	    }
	    JLabel labelObj;
	    if (index < valueLabels.length) {
	    	labelObj = valueLabels[index];
	    }
	    else labelObj = null;
	    if (labelObj != null && labelObj.isVisible()) {
	    	labelObj.setText(label.toString());
	    	labelObj.setToolTipText(label.toString());
				this.overlay.setLine(index, label.toString(), null,
		    	    comp);

	    	if (rowCheckBoxes.length > index && rowCheckBoxes[index] != null) {
	    		JCheckBox cb = rowCheckBoxes[index];
	    		if (comp || label.length() <= 0 || label.toString().equals(Messages.getMessage("ChanNoValue"))) {
	    			cb.setIcon(this.inactiveIcon);
	    		}
	    		else {
	    			cb.setIcon(this.activeIcon);
	    			comp = true;
	    		}
	    	}
	    }
	  }

		if (this.resolutionField != null
		    && (this.viewer.settings.getIntSetting(35, 1) != 0 || !this.viewer.settings.getBoolSetting(45, true)))
		{
			this.overlay.setLine(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(UiUtils.loadIcon("Screen20.gif", this));

			this.overlay.refreshLayout();
			this.overlay.setDisplayed(true);
		}
	}

	
	private static String describeBarcodes(Vector aBarcodes, boolean commaSep) {
		if (aBarcodes == null) {
			return Messages.getMessage("ChanNoValue");			
		}
		
		StringBuffer label = new StringBuffer("");
		if (aBarcodes != null && aBarcodes.size() > 0) {
			for (Enumeration f = aBarcodes.elements(); f.hasMoreElements();) {
				BarcodeInfo item = (BarcodeInfo)f.nextElement();
				if (commaSep) {
					if (aBarcodes.size() > 1) {
						label.append("<p>");
					}
					label.append("<table>");
					label.append("<tr><td><b>" + TextNode.escape(Messages.getMessage("BarcodeType")) + "</b></td><td>");
					label.append(TextNode.escape(item.codeType));
					label.append("</td></tr>");
					if (item.secondValue != null) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getMessage("BarcodeValueLeftBottom")) + "</b></td><td>");
					}
					else {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getMessage("BarcodeValue")) + "</b></td><td>");
					}
					label.append(TextNode.escape(item.codeValue));
					if (!item.isChecksumValid()) {
						label.append(" (" + TextNode.escape(Messages.getMessage("BarcodeInvalid")) + ")");
					}
					label.append("</td></tr>");
					if (item.secondValue != null) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getMessage("BarcodeValueRightTop")) + "</b></td><td>");
						label.append(TextNode.escape(item.secondValue));
						label.append("</td></tr>");
					}
				}
				else {
					label.append(item.codeType);
					label.append(": ");
					label.append(item.codeValue);
					if (item.secondValue != null) {
						label.append(" (-->) ");
						label.append(" ");
						label.append(item.secondValue);
						label.append(" (<--)");
					}
					if (!item.isChecksumValid()) {
						label.append(" (" + Messages.getMessage("BarcodeInvalid") + ")");
					}
				}
				if (item.magnification != 1.0 || commaSep) {
					if (commaSep) {
						label.append("<tr><td><b>" + Messages.getMessage("BarcodeMagnification") + "</b></td><td>");
					}
					else label.append(" ");
					if (item.hasMagnification()) {
						label.append(MeasureUnits.roundTo(100.0 * item.magnification, 1));
						label.append(" %");
					}
					else label.append("-");
					if (commaSep) {
						label.append("</td></tr>");
					}
				}
				
				if (item.reduction != 0.0 || commaSep) {
					if (commaSep) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getMessage("BarcodeBWR")) + "</b></td><td>");
					}
					else {
						label.append(" [");
					}
					if (item.hasBwr()) {
						label.append(MeasureUnits.roundTo(item.reduction, 3));
						label.append(" mm");
					}
					else label.append("-");
					if (commaSep) {
						label.append("</td></tr>");
					}
					else {
						label.append("]");
					}
				}

				if (commaSep) {
					label.append("</table>");
					if (aBarcodes.size() > 1) {
						label.append("</p>");
					}
				}
				else {
					if (f.hasMoreElements()) {
						label.append(" | ");
					}
				}
			}
		}		
		return label.toString();
	}
	

	private static String describeBraille(Vector lines, boolean commaSep) {
		if (lines == null) {
			return Messages.getMessage("ChanNoValue");			
		}
		StringBuffer label = new StringBuffer("");
		if (!commaSep) {
			label.append("<html><body>");
		}
		if (lines != null && lines.size() > 0) {
			boolean multiLines = lines.size() > 1;
			int linesIndex = 0;
			for (Enumeration lf = lines.elements(); lf.hasMoreElements();) {
				Vector block = (Vector)lf.nextElement();
				multiLines |= block.size() > 1;
				
				if (commaSep && multiLines) {
					label.append("<p>");
				}
						
				for (Enumeration ff = block.elements(); ff.hasMoreElements(); linesIndex++) {
					NameFormatter tip = (NameFormatter)ff.nextElement();
					if (tip.items == null) {
						continue;
					}
					boolean mult = tip.items.size() > 1;
					
					for (int i = 0; i < tip.items.size(); i++) {
						if (!commaSep) {
							if (mult || multiLines) {
								label.append("<b>");
							}
							if (multiLines) {
								label.append("[" + (linesIndex + 1) + "," + (i + 1) + "]");
							}
							else if (mult) {
								label.append("[" + (i + 1) + "]");
							}
							if (mult || multiLines) {
								label.append("</b> ");
							}
						}
						label.append(TextNode.escape((String)tip.items.get(i)));
						if (i < tip.items.size() - 1) {
							if (commaSep) {
								label.append("<br>");								
							}
							else {
								label.append("  ");
							}
						}
					}			
					if (ff.hasMoreElements()) {
						if (commaSep) {
							label.append("<br><br>");
						}
						else {
							label.append("  ");
						}
					}
				}
				if (lf.hasMoreElements() && !commaSep) {
					label.append("  ");
				}
				if (commaSep && multiLines) {
					label.append("</p>");
				}
			}
		}		
		if (!commaSep) {	
			label.append("</body></html>");
		}
		return label.toString();
	}

	private synchronized void updateBarcodeLabels() {
		if (this.viewer == null)
			return;

		if (!this.viewer.hasApprovalPage())
			return;

	  Vector annoNodes = (Vector)this.viewer.getChannels();
	  if (annoNodes == null || valueLabels == null) {
	  	return;
	  }
	  
		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	ColorChannel channel = (ColorChannel)e.nextElement();
    	if (!channel.isPrintable()) continue;
    	
    	StringBuffer label = new StringBuffer("");
    	StringBuffer tip = new StringBuffer("<html><body>");
    	String key = String.valueOf(channel.savedIndex);
    	int index = channel.getSavedIndex();
    	
	    Vector items = this.barcodeMap == null ? null : (Vector)this.barcodeMap.get(key);
	    
	    Vector items2 = null;
	    
	    boolean multiples = false;
			if (!CodeChecks.isZeroOrTen(mode) && !CodeChecks.isOneOrEleven(mode) && channel.kind == 2) {
	    	Enumeration kv = annoNodes.elements();
	    	while (kv.hasMoreElements()) {
	    		ColorChannel n2 = (ColorChannel)kv.nextElement();
	    		if (n2.kind != 3) continue;
	    		
	    		if (n2.mask != channel.mask) continue;
	    		
		   	  key = String.valueOf(n2.savedIndex);
		   	  items2 = this.barcodeMap == null ? null : (Vector)this.barcodeMap.get(key);	    	
		   	  multiples = true;
	    		break; 
	    	}	    	
    	}
    	
	    if (multiples) {
	    	tip.append("<table><thead><tr><th>" + 
	    			TextNode.escape(Messages.getMessage("CaptionCurrent")) + 
	    			"</th><th>" + 
	    			TextNode.escape(Messages.getMessage("CaptionPrevious")) + "</th></thead><tbody><tr><td>");
	    }
	    String s = describeBarcodes(items, false);
	    label.append(s);
    	tip.append(describeBarcodes(items, true));
    	    	
    	if (multiples) {
  	    String s2 = describeBarcodes(items2, false);
  	    if (!s.equals(s2)) {
    	    label.append(" (" + s2 + ")");
  	    }
  	    
	    	tip.append("</td><td>");
	    	tip.append(describeBarcodes(items2, true));
	    	tip.append("</td></tr></tbody></table>");
    	}	  
    	
    	tip.append("</body></html>");
	    
	    JLabel labelObj;
	    if (index < valueLabels.length) {
	    	labelObj = valueLabels[index];
	    }
	    else labelObj = null;
	    if (labelObj != null && labelObj.isVisible()) {
	    	labelObj.setText(label.toString());
	    	labelObj.setToolTipText(tip.toString());
				this.overlay.setLine(index, label.toString(), tip.toString(),
		    	    true);
	    }
	  }
		if (this.barcodeMap != null
		    && (this.viewer.settings.getIntSetting(55, 1) != 0 || !this.viewer.settings.getBoolSetting(45, true)))
		{
			this.overlay.setLine(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(UiUtils.loadIcon("barcode20.png", this));

			this.overlay.refreshLayout();
			this.overlay.setDisplayed(true);
		}
	}
	
	

	private synchronized void updateBrailleLabels() {
		if (this.viewer == null)
			return;

		if (!this.viewer.hasApprovalPage())
			return;

	  Vector annoNodes = (Vector)this.viewer.getChannels();
	  if (annoNodes == null || valueLabels == null) {
	  	return;
	  }

		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	ColorChannel channel = (ColorChannel)e.nextElement();
    	if (!channel.isPrintable()) continue;
    	
    	StringBuffer label = new StringBuffer("");
    	StringBuffer tip = new StringBuffer("<html><body>");
    	String key = String.valueOf(channel.savedIndex);
    	int index = channel.getSavedIndex();
    	
	   	Vector lines = this.brailleMap == null ? null :
			    (Vector)this.brailleMap.get(key);
	   	
	   	Vector lines2 = null;
	    
	    boolean multiples = false;
			if (!CodeChecks.isZeroOrTen(mode) && !CodeChecks.isOneOrEleven(mode) && channel.kind == 2) {
	    	Enumeration kv = annoNodes.elements();
	    	while (kv.hasMoreElements()) {
	    		ColorChannel n2 = (ColorChannel)kv.nextElement();
	    		if (n2.kind != 3) continue;
	    		
	    		if (n2.mask != channel.mask) continue;
	    		
		   	  key = String.valueOf(n2.savedIndex);
		   	  lines2 = this.brailleMap == null ? null : (Vector)this.brailleMap.get(key);	    	
		   	  multiples = true;
		   	  break;
	    	}
    	}
    	
	    if (multiples) {
	    	tip.append("<table><thead><tr><th>" + 
	    			TextNode.escape(Messages.getMessage("CaptionCurrent")) + 
	    			"</th><th>" + 
	    			TextNode.escape(Messages.getMessage("CaptionPrevious")) + "</th></thead><tbody><tr><td>");
	    }
	    String s = describeBraille(lines, false);
	    label.append(s);
    	tip.append(describeBraille(lines, true));
    	    	
    	if (multiples) {
  	    String s2 = describeBraille(lines2, false);
  	    if (!s.equals(s2)) {
    	    label.append(" (" + s2 + ")");
  	    }
  	    
	    	tip.append("</td><td>");
	    	tip.append(describeBraille(lines2, true));
	    	tip.append("</td></tr></tbody></table>");
    	}	  
    	
    	tip.append("</body></html>");
	    
	    JLabel labelObj;
	    if (index < valueLabels.length) {
	    	labelObj = valueLabels[index];
	    }
	    else labelObj = null;
	    if (labelObj != null && labelObj.isVisible()) {
	    	labelObj.setText(label.toString());
	    	labelObj.setToolTipText(label.toString());
				this.overlay.setLine(index, label.toString(), tip.toString(),
		    	    true);
	    }
	  }
		if (this.brailleMap != null
		    && (this.viewer.settings.getIntSetting(58, 1) != 0 || !this.viewer.settings.getBoolSetting(45, true)))
		{
			this.overlay.setLine(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(UiUtils.loadIcon("braille20.png", this));
			this.overlay.setTitle(this.viewer.getBrailleLanguage());

			this.overlay.refreshLayout();
			this.overlay.setDisplayed(true);
		}
	}
	

	void updateAllBox() {
		if (channelBoxes != null && allBox != null) {
			int i = 0;

			for (i = 0; i < channelBoxes.length; i++) {
				if (channelBoxes[i].isEnabled()) {
					if (!channelBoxes[i].isSelected()) {
						break;
					}
				}
			}
			allBox.setSelected(i == channelBoxes.length);

			this.updateButtonStates();
		}
	}

	public final void applyChannels(
	    Vector aOldChannels,
	    Vector aChannels,
	    int aOldColorMatching,
	    int aColorMatching) throws MessageException, IOException, InterruptedException, URISyntaxException
	{
		if (aOldChannels == null) {
      return;
		}

		if (aChannels == null) {
      return;
		}

		if (aOldChannels.size() != aChannels.size()) {
      return;
		}

		if (!aOldChannels.equals(aChannels) || aOldColorMatching != aColorMatching)
		{
			Vector nodesToUpdate = new Vector();
			Vector sourceNodes = new Vector();

			for (int i = 0; i < aChannels.size(); i++) {
				ColorChannel node = (ColorChannel)aChannels.get(i);
				ColorChannel oldNode = (ColorChannel)aOldChannels.get(i);
				if (node.isEqualTo(oldNode)) {
					continue;
				}
				nodesToUpdate.add(node);
				sourceNodes.add(oldNode);
			}

			for (int i = 0; i < nodesToUpdate.size(); i++) {
				ColorChannel node = (ColorChannel)nodesToUpdate.get(i);
				node.overwriteFrom((ColorChannel)sourceNodes.get(i));
			}

			if (aOldColorMatching != aColorMatching)
				viewer.setColorMatching(aOldColorMatching);

			this.saveOrder();
			
			rebuildRows(model.getViewId());
			model.setViewId(selectionMask(false));
		}
	}

	private void enableMaskApply(long aMask) throws MessageException, IOException, InterruptedException, URISyntaxException {
			LayerToggleBox[] boxes = channelBoxes;
			Vector channels = this.channels;
			if (boxes == null || channels == null || boxes.length != channels.size())
			{
				return;
			}
			for (int j = 0; j < boxes.length; j++) {
				if (boxes[j] == null) {
					return;
				}
			}
			boolean someAllSet = true;
			boolean any = false;

			long mask = aMask;
			if (mask == -1)
				mask = viewer.getAllPagesMask();

			if ((mask >> boxes.length) > 0)
				return;

			for (int j = 0; j < boxes.length; j++) {
				try {
					boolean selected = (((ColorChannel)channels.get(j))
					    .mask & mask) != 0;
					if (boxes[j].isSelected() != selected) {
						any = true;
					}
					boxes[j].setBits(mask);
					if (!selected) {
						someAllSet = false;
					}
				}
				catch (Exception e) {
					System.out.println("############  " + boxes.length + "  "
					    + channels.size() + "  " + j + " " + boxes[j] + " "
					    + channels.get(j));
					throw e;
				}
			}

			if (allBox != null && allBox.isSelected() != someAllSet) {
				this.updateAllBox();

				any = true;
			}
			else {
				this.updateButtonStates();
			}
			if (any) {
				this.updateLabels(false);
				pushSelection(mask);
			}
	}

	void setChannelKind(int aChannelKind) {
		if (aChannelKind == mode) {
			return;
		}
		
		boolean same = !(ToolModes.isActive(this.mode) && ToolModes.isActive(aChannelKind));
		boolean sameOv = CodeChecks.isSixOrEight(this.mode) || CodeChecks.isSixOrEight(aChannelKind);

		mode = aChannelKind;
		if (same) {
			rebuildRows(model.getViewId());
		}
		if (sameOv) {
			this.setValues(null, Color.white);
			this.setMeasures(null);
		}
	}

	String tooltipSuffix = ComponentFactory.rightClickTip;

	private void updateSingleButton() {
		this.singleButton.setSelected(singleMode != 0);
		String suffix = !viewer.isLocalMode() ? tooltipSuffix : "";

		this.singleButton.setToolTipText(Messages
		    .getMessage(singleMode != 0 ? "ChanSingleTT2" : "ChanSingleTT") + suffix); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public final void updateButtonStatesAll() {
		if (viewer.getToolMode() >= 2) {
			this.rebuildRows(model.getViewId());
		}
	}

	public final void setSingleMode(int aMode) throws MessageException, IOException, InterruptedException, URISyntaxException {
		if (singleMode == aMode) {
			return;
		}
		singleMode = aMode;
		this.updateSingleButton();
		viewer.setSingleSeparation(singleMode);
	}

	/**
	 * Returns the channels whose boxes pass the given filters, sorted by channel index.
	 */
	Vector getChannels(
	    final boolean aEnabledOnly,
	    final boolean aSelectedOnly,
	    final boolean aOmitHidden,
	    final boolean aVisible)
	{
		Vector list = new Vector();
		for (int i = 0; channels != null && channelBoxes != null
		    && i < channels.size(); i++)
		{
			final ColorChannel channel = (ColorChannel)channels.get(i);
			boolean selection = !aEnabledOnly ||
				  channelBoxes[i].isEnabled() == true;

			if (selection) {
				selection = !aSelectedOnly ||
			    (channelBoxes[i].isEnabled() == true && channelBoxes[i].isSelected() == true);
			}
			if (selection) {
				selection = !aOmitHidden ||
			    (channel.status & 1) != 1;
			}

			if (selection && (!aVisible || channel.isActive())) {
				int j;
				for (j = 0; j < list.size()
				    && ((ColorChannel)list.get(j)).index <= channel.index; j++)
				{
				}
				list.insertElementAt(channel, j);
			}
		}
		return list;
	}

	ActionListener singleMenuListener = null;

	ActionListener resetMenuListener;

	ActionListener splitMenuListener = null;

	DropTargetAdapter dropTarget;

	boolean editorActive = false;

	void selectChannels(
	    final Vector aChannels,
	    final int aType,
	    final ColorChannel aNode,
	    final boolean aClicked,
	    final boolean aModify) {
		final boolean clicked = aClicked & aNode != null;
		final boolean single = viewer.isServerBacked() && !clicked;
		if (!isEditable()) {
			return;
		}
		if (aChannels.size() <= 0) {
			return;
		}

		if (this.editorActive) {
			return;
		}
		
		editorActive = true;

		Vector all = null;
		for (int i = 0; i < channels.size(); i++) {
			ColorChannel node = (ColorChannel)channels.get(i);
			if (!node.isMono() && (node.kind == aType || aType == -1)) {
				if (all == null) 
					all = new Vector();
				all.add(node);
			}
		}

		try {
			viewer.setBusy(true);
			viewer.swapLookAndFeel();

			final boolean addTarget = viewer.isServerBacked() && !viewer.isLocalMode() && !AnnotationSource.isRestricted() && !aModify;

			boolean printPdfVisible = viewer.isServerBacked() && !viewer.isLocalMode() && !AnnotationSource.isRestricted();
			ChannelEditor.paletteUpdate = viewer.settings.getBoolSetting(18, true);

			ViewController.setLastPath(this.viewer.settings.getStringSetting(57, (String)null));
			final ChannelEditor edt;
			try {
				edt = new ChannelEditor(aChannels, all, clicked ? null : this.viewer.server
				    .listItems(), this.viewer.getFrame(), this.viewer.getFrame().mainFrame, this.viewer
				    .getFrame().getIcon(), printPdfVisible, addTarget, aNode);
				
				edt.addListener(new LoadTask(this, single));
	
				final ChannelEditor edt2 = edt;
	
			  edt.addInternalFrameListener(new FrameCloseAdapter(this));
	
				edt2.setSize(viewer.settings.getIntSetting(120, edt2.getPreferredSize().width),
				    viewer.isServerBacked() ? edt2.getPreferredSize().height : 348);
	
				edt2
				    .addComponentListener(new ResizeAdapter(this));
	
				final AbstractButton b = useMainButtons ? this.splitButton : this.editButton;
				if (b.isShowing()) {
					edt.alignLeftOf(b);
				}
				else {
					edt.centerOver(this.viewer.getFrame());
				}
				}
			finally {
				viewer.restoreLookAndFeel();
				viewer.setBusy(false);
			}
			
			if (!clicked) {
				SwingUtilities.invokeLater(new ShowWindowTask(this, edt));
			}
			else {
				if (addTarget) {
					edt.editInkAndNotify(this.viewer.getFrame());
					viewer.settings.setStringSetting(57, ViewController.getLastPath());
				}
				else {
					edt.editColorAndNotify();
				}
			}
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanEditError"), //$NON-NLS-1$
					  err);
			editorActive = false;
		}
	}

	void splitChannel(int value) throws MessageException, IOException, InterruptedException, URISyntaxException {
		viewer.setZoom(value);
		this.splitButton.setSelected(viewer.getWindowMode() > 0);
		this.updateViewState();
	}

	void toggleSplit() {
		try {
			viewer.setBusy(true);
			splitChannel(this.splitButton.isSelected() ? 1 : 0);
		}
		catch (Exception e) {
			UiUtils.showError(this, Messages
			    .getMessage("SplitChannelsError"), e);
		}
		finally {
			viewer.setBusy(false);
		}
		this.splitButton.setSelected(viewer.getWindowMode() > 0);
	}

	void showSplitMenu(MouseEvent aE) {
		try {
			viewer.swapLookAndFeel();
			String captions[] = new String[] { Messages
					.getMessage("SplitChannelsOff"), //$NON-NLS-1$
					Messages.getMessage("SplitChannelsTileAuto"), //$NON-NLS-1$
					Messages.getMessage("SplitChannelsTileHor"), //$NON-NLS-1$
					Messages.getMessage("SplitChannelsTileVer"), //$NON-NLS-1$
			};
			String icons[] = new String[] { "SplitChannelsOff20.gif", //$NON-NLS-1$
					"SplitChannels20.gif", //$NON-NLS-1$
					"SplitChannelsHor20.gif", //$NON-NLS-1$
					"SplitChannelsVer20.gif", //$NON-NLS-1$
			};
			this.popupMenu = new JPopupMenu();
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				item = new JRadioButtonMenuItem(captions[i], UiUtils.loadIcon(icons[i], this), i == viewer.getWindowMode());
				item = popupMenu.add(item);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(this.splitMenuListener);
			}
			this.splitButton.setSelected(viewer.getWindowMode() > 0);
			JToggleButton b = (JToggleButton)aE.getSource();
			popupMenu.show(b, b.getWidth(), 0);
		}
		finally {
			viewer.restoreLookAndFeel();
		}
	}

	void applySelectionMask() throws MessageException, IOException, InterruptedException, URISyntaxException {
		viewer.setVisibleMask(this.enabledMask());
	}

	void moveChannelUp() {
		Vector channels = this.getChannels(true, false, false, true);
		try {
			boolean b = false;
			int firstSel = channels.size(), lastSel = -1, n = 0;
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel channel = (ColorChannel)channels.get(i);
				int index = channel.getSavedIndex();
				if (this.channelBoxes[index].isSelected()) {
					if (i < firstSel) {
						firstSel = i;
					}
					if (i > lastSel) {
						lastSel = i;
					}
					++n;
				}
			}
			b = n == lastSel - firstSel + 1;
			if (n > 0) {
				if (b && firstSel > 0) {
					int first = ((ColorChannel)channels.get(lastSel)).getIndex();
					for (int i = lastSel; i >= firstSel; i--) {
						((ColorChannel)channels.get(i))
						    .setIndex(((ColorChannel)channels
						        .get(i - 1)).getIndex());
					}
					((ColorChannel)channels.get(firstSel - 1))
					    .setIndex(first);
				}
				else if (!b) {
					for (int i = firstSel, k = firstSel; i <= lastSel; i++) {
						ColorChannel channel = (ColorChannel)channels.get(i);
						int index = channel.getSavedIndex();
						if (this.channelBoxes[index].isSelected()) {
							if (i != k) {
								for (int j = i; j > k; j--) {
									ColorChannel b1 = (ColorChannel)channels
									    .get(j - 1);
									ColorChannel b2 = (ColorChannel)channels
									    .get(j);
									int a = b1.getIndex();
									b1.setIndex(b2.getIndex());
									b2.setIndex(a);
									channels.setElementAt(b2, j - 1);
									channels.setElementAt(b1, j);
								}
							}
							k++;
						}
					}
				}
			}
			this.rebuildRows(selectionMask(false));
			this.saveOrder();
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanUpError"), //$NON-NLS-1$
			    err);
		}
	}

	void moveChannelDown() {
		Vector channels = this.getChannels(true, false, false, true);

		try {
			boolean b = false;
			int firstSel = channels.size(), lastSel = -1, n = 0;

			for (int i = 0; i < channels.size(); i++) {
				ColorChannel channel = (ColorChannel)channels.get(i);
				int index = channel.getSavedIndex();
				if (this.channelBoxes[index].isSelected()) {
					if (i < firstSel) {
						firstSel = i;
					}
					if (i > lastSel) {
						lastSel = i;
					}
					++n;
				}
			}
			b = n == lastSel - firstSel + 1;
			if (n > 0) {
				if (b && lastSel < channels.size() - 1) {
					int first = ((ColorChannel)channels.get(firstSel)).getIndex();
					for (int i = firstSel; i <= lastSel; i++) {
						((ColorChannel)channels.get(i))
						    .setIndex(((ColorChannel)channels
						        .get(i + 1)).getIndex());
					}
					((ColorChannel)channels.get(lastSel + 1))
					    .setIndex(first);
				}
				else if (!b) {
					for (int i = lastSel, k = lastSel; i >= firstSel; i--) {
						ColorChannel channel = (ColorChannel)channels.get(i);
						int index = channel.getSavedIndex();
						if (this.channelBoxes[index].isSelected()) {
							if (i != k) {
								for (int j = i; j < k; j++) {
									ColorChannel b1 = (ColorChannel)channels.get(j);
									ColorChannel b2 = (ColorChannel)channels.get(j + 1);
									int a = b1.getIndex();
									b1.setIndex(b2.getIndex());
									b2.setIndex(a);
									channels.setElementAt(b2, j);
									channels.setElementAt(b1, j + 1);
								}
							}
							k--;
						}
					}
				}
			}

			this.rebuildRows(selectionMask(false));
			this.saveOrder();
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanDownError"), //$NON-NLS-1$
			    err);
		}
	}

	void resetChannel(int aValue) throws MessageException, IOException, InterruptedException, URISyntaxException {
		Vector channels = this.getChannels(true, false, false, false);
		boolean b = false;
		if (aValue != 1) {
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel channel = (ColorChannel)channels.get(i);
				if (channel.syncIndex()) {
					b = true;
				}
			}
		}
		if (aValue != 0) {
			for (int i = 0; i < channels.size(); i++) {
				ColorChannel channel = (ColorChannel)channels.get(i);
				if (channel.isModified()) {
					b = true;
					channel.reset();
				}
			}
		}
		if (b) {
			this.rebuildRows(selectionMask(false));
			this.saveOrder();
		}
	}

	void resetChannelsDefault() {
		try {
			this.resetChannel(2);
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanResetError"), //$NON-NLS-1$
			    err);
		}
	}

	void showResetMenu(MouseEvent aE) {
		try {
			viewer.swapLookAndFeel();
			String captions[] = new String[] { Messages
					.getMessage("ChanResetOrder"), //$NON-NLS-1$
					Messages.getMessage("ChanResetColor"), //$NON-NLS-1$
					Messages.getMessage("ChanResetBoth"), //$NON-NLS-1$
			};
			this.popupMenu = new JPopupMenu();
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				item = popupMenu.add(captions[i]);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(this.resetMenuListener);
			}
			JButton b = (JButton)aE.getSource();
			popupMenu.show(b, b.getWidth(), 0);
		}
		finally {
			viewer.restoreLookAndFeel();
		}
	}

	void toggleSingle() {
		try {
			setSingleMode(this.singleButton.isSelected() ? 1 : 0);
		}
		catch (Throwable err) {
			UiUtils.showError(this, Messages.getMessage("ChanSingleError"), //$NON-NLS-1$
			    err);
		}
	}

	void showSingleMenu(MouseEvent aE) {
		try {
			viewer.swapLookAndFeel();
			String captions[] = new String[] {
					Messages.getMessage("ChanSingleOff"), //$NON-NLS-1$
					Messages.getMessage("ChanSingleOn"), //$NON-NLS-1$
					Messages.getMessage("ChanSingleShowAll"), //$NON-NLS-1$
			};
			this.popupMenu = new JPopupMenu();
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				item = new JRadioButtonMenuItem(captions[i], i == singleMode);
				item = popupMenu.add(item);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(this.singleMenuListener);
			}
			updateSingleButton();
			JToggleButton b = (JToggleButton)aE.getSource();
			popupMenu.show(b, b.getWidth(), 0);
		}
		finally {
			viewer.restoreLookAndFeel();
		}
	}

	private boolean anyLabelled() {
		Vector channels = this.getChannels(true, false, false, true);
		for (int i = 0; i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			if (channel.isModified())
				return true;
		}
		return false;
	}

	private boolean anyEditable() {
		Vector channels = this.getChannels(true, false, false, false);
		for (int i = 0; i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			if (channel.isIndexChanged())
				return true;
		}
		return false;
	}

	private boolean anyEditableOrLabelled() {
		if (this.anyEditable() || this.anyLabelled())
			return true;
		return false;
	}

	void updateButtonStates() {
		Vector channels = this.getChannels(true, false, false, false);

		int firstSel = channels.size(), lastSel = -1, n = 0;

		boolean cond = false;
		boolean b1 = true;

		for (int i = 0; i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			if (channel.isModified() || channel.isIndexChanged())
				cond = true;

			if (!channel.isActive()) {
				b1 = false;
			}
		}

		if (!b1) {
			channels = this.getChannels(true, false, false, true);
		}

		for (int i = 0; i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			int index = channel.getSavedIndex();
			if (this.channelBoxes[index].isSelected()) {
				if (i < firstSel)
					firstSel = i;
				if (i > lastSel)
					lastSel = i;
				++n;
			}
		}
		boolean b2 = n == lastSel - firstSel + 1;
		boolean b3 = isEditable();
		
		this.editButton.setEnabled(b3 && n > 0);
		this.splitButton.setEnabled(true);
		this.splitButton.setSelected(viewer.getWindowMode() > 0);
		upButton.setEnabled(b3 && (!b2 || firstSel > 0));
		downButton.setEnabled(b3 && (!b2 || lastSel < channels.size() - 1));
		resetButton.setEnabled(b3 && cond);
	}

	boolean isDropEnabled() {
		if (isEditable() && getChannels(false, false, false, true).size() > 1)
			return true;
		return false;
	}

	private boolean isEditable() {
		boolean editable = viewer.isServerBacked() ?
				this.mode == 0 || this.mode == 1 :
			  this.mode == 0;
		return editable;
	}

	void moveChannelTo(final int srcIndex, final int tgtIndex) {
		Vector all = this.getChannels(true, false, false, true);
		
		int srcPos = -1, tgtPos = -1;
		
		for (int i = 0; i < all.size(); i++) {
			ColorChannel node = (ColorChannel)all.get(i);
			if (node.getSavedIndex() == srcIndex) {
				srcPos = i;
			}
			else if (node.getSavedIndex() == tgtIndex) {
				tgtPos = i;
			}
			if (srcPos != -1 && tgtPos != -1) {
				break;
			}
		}
		
    if (srcPos == -1 || tgtPos == -1) {
			if (Log.enabled) {
				Log.log(
				    "Unexpected error: Cannot complete move operation: source or target not found");
			}
    	return;
    }
    
    if (srcPos < tgtPos) {
			for (int j = srcPos; j < tgtPos; j++) {
				ColorChannel N0 = (ColorChannel)all.get(j);
				ColorChannel N1 = (ColorChannel)all.get(j + 1);
				int tmp = N0.getIndex();
				N0.setIndex(N1.getIndex());
				N1.setIndex(tmp);
				all.setElementAt(N1, j);
				all.setElementAt(N0, j + 1);
			}						
    }
	  else if (srcPos > tgtPos) {
			for (int j = srcPos; j > tgtPos; j--) {
				ColorChannel N0 = (ColorChannel)all.get(j);
				ColorChannel N1 = (ColorChannel)all.get(j - 1);
				int tmp = N0.getIndex();
				N0.setIndex(N1.getIndex());
				N1.setIndex(tmp);
				all.setElementAt(N1, j);
				all.setElementAt(N0, j - 1);
			}
	  }
	  else {
			if (Log.enabled) {
				Log.log(
				    "Unexpected error: Cannot complete move operation: source or target are the same");
			}
      return;
	  }

		SwingUtilities.invokeLater(new MoveTask(this));
	}

	private boolean singleShown() {
		if (viewer.settings.getIntSetting(27, 0) != 1) {
			return false;
		}
		return true;
	}

	final void updateViewState() throws MessageException, IOException, InterruptedException, URISyntaxException {
		if (this.viewType == 2
				&& viewer.getWindowMode() == 0) 
		{
			if (!exclusiveSelection) {
				exclusiveSelection = true;
				this.selectFirstLabelled();
			}
		}
		else {
			exclusiveSelection = false;
		}
	}
	
	private void selectFirstLabelled() throws MessageException, IOException, InterruptedException, URISyntaxException {
		Vector channels = this.getChannels(true, false, false, true);
		long mask = this.selectionMask(true);
		for (int i = 0; i < channels.size(); i++) {
			ColorChannel channel = (ColorChannel)channels.get(i);
			long flags = channel.mask;
			if ((mask & flags) == flags) {
				rebuildRows(flags);
				this.pushSelection(flags);
				return;
			}
		}
	}

	static void access$1700(BitmapViewPanel w, long l) throws MessageException, IOException, InterruptedException, URISyntaxException {
		w.enableMaskApply(l);
	}
}
