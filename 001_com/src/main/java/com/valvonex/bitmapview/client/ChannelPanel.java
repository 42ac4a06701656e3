package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.TextNode;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Utils;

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

public final class ChannelPanel extends JPanel {
	JLabel[] valueLabels;

	ChannelCheckBox[] channelButtons;

	JCheckBox[] rowCheckBoxes;

	FlagCheckBox[] channelBoxes;

	FlagCheckBox allBox = null;

	ChannelCheckBox allButton = null;

	String allTooltip;

	MouseAdapter leftClickHandler;

	MouseAdapter rightClickHandler;

	JLabel summaryLabel = null;

	Vector channels = null;

	HashMap valueMap = null, measureMap = null, barcodeMap = null, brailleMap = null;

	boolean dirty;

	boolean useMainButtons = true;

	int singleMode = 1;

	int valueMode = 0;

	int unitMode = 0;

	int channelKind = 0;

	public ChannelPanel(ImageViewController owner, ChannelModel model) {
		this.owner = owner;
		this.model = model;
		this.overlay = new AnnotationReadoutDialog(this, model, owner);
		this.valueMode = owner.settings.getInt(11, 0);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.popupIcon = Utils.loadIcon("popup.gif", this); //$NON-NLS-1$
		this.popupEmptyIcon = Utils.loadIcon("popupempty.gif", this); //$NON-NLS-1$

		rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));

		leftClickHandler = new MouseAdapter() {
			private boolean metaDown = false;

			@Override
			public final void mousePressed(MouseEvent aE) {
				metaDown = aE.isMetaDown();
			}

			@Override
			public final void mouseReleased(MouseEvent aE) {
				metaDown |= aE.isMetaDown();
				boolean popupTrigger = aE.isPopupTrigger() || metaDown;
				if (popupTrigger) {
					DerColorChannel node = ((FlagCheckBox)aE.getSource()).node;
					try {
						pushSelection(node.flags);
					}
					catch (Throwable err) {
						err.printStackTrace();
					}
				}
			}
		};
		rightClickHandler = new MouseAdapter() {
			private boolean metaDown = false;

			@Override
			public final void mousePressed(MouseEvent aE) {
				metaDown = aE.isMetaDown();
			}

			@Override
			public final void mouseReleased(MouseEvent aE) {
				metaDown |= aE.isMetaDown();
				boolean popupTrigger = aE.isPopupTrigger() || metaDown;

				DerColorChannel channel = null;
				boolean clicked = false;
				boolean modify = false;

				Vector channels;

				ChannelPanel the = ChannelPanel.this;
				if (aE.getSource() == allButton) {
					if (popupTrigger) {
						showPopup(aE);
						return;
					}

					channels = the.visibleChannels(true, false, false, false);
				}
				else {
					if (CodeChecks.isSpecial(the.channelKind)) {
						owner.openEditor();
						return;
					}
					modify = aE.isShiftDown();
					channel = ((ChannelCheckBox)aE.getSource()).node;
					channels = the.visibleChannels(true, !popupTrigger, false, false);
					clicked = popupTrigger;
				}
				the.editChannels(channels, the.channelKind == 0 ? 1 : 0, channel,
				    clicked, modify);
			}
		};
		resetMenuListener = new ActionListener() {
			public final void actionPerformed(ActionEvent aE) {
				String cmd = ((JMenuItem)aE.getSource()).getActionCommand();
				int value = new Integer(cmd).intValue();
				try {
					resetChannels(value);
				}
				catch (Throwable err) {
					Utils.showError(ChannelPanel.this,
					    Messages.getString("ChanResetError"), err); //$NON-NLS-1$
				}
			}
		};
		splitMenuListener = new ActionListener() {
			public final void actionPerformed(ActionEvent aE) {
				String cmd = ((JMenuItem)aE.getSource()).getActionCommand();
				int value = new Integer(cmd).intValue();
				try {
					owner.setWaitCursor(true);
					setSplitMode(value);
				}
				catch (Throwable err) {
					Utils.showError(ChannelPanel.this, Messages
					    .getString("SplitChannelsError"), err); //$NON-NLS-1$
				}
				finally {
				  owner.setWaitCursor(false);
				}
			}
		};
		dropTarget = new DropTargetAdapter() {
			public final void drop(DropTargetDropEvent aDtde) {
				if (!canDropChannel()) {
					aDtde.rejectDrop();
					return;
				}
			  try {
			    Transferable tr = aDtde.getTransferable();
			    if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			      aDtde.acceptDrop(DnDConstants.ACTION_MOVE);

						String srcIndex;

						srcIndex = (String)tr.getTransferData(DataFlavor.stringFlavor);

			      aDtde.getDropTargetContext().dropComplete(true);

						Component comp;

						comp = ((DropTarget)aDtde.getSource()).getComponent();

						if (!(comp instanceof ChannelCheckBox)) {
							return;
						}

						ChannelCheckBox t;

						t = (ChannelCheckBox)comp;

						String tgtIndex;

						tgtIndex = String.valueOf(t.node.getFileIndex());

						if (srcIndex.equals(tgtIndex))
							return;

						if (DebugLog.debugEnabled) {
							DebugLog.log(
							    "dropped " + srcIndex + " on " + tgtIndex); //$NON-NLS-1$ //$NON-NLS-2$

						}

			      try {
							moveChannel(
							    Integer.valueOf(srcIndex).intValue(),
							    Integer.valueOf(tgtIndex).intValue());
			      }
						catch (NumberFormatException ex) {
							if (DebugLog.debugEnabled) {
								DebugLog.log("Drop failed: " + ex.getMessage());
							}
							return;
						}
			    }
					else {
			      aDtde.rejectDrop();
					}
			  }
				catch (IOException ex) {
			    aDtde.rejectDrop();
			  }
				catch (UnsupportedFlavorException ufe) {
			    aDtde.rejectDrop();
			  }
			}
		};

		ownPanel = new DiffModePanel(owner, false);
		this.add(ownPanel);

		SidebarPanel.styleButton(editButton, this, "Edit20.gif", //$NON-NLS-1$
		    "Edit20Disabled.gif", "ChanEditTT",
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		checkAllDefault();
		  	}
		  },
		  null,
		  null);
		SidebarPanel.styleButton(splitButton, this, "SplitChannels20.gif", //$NON-NLS-1$
		    null, "ChanSplitChannelsTT", //$NON-NLS-1$
		    null, null, null, 
		    new MouseHandler() {
			    @Override
			    public final void onClick(MouseEvent e) {
				    toggleSplit();
			    }

			    @Override
			    public final void onPopup(MouseEvent e) {
				    showSplitMenu(e);
			    }
		    });
		SidebarPanel.styleButton(downButton, this, "Down20.gif", //$NON-NLS-1$
		    "Down20Disabled.gif", "ChanDownTT", //$NON-NLS-1$
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		moveChannelDown();
		  	}
		  }, null, null);
		SidebarPanel.styleButton(upButton, this, "Up20.gif", //$NON-NLS-1$
		    "Up20Disabled.gif", "ChanUpTT", //$NON-NLS-1$
		    null, new ActionListener() {
		  	public final void actionPerformed(ActionEvent aE) {
		  		moveChannelUp();
		  	}
		  }, null, null);
		SidebarPanel.styleButton(resetButton, this, "Undo20.gif", //$NON-NLS-1$
		    "Undo20Disabled.gif", "ChanResetDefsTT", //$NON-NLS-1$
		    null, null, null, 
		    new MouseHandler() {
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
		SidebarPanel.styleButton(singleButton, this, "SingleSepBlack20.gif", //$NON-NLS-1$
		    null, null, null, 
		    owner.isLiveMode() ? new ActionListener() {
			    public final void actionPerformed(ActionEvent aE) {
			    	toggleSingle();
			    }
		    } : null, null, 
		    owner.isLiveMode() ? null : new MouseHandler() {
					@Override
					public final void onClick(MouseEvent aE) {
						toggleSingle();					
					}
					@Override
					public final void onPopup(MouseEvent aE) {
						showSingleMenu(aE);					
					}
				});
		if (!owner.isLiveMode()) {
			singleMenuListener = new ActionListener() {
			  public final void actionPerformed(ActionEvent aE) {
			  	String cmd = ((JMenuItem)aE.getSource()).getActionCommand();
			  	int value = new Integer(cmd).intValue();
			  	try {
			  		setSingleMode(value);
			  	}
			  	catch (Throwable err) {
			  		Utils.showError(ChannelPanel.this,
			  		    Messages.getString("ChanSingleError"), err); //$NON-NLS-1$
			  	}
			  }
			};
		}

		toolbar.add(useMainButtons ? (AbstractButton)splitButton : editButton, null);
		toolbar.add(SidebarPanel.createVerticalGap());
		toolbar.add(downButton, null);
		toolbar.add(SidebarPanel.createVerticalGap());
		toolbar.add(upButton, null);
		toolbar.add(SidebarPanel.createVerticalGap());
		toolbar.add(resetButton, null);
		toolbar.add(SidebarPanel.createVerticalGap());
		toolbar.add(singleButton, null);
		this.add(toolbar);
		this.add(rowsPanel);
		this.add(Box.createRigidArea(new Dimension(0, 3)));

		model.addLoadCallback(new LoadCallback(this, owner));
		owner.addListener(new ViewSettingsListener() {
			@Override
			public final void setEnabled(boolean aEnabled) throws Exception {
				refreshChannels(aEnabled);
				if (!aEnabled) {
					setValues(null, Color.white);
					setMeasures(null);
					if (channels != null && channels.size() > 1) {
						int channelKindOld = channelKind;
						channelKind = 0;
						editChannels(
						    visibleChannels(false, false, true, false),
						    -1, null, false, false);
						channelKind = channelKindOld;
					}
					pendingClear = false;
					cursorMode = owner.getAnnotationsAll().mode;
					updateViewState();
				}
			}

			@Override
			public final void setIndex(int aValue) throws Exception {
				setChannelKind(aValue);
				updateButtonStates();
			}

			@Override
			public final void setCount(int aValue) throws Exception {
				setSingleMode(aValue);
			}

			@Override
			public final void setLimit(int aValue) throws Exception {
				updateButtonStatesAll();
			}

			@Override
			public final void setAutoScale(boolean aEnabled) throws Exception {
				updateValueLabels();
			}

			@Override
			public final void reset() throws Exception {
				rebuildRows(ChannelPanel.this.model.getSelection());
			}

			@Override
			public final void setDistortion(DistortionParams p) throws Exception {
				if (cursorMode == p.mode) {
					return;
				}
				cursorMode = p.mode;
				updateViewState();
			}

			@Override
			public final void setTimestamp(long aL) throws Exception {
				applySelection(aL);
			}
		});

		owner.settings.units.addListener(new Refreshable() {
			public final void refresh() {
				updateLabels(false);
				updateRowButtons();
			}
		});

		this.refreshChannels(false);
	}

	private void scrollOverlay(double x, double y) {
		overlay.setScaledPosition(x, y);
	}

	public final void scrollOverlayPoints(
	    final Point2D.Double topLeft,
	    final Point2D.Double botRight)
	{
		overlay.setScaledBounds(topLeft, botRight);
	}

	ImageViewController owner;

	ChannelModel model;

	AnnotationReadoutDialog overlay = null;

	JPopupMenu popupMenu;

	DrawShape selectedPoint = null;

	Color highlightColor = Color.white;

	JPanel rowsPanel = new JPanel();

	JPanel ownPanel;

	ActionListener menuItemListener = new ActionListener() {
	  public final void actionPerformed(ActionEvent aE) {
	  	JMenuItem item = (JMenuItem)aE.getSource();
	  	String cmd = item.getActionCommand();
			int index = new Integer(cmd).intValue();
			if (index < 2) {
				setMode(index);
			}
			else {
				openSettings();
			}
	  }
	};

	ActionListener checkListener = new UnitMenuListener(this);

	ActionListener channelCheckListener = new ActionListener() {
		public final void actionPerformed(ActionEvent aE) {
			try {
				if ((aE.getModifiers() & 0x100) != 0) return;

				if (channelBoxes == null) {
					return;
				}
				int index = -1;
				long mask = selectionMask(false);
				for (int k = 0; k < channelBoxes.length; k++) {
					if (channelBoxes[k] == aE.getSource()) {
						index = k;
						if (channelBoxes[k].isAllSet()) {
							mask &= ~((DerColorChannel)channels.get(k)).flags;
						}
						else {
							if (pendingClear) {
								mask =
								  ((DerColorChannel)channels.get(k)).flags;
							}
							else {
								mask |= ((DerColorChannel)channels.get(k)).flags;
							}
						}
						break;
					}
				}

				for (int j = 0; j < channelBoxes.length; j++) {
					channelBoxes[j].setFlags(mask);
				}

				Vector v = visibleChannels(false, false, false, false);
				int i = v.indexOf(channels.get(index));
				if (mask == 0 && i >= 0) {
					do {
						i = (i + 1) % v.size();
						if (channelBoxes[((DerColorChannel)v.get(i)).getFileIndex()]
						    .isEnabled())
						{
							mask = ((DerColorChannel)v.get(i)).flags;
							break;
						}
					}
					while (true);

					for (int j = 0; j < channelBoxes.length; j++) {
						channelBoxes[j].setFlags(mask);
					}
				}

				updateAllBox();

				updateLabels(false);

				pushSelection(mask);
			}
			catch (Throwable err) {
				Utils.showError(ChannelPanel.this,
				    Messages.getString("ChanCheckError"), err); //$NON-NLS-1$
			}
		}
	};

	private void checkAll() {
		try {
			boolean selected = allBox.isSelected();
			Vector channels = visibleChannels(false, false, false, false);
			final long mask = selected
			    ? owner.getAllPagesMask()
			    : ((DerColorChannel)channels.get(0)).flags;
			
			for (int i = 0; i < channelBoxes.length; i++) {
				channelBoxes[i].setFlags(mask);
			}
			allBox.setFlags(mask);

			if (pendingClear) {
				selectFirstLabelled();
			}

			updateButtonStates();

			updateLabels(false);

			if (!pendingClear) {
				pushCurrentSelection();
			}
		}
		catch (Throwable err) {
			Utils.showError(this, Messages.getString("ChanCheckAllError"), //$NON-NLS-1$
			    err);
		}
	}

	ActionListener rowCheckListener = new
	  ActionListener() {
	    public final void actionPerformed(ActionEvent aE) {
				try {
					if ((aE.getModifiers() & 0x100) != 0) return;

					if (channelBoxes == null) {
						return;
					}
					if (!(aE.getSource() instanceof ExpandCheckBox)) {
						return;
					}
					ExpandCheckBox box = (ExpandCheckBox)aE.getSource();
					DerColorChannel node = box.node;
					node.setSelected(box.isSelected());

					rebuildRows(model.getSelection());

					applySelectionMask();
				}
				catch (Throwable err) {
					Utils.showError(ChannelPanel.this,
					    Messages.getString("ChanExpandError"), err); //$NON-NLS-1$
				}
			}
	  };

	ActionListener rowBoxListener = new
	  ActionListener() {
	    public final void actionPerformed(ActionEvent aE) {
				try {
					if ((aE.getModifiers() & 0x100) != 0) return;

					ChannelButton button = (ChannelButton)aE.getSource();
					DerColorChannel node = button.node;

					pushSelection(node.flags);
					
					if (owner == null) {
						return;
					}
					ViewSettings2 options = owner.overlayOptions;
					if (options.viewMode == 0) {
						options = options.copy();
						options.viewMode = 2;
						owner.setOverlayOptions(options);
					}

					if (!owner.settings.getBool(111, true)) {
						owner.settings.setBool(111, true);
					}
				}
				catch (Throwable err) {
					Utils.showError(ChannelPanel.this,
					    Messages.getString("ChanCheckError"), err); //$NON-NLS-1$
				}
			}
	  };

	/**
	 * Row check box showing the CAD icon for channels that carry an original node.
	 */
	class ChannelButton extends JCheckBox {
		DerColorChannel node;

		ChannelButton(DerColorChannel aNode) {
			node = aNode;
			boolean isXml = aNode != null && aNode.originalNode != null;
			this.setIcon(Utils.loadIcon(isXml ? "CadView16.png" : "blank.gif", this)); //$NON-NLS-1$ //$NON-NLS-2$
			if (isXml) {
				setToolTipText(Messages.getString("CadChannelSelect")); //$NON-NLS-1$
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

	MouseListener pressListener = new MouseAdapter() {
		@Override
		public final void mousePressed(MouseEvent aE) {
			updateLabels(true);
		}
	};

	Icon popupIcon, popupEmptyIcon;

	JPanel toolbar = SidebarPanel.createButtonRow();

	boolean pendingClear = false;
	int cursorMode = 0;

	private void setMode(int newValue) {
		int oldValue = owner.settings.getInt(27, 0);
		if (newValue != oldValue) {
			owner.settings.setInt(27, newValue);
			updateRowButtons();
		}
	}

	private void openSettings() {
		owner.showSettings();
	}

	static boolean bordersOn = false, bordersFlag = false;

	private void showPopup(MouseEvent aE) {
		if (owner.isLiveMode()) {
			return;
		}
		if (!owner.isServerMode()) {
			return;
		}
	  if (CodeChecks.isMulti(channelKind)) {
	  	return;
	  }
  	 try {
  		 owner.setLookAndFeel();
  		 
  		 popupMenu = new JPopupMenu();
  		 String[] captions = new String[] {
			  	Messages.getString("ChannelLabelInk"), //$NON-NLS-1$
			  	Messages.getString("ChannelLabelFile"), //$NON-NLS-1$
			  	Messages.getString("ChanClose"), //$NON-NLS-1$
		  };
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				if (i < 2) {
					item = new JRadioButtonMenuItem(captions[i], null, i == owner.settings.getInt(27, 0));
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
  		owner.restoreLookAndFeel();
  	}
  }

	private void refreshChannels(boolean aSelection) {
		if (channels == null || !aSelection) {
			channels = owner.getAnnotationList();
		}
		singleMode = owner.getDiffLevel();
		if (!aSelection) {
			if (!owner.isSinglePage() && owner.getPrintMode() == 0) {
				channelKind = 0;
				rebuildRows(model.getSelection());
			}
			else {
				channelKind = -1;
				setChannelKind(owner.getDiffModeValue());
			}
		}

		toolbar.setVisible(true);

		this.ownPanel.setVisible(owner.isSinglePage());
		this.updateSingleButton();
	}

	private void checkAllDefault() {
	  ChannelPanel.this.editChannels(visibleChannels(true, true, false, false),
	      this.channelKind == 0 ? 1 : 0, null, false, false);
	}

	private final static boolean allUnchecked(Vector<DerColorChannel> v) {
		for (int i = 0; i < v.size(); i++) {
			DerColorChannel col = v.get(i);
			if (!col.isCompound())
				continue;

			if (col.isDefault()) {
				return false;
			}
		}
		return true;
	}

	private final static boolean allChecked(Vector<DerColorChannel> v) {
		for (int i = 0; i < v.size(); i++) {
			DerColorChannel col = v.get(i);
			if (!col.isCompound())
				continue;

			if (!col.isDefault()) {
				return false;
			}
		}
		return true;
	}

	private void toggleAll(ActionEvent aE) {
		try {
			ExpandCheckBox box = (ExpandCheckBox)aE.getSource();
			boolean value = box.isSelected();
			Vector<DerColorChannel> v;
			v = ImageViewController.filterGroups(this.channels, -1L, channelKind, true, false);
			boolean someSet = !allChecked(v);
			boolean someClear = !allUnchecked(v);
			if (!value) {
				if (someClear && someSet) {
					value = true;
					box.setSelected(true);
				}
			}
			
			for (int i = 0; i < v.size(); i++) {
				DerColorChannel col = v.get(i);
				col.setSelected(value);
			}
			
			rebuildRows(model.getSelection());
			
			applySelectionMask();
		}
		catch (Throwable err) {
			Utils.showError(ChannelPanel.this, Messages
			    .getString("ChanCheckAllExpandError"), err); //$NON-NLS-1$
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
					mask |= channelBoxes[i].flags;
				}
			}
		}
		return mask;
	}

	private long enabledMask() {
		long mask = 0L;

		for (int i = 0; channels != null && i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			if (!channel.isSeparation() || channel.isDefault()) {
				continue;
			}
			mask |= 1L << channel.id;
		}
		return mask;
	}

	public final void applySelection(long mask) throws Exception {
		boolean modified = false;
		for (int i = 0; channels != null && i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			if (!channel.isSeparation()) {
				continue;
			}
			boolean sel = (mask & (1L << channel.id)) != 0;
			if (sel != channel.isDefault()) continue;
			
			channel.setSelected(!channel.isDefault());
			modified = true;
		}
		if (modified) {
			rebuildRows(model.getSelection());
		}
	}

	private void pushSelection(long aMask) throws Exception {
		model.setSelection(aMask);
	}

	private void pushCurrentSelection() throws Exception {
		this.pushSelection(this.selectionMask(false));
	}

	private void saveOrder() throws Exception {
		owner.refreshVisuals();
	}

	private void updateRowButtons() {
		if (channelButtons == null) {
			return;
		}
		for (int i = 0; i < channelButtons.length; i++) {
			channelButtons[i].updateLabel(channelKind, isEditable(), singleShown(), owner.isServerMode());
		}
	}

	private void updateLabels(boolean toggle) {
		if (valueMap != null) {
			if (toggle) {
				unitMode = (unitMode + 1) % 3;
				if (unitMode == 2 && owner.settings.units.getUnit() == 0) {
					unitMode = 0;
				}
			}

			this.updateValueLabels();
			return;
		}
		else if (measureMap != null) {
			if (toggle && valueMode != 2) {
				valueMode = valueMode == 0 ? 1 : 0;
			}

			this.updateMeasureLabels();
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

	public final String buildTooltip(boolean aCommaSep) {
		StringBuffer str = null;
		if (this.channelButtons != null && (this.measureMap != null || this.valueMap != null || this.barcodeMap != null || this.brailleMap != null)) {
			str = new StringBuffer();

			str.append("<html><body>"); //$NON-NLS-1$

			if (aCommaSep) {
				str.append("<table>"); //$NON-NLS-1$
			}
			else {
				str.append("<p>");
			}

			/*Get the channels sorted by render order*/
			Vector<DerColorChannel> sorted = new Vector<DerColorChannel>();
			for (int i = 0; i < this.channelButtons.length; i++) {
				DerColorChannel node = (DerColorChannel)this.channels.get(i);
				if (node.isSpecialFor(channelKind)) continue;
				int insertAt = 0;
				for (int j = 0; j < sorted.size() && sorted.get(j).channelIndex <= node.channelIndex; j++) {
					++insertAt;
				}
				sorted.add(insertAt, node);
			}

			for (int i = 0; i < sorted.size(); i++) {
				int index = 0;
				for (index = 0; index < this.channelButtons.length; index++) {
					DerColorChannel node = (DerColorChannel)this.channels.get(index);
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
				if (this.valueMap != null || this.measureMap != null || this.barcodeMap != null || this.brailleMap != null) {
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

	private void rebuildRows(long mask) {
		this.rowsPanel.removeAll();
		if (channels != null) {
			try {
				owner.setLookAndFeel();
				boolean comp = false;
				boolean xml = false;
				Vector<DerColorChannel> v = ImageViewController.filterGroups(channels, -1L, channelKind, true, false);
				int checkChans = 0;
				for (int j = 0; j < v.size(); j++) {
					if (!comp && v.get(j).isCompound())
						comp = true;

					if (!xml && v.get(j).originalNode != null)
						xml = true;

					if (v.get(j).isLinked() == false) {
						checkChans++;
					}
				}
				xml &= v.size() > 1;
				if (checkChans > 1) {
					this.allButton = new ChannelCheckBox(Messages.getString("ChanAll"), true, Color.white, true); //$NON-NLS-1$
					this.allTooltip = isEditable()
					        ? Messages.getString("ChannelAllTT") + (owner.isServerMode() && !owner.isLiveMode() ? this.tooltipSuffix : "") //$NON-NLS-1$
					        : null;
					this.allButton.setToolTipText(this.allTooltip);

					this.allButton.addMouseListener(this.rightClickHandler);
					this.allBox = new FlagCheckBox(this, null, owner.getAllPagesMask(), mask);
					this.allBox.addActionListener(new ActionListener() {
		          public final void actionPerformed(ActionEvent aE) {
		              checkAll();
		          }
		      });

					summaryLabel = new JLabel(""); //$NON-NLS-1$
					summaryLabel.addMouseListener(this.pressListener);
					summaryLabel.setFont(PPMetalTheme.createPlainFont());
					
					JPanel panel = new JPanel(new BorderLayout());
					panel.setPreferredSize(new Dimension(100, 20));
					panel.setBorder(new EmptyBorder(0, -2, 0, 0));
					panel.setAlignmentX(Component.LEFT_ALIGNMENT);
					panel.add(allBox, BorderLayout.WEST);

					if (comp || xml) {
						JCheckBox expandCheckBox;
						if (comp) {
							expandCheckBox = new ExpandCheckBox(this, null, allChecked(v));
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
					panel.add(allButton, BorderLayout.CENTER);

					{
						JPanel panel2 = new JPanel();
						panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
						panel2.add(summaryLabel);

						allCheckBox = new JCheckBox();
						allCheckBox.setIcon(popupEmptyIcon);
						allCheckBox.setMargin(new Insets(0, 0, 0, 0));
						allCheckBox.addActionListener(checkListener);
						panel2.add(allCheckBox);
						
						panel.add(panel2, BorderLayout.EAST);
					}
	
					this.rowsPanel.add(panel, null);
					this.rowsPanel.add(SidebarPanel.createHorizontalRule());
				}
				else {
					this.allButton = null;
					this.allBox = null;
					this.summaryLabel = null;
					this.allCheckBox = null;
				}
				channelBoxes = new FlagCheckBox[channels.size()];
				valueLabels = new JLabel[channels.size()];
				channelButtons = new ChannelCheckBox[channels.size()];
				rowCheckBoxes = new JCheckBox[channels.size()];

				DerColorChannel channel = null;

				int i = 0;
				Vector renderOrder = new Vector();
				for (Enumeration e = channels.elements(); e.hasMoreElements(); i++) {
					channel = (DerColorChannel)e.nextElement();
					FlagCheckBox box = new FlagCheckBox(this, channel, channel.flags, mask);
					ChannelCheckBox btn;
					btn = new ChannelCheckBox(channel, channelKind, isEditable(), true, canDropChannel() ?
					    dropTarget : null, singleShown(),
					    	owner.isServerMode());
					btn.addMouseListener(this.rightClickHandler);
					box.addActionListener(channelCheckListener);
					box.addMouseListener(this.leftClickHandler);
					final JLabel label = new JLabel();
					label.addMouseListener(this.pressListener);
					label.setFont(PPMetalTheme.createPlainFont());
					channelBoxes[i] = box;
					channelButtons[i] = btn;
					valueLabels[i] = label;
					if (channel.isSpecialFor(channelKind)) {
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
								if (!channel.isCompound()) {
									expander = new TreeIconCheckBox(this, channel, channel.isLinked(), channel.isLockedFor(channelKind));
								}
								else {
									expander = new ExpandCheckBox(this, channel, channel.isDefault());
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
							currentCheckbox.setIcon(popupEmptyIcon);
							currentCheckbox.setMargin(new Insets(0, 0, 0, 0));
							panel2.add(currentCheckbox);
							this.rowCheckBoxes[i] = currentCheckbox;
							
							panel.add(panel2, BorderLayout.EAST);
						}
						
					}
					int j;
					for (j = 0; j < renderOrder.size()
					    && ((DerColorChannel)renderOrder.get(j)).channelIndex <= channel.channelIndex; j++)
					{
					}
					renderOrder.add(j, channel);
					this.rowsPanel.add(panel, j + (checkChans > 1 ? 2 : 0));
				}
				overlay.setEntries(channels, channelKind, mask, singleShown(), owner.isServerMode(), this.pressListener, this.checkListener);
			}
			finally {
				owner.restoreLookAndFeel();				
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
		this.valueMap = aValues;
		this.highlightColor = aHighlightColor;
		overlay.updatePosition(false);
		this.updateValueLabels();
	}

	public final void setMeasures(HashMap aMeasures) {
		this.measureMap = aMeasures;
		overlay.updatePosition(false);
		this.updateMeasureLabels();
	}
	
	public final void setBarcodes(HashMap aMap) {
		this.barcodeMap = aMap;
		overlay.updatePosition(false);
		this.updateBarcodeLabels();
	}

	public final void setBraille(HashMap aMap) {
		this.brailleMap = aMap;
		overlay.updatePosition(false);
		
		this.updateBrailleLabels();
	}


	private String formatValue(Double value, Double value2, int size) {
		String s = ""; //$NON-NLS-1$
		if (value == null) {
			return s;
		}
		if (owner.isShowMarks()) {
			value = new Double(100 * size - value.doubleValue());
			if (value2 != null) {
				value2 = new Double(100 * size - value2.doubleValue());
			}
		}
		BitmapSettings params = owner.getPageImage();
		
		long pixels;
		double h;
		
		if (selectedPoint != null && selectedPoint.bounds.getArea() != 0.0) {
			pixels = Math.round(selectedPoint.bounds.getWidth() * params.resX);
			h = selectedPoint.bounds.getHeight();
		}
		else {
			pixels = Math.round(params.sizeX * params.resX);
			h = params.sizeY;
		}
		pixels *= Math.round(h * params.resY);
		MeasureUnits units = owner.settings.units;

		String v1;
		if (unitMode == 0 || owner.getPageMode() == 1) {
			v1 = MeasureUnits.formatSigned(value.doubleValue(), 2);
		}
		else if (unitMode == 1
		    || (unitMode == 2 && units.getUnit() == 0))
		{
			v1 = Long
			    .toString(Math.round((value.doubleValue() / 100.0) * pixels));
		}
		else {
			double w, h1;
			if (selectedPoint != null && selectedPoint.bounds.getArea() != 0.0) {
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
		    && (value2.doubleValue() != value.doubleValue() || channelKind == 9))
		{
			String v2;
			if (unitMode == 0 || owner.getPageMode() == 1) {
				v2 = MeasureUnits.formatSigned(value2.doubleValue(), 2);
			}
			else if (unitMode == 1
			    || (unitMode == 2 && units.getUnit() == 0))
			{
				v2 = Long.toString(Math.round(value2.doubleValue() / 100.0
				    * pixels));
			}
			else {
				double w, h1;
				if (selectedPoint != null && selectedPoint.bounds.getArea() != 0.0) {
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
			if (channelKind == 9) {
				if (owner.currentPage.getFlagFor(owner.getPrintMode()) == 2) {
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
		if (unitMode == 0 || owner.getPageMode() == 1) {
			s += Messages.getString("UnitPercentShort"); //$NON-NLS-1$
		}
		else if (unitMode == 2) {
			s += " " + units.getAreaUnitName(); //$NON-NLS-1$
		}
		else {
			s += " " + Messages.getString("UnitPixelsShort"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return s;
	}

	final void updateValueLabels() {
		if (owner == null)
			return;

		if (!owner.isImageModeOn())
			return;

		Double totalAbs = null;
		Double totalRel = null;
		Double totalAbsA = null;
		Double totalRelA = null;

		int totalCount = 0;
		int k = 1;

		boolean comp = this.owner.getPageMode() == 1;
		for (int i = this.channels.size() - 1; i >= 0; i--) {
			DerColorChannel channel = (DerColorChannel)this.channels.get(i);
			int index = channel.getFileIndex();
			Double absLabelValue = null, relLabelValue = null;
			int countInc = 1;
			do {
				if (this.valueMap == null)
					break;

				if (!channelBoxes[index].isSelected())
					break;

				if (!channel.isSeparation()) {
					// a composite row shows the sums collected from its linked channels
					absLabelValue = totalAbsA;
					relLabelValue = totalRelA;
					countInc = k;

					totalAbsA = null;
					totalRelA = null;
					k = 0;
					break;
				}

				String key = String.valueOf(channel.id);
				absLabelValue = (Double)this.valueMap.get(key);
				if (absLabelValue == null) {
					break;
				}

				++totalCount;
				boolean plural = channel.isLinked();
				if (plural) {
					++k;
				}

				if (!CodeChecks.isOneOrEleven(channelKind) && (channel.type == 0 || channel.type == 2)
				    || CodeChecks.isOneOrEleven(channelKind) && (channel.type == 1 || channel.type == 3))
				{
					totalAbs = new Double(absLabelValue.doubleValue()
					    + (totalAbs != null ? totalAbs.doubleValue() : 0.0));
					
					if (plural) {
						totalAbsA = new Double(absLabelValue.doubleValue()
						    + (totalAbsA != null ? totalAbsA.doubleValue() : 0.0));
					}
				}
				if (!CodeChecks.isZeroOrTen(channelKind) && !CodeChecks.isOneOrEleven(channelKind)
				    && channel.type == 1)
				{
					totalRel = new Double(absLabelValue.doubleValue()
					    + (totalRel != null ? totalRel.doubleValue() : 0.0));

					if (plural) {
						totalRelA = new Double(absLabelValue.doubleValue()
						    + (totalRelA != null ? totalRelA.doubleValue() : 0.0));
					}
				}
				else if (!CodeChecks.isZeroOrTen(channelKind)
				    && !CodeChecks.isOneOrEleven(channelKind) && channel.type == 2)
				{
					/*Find pair node*/
					DerColorChannel pair = null;
					for (Enumeration e = this.channels.elements(); e.hasMoreElements();) {
						DerColorChannel node = (DerColorChannel)e.nextElement();
						if (node.type == 3 && node.flags == channel.flags) {
							pair = node;
							break;
						}
					}
					if (pair == null) {
						break;
					}
					String key2 = String.valueOf(pair.id);
					relLabelValue = (Double)this.valueMap.get(key2);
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
					overlay.setEntryText(index, fmt, null,
					    comp);
					label.setText(fmt);
					label.setToolTipText(fmt);
				}
			}
		}
		if (this.summaryLabel != null) {
			String s2 = formatValue(totalAbs, totalRel, totalCount);
			this.summaryLabel.setText(s2);

			overlay.setEntryText(this.valueLabels.length,
			    s2, null, comp);

			this.allCheckBox.setIcon(comp || s2.length() == 0 ? this.popupEmptyIcon : this.popupIcon);
			
			comp = true;

			this.allButton.setIcon(ChannelCheckBox.createIcon(false, this.highlightColor));
			if (highlightColor.equals(Color.white)) {
				this.allButton.setToolTipText(allTooltip);
			}
			else {
				this.allButton.setToolTipText(allTooltip != null
				    ? ("<html>" + allTooltip + "<br>" + "(" + highlightColor.getRed() + ", " + highlightColor.getGreen() + ", " + highlightColor.getBlue() + ")</html>") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				    : ("(" + highlightColor.getRed() + ", " + highlightColor.getGreen() + ", " + highlightColor.getBlue() + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		else {
			overlay.setEntryText(this.valueLabels.length, null,
			    null, true);
		}
		for (int i = 0; i < this.rowCheckBoxes.length; i++) {
			JCheckBox cb = this.rowCheckBoxes[i];
			if (cb == null)
				continue;

			String fmt = this.valueLabels[i].getText();

			cb.setIcon(comp || fmt.length() <= 0 ? this.popupEmptyIcon
			    : this.popupIcon);
			if (fmt.length() > 0) {
				comp = true;
			}
		}
		if (this.valueMap != null
		    && (this.owner.settings.getInt(36, 1) != 0 || !this.owner.settings.getBool(45,
		        true)))
		{
			overlay.setFrameIcon(Utils.loadIcon("colorpicker20.gif", //$NON-NLS-1$
			    this));

			overlay.refreshLayout();
			overlay.updatePosition(true);
		}
	}

	final void updateMeasureLabels() {
		if (this.owner == null)
			return;

		if (!this.owner.isImageModeOn())
			return;

	  Vector annoNodes = (Vector)this.owner.getPageObjects();
	  if (annoNodes == null) {
	  	return;
	  }

	  boolean comp = false;
		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	DerColorChannel channel = (DerColorChannel)e.nextElement();
    	if (!channel.isSeparation()) continue;
    	
    	String key = String.valueOf(channel.id);
    	int index = channel.getFileIndex();
   
    	DiffThreshold var = measureMap == null ? null :
		    (DiffThreshold)measureMap.get(key);
	    
	    StringBuffer label = new StringBuffer(""); //$NON-NLS-1$
	    
	    if (var != null) {
	    	DiffThreshold var2 = null;
	    	if (!CodeChecks.isZeroOrTen(channelKind) && !CodeChecks.isOneOrEleven(channelKind) && channel.type == 2) {
	    		/*Find pair node*/
		    	Enumeration kv = annoNodes.elements();
		    	while (kv.hasMoreElements()) {
		    		DerColorChannel n2 = (DerColorChannel)kv.nextElement();
		    		if (n2.type != 3) continue;
		    		
		    		if (n2.flags != channel.flags) continue;
		    		
			   	  key = String.valueOf(n2.id);
			   	  var2 = (DiffThreshold)measureMap.get(key);	    	
		    		break; 
		    	}	    	
	    	}
	    	
		  	if (this.valueMode != 1) {
			    if (!var.enabled)
			    	label.append(Messages.getString("ChanNoValue"));
			    else {
			    	label.append(this.owner.settings.units.formatScreen(var.value));
			    }
		    	if (var2 != null) {
		    		if (!var2.enabled) {
		    			if (var.enabled)
		    	    	label.append("(" + Messages.getString("ChanNoValue") + ")");
		    		}
		    		else {
	    				if (var.value != var2.value)
				    		label.append("(" + this.owner.settings.units.formatScreen(var2.value) + ")");
		    		}
		    	}
		    	if (var.enabled || (var2 != null && var2.enabled)) {
		    		label.append(" " + this.owner.settings.units.getScreenUnitName());
		    	}
			  }

		  	if (this.valueMode == 2)
		  		label.append(" ");
		  	
		  	if (this.valueMode != 0) {
			    if (!var.enabled)
			    	label.append(Messages.getString("ChanNoValue"));
			    else
			    	label.append(MeasureUnits.formatFixed(var.offset, 1));
		    	if (var2 != null) {
		    		if (!var2.enabled) {
		    			if (var.enabled)
		    	    	label.append("(" + Messages.getString("ChanNoValue") + ")");
		    		}
		    		else {
		    			if (var.offset != var2.offset)
		    	    	label.append("(" + MeasureUnits.formatFixed(var2.offset, 1) + ")");
		    		}
		    	}
		    	if (var.enabled || (var2 != null && var2.enabled))
		    		label.append(" " + Messages.getString("UnitDegreeShort"));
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
				this.overlay.setEntryText(index, label.toString(), null,
		    	    comp);

	    	if (rowCheckBoxes.length > index && rowCheckBoxes[index] != null) {
	    		JCheckBox cb = rowCheckBoxes[index];
	    		if (comp || label.length() <= 0 || label.toString().equals(Messages.getString("ChanNoValue"))) {
	    			cb.setIcon(this.popupEmptyIcon);
	    		}
	    		else {
	    			cb.setIcon(this.popupIcon);
	    			comp = true;
	    		}
	    	}
	    }
	  }

		if (this.measureMap != null
		    && (this.owner.settings.getInt(35, 1) != 0 || !this.owner.settings.getBool(45, true)))
		{
			this.overlay.setEntryText(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(Utils.loadIcon("Screen20.gif", this));

			this.overlay.refreshLayout();
			this.overlay.updatePosition(true);
		}
	}

	
	private static String describeBarcodes(Vector aBarcodes, boolean commaSep) {
		if (aBarcodes == null) {
			return Messages.getString("ChanNoValue");			
		}
		
		StringBuffer label = new StringBuffer("");
		if (aBarcodes != null && aBarcodes.size() > 0) {
			for (Enumeration f = aBarcodes.elements(); f.hasMoreElements();) {
				BarcodeItem item = (BarcodeItem)f.nextElement();
				if (commaSep) {
					if (aBarcodes.size() > 1) {
						label.append("<p>");
					}
					label.append("<table>");
					label.append("<tr><td><b>" + TextNode.escape(Messages.getString("BarcodeType")) + "</b></td><td>");
					label.append(TextNode.escape(item.type));
					label.append("</td></tr>");
					if (item.secondValue != null) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getString("BarcodeValueLeftBottom")) + "</b></td><td>");
					}
					else {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getString("BarcodeValue")) + "</b></td><td>");
					}
					label.append(TextNode.escape(item.value));
					if (!item.isValid()) {
						label.append(" (" + TextNode.escape(Messages.getString("BarcodeInvalid")) + ")");
					}
					label.append("</td></tr>");
					if (item.secondValue != null) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getString("BarcodeValueRightTop")) + "</b></td><td>");
						label.append(TextNode.escape(item.secondValue));
						label.append("</td></tr>");
					}
				}
				else {
					label.append(item.type);
					label.append(": ");
					label.append(item.value);
					if (item.secondValue != null) {
						label.append(" (-->) ");
						label.append(" ");
						label.append(item.secondValue);
						label.append(" (<--)");
					}
					if (!item.isValid()) {
						label.append(" (" + Messages.getString("BarcodeInvalid") + ")");
					}
				}
				if (item.magnification != 1.0 || commaSep) {
					if (commaSep) {
						label.append("<tr><td><b>" + Messages.getString("BarcodeMagnification") + "</b></td><td>");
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
				
				if (item.bwrValue != 0.0 || commaSep) {
					if (commaSep) {
						label.append("<tr><td><b>" + TextNode.escape(Messages.getString("BarcodeBWR")) + "</b></td><td>");
					}
					else {
						label.append(" [");
					}
					if (item.hasBwr()) {
						label.append(MeasureUnits.roundTo(item.bwrValue, 3));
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
			return Messages.getString("ChanNoValue");			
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

	private void updateBarcodeLabels() {
		if (this.owner == null)
			return;

		if (!this.owner.isImageModeOn())
			return;

	  Vector annoNodes = (Vector)this.owner.getPageObjects();
	  if (annoNodes == null) {
	  	return;
	  }
	  
		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	DerColorChannel channel = (DerColorChannel)e.nextElement();
    	if (!channel.isSeparation()) continue;
    	
    	StringBuffer label = new StringBuffer("");
    	StringBuffer tip = new StringBuffer("<html><body>");
    	String key = String.valueOf(channel.id);
    	int index = channel.getFileIndex();
    	
	    Vector items = this.barcodeMap == null ? null : (Vector)this.barcodeMap.get(key);
	    
	    Vector items2 = null;
	    
	    boolean multiples = false;
			if (!CodeChecks.isZeroOrTen(channelKind) && !CodeChecks.isOneOrEleven(channelKind) && channel.type == 2) {
	    	Enumeration kv = annoNodes.elements();
	    	while (kv.hasMoreElements()) {
	    		DerColorChannel n2 = (DerColorChannel)kv.nextElement();
	    		if (n2.type != 3) continue;
	    		
	    		if (n2.flags != channel.flags) continue;
	    		
		   	  key = String.valueOf(n2.id);
		   	  items2 = this.barcodeMap == null ? null : (Vector)this.barcodeMap.get(key);	    	
		   	  multiples = true;
	    		break; 
	    	}	    	
    	}
    	
	    if (multiples) {
	    	tip.append("<table><thead><tr><th>" + 
	    			TextNode.escape(Messages.getString("CaptionCurrent")) + 
	    			"</th><th>" + 
	    			TextNode.escape(Messages.getString("CaptionPrevious")) + "</th></thead><tbody><tr><td>");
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
				this.overlay.setEntryText(index, label.toString(), tip.toString(),
		    	    true);
	    }
	  }
		if (this.barcodeMap != null
		    && (this.owner.settings.getInt(55, 1) != 0 || !this.owner.settings.getBool(45, true)))
		{
			this.overlay.setEntryText(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(Utils.loadIcon("barcode20.png", this));

			this.overlay.refreshLayout();
			this.overlay.updatePosition(true);
		}
	}
	
	

	private void updateBrailleLabels() {
		if (this.owner == null)
			return;

		if (!this.owner.isImageModeOn())
			return;

	  Vector annoNodes = (Vector)this.owner.getPageObjects();
	  if (annoNodes == null) {
	  	return;
	  }

		Enumeration e = annoNodes.elements();
	  while (e.hasMoreElements()) {
    	DerColorChannel channel = (DerColorChannel)e.nextElement();
    	if (!channel.isSeparation()) continue;
    	
    	StringBuffer label = new StringBuffer("");
    	StringBuffer tip = new StringBuffer("<html><body>");
    	String key = String.valueOf(channel.id);
    	int index = channel.getFileIndex();
    	
	   	Vector lines = this.brailleMap == null ? null :
			    (Vector)this.brailleMap.get(key);
	   	
	   	Vector lines2 = null;
	    
	    boolean multiples = false;
			if (!CodeChecks.isZeroOrTen(channelKind) && !CodeChecks.isOneOrEleven(channelKind) && channel.type == 2) {
	    	Enumeration kv = annoNodes.elements();
	    	while (kv.hasMoreElements()) {
	    		DerColorChannel n2 = (DerColorChannel)kv.nextElement();
	    		if (n2.type != 3) continue;
	    		
	    		if (n2.flags != channel.flags) continue;
	    		
		   	  key = String.valueOf(n2.id);
		   	  lines2 = this.brailleMap == null ? null : (Vector)this.brailleMap.get(key);	    	
		   	  multiples = true;
		   	  break;
	    	}
    	}
    	
	    if (multiples) {
	    	tip.append("<table><thead><tr><th>" + 
	    			TextNode.escape(Messages.getString("CaptionCurrent")) + 
	    			"</th><th>" + 
	    			TextNode.escape(Messages.getString("CaptionPrevious")) + "</th></thead><tbody><tr><td>");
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
				this.overlay.setEntryText(index, label.toString(), tip.toString(),
		    	    true);
	    }
	  }
		if (this.brailleMap != null
		    && (this.owner.settings.getInt(58, 1) != 0 || !this.owner.settings.getBool(45, true)))
		{
			this.overlay.setEntryText(this.valueLabels.length, null, null, true);
			this.overlay.setFrameIcon(Utils.loadIcon("braille20.png", this));
			this.overlay.setTitle(this.owner.getBrailleLanguage());

			this.overlay.refreshLayout();
			this.overlay.updatePosition(true);
		}
	}
	

	private void updateAllBox() {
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

	public final void setChannelsOrder(
	    Vector aOldChannels,
	    Vector aChannels,
	    int aOldColorMatching,
	    int aColorMatching) throws Exception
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
				DerColorChannel node = (DerColorChannel)aChannels.get(i);
				DerColorChannel oldNode = (DerColorChannel)aOldChannels.get(i);
				if (node.sameAs(oldNode)) {
					continue;
				}
				nodesToUpdate.add(node);
				sourceNodes.add(oldNode);
			}

			for (int i = 0; i < nodesToUpdate.size(); i++) {
				DerColorChannel node = (DerColorChannel)nodesToUpdate.get(i);
				node.copyFrom((DerColorChannel)sourceNodes.get(i));
			}

			if (aOldColorMatching != aColorMatching)
				owner.setColorMatching(aOldColorMatching);

			this.saveOrder();
			
			rebuildRows(model.getSelection());
			model.setSelection(selectionMask(false));
		}
	}

	private void enableMaskApply(long aMask) throws Exception {
			FlagCheckBox[] boxes = channelBoxes;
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
				mask = owner.getAllPagesMask();

			if ((mask >> boxes.length) > 0)
				return;

			for (int j = 0; j < boxes.length; j++) {
				try {
					boolean selected = (((DerColorChannel)channels.get(j))
					    .flags & mask) != 0;
					if (boxes[j].isSelected() != selected) {
						any = true;
					}
					boxes[j].setFlags(mask);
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

	private void setChannelKind(int aChannelKind) {
		if (aChannelKind == channelKind) {
			return;
		}
		
		boolean same = !(CodeChecks.isSpecial(this.channelKind) && CodeChecks.isSpecial(aChannelKind));
		boolean sameOv = CodeChecks.isSixOrEight(this.channelKind) || CodeChecks.isSixOrEight(aChannelKind);

		channelKind = aChannelKind;
		if (same) {
			rebuildRows(model.getSelection());
		}
		if (sameOv) {
			this.setValues(null, Color.white);
			this.setMeasures(null);
		}
	}

	String tooltipSuffix = SidebarPanel.menuHint;

	private void updateSingleButton() {
		this.singleButton.setSelected(singleMode != 0);
		String suffix = !owner.isLiveMode() ? tooltipSuffix : "";

		this.singleButton.setToolTipText(Messages
		    .getString(singleMode != 0 ? "ChanSingleTT2" : "ChanSingleTT") + suffix); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public final void updateButtonStatesAll() throws Exception {
		if (owner.getDiffModeValue() >= 2) {
			this.rebuildRows(model.getSelection());
		}
	}

	public final void setSingleMode(int aMode) throws Exception {
		if (singleMode == aMode) {
			return;
		}
		singleMode = aMode;
		this.updateSingleButton();
		owner.setSingleChannelMode(singleMode);
	}

	/**
	 * Returns the channels whose boxes pass the given filters, sorted by channel index.
	 */
	private Vector visibleChannels(
	    final boolean aEnabledOnly,
	    final boolean aSelectedOnly,
	    final boolean aOmitHidden,
	    final boolean aVisible)
	{
		Vector list = new Vector();
		for (int i = 0; channels != null && channelBoxes != null
		    && i < channels.size(); i++)
		{
			final DerColorChannel channel = (DerColorChannel)channels.get(i);
			boolean selection = !aEnabledOnly ||
				  channelBoxes[i].isEnabled() == true;

			if (selection) {
				selection = !aSelectedOnly ||
			    (channelBoxes[i].isEnabled() == true && channelBoxes[i].isSelected() == true);
			}
			if (selection) {
				selection = !aOmitHidden ||
			    (channel.hideState & 1) != 1;
			}

			if (selection && (!aVisible || channel.isVisible())) {
				int j;
				for (j = 0; j < list.size()
				    && ((DerColorChannel)list.get(j)).channelIndex <= channel.channelIndex; j++)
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

	boolean inEdit = false;

	private void editChannels(
	    final Vector aChannels,
	    final int aType,
	    final DerColorChannel aNode,
	    final boolean aClicked,
	    final boolean aModify) {
		final boolean clicked = aClicked & aNode != null;
		final boolean single = owner.isServerMode() && !clicked;
		if (!isEditable()) {
			return;
		}
		if (aChannels.size() <= 0) {
			return;
		}

		if (this.inEdit) {
			return;
		}
		
		inEdit = true;

		Vector all = null;
		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel node = (DerColorChannel)channels.get(i);
			if (!node.isMono() && (node.type == aType || aType == -1)) {
				if (all == null) 
					all = new Vector();
				all.add(node);
			}
		}

		try {
			owner.setWaitCursor(true);
			owner.setLookAndFeel();

			final boolean addTarget = owner.isServerMode() && !owner.isLiveMode() && !ImageViewController.isRestricted() && !aModify;

			boolean printPdfVisible = owner.isServerMode() && !owner.isLiveMode() && !ImageViewController.isRestricted();
			ChannelEditDialog.updatePalette = owner.settings.getBool(18, true);

			InkBookDialog.setLastPath(this.owner.settings.getString(57, (String)null));
			final ChannelEditDialog edt;
			try {
				edt = new ChannelEditDialog(aChannels, all, clicked ? null : this.owner.server
				    .getSelection(), this.owner.getFrame(), this.owner.getFrame().getDesktop(), this.owner
				    .getFrame().getWorkArea(), printPdfVisible, addTarget, aNode);
				
				edt.addListener(new ChannelEditCallback() {
					public final void accept(Vector aList, Vector aBorders) throws Exception {
						owner.settings.setBool(18, ChannelEditDialog.updatePalette);

						ChannelPanel.this.setChannelsOrder(aList, aBorders, owner
  			    .getColorMatchDepth(), owner.getColorMatchDepth());

						if (single && ChannelEditDialog.updatePalette) {
							int r = 0;
							ChannelPanel.bordersOn = (r = owner.server.applyChannelChanges(aBorders,
							    owner.getFrame().getDesktop(), owner.getFrame(), bordersOn,
							    bordersFlag, false)) == 1;
							ChannelPanel.bordersFlag = r == 2;
						}
						inEdit = false;
					}
				});
	
				final ChannelEditDialog edt2 = edt;
	
			  edt.addInternalFrameListener(new InternalFrameAdapter() {
			  	@Override
			  	public final void internalFrameClosed(InternalFrameEvent aE) {
			  		owner.settings
			  		    .setBool(18, ChannelEditDialog.updatePalette);
			  		owner.settings.setString(57, InkBookDialog.getLastPath());
						owner.getFrame().setBusy(false);
						inEdit = false;
			  	}
			  });
	
				edt2.setSize(owner.settings.getInt(120, edt2.getPreferredSize().width),
				    owner.isServerMode() ? edt2.getPreferredSize().height : 348);
	
				edt2
				    .addComponentListener(new ComponentAdapter() {
					    @Override
					    public final void componentResized(ComponentEvent aE) {
						    JComponent c = (JComponent)aE.getComponent();
						    Dimension s = c.getPreferredSize();
						    int width = Math.max(s.width, c.getSize().width);
						    owner.settings.setInt(120, width);
							}
					  });
	
				final AbstractButton b = useMainButtons ? this.splitButton : this.editButton;
				if (b.isShowing()) {
					edt.showPaletteDialog(b);
				}
				else {
					edt.showInFrame(this.owner.getFrame());
				}
				}
			finally {
				owner.restoreLookAndFeel();
				owner.setWaitCursor(false);
			}
			
			if (!clicked) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
			      ChannelPanel.this.owner.getFrame().setBusy(true);						
			      edt.setVisible(true);
					}
				});
			}
			else {
				if (addTarget) {
					edt.chooseColorAndNotify(this.owner.getFrame());
					owner.settings.setString(57, InkBookDialog.getLastPath());
				}
				else {
					edt.chooseAndNotify();
				}
			}
		}
		catch (Throwable err) {
			Utils.showError(this, Messages.getString("ChanEditError"), //$NON-NLS-1$
					  err);
			inEdit = false;
		}
	}

	private void setSplitMode(int value) throws Exception {
		owner.setDiffMode(value);
		this.splitButton.setSelected(owner.getZoomLevel() > 0);
		this.updateViewState();
	}

	private void toggleSplit() {
		try {
			owner.setWaitCursor(true);
			setSplitMode(this.splitButton.isSelected() ? 1 : 0);
		}
		catch (Exception e) {
			Utils.showError(this, Messages
			    .getString("SplitChannelsError"), e);
		}
		finally {
			owner.setWaitCursor(false);
		}
		this.splitButton.setSelected(owner.getZoomLevel() > 0);
	}

	private void showSplitMenu(MouseEvent aE) {
		try {
			owner.setLookAndFeel();
			String captions[] = new String[] { Messages
					.getString("SplitChannelsOff"), //$NON-NLS-1$
					Messages.getString("SplitChannelsTileAuto"), //$NON-NLS-1$
					Messages.getString("SplitChannelsTileHor"), //$NON-NLS-1$
					Messages.getString("SplitChannelsTileVer"), //$NON-NLS-1$
			};
			String icons[] = new String[] { "SplitChannelsOff20.gif", //$NON-NLS-1$
					"SplitChannels20.gif", //$NON-NLS-1$
					"SplitChannelsHor20.gif", //$NON-NLS-1$
					"SplitChannelsVer20.gif", //$NON-NLS-1$
			};
			this.popupMenu = new JPopupMenu();
			for (int i = 0; i < captions.length; i++) {
				JMenuItem item;
				item = new JRadioButtonMenuItem(captions[i], Utils.loadIcon(icons[i], this), i == owner.getZoomLevel());
				item = popupMenu.add(item);
				item.setActionCommand(String.valueOf(i));
				item.addActionListener(this.splitMenuListener);
			}
			this.splitButton.setSelected(owner.getZoomLevel() > 0);
			JToggleButton b = (JToggleButton)aE.getSource();
			popupMenu.show(b, b.getWidth(), 0);
		}
		finally {
			owner.restoreLookAndFeel();
		}
	}

	private void applySelectionMask() throws Exception {
		owner.setVisibleMask(this.enabledMask());
	}

	private void moveChannelUp() {
		Vector channels = this.visibleChannels(true, false, false, true);
		try {
			boolean b = false;
			int firstSel = channels.size(), lastSel = -1, n = 0;
			for (int i = 0; i < channels.size(); i++) {
				DerColorChannel channel = (DerColorChannel)channels.get(i);
				int index = channel.getFileIndex();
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
					int first = ((DerColorChannel)channels.get(lastSel)).getChannelIndex();
					for (int i = lastSel; i >= firstSel; i--) {
						((DerColorChannel)channels.get(i))
						    .setChannelIndex(((DerColorChannel)channels
						        .get(i - 1)).getChannelIndex());
					}
					((DerColorChannel)channels.get(firstSel - 1))
					    .setChannelIndex(first);
				}
				else if (!b) {
					for (int i = firstSel, k = firstSel; i <= lastSel; i++) {
						DerColorChannel channel = (DerColorChannel)channels.get(i);
						int index = channel.getFileIndex();
						if (this.channelBoxes[index].isSelected()) {
							if (i != k) {
								for (int j = i; j > k; j--) {
									DerColorChannel b1 = (DerColorChannel)channels
									    .get(j - 1);
									DerColorChannel b2 = (DerColorChannel)channels
									    .get(j);
									int a = b1.getChannelIndex();
									b1.setChannelIndex(b2.getChannelIndex());
									b2.setChannelIndex(a);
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
			Utils.showError(this, Messages.getString("ChanUpError"), //$NON-NLS-1$
			    err);
		}
	}

	private void moveChannelDown() {
		Vector channels = this.visibleChannels(true, false, false, true);

		try {
			boolean b = false;
			int firstSel = channels.size(), lastSel = -1, n = 0;

			for (int i = 0; i < channels.size(); i++) {
				DerColorChannel channel = (DerColorChannel)channels.get(i);
				int index = channel.getFileIndex();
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
					int first = ((DerColorChannel)channels.get(firstSel)).getChannelIndex();
					for (int i = firstSel; i <= lastSel; i++) {
						((DerColorChannel)channels.get(i))
						    .setChannelIndex(((DerColorChannel)channels
						        .get(i + 1)).getChannelIndex());
					}
					((DerColorChannel)channels.get(lastSel + 1))
					    .setChannelIndex(first);
				}
				else if (!b) {
					for (int i = lastSel, k = lastSel; i >= firstSel; i--) {
						DerColorChannel channel = (DerColorChannel)channels.get(i);
						int index = channel.getFileIndex();
						if (this.channelBoxes[index].isSelected()) {
							if (i != k) {
								for (int j = i; j < k; j++) {
									DerColorChannel b1 = (DerColorChannel)channels.get(j);
									DerColorChannel b2 = (DerColorChannel)channels.get(j + 1);
									int a = b1.getChannelIndex();
									b1.setChannelIndex(b2.getChannelIndex());
									b2.setChannelIndex(a);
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
			Utils.showError(this, Messages.getString("ChanDownError"), //$NON-NLS-1$
			    err);
		}
	}

	private void resetChannels(int aValue) throws Exception {
		Vector channels = this.visibleChannels(true, false, false, false);
		boolean b = false;
		if (aValue != 1) {
			for (int i = 0; i < channels.size(); i++) {
				DerColorChannel channel = (DerColorChannel)channels.get(i);
				if (channel.isModified()) {
					b = true;
				}
			}
		}
		if (aValue != 0) {
			for (int i = 0; i < channels.size(); i++) {
				DerColorChannel channel = (DerColorChannel)channels.get(i);
				if (channel.needsUpdate()) {
					b = true;
					channel.revert();
				}
			}
		}
		if (b) {
			this.rebuildRows(selectionMask(false));
			this.saveOrder();
		}
	}

	private void resetChannelsDefault() {
		try {
			this.resetChannels(2);
		}
		catch (Throwable err) {
			Utils.showError(this, Messages.getString("ChanResetError"), //$NON-NLS-1$
			    err);
		}
	}

	private void showResetMenu(MouseEvent aE) {
		try {
			owner.setLookAndFeel();
			String captions[] = new String[] { Messages
					.getString("ChanResetOrder"), //$NON-NLS-1$
					Messages.getString("ChanResetColor"), //$NON-NLS-1$
					Messages.getString("ChanResetBoth"), //$NON-NLS-1$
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
			owner.restoreLookAndFeel();
		}
	}

	private void toggleSingle() {
		try {
			setSingleMode(this.singleButton.isSelected() ? 1 : 0);
		}
		catch (Throwable err) {
			Utils.showError(this, Messages.getString("ChanSingleError"), //$NON-NLS-1$
			    err);
		}
	}

	private void showSingleMenu(MouseEvent aE) {
		try {
			owner.setLookAndFeel();
			String captions[] = new String[] {
					Messages.getString("ChanSingleOff"), //$NON-NLS-1$
					Messages.getString("ChanSingleOn"), //$NON-NLS-1$
					Messages.getString("ChanSingleShowAll"), //$NON-NLS-1$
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
			owner.restoreLookAndFeel();
		}
	}

	private boolean anyLabelled() {
		Vector channels = this.visibleChannels(true, false, false, true);
		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			if (channel.isHiddenLabel())
				return true;
		}
		return false;
	}

	private boolean anyEditable() {
		Vector channels = this.visibleChannels(true, false, false, false);
		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			if (channel.needsUpdate())
				return true;
		}
		return false;
	}

	private boolean anyEditableOrLabelled() {
		if (this.anyEditable() || this.anyLabelled())
			return true;
		return false;
	}

	private void updateButtonStates() {
		Vector channels = this.visibleChannels(true, false, false, false);

		int firstSel = channels.size(), lastSel = -1, n = 0;

		boolean cond = false;
		boolean b1 = true;

		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			if (channel.isHiddenLabel() || channel.needsUpdate())
				cond = true;

			if (!channel.isVisible()) {
				b1 = false;
			}
		}

		if (!b1) {
			channels = this.visibleChannels(true, false, false, true);
		}

		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			int index = channel.getFileIndex();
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
		this.splitButton.setSelected(owner.getZoomLevel() > 0);
		upButton.setEnabled(b3 && (!b2 || firstSel > 0));
		downButton.setEnabled(b3 && (!b2 || lastSel < channels.size() - 1));
		resetButton.setEnabled(b3 && cond);
	}

	private boolean canDropChannel() {
		if (isEditable() && visibleChannels(false, false, false, true).size() > 1)
			return true;
		return false;
	}

	private boolean isEditable() {
		boolean editable = owner.isServerMode() ?
				this.channelKind == 0 || this.channelKind == 1 :
			  this.channelKind == 0;
		return editable;
	}

	private void moveChannel(final int srcIndex, final int tgtIndex) {
		Vector all = this.visibleChannels(true, false, false, true);
		
		int srcPos = -1, tgtPos = -1;
		
		for (int i = 0; i < all.size(); i++) {
			DerColorChannel node = (DerColorChannel)all.get(i);
			if (node.getFileIndex() == srcIndex) {
				srcPos = i;
			}
			else if (node.getFileIndex() == tgtIndex) {
				tgtPos = i;
			}
			if (srcPos != -1 && tgtPos != -1) {
				break;
			}
		}
		
    if (srcPos == -1 || tgtPos == -1) {
			if (DebugLog.debugEnabled) {
				DebugLog.log(
				    "Unexpected error: Cannot complete move operation: source or target not found");
			}
    	return;
    }
    
    if (srcPos < tgtPos) {
			for (int j = srcPos; j < tgtPos; j++) {
				DerColorChannel N0 = (DerColorChannel)all.get(j);
				DerColorChannel N1 = (DerColorChannel)all.get(j + 1);
				int tmp = N0.getChannelIndex();
				N0.setChannelIndex(N1.getChannelIndex());
				N1.setChannelIndex(tmp);
				all.setElementAt(N1, j);
				all.setElementAt(N0, j + 1);
			}						
    }
	  else if (srcPos > tgtPos) {
			for (int j = srcPos; j > tgtPos; j--) {
				DerColorChannel N0 = (DerColorChannel)all.get(j);
				DerColorChannel N1 = (DerColorChannel)all.get(j - 1);
				int tmp = N0.getChannelIndex();
				N0.setChannelIndex(N1.getChannelIndex());
				N1.setChannelIndex(tmp);
				all.setElementAt(N1, j);
				all.setElementAt(N0, j - 1);
			}
	  }
	  else {
			if (DebugLog.debugEnabled) {
				DebugLog.log(
				    "Unexpected error: Cannot complete move operation: source or target are the same");
			}
      return;
	  }

		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
		    try {
		    	ChannelPanel.this.rebuildRows(selectionMask(false));
		    	ChannelPanel.this.saveOrder();
		    }
		    catch (Throwable err) {					          
		      Utils.showError(ChannelPanel.this,
		          Messages.getString("ChanMoveError"), err); //$NON-NLS-1$
		    }
			}
		});
	}

	private boolean singleShown() {
		if (owner.settings.getInt(27, 0) != 1) {
			return false;
		}
		return true;
	}

	final void updateViewState() throws Exception {
		if (this.cursorMode == 2
				&& owner.getZoomLevel() == 0) 
		{
			if (!pendingClear) {
				pendingClear = true;
				this.selectFirstLabelled();
			}
		}
		else {
			pendingClear = false;
		}
	}
	
	private void selectFirstLabelled() throws Exception {
		Vector channels = this.visibleChannels(true, false, false, true);
		long mask = this.selectionMask(true);
		for (int i = 0; i < channels.size(); i++) {
			DerColorChannel channel = (DerColorChannel)channels.get(i);
			long flags = channel.flags;
			if ((mask & flags) == flags) {
				rebuildRows(flags);
				this.pushSelection(flags);
				return;
			}
		}
	}

	static void access$1700(ChannelPanel w, long l) throws Exception {
		w.enableMaskApply(l);
	}
}
