/*
 * Abstract Swing panel that holds the file combo, the page navigator and the toolbar buttons of a
 * bitmap viewer. Small listener classes keep a back-reference to it and route button, menu and
 * combo events to its methods, which call the viewer or the abstract hooks that subclasses
 * implement. The combo shows the viewer's page vector, and currentImage tracks the selected page;
 * distortion actions write flags on that image and then reapply it through the viewer. Static
 * flags, read only in the constructor, decide whether the reader spread, print and help buttons
 * get styled and wired. Each popup menu is built under a swapped look-and-feel that a finally
 * block restores.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * The HeaderBar abstract class adds file navigation and options
 * handling features to some <code>JPanel</code> of the user interface.
 * <p>
 *
 * Visibility of the print, help and reader spread buttons is controlled
 * by static flags.
 */
public abstract class HeaderBar extends JPanel {
	/**
	 * Read only in the constructor, where it decides whether the print button is styled and given
	 * its listener.
	 */
	static boolean printEnabled	    = false;
	/**
	 * Gates the help button setup in the constructor.
	 */
	static boolean editEnabled	    = false;
    /**
     * Gates the reader spread button setup in the constructor.
     */
    static boolean saveEnabled= false;

	/**
	 * Sentinel combo entry; onFileSelected compares against it with ==, so this exact String
	 * instance must be the one placed in the combo.
	 */
	static String clearItemLabel = "... " + Messages.getMessage("FileClearList") + " ...";
	/**
	 * Decides whether refreshFileList appends the sentinel entry, and is also passed on to the
	 * page navigator.
	 */
	protected boolean forward = true;
    protected boolean compact = false;

	protected JButton printButton            = new JButton();
	protected JButton helpButton             = new JButton();
	protected JButton closeButton            = new JButton();
	protected JToggleButton distortionButton = new JToggleButton();
	protected JToggleButton toolsToggle    = new JToggleButton();
	protected PageNavigatorPanel navigator;
	protected JComboBox fileCombo;
	protected JTextField nameLabel;
	protected JToggleButton readerSpreadButton     = new JToggleButton();
	protected JPanel pagelistPanel           = new JPanel();
    protected JToggleButton pagelistButton   = new JToggleButton();

    /**
     * One instance, created in the constructor, serves every item of each pagelist popup.
     */
    ActionListener pagelistMenuListener      = null;
	/**
	 * Replaced with a new menu each time toggleDistortion or showPagelistMenu opens a popup.
	 */
	JPopupMenu popupMenu;

	protected AnnotationSource viewer;
	protected BitmapCanvas canvas;
	protected Frame frame;
    protected boolean comboMode;

	/**
	 * The viewer's own page vector; the combo is built on it, so the combo's entries and this
	 * vector stay in step.
	 */
	private Vector items;
	/**
	 * Page whose distortion flags the toolbar edits; it starts as the viewer's current page and
	 * changes in onFileSelected.
	 */
	protected ImageSource currentImage;

	public AlignPanel print = null;
	public TransformToolbar scale = null;

	/**
	 * Constructs the header panel.
	 */
	public HeaderBar(AnnotationSource viewer, BitmapCanvas canvas, Frame parent,
			boolean embedded, boolean reversed, boolean forward, boolean compact) {
	    
	    this.viewer = viewer;
		this.canvas = canvas;
		this.frame = parent;
		this.comboMode = embedded;
		this.items = viewer.pages;
		this.currentImage = viewer.currentPage;
		this.forward = forward;
        this.compact = compact;
        if (Log.enabled) {
        	Log.log("Header panel init 1");
        }
        
        fileCombo = new JComboBox(items);
        // A short prototype fixes the combo's preferred width from its text instead of from the
        // longest page name.
        fileCombo.setPrototypeDisplayValue(new String("hello"));
        fileCombo.addActionListener(new ComboSelectionListener(this));
        
		nameLabel = new JTextField();
	    nameLabel.setEditable(false);
	    // The page vector needs at least one element, because get(0) throws on an empty vector; a
	    // null first entry leaves the label blank.
	    if (items.get(0) != null)
	    	nameLabel.setText(((ImageSource)items.get(0)).getName());
	    
	    if (Log.enabled) {
	    	Log.log("Header panel init 2");
	    }
		// The navigator drives the same combo, so page moves made through it reach onFileSelected.
		navigator  = new PageNavigatorPanel(fileCombo, reversed, forward);
		if (Log.enabled) {
			Log.log("Header panel init 3");
		}
		
		// init buttons and add listeners
		ComponentFactory.styleButton(toolsToggle, this, "showtoptoolbar20.png",
					 null, null, null,
					 new DistortionToggleListener(this), null, null);
	
        if (saveEnabled) {
    	    ComponentFactory.styleButton(readerSpreadButton,  this, "ReaderSpread20.png",
    				     null, "ReaderSpreadTT", null,
    				     new ReaderSpreadListener(this), null, null);
        }
        if (printEnabled) {
		ComponentFactory.styleButton(printButton,  this, "Print20.gif", "Print20Disabled.gif",
					 "PrintTT", null,
					 new PrintListener(this), null, null);
			// The print button starts disabled even when it is added.
			printButton.setEnabled(false);
        }
        if (editEnabled) {
		ComponentFactory.styleButton(helpButton,   this, "Help20.gif", null,
					 "FileHelpTT", null,
					 new HelpListener(this), null, null);
        }
	
		ComponentFactory.styleButton(closeButton, this, "close20.gif", null,
					 "FileCloseTT", null,
					 new CloseListener(this), null, null);

		ComponentFactory.styleButton(distortionButton, this, "DistortionOff20.png", null, null,  null,
					 new DistortionListener(this), null, null);
		// The selected icon shows while the toggle is on; toggleDistortion and
		// FileDistMenuListener set that selection from the image flags.
		distortionButton.setSelectedIcon(UiUtils.loadIcon("DistortionOn20.png", this));

        // This button gets a mouse listener rather than an action listener: a press toggles
        // pagelist visibility and a release opens the icon-size menu.
        ComponentFactory.styleButton(pagelistButton,   this, "Pagelist20.png", null, "PagelistTT", null,
					 null, null, new PagelistMouseListener(this));
        
        pagelistMenuListener = new PagelistMenuListener(this);
        pagelistPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Adds a 6-pixel gap on the left side only.
        pagelistPanel.setBorder(new EmptyBorder(0, 6, 0, 0));
        pagelistPanel.setLayout(new BoxLayout(pagelistPanel, BoxLayout.X_AXIS));
        pagelistPanel.add(pagelistButton);
        if (Log.enabled) {
        	Log.log("Header panel init done");
        }
	}

	/**
	 * Set view/edit status.
	 */
	public abstract void openFile(Boolean busy);

	public abstract void openDialog();
	
	/**
	 * Load and display files specified in the parameter.
	 */
	public abstract void addFiles(File[] files, Boolean reset);

	/**
	 * Remove all files listed.  (An abstract method called from this class.)
	 */
	public abstract void clearFiles();

	/**
	 * Closes the view.
	 */
	public abstract void close();

    /**
     * Called after another page was selected in the file combo box.
     */
    protected abstract void reloadFile();

	/**
	 * Shows the print setup dialog.
	 */
	final void printDocument() {
		try {
			// Busy state and the swapped look-and-feel cover only the dialog's construction; the
			// finally block restores both even when construction throws.
			viewer.setBusy(true);
			viewer.swapLookAndFeel();
			
            PrintSetupDialog psd = null;
			try {
				psd = new PrintSetupDialog(viewer.getFrame(), viewer, canvas);
				psd.addListener(new PrintResultListener(this));
				psd.addInternalFrameListener(new InternalFrameCloseListener(this));
				psd.setSize(psd.getPreferredSize());
				psd.centerOver(viewer.getFrame());
			} finally {
				viewer.restoreLookAndFeel();
				viewer.setBusy(false);
			}
			// Reached only when construction succeeded; if it threw, the exception skips this call
			// and goes to the outer catch.
			psd.setVisible(true);
			// re-show the print setup dialog later on the event thread
			SwingUtilities.invokeLater(new PrintWindowRefresher(this, psd));

		} catch (Throwable e) {
			// Catching Throwable reports any failure, errors included, as a print error instead of
			// letting it escape the event handler.
			UiUtils.showError(this, Messages.getMessage("PrintError"), e);
		}
	}

	/**
	 * Shows a help page of the viewer.
	 */
	final void showHelp(ActionEvent event) {
        // With no viewer the click does nothing.
        if (viewer != null) {
			try {
				// Holding Ctrl during the click passes true to openHelp.
				viewer.openHelp((event.getModifiers() & ActionEvent.CTRL_MASK) != 0);
			} catch (Throwable e) {
				UiUtils.showError(this, Messages.getMessage("HelpError"), e);
			}
		}
	}

	/**
	 * Apply distort enabling parameters passed
	 */
	void applyDistortion(boolean distEnabled, boolean scaleEnabled) {
	    // The flags are set before applyPage so the page is redrawn with them; if applyPage
	    // throws, the flags stay changed and the tooltip is not updated.
	    currentImage.setDistortionEnabled(distEnabled);
	    currentImage.setScaleEnabled(scaleEnabled);
		try {
			viewer.applyPage(currentImage, true);
			updateDistortionTooltip();
		} catch (Throwable e) {
			UiUtils.showError(this, Messages.getMessage("FileDistError"), e);
		}
	}

	/**
	 * Enable/disable distortion on the current document.
	 */
	final void toggleDistortion(ActionEvent event) {
		boolean selected   = distortionButton.isSelected();
		// Each option needs its layer applied, and an unselected button gives false for both.
		// Example: selected, main applied, diff not applied gives applyDistortion(true, false)
		// with no popup.
		boolean distEnabled  = selected && currentImage.isMainApplied();
		boolean scaleEnabled = selected && currentImage.isDiffApplied();

		// prepare popup menu with appropriate handler
		if (distEnabled && scaleEnabled) {
			// The button stays deselected while the menu is open; FileDistMenuListener sets it
			// again after a choice, and dismissing the menu leaves it off.
			distortionButton.setSelected(false);
		    FileDistMenuListener fileDistMenuListener = new FileDistMenuListener(this);

		    try {
		        viewer.swapLookAndFeel();
		        String[] actions = {
		            Messages.getMessage("FileDistChoiceDistOnly"),
		            Messages.getMessage("FileDistChoiceScaleOnly"),
		            Messages.getMessage("FileDistChoiceBoth"),
		        };
		        popupMenu = new JPopupMenu();
		        for (int i=0; i < actions.length; i++) {
		             JMenuItem item = new JMenuItem(actions[i]);
		             item = popupMenu.add(item);
		             // Commands "1" to "3" match the cases in FileDistMenuListener.
		             item.setActionCommand("" + (i+1));
		             item.addActionListener(fileDistMenuListener);
		        }
		        JToggleButton b = (JToggleButton)event.getSource();
		        // Opens the menu at the right edge of the clicked button.
		        popupMenu.show(b, b.getWidth(), 0);
		    } finally {
		        viewer.restoreLookAndFeel();
		    }

		} else { // not both dist and scale is available
			applyDistortion(distEnabled, scaleEnabled);
		}
	}

	/**
	 * Hide the view window.
	 */
	final void closeView() {
		close();
	}

	/**
	 * Refresh the file list with new items.
	 */
	public final void refreshFileList() {
		// In forward mode the sentinel is removed if present and appended again, so it ends up
		// last. Otherwise appending and then removing the first match leaves it last if it was
		// already listed, and absent if it was not.
		if (forward) {
			fileCombo.removeItem(clearItemLabel);
			fileCombo.addItem(clearItemLabel);
		} else {
			fileCombo.addItem(clearItemLabel);
			fileCombo.removeItem(clearItemLabel);
		}
	}

	/**
	 * Selects the file specified in file combo box
	 */
	protected final void onFileSelected() {
		Object active = fileCombo.getSelectedItem();
		// Identity check against the sentinel. On "no", reselecting currentImage fires the combo
		// listener again, and that call finds the selection equal to currentImage and does
		// nothing.
		if (active == clearItemLabel) {
			if (UiUtils.showConfirm(this,
					Messages.getMessage("FileClearPrompt"),
					Messages.getMessage("FileClearTitle"),
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				clearFiles();
			} else {
				fileCombo.setSelectedItem(currentImage);
			}
		} else if (currentImage != (ImageSource)active) {
			// change selected item
			currentImage = (ImageSource)fileCombo.getSelectedItem();
			// update later on the event thread
			SwingUtilities.invokeLater(new SelectionUpdater(this));
		}
	}

	/////////////////////// reader spread ///////////////////
	
	final void applyReaderSpread() {
		try {
			// A selected button sets rotation 1, otherwise 0.
			viewer.setRotation(readerSpreadButton.isSelected() ? 1 : 0);
		}
		catch (Throwable t) {
			UiUtils.showError(this, Messages.getMessage("ReaderSpreadError"), t);
		}
	}

	/////////////////////// pagelist control ////////////////
    protected void onPagelistToggled(EventObject e) {
        viewer.setPagelistVisible(pagelistButton.isSelected());
    }

	/////////////////////// pagelist menu ///////////////////
     void showPagelistMenu(MouseEvent event) {
         try {
             viewer.swapLookAndFeel();
             String[] actions = {
                 Messages.getMessage("PagelistIconSizeSmall"),
                 Messages.getMessage("PagelistIconSizeMedium"),
                 Messages.getMessage("PagelistIconSizeLarge"),
             };
             popupMenu = new JPopupMenu();
             // current page list icon size
             int size = viewer.settings.getOrPutInt(34, 1);
             for (int i=0; i < actions.length; i++) {
                 // A null label becomes a separator instead of an item.
                 if (actions[i] != null) {
                      JMenuItem item = new JRadioButtonMenuItem(actions[i], i == size);
                      item = popupMenu.add(item);
                      // The item index becomes the command that PagelistMenuListener parses and
                      // stores back into setting 34.
                      item.setActionCommand("" + i);
                      item.addActionListener(pagelistMenuListener);
                 } else {
                     popupMenu.addSeparator();
                 }
             }
             JToggleButton b = (JToggleButton)event.getSource();
             popupMenu.show(b, b.getWidth(), 0);
         } finally {
             viewer.restoreLookAndFeel();
         }
         // After the menu opens, pagelist visibility is reapplied from the button state.
         viewer.setPagelistVisible(pagelistButton.isSelected());
     }

	//////////////// PAGE NAVIGATOR ///////////////
    
    public final void firstPage() {
    	// Each navigation method does nothing while navigator is null.
    	if (navigator != null)
    		navigator.goFirst();
    }
    
    public final void lastPage() {
    	if (navigator != null)
    		navigator.goLast();
    }
    
    public final void nextPage() {
    	if (navigator != null)
    		navigator.goNext();
    }
    
    public final void previousPage() {
    	if (navigator != null)
    		navigator.goPrevious();
    }
    
    public final void updateState() {
    	if (navigator != null)
    		navigator.updateControls();
    }
    
    ///////////////// HELPER METHODS //////////////////
    
    // Assign a distortion/scale tooltip with applicable text(s) to the distortionButton.
    protected final void updateDistortionTooltip() {
    	// Distortion and Scale are displayed separately.
    	// specified percentage values are formatted per measure units
    	
    	String distXdivY = "100";
    	// "100" stays the text for both axes when getRawOffset returns null.
    	String distXdiv  = "100";
    	Point2D.Double distScale = currentImage.getRawOffset();
    	if (distScale != null) {
    		// Fractions are shown as percentages. Example: a raw y of 0.985 is passed as 98.5.
    		distXdivY = MeasureUnits.formatWithSign(distScale.y*100, 2);
    		distXdiv  = MeasureUnits.formatWithSign(distScale.x*100, 2);
    	}
    	Point2D.Double distScaleSecondary = currentImage.getOffset();
    	// The secondary value is added after " / " only when it differs from the raw one. When it
    	// is null but the image has a diff file and a raw value exists, " / 100" is added instead.
    	// Example: raw y 0.98 and offset y 0.99 give the y text format(98) + " / " + format(99).
    	if (distScaleSecondary != null
    		&& !distScaleSecondary.equals(distScale)) {
    		distXdivY += " / " + MeasureUnits.formatWithSign(distScaleSecondary.y*100, 2);
    		distXdiv  += " / " + MeasureUnits.formatWithSign(distScaleSecondary.x*100, 2);
    	} else if (currentImage.hasDiffFile() && distScaleSecondary == null && distScale != null) {
    		distXdivY += " / " + 100;
    		distXdiv  += " / " + 100;
    	}
    	
    	String scaleXdivY = "100";
    	String scaleXdiv  = "100";
    	// The scale text follows the same rules as the offset text, using getRawScale and
    	// getScale.
    	Point2D.Double scale = currentImage.getRawScale();
    	if (scale != null) {
    		scaleXdivY = MeasureUnits.formatWithSign(scale.y*100, 2);
    		scaleXdiv  = MeasureUnits.formatWithSign(scale.x*100, 2);
    	}
    	Point2D.Double scaleSecondary = currentImage.getScale();
    	if (scaleSecondary != null
    		&& !scaleSecondary.equals(scale)) {
    		scaleXdivY += " / " + MeasureUnits.formatWithSign(scaleSecondary.y*100, 2);
    		scaleXdiv  += " / " + MeasureUnits.formatWithSign(scaleSecondary.x*100, 2);
    	} else if (currentImage.hasDiffFile() && scaleSecondary == null && scale != null) {
    		scaleXdivY += " / " + 100;
    		scaleXdiv  += " / " + 100;
    	}

    	// put results in a formatted tooltip
    	distortionButton.setToolTipText("<html>&nbsp;"
    			+ (currentImage.isMainApplied() ?
    					Messages.format(currentImage.isDistortionOn() ? "FileDistOnTT" : "FileDistOffTT", 
                                                                new Object[]{distXdivY, distXdiv}).replaceAll("\n", "&nbsp;<br>&nbsp;") : "")
    			+ ((currentImage.isMainApplied() && currentImage.isDiffApplied()) ? "<br>" : "")
				+ (currentImage.isDiffApplied() ?
    					Messages.format(currentImage.isScaleOn() ? "FileDistScaleOnTT" : "FileDistScaleOffTT", 
						new Object[]{scaleXdivY, scaleXdiv}).replaceAll("\n", "&nbsp;<br>&nbsp;") : "")
    			+ "</html>");
    }

}
// - - - end of class - - -
