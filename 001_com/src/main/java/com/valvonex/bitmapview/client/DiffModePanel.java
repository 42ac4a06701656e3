/*
 * Builds the toolbar of toggle buttons that choose how images are compared (current, previous,
 * both, highlight, difference, none, blink, side by side, recto/verso), along with the popup menus
 * opened from them. Pressing a button calls applyMode, which asks the session to switch.
 * currentMode, button selection and visibility, and settings keys 15, 21 and 26 change only in
 * setCurrentMode and refreshMode, which the session listener registered in the constructor calls.
 * Releasing a button builds a fresh popup whose items carry an integer action command.
 * splitItemListener, rectoVersoItemListener or popupItemListener decodes that command. Session
 * calls sit between setWaitCursor(true) and setWaitCursor(false), and menu building between
 * setLookAndFeel and restoreLookAndFeel, each undone in a finally block.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;
import com.valvonex.libndy.Ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.plaf.ColorUIResource;

public final class DiffModePanel extends JPanel 
{
	// current/previous/both

	JToggleButton currentButton = new JToggleButton();
	JToggleButton previousButton = new JToggleButton();
	/**
	 * In advanced mode bothButton, highlightButton, differenceButton and noneButton sit together
	 * without gaps. setCurrentMode shows only the one matching selectedMode, so they act as a
	 * single slot that shows the last chosen variant.
	 */
	JToggleButton bothButton = new JToggleButton();

	// both submenu
	JToggleButton highlightButton = new JToggleButton();
	JToggleButton differenceButton = new JToggleButton();
	JToggleButton sideBySideButton = new JToggleButton();
	JToggleButton rectoVersoButton = new JToggleButton();
	JToggleButton noneButton = new JToggleButton();

	JToggleButton blinkButton = new JToggleButton();

	// popup menu for "both submenu" and filter settings
	JPopupMenu popupMenu;

	JPanel buttonRow;

	/**
	 * Added to the panel only in the horizontal layout. toggleFilter shows or hides it, and its
	 * color space decides which color space entry the both menu checks.
	 */
	DiffOptionsPanel filterPanel;

	ActionListener popupItemListener;

	ActionListener splitItemListener = null;
    ActionListener rectoVersoItemListener = null;
    
    final ImageViewController session;
    
    /**
     * Taken from session.isServerMode(). It decides the button order, whether the both menu offers
     * the none entry, and whether noneButton opens a menu.
     */
    boolean advancedMode;
    boolean verticalLayout;
    
    /**
     * The remembered variant of the both group, in the form stored under settings key 15
     * (CodeChecks.minusTwo applied to the mode). It decides which group button is visible.
     */
    int selectedMode;
    
	/**
	 * The mode the buttons reflect. refreshMode sets it to -1 only to force the next
	 * setCurrentMode to resync.
	 */
	int currentMode = 0;
	
    /**
     * Entry order matters: the index is passed to session.setColorFlag and forms the low part of
     * the action command, and the array's length offsets every later popup code.
     */
    private final String[] channelLabels = { Messages.getString("DiffAddColor"),
            Messages.getString("DiffSubColor"), Messages.getString("DiffBothColors"),
            Messages.getString("DiffResetColor") };
    private final String[] bothTooltips = { Messages.getString("DiffBothTT"),
            Messages.getString("DiffBothShowTT"), Messages.getString("DiffBothHighlightTT"),
            Messages.getString("DiffDifferenceTT") };

    private final String[] colorSpaceLabels = { 
    		Messages.getString("DiffColorSpace") + " " + Messages.getString("DiffColorSpaceDefault"),  //$NON-NLS-1$//$NON-NLS-2$
    		Messages.getString("DiffColorSpace") + " " + Messages.getString("DiffColorSpaceChannels"),  //$NON-NLS-1$//$NON-NLS-2$
    		Messages.getString("DiffColorSpace") + " " + Messages.getString("DiffColorSpaceHsv"),  //$NON-NLS-1$//$NON-NLS-2$
    		Messages.getString("DiffColorSpace") + " " + Messages.getString("DiffColorSpaceAutomatic") };  //$NON-NLS-1$//$NON-NLS-2$

    // modes selected by the bothTooltips entries
    private final int[] modeCodes = { 7, 2, 3, 4 };

    /**
     * Indexed like bothTooltips in the both menu; iconForMode also indexes it by mode.
     */
    private static final String[] bothIcons = { "ViewBothN20.gif", "ViewBoth20.gif", //$NON-NLS-2$
            "ViewBothH20.gif", "ViewBothC20.gif" };  //$NON-NLS-1$//$NON-NLS-2$

    /**
     * Index 0 is never loaded because the color space menu starts at entry 1.
     */
    private static final String[] colorSpaceIcons = {  
    		"notused", "compare_channels20.png", "compare_hsv20.png", "compare_automatic20.png"};  //$NON-NLS-1$//$NON-NLS-2$

    /**
     * Order matches tileNames in showSplitMenu; the index is passed to session.setOptionsInt.
     */
    private final String[] splitLabels = { Messages.getString("DiffSplitTileAuto"),  //$NON-NLS-1$
            Messages.getString("DiffSplitTileHor"), Messages.getString("DiffSplitTileVer") };  //$NON-NLS-1$//$NON-NLS-2$

    // if verticalLayout is true, buttons are "stacked"
    // if verticalLayout is false, buttons followed by horizontal adjustment
	DiffModePanel(final ImageViewController session, boolean verticalLayout)
	{
		this.session = session;
		this.verticalLayout = verticalLayout;
		
		this.advancedMode = session.isServerMode();
	    // The stored variant is kept only if it is the minusTwo form of 2, 3 or 4, or of 7 in
	    // advanced mode. Anything else falls back to the form of 3.
	    selectedMode = session.settings.getInt(15, CodeChecks.minusTwo(3));
		
		// reset stored compare modes that this panel does not offer
	    if ((!advancedMode || selectedMode != CodeChecks.minusTwo(7)) &&
	          (selectedMode != CodeChecks.minusTwo(2)) &&
	          (selectedMode != CodeChecks.minusTwo(3)) &&
	          (selectedMode != CodeChecks.minusTwo(4)) )
	    {
	    	selectedMode = CodeChecks.minusTwo(3);
	    }
		
		// record buttons settings

		SidebarPanel.styleButton(currentButton, this, "ViewCurrent20.gif", null,  //$NON-NLS-1$
		        "DiffCurrentTT", null, new ActionListener() //$NON-NLS-1$
					{
					public final void actionPerformed(final ActionEvent e)
					{
						applyMode(0);
					}
					}, null, null);

		SidebarPanel.styleButton(previousButton, this, "ViewPrevious20.gif", null,  //$NON-NLS-1$
		        "DiffPrevTT", null, new ActionListener() //$NON-NLS-1$
					{
					public final void actionPerformed(final ActionEvent e)
					{
						applyMode(1);
					}
					}, null, null);

		// Shared by the group buttons: a press switches to the button's mode and the release opens
		// the both popup for that mode, so one click does both.
		MouseHandler bothMouseHandler = new MouseHandler()
			{
			private int modeForSource(final MouseEvent e)
				{
				if (e.getSource() == bothButton)
					{
					return 2;
					}
				else if (e.getSource() == highlightButton)
					{
					return 3;
					}
				else if (e.getSource() == differenceButton)
					{
					return 4;
					}
				else if (e.getSource() == sideBySideButton)
					{
					return 5;
					}
				else if (e.getSource() == rectoVersoButton)
	    			{
	    			// Settings key 26 picks the recto/verso variant: 1 selects mode 8, any other
	    			// value mode 6.
	    			return (session.settings.getInt(26, 0) == 1) ? 8 : 6;
	    			}
				else if (e.getSource() == noneButton)
					{
					return 7;
					}
				else if (e.getSource() == blinkButton)
				    {
				    return 10;
				    }
				return 0;
				}

			@Override
			public final void mouseReleased(final MouseEvent e)
				{
				showBothMenu(e, modeForSource(e));
				}

			@Override
			public final void mousePressed(final MouseEvent e)
				{
				applyMode(modeForSource(e));
				}
			};

		SidebarPanel.styleButton(bothButton, this, "ViewBoth20.gif", null,  //$NON-NLS-1$
		        "DiffBothShowTT", null, null, null, bothMouseHandler); //$NON-NLS-1

		// clicking and releasing on the image comparison button also brings up a selection
		// popup
		// menu
		SidebarPanel.styleButton(highlightButton, this, "ViewBothH20.gif", null,  //$NON-NLS-1$
		        "DiffBothHighlightTT", null, null, null, bothMouseHandler); //$NON-NLS-1$

		SidebarPanel.styleButton(differenceButton, this, "ViewBothC20.gif", null,  //$NON-NLS-1$
		        "DiffDifferenceTT", null, null, null, bothMouseHandler); //$NON-NLS-1$

		SidebarPanel.styleButton(sideBySideButton, this, "ViewBothSideBySide20.gif", null,  //$NON-NLS-1$
		        "DiffBothSplitTT", null, null, null, new MouseHandler() //$NON-NLS-1$
					{
					@Override
					public final void mousePressed(final MouseEvent e)
						{
						applyMode(5);
						}

					@Override
					public final void mouseReleased(final MouseEvent e)
						{
						showSplitMenu(e);
						}
					});

		SidebarPanel.styleButton(this.rectoVersoButton, this, "ViewBothRectoVerso20.gif", null,  //$NON-NLS-1$
		        "DiffBothRectoVersoTT", null, null, null, bothMouseHandler); //$NON-NLS-1$

		// In advanced mode noneButton joins the group handler and opens the both menu; otherwise
		// it is a plain button that only switches to mode 7.
		SidebarPanel.styleButton(noneButton, this, "ViewBothN20.gif", null, "DiffBothTT", null, //$NON-NLS-1$ //$NON-NLS-2$
				advancedMode ? null :
				new ActionListener()
					{
					public final void actionPerformed(final ActionEvent e)
						{
						applyMode(7);
						}
					}

				, null, advancedMode ? bothMouseHandler : null);

		SidebarPanel.styleButton(blinkButton, this, "ViewBothTimer20.png", null,  //$NON-NLS-1$
		        "DiffBothBlinkingTT", null, new ActionListener() //$NON-NLS-1$
					{
					public final void actionPerformed(final ActionEvent e)
						{
						applyMode(10);
						}
					}, null, null);

		// assemble panel

		buttonRow = SidebarPanel.createButtonRow();

		buttonRow.add(currentButton, null);
		buttonRow.add(SidebarPanel.createVerticalGap());
		buttonRow.add(previousButton, null);
		buttonRow.add(SidebarPanel.createVerticalGap());
		buttonRow.add(bothButton, null);

		// The advanced layout keeps highlight, difference and none next to bothButton as one
		// switchable slot. The simple layout places noneButton after the blink button.
		if (advancedMode)
			{
			buttonRow.add(highlightButton, null);
			buttonRow.add(differenceButton, null);
			buttonRow.add(noneButton, null);
			buttonRow.add(SidebarPanel.createVerticalGap());
			buttonRow.add(blinkButton, null);
			buttonRow.add(SidebarPanel.createVerticalGap());
	        buttonRow.add(sideBySideButton, null);
	        buttonRow.add(SidebarPanel.createVerticalGap());
	        buttonRow.add(rectoVersoButton, null);
			}
		else
            {
		    buttonRow.add(highlightButton, null);
		    buttonRow.add(differenceButton, null);
            buttonRow.add(SidebarPanel.createVerticalGap());
            buttonRow.add(blinkButton, null);
            buttonRow.add(SidebarPanel.createVerticalGap());
		    buttonRow.add(noneButton, null);
            buttonRow.add(SidebarPanel.createVerticalGap());
		    buttonRow.add(sideBySideButton, null);
            }

		filterPanel = new DiffOptionsPanel(session, true, new Integer(126));

		// With verticalLayout true the panel runs along X, with the buttons stacked in an inner Y
		// column and filterPanel left out. With it false, buttonRow sits above filterPanel.
		setLayout(new BoxLayout(this, verticalLayout ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
		setAlignmentX(Component.LEFT_ALIGNMENT);

		setOpaque(false);

		if (verticalLayout)
			{
			JPanel innerPanel = SidebarPanel.createButtonRow();
			innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

			SidebarPanel.addHeading(innerPanel, Messages.getString("CompareToolsTitle"));  //$NON-NLS-1$
			innerPanel.add(buttonRow);

			add(SidebarPanel.createHorizontalGap());
			add(innerPanel);
			add(SidebarPanel.createHorizontalGap());
			}
		else
			{
			add(buttonRow);
			add(filterPanel);
			}

		// action command: index of the tiling entry, or splitLabels.length for the
		// "show difference" check box
		splitItemListener = new ActionListener()
			{
			public final void actionPerformed(final ActionEvent e)
				{
				JMenuItem source = (JMenuItem) e.getSource();
				String actionCommand = source.getActionCommand();

				// Codes 0 to 2 choose the tiling and code 3 toggles the marker flag. Either way
				// mode 5 is reapplied, which only resyncs the buttons if mode 5 is already
				// current.
				int val = new Integer(actionCommand).intValue();

				try
					{
					session.setWaitCursor(true);
					if (val < splitLabels.length)
						{
						session.setOptionsInt(val);
						}
					else if (val == splitLabels.length)
						{
						boolean flag = !session.isMarkerFlagSet();
						session.setMarkerFlag(flag);
						}
					applyMode(5);
					}
				catch (Throwable t)
					{
					Ui.showError(DiffModePanel.this, Messages.getString("DiffSplitError"), t);  //$NON-NLS-1$
					return;
					}
				finally
					{
					session.setWaitCursor(false);
					}
				}
			};
			
	    rectoVersoItemListener = new ActionListener()
	        {
	        public final void actionPerformed(final ActionEvent e)
	            {
	            JMenuItem source = (JMenuItem) e.getSource();
	            String actionCommand = source.getActionCommand();

	            int index = new Integer(actionCommand).intValue();

	            try
	                {
	                session.setWaitCursor(true);
	                // The second entry maps to mode 8 and the first to mode 6, the same split
	                // modeForSource makes from settings key 26.
	                session.setDiffMode((index == 1) ? 8 : 6);
	                }
	            catch (Throwable t)
	                {
	                Ui.showError(DiffModePanel.this, Messages.getString("DiffSplitError"), t);  //$NON-NLS-1$
	                return;
	                }
	            finally
	                {
	                session.setWaitCursor(false);
	                }
	            }
	        };

		// action command: mode * 256 + menu entry index
		popupItemListener = new ActionListener()
			{
			public final void actionPerformed(final ActionEvent e)
				{
				JMenuItem source = (JMenuItem) e.getSource();
				String actionCommand = source.getActionCommand();

				int val0 = new Integer(actionCommand).intValue();
				// The command packs the mode the menu was opened for above the low byte and the
				// entry index in it. For example, 780 = 3*256+12 gives nextMode 3 and entry 12.
				final int nextMode = val0 / 256;
				val0 = val0 & 0xFF;
				// With 4 color labels and 4 both entries, entries 0-3 set a color flag, 4-7 pick a
				// both mode, 8 toggles filterPanel, 9 opens the editor, and 10 and above pick a
				// color space (entry 12 gives 12-10 = 2).
				if (val0 >= channelLabels.length + bothTooltips.length + 2)
					{
					int encodedColorSpace = val0 - (channelLabels.length + 
							bothTooltips.length + 2);
					try
						{
						filterPanel.applyColorSpace(encodedColorSpace);
						}
					catch (Exception ec)
						{
						Ui.showError(DiffModePanel.this, Messages.getString("DiffColorSpaceError"), ec);  //$NON-NLS-1$
						return;
						}
					}
				else if (val0 == channelLabels.length + bothTooltips.length + 1)
					{
					session.openEditor();
					applyMode(nextMode);
					}
				else if (val0 == channelLabels.length + bothTooltips.length)
					{
					toggleFilter();
					applyMode(nextMode);
					}
				else if (val0 >= channelLabels.length)
					{
					// Entries 4-7 map through modeCodes; for example, entry 5 selects modeCodes[1]
					// = 2.
					applyMode(modeCodes[val0 - channelLabels.length]);
					}
				else
					{
					try
						{
						// On a color flag error the dialog is shown and the mode is still
						// reapplied, whereas the color space branch returns after its error.
						session.setColorFlag(val0);
						}
					catch (Throwable t)
						{
						Ui.showError(DiffModePanel.this, Messages.getString("DiffHighlightError"), t);  //$NON-NLS-1$
						}
					applyMode(nextMode);
					}
				}
			};

		// The session reports the active mode through setIndex, which updates currentMode, the
		// buttons and the stored settings. setEnabled triggers refreshMode.
		session.addListener(new ViewSettingsListener()
				{
                @Override
                public final void setEnabled(boolean targetVisible) throws Exception
					{
					refreshMode(targetVisible);
					}
				
                @Override
                public final void setIndex(int index) throws Exception
					{
					DiffModePanel.this.setCurrentMode(index);
					}
					
				});

		// Syncs with the session once before any mode change is reported.
		refreshMode(false);
		}

	private void applyMode(final int newMode)
		{
		// Clicking a toggle button flips its own selection, so an unchanged mode still resyncs all
		// buttons to undo that flip.
		if (currentMode == newMode)
			{
			syncButtons(currentMode);
			return;
			}

		try
			{
			session.setWaitCursor(true);
			// currentMode is not updated here; it changes only when setCurrentMode or refreshMode
			// runs.
			session.setDiffMode(newMode);
			}
		catch (Throwable t)
			{
			t.printStackTrace();

			Ui.showError(DiffModePanel.this, Messages.getString("DiffModeError"), t);  //$NON-NLS-1$

			return;
			}
		finally
			{
			session.setWaitCursor(false);
			}
		}

	public static ImageIcon iconForMode(int mode, final Object owner)
		{
		String name;

		// Modes for which isTenOrEleven holds use the timer icon. Modes other than 0 and 1 outside
		// isTwoToFour fall back to bothIcons[0].
		if (CodeChecks.isTenOrEleven(mode))
			{
			name = "ViewBothTimer20.png";  //$NON-NLS-1$
			}
		else
			{
			if (mode == 0)
				{
				name = "ViewCurrent20.gif";  //$NON-NLS-1$
				}
			else if (mode == 1)
				{
				name = "ViewPrevious20.gif";  //$NON-NLS-1$
				}
			else
				{
				int index = 0;
                if (CodeChecks.isTwoToFour(mode))
					{
					index = CodeChecks.minusTwo(mode) + 1;
					}
				name = bothIcons[index];
				}
			}

		return Ui.loadIcon(name, owner);
		}

	private void syncButtons(final int mode)
		{
		currentButton.setSelected(mode == 0);
		previousButton.setSelected(mode == 1);

		// With image mode on, the three variants are selected individually. With it off,
		// bothButton stands for all three and the other two stay unselected.
		if (session.isImageModeOn())
		    {
            bothButton.setSelected(mode == 2);
            highlightButton.setSelected(mode == 3);
            differenceButton.setSelected(mode == 4);
		    }
		else
		    {
		    bothButton.setSelected((mode == 2) || (mode == 3)
		            || (mode == 4));
            highlightButton.setSelected(false);
            differenceButton.setSelected(false);
		    }
		
		sideBySideButton.setSelected(CodeChecks.isFive(mode));
		rectoVersoButton.setSelected( (mode == 6) ||
		        (mode == 8) );
        noneButton.setSelected(mode == 7);
        blinkButton.setSelected(CodeChecks.isTenOrEleven(mode));
        }

	private void showBothMenu(final MouseEvent e, final int mode)
		{
		try
			{
			// Every exit, including an exception while building the menu, restores the look and
			// feel in the finally block.
			session.setLookAndFeel();

			popupMenu = new JPopupMenu();

			// The recto/verso modes get a two-entry radio menu, checked from settings key 26,
			// whose commands are the entry indexes.
			if ( (mode == 6) || (mode == 8) )
			    {
	            String[] labels = { Messages.getString("RectoVersoHor"), Messages.getString("RectoVersoVer") };
	            
	            popupMenu = new JPopupMenu();

	            for (int i = 0; i < labels.length; i++)
	                {
	                JMenuItem menuItem = popupMenu.add(new JRadioButtonMenuItem(labels[i], null,
	                        (i == session.settings.getInt(26, 0))));
	                menuItem.setActionCommand(String.valueOf(i));
	                menuItem.addActionListener(rectoVersoItemListener);
	                }
			    }
			else
	            {
	            if (session.isImageModeOn())
	                {
	                // Outside advanced mode entry 0 (mode 7, none) is left out, since noneButton
	                // is then a separate plain button.
	                int start = advancedMode ? 0 : 1;
	    			for (int i = start; i < bothTooltips.length; i++)
	    				{
	    				JMenuItem menuItem;
	    				menuItem = new JRadioButtonMenuItem(bothTooltips[i],  //$NON-NLS-1$
	    						Ui.loadIcon(bothIcons[i], this),
	    				        (modeCodes[i] == session.getDiffModeValue())
	    				                || (CodeChecks.isTenOrEleven(modeCodes[i]) &&
	    				                        CodeChecks.isTenOrEleven(session.getDiffModeValue())));
	                    // The code is mode*256 + 4 + i, so popupItemListener reads it as a both
	                    // entry and maps i through modeCodes.
	                    int code = mode * 256 + i + channelLabels.length;
	                    menuItem.setActionCommand(String.valueOf(code));
	                    menuItem.addActionListener(popupItemListener);
	                    popupMenu.add(menuItem);
	    				}

					popupMenu.addSeparator();
	                }

				for (int i = 0; i < channelLabels.length; i++)
					{
					JMenuItem menuItem;
					ImageIcon icon;
					// Entries 0 and 1 show the getDiffColor(0) and getDiffColor(1) swatches, entry
					// 2 shows both halved, and the last entry shows an undo icon.
					switch (i)
						{
						case 0:
							{
							icon = pairSwatchIcon(session.getDiffColor(0), null);
							break;
							}
						case 1:
							{
							icon = pairSwatchIcon(session.getDiffColor(1), null);
							break;
							}
						case 2:
							{
							icon =
									pairSwatchIcon(session.getDiffColor(0), session
											.getDiffColor(1));
							break;
							}
						default:
							{
							icon = Ui.loadIcon("Undo20.gif", this);  //$NON-NLS-1$
							break;
							}
						}
					
					final ImageIcon menuIcon = icon;
                    menuItem = new JMenuItem(channelLabels[i], menuIcon);
                    popupMenu.add(menuItem);
                    menuItem.setActionCommand(String.valueOf(mode * 256 + i));
                    menuItem.addActionListener(popupItemListener);
					}

	            if (session.isImageModeOn())
	                {
		    		popupMenu.addSeparator();
		    		// Starts at 1, so the default entry and its placeholder icon are never
		    		// offered. An entry is checked when filterPanel reports the same color space.
		    		for (int i = 1; i < colorSpaceLabels.length; i++)
		    			{
		    			final int index = i;
		                int colorSpace = this.filterPanel.getColorSpace();
		    			final JMenuItem menuItem = new JRadioButtonMenuItem(colorSpaceLabels[i],
		    			        Ui.loadIcon(colorSpaceIcons[i], this), (colorSpace == i));
		    			
		                menuItem.setActionCommand(String.valueOf(mode * 256 +
                                (channelLabels.length + bothTooltips.length + 2) + index));
		                menuItem.addActionListener(this.popupItemListener);
		    			popupMenu.add(menuItem);
		    			}
		    		
		            popupMenu.addSeparator();

		            // The filter toggle is offered only when filterPanel is actually in the panel
		            // (horizontal layout) and session.isRulerOn() holds.
		            if (session.isRulerOn() && !this.verticalLayout)
		                {
	                    final JMenuItem adjustFilterItem = new JMenuItem(
	                            Messages.getString(filterPanel.isVisible() ? "DiffAdjustFilterOff"  //$NON-NLS-1$
	                                    : "DiffAdjustFilterOn"));  //$NON-NLS-1$

	                    adjustFilterItem.setActionCommand(String.valueOf(mode * 256 +
	                            (channelLabels.length + bothTooltips.length)));
	                    adjustFilterItem.addActionListener(popupItemListener);
	                    popupMenu.add(adjustFilterItem);
		                }

	                    final JMenuItem editorItem = new JMenuItem(Messages.getString("MapChanTitle") +  "..."); //$NON-NLS-1$
	                    editorItem.setActionCommand(String.valueOf(mode * 256 +
	                            (channelLabels.length + bothTooltips.length + 1)));
	                    editorItem.addActionListener(this.popupItemListener);
		    			popupMenu.add(editorItem);
	                }
	            }

			// The press before this release may have flipped the button, so selection is resynced
			// before the menu opens.
			syncButtons(currentMode);

			JToggleButton button = (JToggleButton) e.getSource();

			// Opens at the right edge of the button that was released.
			popupMenu.show(button, button.getWidth(), 0);
			}
		finally
			{
			session.restoreLookAndFeel();
			}
		}

	private void showSplitMenu(final MouseEvent e)
		{
		try
			{
			session.setLookAndFeel();

			String[] labels = splitLabels;

			String[] tileNames =
					{
							"SplitChannels20.gif",  //$NON-NLS-1$
							"SplitChannelsHor20.gif",  //$NON-NLS-1$
							"SplitChannelsVer20.gif"  //$NON-NLS-1$
					};
			popupMenu = new JPopupMenu();

			// first entry is automatic tiling, second horizontal, third vertical
			for (int i = 0; i < labels.length; i++)
				{
				JMenuItem menuItem =
						popupMenu.add(new JRadioButtonMenuItem(labels[i],
								Ui.loadIcon(tileNames[i], this), i == session.getMarkerBase()));
				menuItem.setActionCommand(String.valueOf(i));
				menuItem.addActionListener(splitItemListener);
				}

			popupMenu.addSeparator();
			JMenuItem menuItem =
					popupMenu.add(new JCheckBoxMenuItem(Messages
							.getString("DiffBothSplitShowDiff"), session.isMarkerFlagSet()));  //$NON-NLS-1$

			// The check box borrows the icon of the stored group variant.
			menuItem.setIcon(iconForMode(modeFromSettings(session.settings), this));

			menuItem.setActionCommand(String.valueOf(labels.length));
			menuItem.addActionListener(splitItemListener);

			syncButtons(currentMode);

			JToggleButton button = (JToggleButton) e.getSource();

			popupMenu.show(button, button.getWidth(), 0);
			}
		finally
			{
			session.restoreLookAndFeel();
			}
		}

	public static int modeFromSettings(final Settings settings)
		{
		// Reads key 15 through CodeChecks.plusTwo; results for which isTwoToFour fails fall back
		// to 3.
		int index = CodeChecks.plusTwo(settings.getInt(15, 0));
		if (!CodeChecks.isTwoToFour(index))
			{
			index = 3;
			}
		return index;
		}

	private void toggleFilter()
		{
		final boolean nextVisible = !filterPanel.isVisible();
        filterPanel.setVisible(nextVisible);
		}

	private void refreshMode(final boolean motion)
		{
		// When the listener passes true, nothing is refreshed.
		if (motion)
			{
			return;
			}

		// Setting currentMode to -1 first defeats the equality check in setCurrentMode, so buttons
		// and settings resync even if the session mode is unchanged. The other branch resets
		// currentMode to 0 without touching the buttons.
		if (session.isSinglePage() || (session.getPrintMode() != 0))
			{
			currentMode = -1;
			setCurrentMode(session.getDiffModeValue());
			}
		else
			{
			currentMode = 0;
			}
		}

	private void setCurrentMode(final int newMode)
		{
		if (newMode == currentMode)
			{
			return;
			}

		currentMode = newMode;

		syncButtons(currentMode);

	    // Group modes, and mode 7 in advanced mode, become the remembered variant under key 15.
	    if (CodeChecks.isTwoToFour(currentMode)
	    		|| (advancedMode && (currentMode == 7)))
			{
			this.selectedMode = CodeChecks.minusTwo(currentMode);
			session.settings.setInt(15, selectedMode);
			}
		
		// Key 21 keeps the last mode for which isOtherThanZeroOneNine holds.
		if (CodeChecks.isOtherThanZeroOneNine(currentMode))
			{
			session.settings.setInt(21, currentMode);
			}
		
        // group of recto verso modes
        if (   (currentMode == 6) 
                || (currentMode == 8) )
            {
            // Key 26 records 1 for mode 8 and 0 for mode 6, written only when it differs from the
            // stored value. It later decides modeForSource's variant and the recto menu's check.
            final int viewVerso = (currentMode == 8) ? 1 : 0;
            final int previous = session.settings.getInt(26, CodeChecks.minusTwo(2));
            final boolean changed = (viewVerso != previous);

            if (changed)
                {
                session.settings.setInt(26, viewVerso);
                }
            }

	    // Only the remembered variant's button is shown in the group slot. With image mode off,
	    // bothButton stands in for all three.
	    if (session.isImageModeOn())
	        {
            bothButton.setVisible(selectedMode == CodeChecks.minusTwo(2));
            highlightButton.setVisible(selectedMode == CodeChecks.minusTwo(3));
            differenceButton.setVisible(selectedMode == CodeChecks.minusTwo(4));
	        }
	    else
	        {
	        bothButton.setVisible(
	                  (selectedMode == CodeChecks.minusTwo(2)) ||
	                  (selectedMode == CodeChecks.minusTwo(3)) ||
	                  (selectedMode == CodeChecks.minusTwo(4))
	                 );
            highlightButton.setVisible(false);
            differenceButton.setVisible(false);
	        }

	    // Outside advanced mode noneButton stays visible; in advanced mode it is visible only when
	    // it is the remembered variant.
	    noneButton.setVisible(!advancedMode || (selectedMode == CodeChecks.minusTwo(7)));
		}

	/**
	 * icon filled with a single color
	 */
	public static ImageIcon swatchIcon(final Color color)
		{
		return pairSwatchIcon(color, color);
		}

	/**
	 * first color fills the icon, second color its right half; either may be null
	 */
	public static ImageIcon pairSwatchIcon(final Color c0, final Color c1)
		{
		int w = 20;
		int h = 20;

		// A new image starts black, so any area that no colour fills stays black.
		BufferedImage bim = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

		Graphics g = bim.getGraphics();

		final ColorUIResource frameColor = PPMetalTheme.getLightBlue();

        if (c0 != null)
			{
            g.setColor(c0);
			g.fillRect(0, 0, w, h);
			}
		
        if (c1 != null)
			{
            g.setColor(c1);
			// The right half starts at x = 10 in the 20-pixel icon, so equal colors give a solid
			// swatch.
			g.fillRect(w / 2, 0, w / 2, h);
			}

        g.setColor(frameColor);
		// The frame is drawn last so it sits over both fills; w - 1 and h - 1 keep it inside the
		// 20x20 image.
		g.drawRect(0, 0, w - 1, h - 1);

		g.dispose();

		ImageIcon ret = new ImageIcon(bim);

		return ret;
		}
	}
