package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Implements a panel with controls for managing source files for
 * viewing.  Includes information buttons, annotation toggle,
 * and editing channel controls.
 */
@SuppressWarnings("serial")
public final class FilePanel extends FileHeaderPanel {

	/* Standard buttons. */
	/**
	 * Button to add files.
	 */
	private JButton addButton = new JButton();
	/**
	 * Toggle button enabling auto-merge of files.
	 */
	JToggleButton mergeButton = new JToggleButton();
	/**
	 * Button to save file.
	 */
	private JButton exportButton = new JButton();
	/**
	 * Button to show information dialog.
	 */
	private JButton infoButton = new JButton();
	/**
	 * Button to show license dialog.
	 */
	private JButton licenseButton = new JButton();

	/* Diff mode buttons. */
	/**
	 * Button to add difference files.
	 */
	private JButton addDiffButton = new JButton();
	/**
	 * Toggle button for page mode.
	 */
	private JToggleButton pageModeToggle = new JToggleButton();
	/**
	 * Toggle button enabling auto-merge of diff files.
	 */
	JToggleButton mergeDiffButton = new JToggleButton();

	/**
	 * File filter for TIFF files.
	 */
	private ExtensionFileFilter tifFilter;

	/**
	 * File filter for LEN files.
	 */
	private ExtensionFileFilter lenFilter;

	/**
	 * File filter for LP files.
	 */
	private ExtensionFileFilter lpFilter;
	
	/**
	 * File filter for EPS/DCS files.
	 */
	private ExtensionFileFilter epsFilter;

	/**
	 * File filter for JLT files.
	 */
	private ExtensionFileFilter jltFilter;

	/**
	 * Flag set when export is available.
	 */
	private boolean exportEnabled = false;

	/**
	 * Initialize the standard file chooser filters.
	 */
	@Override
	protected final void initFileFilters()
	{
		// Uses fileChooser and viewer, so both must already be set when this runs.
		tifFilter = new ExtensionFileFilter();
		lenFilter = new ExtensionFileFilter();
		lpFilter = new ExtensionFileFilter();
		epsFilter = new ExtensionFileFilter();
		jltFilter = new ExtensionFileFilter();

		tifFilter.addExtension("tif");
		tifFilter.addExtension("tiff");
		tifFilter.setDescription(Messages.getMessage("FileTIFF"));
		lenFilter.addExtension("len");
		lenFilter.setDescription(Messages.getMessage("FileLEN"));
		lpFilter.addExtension("lp");
		lpFilter.setDescription(Messages.getMessage("FileLP"));
		epsFilter.addExtension("eps");
		epsFilter.addExtension("dcs");
		epsFilter.setDescription(Messages.getMessage("FileDCS"));
		jltFilter.addExtension("jlt");
		jltFilter.setDescription(Messages.getMessage("FileJLT"));

		// Preserve default filter choice.
		FileFilter current = fileChooser.getFileFilter();

		// Only offer these filters when not read-only.
		if (!viewer.isReadOnly())
		{
			fileChooser.addChoosableFileFilter(tifFilter);
			fileChooser.addChoosableFileFilter(lenFilter);
			fileChooser.addChoosableFileFilter(lpFilter);
			fileChooser.addChoosableFileFilter(epsFilter);
		}
		if (viewer.settings.showJltFilter)
			fileChooser.addChoosableFileFilter(jltFilter);

		// Choose currently-configured filter.
		int choose = viewer.settings.getOrPutInt(7, 0);
		// Setting 7 selects the filter: 0 keeps the chooser default, and 1 to 5 pick TIFF, LEN,
		// LP, EPS/DCS and JLT. Indexes 1 to 4 are applied even in read-only mode, when those
		// filters were not added. Other values change nothing.
		if (choose == 0)
			fileChooser.setFileFilter(current);
		else if (choose == 1)
			fileChooser.setFileFilter(tifFilter);
		else if (choose == 2)
			fileChooser.setFileFilter(lenFilter);
		else if (choose == 3)
			fileChooser.setFileFilter(lpFilter);
		else if (choose == 4)
			fileChooser.setFileFilter(epsFilter);
		else if (choose == 5)
			fileChooser.setFileFilter(jltFilter);
	}

	/**
	 * Initialize the panel.
	 *
	 * @param source Viewer for which variable setting controlled.
	 * @param canvas Canvas that is source of file data.
	 * @param frame  Parent frame, or null.
	 * @param combo  True for combo box handling.
	 */
	public FilePanel(AnnotationSource source, EditorCanvas canvas,
			Frame frame, boolean combo)
	{
		// Which buttons appear depends on read-only mode, trial license, platform and settings,
		// all read once here.
		super(source, canvas, frame, combo);

		// Export only when the feature and its setting allow it.
		exportEnabled = source.hasFeature() && source.settings.getBoolSetting(411, false);

		if (Log.enabled)
			Log.log("File panel init 1");

		// Setup controls.
		appendDrop = new DropTarget(addButton, this);
		ComponentFactory.styleButton(addButton, this,
				"Add20.gif", "Add20Disabled.gif",
				"FileAddTT", null,
				new AddFileListener(this), null, null);
		addButton.setDropTarget(appendDrop);
		openAltDrop = new DropTarget(mergeButton, this);
		ComponentFactory.styleButton(mergeButton, this,
				"FileMerge20.gif", null,
				"FileMergeTT", null,
				new MergeToggleListener(this), null, null);
		mergeButton.setDropTarget(openAltDrop);
		ComponentFactory.styleButton(infoButton, this,
				"Info20.gif", null,
				"FileInfoTT", null,
				new InfoListener(this), null, null);
		ComponentFactory.styleButton(licenseButton, this,
				"lic20.png", null,
				"LicenseSetupTT", null,
				new LicenseListener(this), null, null);
		// The export button is styled and shown only when exportEnabled is set; updateControls
		// checks the same flag before using it.
		if (exportEnabled)
			ComponentFactory.styleButton(exportButton, this,
				"Export20.gif", "Export20Disabled.gif",
				"FileSaveTT", null,
				new SaveListener(this), null, null);

		appendDiffDrop = new DropTarget(addDiffButton, this);
		ComponentFactory.styleButton(addDiffButton, this,
				"Add20.gif", "Add20Disabled.gif",
				"FileAddTT", null,
				new AddDiffListener(this), null, null);
		addDiffButton.setDropTarget(appendDiffDrop);
		diffDrop = new DropTarget(mergeDiffButton, this);
		ComponentFactory.styleButton(mergeDiffButton, this,
				"FileMerge20.gif", null,
				"FileMergeTT", null,
				new OwnerToggleListener(this), null, null);
		mergeDiffButton.setDropTarget(diffDrop);
		ComponentFactory.styleButton(pageModeToggle, this,
				"PanelAnnotations20.png", null,
				"DocumentAnnotationTT", null,
				new OwnerRefreshListener(this), null, null);

		// Components are appended left to right, so the order of the add calls below is the
		// toolbar order.
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));

		// File operations.
		if (!source.isReadOnly() && !AnnotationSource.isTrialLicense())
		{
			northPanel.add(mergeButton);
			northPanel.add(ComponentFactory.createSpacer());
		}
		if (!AnnotationSource.isTrialLicense())
		{
			northPanel.add(openButton);
			northPanel.add(ComponentFactory.createSpacer());
		}
		if (!source.isReadOnly() && !AnnotationSource.isTrialLicense())
		{
			northPanel.add(addButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Choose either pull-down or name based on combo box setting.
		if (combo)
		{
			northPanel.add(fileCombo);
			northPanel.add(ComponentFactory.createSpacer());

			// Add in image list.
			northPanel.add(navigator);
		}
		else
		{
			northPanel.add(nameLabel);
		}
		northPanel.add(ComponentFactory.createSpacer());
		if (Log.enabled)
			Log.log("File panel init 2");
		northPanel.add(progressPanel);
		northPanel.add(ComponentFactory.createSpacer());

		// Add difference panel after path panel.
		// Do not show for read-only mode.
		if (!source.isReadOnly() && !AnnotationSource.isTrialLicense())
		{
			// Add drop down button.
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
			centerPanel.add(distortionButton);
			centerPanel.add(ComponentFactory.createSpacer());
			northPanel.add(centerPanel);
		}

		// View both toggle.
		if (source.settings.showViewBoth && !AnnotationSource.isTrialLicense())
		{
			northPanel.add(viewBothToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Page mode toggle.
		if (source.settings.showPageMode && !AnnotationSource.isTrialLicense())
		{
			northPanel.add(pageModeToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}
		if (source.settings.smoothScroll && source.settings.confirmExit)
		{
			northPanel.add(toolsToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (!source.isReadOnly() && !AnnotationSource.isTrialLicense() && !MainApplet.isMac())
		{
			// Do not show info dialog on Mac.
			northPanel.add(infoButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Annotations display toggle.
		if (!source.isReadOnly() && printEnabled)
		{
			// Initially disabled.
			printButton.setEnabled(false);
			northPanel.add(printButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Save control.
		if (exportEnabled)
		{
			northPanel.add(exportButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Mac license setup.
		if (!source.isReadOnly() && !AnnotationSource.isTrialLicense() && MainApplet.isMac())
		{
			// This takes the info button's place on Mac; the isMac checks mean the two are never
			// both shown.
			northPanel.add(licenseButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// Preview control.
		if ((!source.isReadOnly() || source.canEdit()) && !AnnotationSource.isTrialLicense())
		{
			northPanel.add(helpButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (!AnnotationSource.isTrialLicense())
		{
			// Add info label at end.
			northPanel.add(closeButton);
		}

		southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));

		// Add layer open controls.
		if (!AnnotationSource.isTrialLicense())
		{
			// These diff controls sit in the south row, which updateControls shows only while diff
			// is enabled.
			southPanel.add(mergeDiffButton);
			southPanel.add(ComponentFactory.createSpacer());
			southPanel.add(openDiffButton);
			southPanel.add(ComponentFactory.createSpacer());
			southPanel.add(addDiffButton);
			southPanel.add(ComponentFactory.createSpacer());
		}
		southPanel.add(pathLabel);
		if (Log.enabled)
			Log.log("File panel init 3");
		print = new AlignPanel(source, currentImage,
				canvas, false);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(print);

		// Add listener to update controls when a property changes.
		OwnerCallbackListener l = new OwnerCallbackListener(this);
		// Changes to settings 49 or 40 refresh the controls; updateToolsToggle also reads setting
		// 49.
		source.settings.addListener(49, l);
		source.settings.addListener(40, l);

		// Brings enabled and selected states in line with currentImage before the panel is first
		// shown.
		updateControls();
		if (Log.enabled)
			Log.log("File panel init done");
	}

	/**
	 * Toggle between split and merged standard mode.
	 * @param event  true for event-driven call.
	 */
	void updateMergeState(boolean event)
	{
		// Only button clicks (event false) do anything; a call with true is a no-op.
		if (!event)
		{
			boolean merge = mergeButton.isSelected();
			// Setting 13 is written only when the choice actually changes.
			if (merge != ImageSource.isDefaultMerge())
			{
				// Store new merge choice.
				ImageSource.setDefaultMerge(merge);
				viewer.settings.setBoolSetting(13, merge);
			}

			// Keep diff merge in step while the south panel is hidden.
			if (!currentImage.getEnableDiff())
			{
				mergeDiffButton.setSelected(merge);
			}
		}
	}

	/**
	 * Load in current source file to viewer.  Updates controls.
	 */
	@Override
	protected final void reloadFile()
	{
    	// On success this returns early. The rollback below runs only after an error, once the
    	// finally has cleared busy.
    	try
    	{
   			viewer.setBusy(true);
    		viewer.showPage(currentImage, false);

			// Show file name.
			if (comboMode)
			{
				fileCombo.setSelectedItem(currentImage);
				fileCombo.setToolTipText(currentImage.getTooltip());
				fileCombo.setEnabled(true);
				navigator.updateControls();
			}
			else
			{
				nameLabel.setText(currentImage.getName());
				nameLabel.setToolTipText(currentImage.getTooltip());
			}
			pathLabel.setText(currentImage.getDiffTitle());
			pathLabel.setToolTipText(currentImage.getDiffToolTip());
			updateControls();
			return;
    	}
    	catch (Throwable x)
    	{
			UiUtils.showError(this, Messages.format("FileOpenError",
				new Object []{currentImage.getImageFile()}), x);
   		}
		finally
		{
   			viewer.setBusy(false);
		}

		// Roll back to default settings.  First, use currently
		// open file in layer otherwise revert to default
		// file name.
		if (viewer.pages.size() > 0)
			currentImage = (ImageSource)viewer.pages.get(0);
		// Rollback falls back to the first open page if there is one. If that page still has an
		// image file, a fresh empty ImageSource replaces it; otherwise only its diff list is
		// dropped.
		if (currentImage.getImageFile() != null)
		{
			currentImage = new ImageSource(viewer.settings.rotationIndex);
		}
		else
		{
			currentImage.setDiffFile((String)null);
		}

		// Ignore errors on rollback.
		try
		{
			// Errors here are swallowed so a failing rollback never shows a second dialog.
			viewer.showPage(currentImage, false);
		}
		catch (Throwable t) {}

		// Update controls.
		if (comboMode)
		{
			fileCombo.setSelectedItem(currentImage);
			fileCombo.setToolTipText("");
			fileCombo.setEnabled(true);
			navigator.updateControls();
		}
		else
		{
			nameLabel.setText("");
			nameLabel.setToolTipText("");
		}
		pathLabel.setText("");
		pathLabel.setToolTipText("");
		updateControls();
	}

	/**
	 * Open selected file into viewer.
	 * @param f    File to open.
	 * @param diff True to open as difference file.
	 * @param replace  Replace file(s), or null to ask user.
	 */
	@Override
	protected final void openFile(File f, boolean diff, Boolean replace)
	{
		// Update default directory.
		viewer.settings.setLoginName(f.getParent());
		// Only the TIFF (1) and LEN (2) choices are stored. LP, EPS/DCS and JLT are stored as 0,
		// so the next start uses the chooser default.
		viewer.settings.setIntSetting(7, fileChooser.getFileFilter() == lenFilter ? 2
				: fileChooser.getFileFilter() == tifFilter ? 1 : 0);

		String path = f.getPath();
		if (Log.enabled)
			Log.log("Attempting to open: " + path);

		// Check for odd Indigo (and Gilboa) path situations.
		if (path.startsWith("cs:\\"))
		{
			path = path.replace('\\', '/');

			// Path is relative to directory.
			if (!path.startsWith("cs://"))
			{
				path = path.replaceFirst("cs:/", "cs://");
			}
			if (Log.enabled)
				Log.log("Corrected path (Indigo/Gilboa): " + path);
		}
		// Any cs: path, corrected or not, sets indigo and is never loaded as CAD.
		boolean indigo = path.startsWith("cs:");

		// Determine if we should load this XML as CAD data.

		boolean cad = !diff && !indigo &&
			(path.toLowerCase().endsWith(".svg") ||
				path.toLowerCase().endsWith(".esvg") ||
				path.toLowerCase().endsWith(".xml"));
		// The branches are exclusive: diff file, then CAD (.svg, .esvg or .xml, ignoring case),
		// then image.
		if (diff)
		{
			System.out.println("Open difference file: " + path);

			// Store path information.
			currentImage.setDiffFile(path);
			currentImage.setDiffLoadedFlag(mergeDiffButton.isSelected());

			// Always return to first page for new file.
			currentImage.setDiffWidth(0);
			currentImage.setDiffOffset(0.0, 0.0);
		}
		else if (cad)
		{
			System.out.println("Open CAD file: " + path);
			currentImage.setCadFile(path);
		}
		else
		{
			System.out.println("Open file: " + path);

			// Store path information.
			if (currentImage.getImageFile() != null)
			{
				// Replace current file in current layer.
				currentImage = new ImageSource(null, path,
						null, null,
						null, null,
						null, viewer.settings.rotationIndex,
						null, null,
						mergeButton.isSelected(),
						mergeDiffButton.isSelected(),
						true, false,
						null, null);
			}
			else
			{
				// Add to current layer.
				currentImage.setImageFile(path);
				currentImage.setOrientation(viewer.settings.rotationIndex);
			}
			// Merge flags come from the toggle buttons at the time of opening, not from the
			// previous image.
			currentImage.setMainLoaded(mergeButton.isSelected());

			// Look up a matching difference file for the input.
			String annot = viewer.settings.findAlternateFile(currentImage.getImageFile());
			// A matching alternate file becomes the diff list and marks the image as edited.
			if (annot != null)
			{
				currentImage.setDiffFile(annot);
				currentImage.setEdited(true);
			}

			// Update merge.
			currentImage.setDiffLoadedFlag(mergeDiffButton.isSelected());
		}
	}

	/**
	 * Add selected file to current settings.
	 * @param f    File to add.
	 * @param diff True to add as difference file.
	 */
	@Override
	protected final void addFile(File f, boolean diff)
	{
		// Update default directory and filter.
		viewer.settings.setLoginName(f.getParent());
		viewer.settings.setIntSetting(7, fileChooser.getFileFilter() == lenFilter ? 2
				: fileChooser.getFileFilter() == tifFilter ? 1 : 0);

		// Lists are joined with '|'. In this class the list is never null here, because callers
		// either opened the first file just before or checked for null.
		if (diff)
		{
			System.out.println("Add difference file: " + f.getPath());

			// Store path information.
			currentImage.setDiffFile(
				currentImage.getDiffFile()
				+ "|" + f.getPath());
		}
		else
		{
			System.out.println("Add file: " + f);

			// Store path information.
			currentImage.setImageFile(currentImage.getImageFile()
				+ "|" + f.getPath());
		}
	}

	/**
	 * Updates the image control buttons for the file controls.
	 */
	@Override
	protected final void updateControls()
	{
		// Add, diff-open and view-both need an open image; add-difference needs an existing diff
		// list.
		boolean haveFiles = currentImage.getImageFile() != null;
		addButton.setEnabled(haveFiles);
		openDiffButton.setEnabled(haveFiles);
		pathLabel.setEnabled(haveFiles);
		viewBothToggle.setEnabled(haveFiles);

		// Update add difference button.
		boolean diffEnabled = currentImage.hasDiffFile();
		addDiffButton.setEnabled(diffEnabled);

		mergeButton.setSelected(currentImage.mainQuery());
		mergeDiffButton.setSelected(currentImage.diffLoadedFlag());
		// The south row with the diff controls is visible only while diff is enabled.
		southPanel.setVisible(currentImage.getEnableDiff());
		viewBothToggle.setSelected(currentImage.getEnableDiff());

		// Update export availability.
		if (exportEnabled)
		{
			// Export is allowed only when there is an approval page and the page count is zero.
			exportButton.setEnabled(viewer.hasApprovalPage() && viewer.getPageCount() == 0);
		}

		// Enable/disable drop down and text based on mode.
		centerPanel.setVisible(haveFiles && currentImage.isAnyApplied());
		distortionButton.setSelected(currentImage.isDistortionOn()
						|| currentImage.isScaleOn());
		updateDistortionTooltip();

		// Show file name.
		if (!comboMode)
		{
			nameLabel.setText(currentImage.getName());

			// Tag bold for difference mode.
			if (diffEnabled && !ToolModes.isTextMode(viewer.getToolMode()))
			{
				// Bold marks diff mode unless a text tool is active. The path label below uses the
				// label-mode check instead.
				nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
			}
			else
			{
				nameLabel.setFont(nameLabel.getFont().deriveFont(Font.PLAIN));
			}
		}

		// Show file path. Active diff file bolded.
		if (diffEnabled && !ToolModes.isLabelMode(viewer.getToolMode()))
		{
			// Bold is applied through HTML markup in the text, not by changing the label font.
			pathLabel.setText("<html><b>" + currentImage.getDiffTitle() + "</b></html>");
		}
		else
		{
			pathLabel.setText(currentImage.getDiffTitle());
		}
		pathLabel.setEnabled(haveFiles);
		infoButton.setEnabled(haveFiles);
		updateToolsToggle();
	}

	/**
	 * Update page mode and tools buttons.
	 */
	final void updateToolsToggle()
	{
		// Setting 49 falls back to smoothScroll when unset. The tooltip offers the opposite of the
		// current state.
		pageModeToggle.setSelected(viewer.isPageMode());
		boolean on = viewer.settings.getBoolSetting(49,
			viewer.settings.smoothScroll);

		// Update button and tooltip.
		toolsToggle.setSelected(on);
		toolsToggle.setToolTipText(Messages.getMessage(on ? "ToolsPanelHide"
			: "ToolsPanelShow"));
	}

	/**
	 * Shows a file-open dialog box on the selected component.
	 *
	 * @param save  When set, shows file save dialog.
	 * @return 	One of the following values, or if an error occurred,
	 *			one of the error codes listed below:
	 *			APPROVE_OPTION,
	 *			CANCEL_OPTION,
	 *			ERROR_OPTION.
	 */
	private int showFileDialog(boolean save)
	{
		// Show file chooser dialog.  Set native API.
		LookAndFeel oldFeel = UIManager.getLookAndFeel();

		// Revert to native L&F when viewing files.
		try
		{
			// The system look and feel applies only while the dialog is open and is then restored.
			// A failure in either switch is printed, and the dialog still shows.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception x)
		{
			x.printStackTrace();
			System.out.println("Exception: " + x.getMessage());
		}

		// Blocks until the user closes the dialog.
		int returnVal = save ? fileChooser.showSaveDialog(frame)
			: fileChooser.showOpenDialog(frame);

		// Revert to old L&F.
		try
		{
			UIManager.setLookAndFeel(oldFeel);
		}
		catch (Exception x)
		{
			x.printStackTrace();
			System.out.println("Exception: " + x.getMessage());
		}
		return returnVal;
	}

	/**
	 * Open one or more files from user choice.
	 * @param replace  Replace file(s), or null to ask user.
	 */
	@Override
    public final void openFile(Boolean replace)
    {
    	// Use different dialog for read-only display.
		if (!viewer.isReadOnly() || viewer.canEdit())
			fileChooser.setDialogTitle(Messages.getMessage("FileOpenTitle"));

		// Show open dialog.
		int returnVal = showFileDialog(false);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File [] files = fileChooser.getSelectedFiles();

			// First file is opened, the rest are added.
			for (int j = 0; j < files.length; j++)
			{
				File f = files[j];
				// replace applies only to the first file; later files are appended to its list.
				if (j == 0)
					openFile(f, false, replace);
				else
					addFile(f, false);
			}
			// Reloads once after all files are recorded, not once per file.
			reloadFile();
		}
    }

	/**
	 * Choose difference files to include.
	 * @param change  Force change of color channels.
	 * @param show    Show selection dialog.
	 * @param diff    Process difference list.
	 * @param reload  Reload viewer.
	 * @return  true if changed.
	 */
	@Override
	protected final boolean chooseDifferenceFiles(boolean change, boolean show,
			boolean diff, boolean reload)
	{
		// Mode 1 asks getChannels for difference channels and 0 for main-file channels.
		int mode = diff ? 1 : 0;
		Vector<ColorChannel> colors = AnnotationSource.getChannels(viewer.getAnnotList(),
				-1L, mode, true, false);

		// Let the user choose channels to close when requested.
		boolean select = false;
		// The dialog appears only when change is requested and channels exist; otherwise select
		// stays false.
		if (change && colors.size() > 0)
		{
			select = true;

			// Show channel selection dialog.
			CloseChannelsDialog dlg = new CloseChannelsDialog(
					colors, frame, viewer.settings.getOrPutInt(27,
							0) == 1, true);

			// Place relative to parent.
			dlg.setLocationRelativeTo(frame);
			dlg.setVisible(true);
			// Cancel returns false and leaves both file lists untouched.
			if (dlg.cancelled)
				return false;

			// See which channels were left.
			if (dlg.selectedValues != null && dlg.selectedValues.length > 0)
			{
				// The selected channels are the ones to close. When only some are chosen, the list
				// is rebuilt in channel order from the base paths of the channels left open.
				if (dlg.selectedValues.length < colors.size())
				{
					// Remove all existing file names and add back
					// those of channels not selected.
					Vector<String> addedPaths = new Vector<String>(dlg.selectedValues.length);
					if (diff)
					{
						currentImage.setDiffFile((String)null);
						currentImage.setDiffLoadedFlag(false);
					}
					else
					{
						currentImage.setImageFile((String)null);
						currentImage.setMainLoaded(false);
					}
					for (int j = 0; j < colors.size(); j++)
					{
						ColorChannel channel = (ColorChannel)colors.get(j);
						boolean found = false;
						for (int i = 0; i < dlg.selectedValues.length; i++)
						{
							if (dlg.selectedValues[i].equals(channel))
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
							// Keep the file of a channel that stays open.
							String path = channel.getBaseFilePath();
							// Several channels may share one base file, so each path is added only
							// once. For example, paths a, a, b give "a|b".
							if (!addedPaths.contains(path))
							{
								if (diff)
								{
									currentImage.setDiffFile(
										(currentImage.getDiffFile() == null ? "" : currentImage.getDiffFile() + "|")
											+ path);
								}
								else
								{
									currentImage.setImageFile((currentImage.getImageFile() == null ? "" : currentImage.getImageFile() + "|")
											+ path);
								}
								addedPaths.add(path);
							}
						}
					}
				}
				else if (diff)
				{
					// All channels selected.  Just remove
					// all entries in the difference file field.
					currentImage.setDiffFile((String)null);
				}
				else
				{
					// Remove all entries in file field.
					currentImage.setImageFile((String)null);
				}
			}
			else
			{
				// Nothing selected.
				select = false;
			}
		}
		if (diff && show)
		{
			String files = currentImage.getDiffFile();
			// files is captured before the dialog. If the dialog leaves the list unchanged, reload
			// here so the channel closures still take effect.
			addDiffFiles();

			// Force a full reload if the file list did not change.
			if (select && (files == null && currentImage.getDiffFile() == null
					|| (files != null && files.equals(currentImage.getDiffFile()))))
				reloadFile();
			// Clearing select skips the reload step below, so the method returns false whenever
			// show is set.
			select = false;
		}
		else if (show)
		{
			String files = currentImage.getImageFile();
			openDialog();

			// Force a full reload if the file list did not change.
			if (select && (files == null && currentImage.getImageFile() == null
					|| (files != null && files.equals(currentImage.getImageFile()))))
				reloadFile();
			select = false;
		}

		// Reload requested, changes made.
		if (select && reload)
		{
			reloadFile();
			select = false;
		}

		// True if changed
		return select;
	}

	/**
	 * Add one or more files to existing configuration.
	 */
	@Override
    public final void openDialog()
    {
		// With no image yet, adding means opening, and replace is passed as false.
		if (currentImage.getImageFile() == null)
		{
			openFile(Boolean.FALSE);
		}
		else
		{
	    	fileChooser.setDialogTitle(Messages.getMessage("FileAddTitle"));

			// Show open dialog.
			int returnVal = showFileDialog(false);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File [] files = fileChooser.getSelectedFiles();

				// Add to current configuration.
				for (int j = 0; j < files.length; j++)
				{
					File f = files[j];
					addFile(f, false);
				}
				reloadFile();
			}
		}
    }

	/**
	 * Select one or more difference files from user choice.
	 */
	@Override
    protected final void addDifferenceFiles()
    {
   		fileChooser.setDialogTitle(Messages.getMessage("FileDiffTitle"));

		// Show open dialog.
		int returnVal = showFileDialog(false);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File [] files = fileChooser.getSelectedFiles();

			// First file is opened, the rest are added.
			for (int j = 0; j < files.length; j++)
			{
				File f = files[j];
				if (j == 0)
					openFile(f, true, null);
				else
					addFile(f, true);
			}
			// Reloads before the tool mode is switched.
			reloadFile();

			// Switch into difference mode.
			try
			{
				// Only tool mode 0 is switched; the new mode comes from setting 21, default 3.
				if (viewer.getToolMode() == 0)
					viewer.setToolMode(viewer.settings.getOrPutInt(21, 3));
			}
			catch (Throwable x)
			{
				UiUtils.showError(this, Messages.getMessage("FileDiffModeError"), x);
			}

    		// Offer the page setup when color matching is needed.
    		if (viewer.colorMatchingNeeded()
    				&& viewer.settings.getBoolSetting(29, true)
    				&& UiUtils.showConfirm(viewer.getParentComponent(),
    						Messages.getMessage("DocumentListWarning"),
    						Messages.getMessage("DocumentListTitle"),
    						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        		viewer.showPageSetup();
			return;
		}

		// Dialog not approved: refresh controls.
		updateControls();
    }

	/**
	 * Add one or more difference files to existing configuration.
	 */
    private void addDiffFiles()
    {
		// With no diff list yet, this defers to addDifferenceFiles, which opens the first file and
		// may switch the tool mode.
		if (currentImage.getDiffFile() == null)
		{
			addDifferenceFiles();
		}
		else
		{
	    	fileChooser.setDialogTitle(Messages.getMessage("FileDiffAddTitle"));

			// Show open dialog.
			int returnVal = showFileDialog(false);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File [] files = fileChooser.getSelectedFiles();

				// Add to current configuration.
				for (int j = 0; j < files.length; j++)
				{
					File f = files[j];
					addFile(f, true);
				}
				reloadFile();
			}
		}
    }

	/**
 	 * Saves current file working collection information to another file.
 	 */
    private void saveFile()
    {
    	fileChooser.setDialogTitle(Messages.getMessage("FileSaveTitle"));

		// Show standard save dialog.  If user chooses to approve, save the
		// file to the chosen name.
		int returnVal = showFileDialog(true);
		// A null selection is treated like cancel.
		if (returnVal == JFileChooser.APPROVE_OPTION
				&& fileChooser.getSelectedFile() != null)
		{
			// Save the file.
    		viewer.setBusy(true);
    		try
    		{
    			viewer.saveTo(fileChooser.getSelectedFile().getAbsolutePath(),
    					canvas.findSelectionAt(false, 64), this);
    		}
    		catch (Exception x)
    		{
    			UiUtils.showError(this, Messages.getMessage("FileSaveError"), x);
    		}
    		finally
    		{
    			// Busy is cleared whether or not the save throws.
    			viewer.setBusy(false);
    		}
		}
    }

    /**
     * Retrieves the parent frame of this component.  Used for
     * parenting dialog boxes.
     *
     * @return Top-level JFrame (or container) that is parent
     * of this component.
     */
    JFrame getParentFrame()
    {
    	Component parent = getParent();
    	// Precondition: the panel must be inside a JFrame; otherwise the walk reaches null and
    	// throws NullPointerException.
    	while (!(parent instanceof JFrame))
    		parent = parent.getParent();

    	return (JFrame)parent;
    }

    /**
     * Sets the viewer's locked flag.
     */
    private void lockSession()
    {
		viewer.setLocked(true);
    }

    /**
     * Sets the viewer's tools visible flag.
     */
    private void unlockSession()
    {
		viewer.setToolsVisible(true);
    }

    /**
     * Shows the file information dialog for the current file.
     */
    final void showFileInfo()
    {
 		if (viewer != null)
		{
 			try
 			{
				// Show the info dialog on another thread.
 				ShowInfoThread th = new ShowInfoThread(this);
 				th.start();
 			}
 			catch (Throwable x)
 			{
 				UiUtils.showError(this, Messages.getMessage("FileInfoError"), x);
 			}
		}
    }

    /**
     * Shows the license setup form.
     */
    final void showLicenseSetup()
    {
 		try
 		{
 			viewer.setupLicense(frame, true);
 		}
 		catch (Throwable x)
 		{
 			UiUtils.showError(this, Messages.getMessage("LicenseSetupError"), x);
 		}
    }

    /**
     * Saves working collection information to a file including any
     * modifications made.
     */
    final void saveFileAs()
    {
		try
		{
			// Catches anything saveFile lets through, such as errors from the save dialog itself.
			saveFile();
		}
		catch (Throwable x)
		{
			UiUtils.showError(this, Messages.getMessage("FileSaveError"), x);
		}
    }

    /**
     * Applies the page mode toggle to the viewer and refreshes
     * the controls.
     */
    final void updateToolsPanel()
	{
		// Tools visibility follows the page-mode toggle's state.
		viewer.setToolsVisible(pageModeToggle.isSelected());
		updateControls();
    }
}
