/*
 * Builds and drives a two-row file toolbar: the north row handles the main file and its versions,
 * and the south row handles a diff file, its versions and alignment. Choosing files (chooseFiles)
 * leads to openFile, which hands each file to viewer.openSpec and stores the returned ImageSource
 * in currentImage. loadSpec then reloads that image, fills the version combos and labels, and
 * finishes in updateControls, which sets visibility, enabled and selected state from currentImage
 * and viewer settings. The flags fileComboReady and diffComboReady are shared between loadSpec and
 * the combo handlers, so that repopulating a combo does not count as a user choice. Closing a diff
 * and propagating alignment both walk the other pages of a paged image and apply the current
 * page's state to them.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.MessageException;
import com.valvonex.core.UiUtils;

/**
 * Extends FileHeaderPanel, whose fields (currentImage, viewer, fileChooser, the north, center and
 * south panels, labels and buttons) hold the state this class reads and updates.
 */
final public class FileBackStageDialog extends FileHeaderPanel
{
	/**
	 * Holds the ViewSettings values of currentImage.mainVersions(), with the highest key first.
	 * onFileVersionSelected reads the selected item's version field.
	 */
	JComboBox fileVersionCombo = new JComboBox();
	JComboBox diffVersionCombo = new JComboBox();
	/**
	 * loadSpec sets this to false while it refills fileVersionCombo, and onFileVersionSelected
	 * returns at once while it is false. onDiffVersionSelected also checks it before it trusts the
	 * file combo's selection.
	 */
	boolean fileComboReady = true;
	boolean diffComboReady = true;
	JToggleButton collToggle = new JToggleButton();
	private JToggleButton annotationsButton = new JToggleButton();
	private JButton infoButton = new JButton();
	private JButton closeButton = new JButton();
	/**
	 * Enabled in updateControls only when the image is paged, the diff is enabled and the image is
	 * alignable.
	 */
	private JButton updateButton = new JButton();

	// Sub-panels
	private JPanel fileVersionPanel = new JPanel();
	/**
	 * Shown by updateControls only when currentImage has more than one diff version.
	 */
	private JPanel diffVersionPanel = new JPanel();
	private JPanel annotationsPanel = new JPanel();

	/**
	 * Created in the constructor and passed to the popup built in showMenu.
	 */
	ActionListener menuListener = null;
	/**
	 * Adds the back-stage filter next to the chooser's existing filter, then selects one of them
	 * according to setting 7. openFile(File, boolean, Boolean) writes that setting back outside
	 * pilot mode. Any stored value other than 0 or 1 leaves the chooser's current filter selected.
	 */
	@Override
	protected final void initFileFilters()
	{
		// Make a collective filter for supported file types
		backStageFilter = new BackStageFileFilter();
		backStageFilter.setDescription(Messages.getMessage("FileBackStage"));
		// The current filter is captured before the back-stage filter is added, so it can be
		// restored when setting 7 is 0.
		FileFilter singleFilter = fileChooser.getFileFilter();
		fileChooser.addChoosableFileFilter(backStageFilter);

		// Apply last selected file type to the file chooser (option 7: 0 = normal, 1 = back-stage)
		int selected = viewer.settings.getOrPutInt(7, 0);
		if (selected == 0)
		{
			fileChooser.setFileFilter(singleFilter);
		}
		else if (selected == 1)
		{
			fileChooser.setFileFilter(backStageFilter);
		}
	}

	/**
	 * openFile compares the chooser's active filter to this instance by identity to decide whether
	 * to store 1 or 0 in setting 7.
	 */
	private BackStageFileFilter backStageFilter;
	/**
	 * Every row uses a horizontal BoxLayout, so the order of the add calls below fixes the
	 * left-to-right order of the controls. The constructor ends by loading currentImage without
	 * scrolling to its page.
	 */
	public FileBackStageDialog(AnnotationSource owner, EditorCanvas aCanvas, Frame aContainer, boolean isServer)
	{
		super(owner, aCanvas, aContainer, true);

		// Modify control styles for file back-stage
		fileVersionCombo.setMinimumSize(new Dimension(40, 23));
		fileVersionCombo.setPreferredSize(new Dimension(40, 23));
		fileVersionCombo.setMaximumSize(new Dimension(40, 23));
		fileVersionCombo.addActionListener(new FileVersionComboListener(this));
		// This panel is the drop listener, so a file dropped on the version combo is handled the
		// same way as drops elsewhere on the panel.
		fileVersionCombo.setDropTarget(new DropTarget(fileVersionCombo, this));
		fileVersionCombo.setToolTipText(Messages.getMessage("FileVersionSelectTT"));
		fileVersionCombo.setRenderer(new FileListCellRenderer(this));

		// Create UI components
		ComponentFactory.styleButton(annotationsButton, this, "PanelAnnotations20.png", null, "DocumentAnnotationTT", null, new AnnotationsToggleForwarder(this), null, null);
		ComponentFactory.styleButton(infoButton, this, "Info20.gif", null, "FileInfoTT", null, new ShowInfoForwarder(this), null, null);
		ComponentFactory.styleButton(closeButton, this, "close20.gif", null, "FileCloseDiffTT", null, new CloseFileForwarder(this), null, null);
		ComponentFactory.styleButton(updateButton, this, "Update20.gif", "Update20Disabled.gif", "FileUpdateAlignmentTT", null, new AlignmentForwarder(this), null, null);
		ComponentFactory.styleButton(collToggle, this, "handshake20.gif", null, "CollTT", null, new CollaborationForwarder(this), null, null);

		diffVersionCombo.setMaximumSize(new Dimension(40, 23));
		diffVersionCombo.setPreferredSize(new Dimension(40, 23));
		diffVersionCombo.setMinimumSize(new Dimension(40, 23));
		diffVersionCombo.addActionListener(new DiffVersionComboListener(this));
		// The diff combo's drop target is also kept in the inherited diffDrop field, unlike the
		// file combo's.
		diffDrop = new DropTarget(diffVersionCombo, this);
		diffVersionCombo.setDropTarget(diffDrop);
        diffVersionCombo.setToolTipText(Messages.getMessage("DiffVersionSelectTT"));
		diffVersionCombo.setRenderer(new FileListCellRenderer(this));

		// Initialize north-panel view
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));
		northPanel.add(openButton);
		northPanel.add(ComponentFactory.createSpacer());

		fileVersionPanel.setLayout(new BoxLayout(fileVersionPanel, BoxLayout.X_AXIS));
		fileVersionPanel.add(ComponentFactory.createSpacer());
		fileVersionPanel.add(fileVersionCombo);

		northPanel.add(fileCombo);
		northPanel.add(fileVersionPanel);
		northPanel.add(ComponentFactory.createSpacer());
		northPanel.add(navigator);
		northPanel.add(ComponentFactory.createSpacer());
		northPanel.add(progressPanel);
		northPanel.add(ComponentFactory.createSpacer());
		northPanel.add(pagelistPanel);

		// The reader-spread button is added only when saveEnabled is set. updateControls checks
		// the same flag before it touches that button.
		if (saveEnabled)
		{
			pagelistPanel.add(ComponentFactory.createSpacer());
			pagelistPanel.add(readerSpreadButton);
			pagelistPanel.add(ComponentFactory.createSpacer());
		}

		// Initialize center view
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.add(distortionButton);
		centerPanel.add(ComponentFactory.createSpacer());

		northPanel.add(centerPanel);

		// The tools toggle appears only when both smoothScroll and confirmExit are set.
		// updateToolbarState still updates its state either way.
		if (owner.settings.smoothScroll && owner.settings.confirmExit)
		{
			northPanel.add(toolsToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (owner.settings.showViewBoth)
		{
			northPanel.add(viewBothToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// While the owner is loading, neither the annotations panel nor the info button is added
		// to the row.
		if (!owner.isLoading())
		{
			if (owner.settings.showPageMode)
			{
				annotationsPanel.setAlignmentX(RIGHT_ALIGNMENT);
				annotationsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
				annotationsPanel.setLayout(new BoxLayout(annotationsPanel, BoxLayout.X_AXIS));
				annotationsPanel.add(annotationsButton);
				annotationsPanel.add(ComponentFactory.createSpacer());
				northPanel.add(annotationsPanel);
			}

			northPanel.add(infoButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (printEnabled)
		{
			northPanel.add(printButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (editEnabled)
		{
			northPanel.add(helpButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		// super.closeButton is the inherited close control, which ends the north row. The
		// closeButton field of this class shadows it, is wired to CloseFileForwarder and ends the
		// south row.
		northPanel.add(super.closeButton);

		// Initialize south-panel view
		southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));
		southPanel.add(openDiffButton);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(pathLabel);
		diffVersionPanel.setLayout(new BoxLayout(diffVersionPanel, BoxLayout.X_AXIS));
		diffVersionPanel.add(ComponentFactory.createSpacer());
		diffVersionPanel.add(diffVersionCombo);
		southPanel.add(diffVersionPanel);

		// scale and print are inherited fields that are assigned here. Both are placed between the
		// diff version combo and the update button.
		scale = new TransformToolbar(owner, null, false);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(scale);

		print = new AlignPanel(owner, currentImage, aCanvas, false);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(print);
		southPanel.add(ComponentFactory.createSpacer());

		southPanel.add(updateButton);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(closeButton);

		// Add listeners
		addMouseListener(new PopupTriggerListener(this));
		this.menuListener = new SettingsMenuItemListener(this);

		// The listeners are registered only when an owner is given. Changes to setting 32 reach
		// ToolbarUpdateListener.
		if (owner != null)
		{
			owner.addCollapseListener(new CollapseStateListener(this));
			owner.settings.addListener(32, new ToolbarUpdateListener(this));
		}

		loadSpec(false, null);
	}

	/**
	 * Reopens currentImage and also shows its page, unlike the initial load in the constructor.
	 */
	@Override
	protected final void reloadFile()
	{
		loadSpec(true, null);
	}

	/**
	 * aLinkScroll decides whether the page is shown after it is opened, and aSave is passed
	 * through to viewer.openPageFile. On success, the name, version combos and diff labels are
	 * refreshed from currentImage. On any Throwable, the panel falls back to a usable image and
	 * clears the labels, so updateControls always runs on a consistent currentImage.
	 */
	private void loadSpec(boolean aLinkScroll, Boolean aSave)
	{
		try
		{
			viewer.openPageFile(currentImage, aSave);

			if (aLinkScroll)
			{
				viewer.showPage(currentImage, false);
			}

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

			// The combo is refilled only when there are at least two versions. Otherwise it keeps
			// its old items, but updateControls hides fileVersionPanel.
			boolean hasVersions = (currentImage.mainVersions() != null) && (currentImage.mainVersions().size() > 1);
			if (hasVersions)
			{
				fileComboReady = false;
				fileVersionCombo.removeAllItems();
				Set keys = currentImage.mainVersions().keySet();
				Vector versions = new Vector(keys);
				// Keys are sorted in reverse natural order, so keys "1", "2", "3" are listed as
				// "3", "2", "1". String keys compare character by character, so "9" and "10" are
				// listed as "9", then "10". Keys that cannot be compared throw from sort and land
				// in the catch block.
				Collections.sort(versions, Collections.reverseOrder());
				for (Iterator iterator = versions.iterator(); iterator.hasNext();)
				{
					Object key = (Object)iterator.next();
					fileVersionCombo.addItem(currentImage.mainVersions().get(key));
				}

				// The flag is restored before the selection is set. The ActionEvent that JComboBox
				// fires then reaches a handler whose selected key equals mainVersion(), so no
				// second reload starts.
				fileComboReady = true;
				fileVersionCombo.setSelectedItem(currentImage.mainVersions().get(currentImage.mainVersion()));
			}

			pathLabel.setText(currentImage.getDiffTitle());
			pathLabel.setToolTipText(currentImage.getDiffToolTip());
			// The diff combo is refilled with the same steps and guard as the main combo.
			boolean hasDiffVersions = (currentImage.diffVersions() != null) && (currentImage.diffVersions().size() > 1);
			if (hasDiffVersions)
			{
				diffComboReady = false;
				diffVersionCombo.removeAllItems();
				Set keys = currentImage.diffVersions().keySet();
				Vector versions = new Vector(keys);
				Collections.sort(versions, Collections.reverseOrder());
				for (Iterator iterator = versions.iterator(); iterator.hasNext();)
				{
					Object key = (Object)iterator.next();
					diffVersionCombo.addItem(currentImage.diffVersions().get(key));
				}

				diffComboReady = true;
				diffVersionCombo.setSelectedItem(currentImage.diffVersions().get(currentImage.diffVersion()));
			}

			updateControls();
		}
		catch(Throwable e)
		{
			// Error recovery: the first page in viewer.pages replaces currentImage when there is
			// one. If that page has a main file, a new ImageSource built from rotationIndex takes
			// its place; otherwise only its diff is dropped.
			UiUtils.showError(this, Messages.format("FileOpenError", new Object[] {currentImage.getName()}), e);
			if (viewer.pages.size() > 0)
			{
				this.currentImage = (ImageSource)viewer.pages.get(0);
			}

			if (this.currentImage.hasMainFile())
			{
                this.currentImage = new ImageSource(viewer.settings.rotationIndex);
			}
			else
			{
				this.currentImage.setDiffFile((String)null);
			}

			try
			{
				// A failure while showing the fallback page is swallowed, so the labels and
				// controls below are still reset.
				viewer.showPage(this.currentImage, false);
			}
			catch(Throwable ignored)
			{
			}

			if (comboMode)
			{
				this.fileCombo.setSelectedItem(this.currentImage);
				this.fileCombo.setToolTipText("");
				this.fileCombo.setEnabled(true);
				this.navigator.updateControls();
			}
			else
			{
				this.nameLabel.setText("");
				this.nameLabel.setToolTipText("");
			}

			this.pathLabel.setText("");
			this.pathLabel.setToolTipText("");
			updateControls();
		}
	}

	/**
	 * Sends request 14 to the server for every other page in the sequence that has a diff file and
	 * a real diff, then for currentImage if it has a real diff. A failed request is printed and
	 * skipped. No diff fields are cleared here; openFile calls this just before openSpec replaces
	 * the diff.
	 */
	@Override
	protected final void onDiffCleared()
	{
		if (currentImage.isPaged())
		{
			Vector images = currentImage.getPageSequence().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffFile() && image.hasRealDiff(true))
						{
							try
							{
								((ServerConnection)viewer.server).openStream(14, image.fileQuery() + viewer.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}
					}
				}
		}

		if (currentImage.hasRealDiff(true))
		{
			try
			{
				((ServerConnection)viewer.server).openStream(14, currentImage.fileQuery() + viewer.getMsiParam());
			}
			catch (Exception e)
			{
				System.out.println("Failed to close diff file spec");
			}
		}
	}

	/**
	 * Records aFile's parent directory through setLoginName before anything else. In pilot mode
	 * the file's URI must pass VerifyForViewing; a null or empty result abandons the open.
	 * Otherwise the active chooser filter is saved to setting 7. A MessageException from openSpec
	 * is shown in an error dialog; other exceptions propagate to the caller.
	 */
	@Override
	protected final void openFile(File aFile, boolean isDiff, Boolean aSave)
	{
		viewer.settings.setLoginName(aFile.getParent());

		if (viewer.isPilotMode())
		{
			// Only the emptiness of the verified array matters here; aFile itself is what is
			// opened below.
			URI[] files = { toUri(aFile) };
			files = ScopePilotViewer.viewerSupport.VerifyForViewing(files, ScopePilotViewer.viewerSupport.CreateDefaultErrorReporter(frame));
			if ((files == null) || (files.length == 0))
			{
				return;
			}
		}
		else
		{
			viewer.settings.setIntSetting(7, fileChooser.getFileFilter() == backStageFilter ? 1 : 0);
		}

		try
		{
			if (isDiff)
			{
				// For a diff, the previous diff's server-side state is closed before openSpec
				// attaches the new one.
				onDiffCleared();
			}

			currentImage = viewer.openSpec(aFile, isDiff, currentImage, true, aSave);
		}
		catch (MessageException e)
		{
			UiUtils.showError(this, "", e);
		}
	}

	@Override
	protected final void addFile(File aFile, boolean isDiff)
	{
	}

	/**
	 * Opens the files in order. Each file except the last is inserted as an ad-hoc page, and only
	 * the last is loaded and shown. For example, with A, B and C, A and B are opened and inserted,
	 * and C is opened and passed to loadSpec(true, aSave). An empty array does nothing.
	 */
	@Override
	public final void addFiles(File[] filesToOpen, Boolean aSave)
	{
		for (int i = 0; i < filesToOpen.length; i++)
		{
			openFile(filesToOpen[i], false, aSave);
			if (i == filesToOpen.length - 1)
			{
				loadSpec(true, aSave);
			}
			else
			{
				viewer.insertAdHocPage(currentImage);
			}
		}
	}

	/**
	 * Copies settings into toggle state: setting 32 drives pagelistButton, and setting 49
	 * (defaulting to smoothScroll) drives toolsToggle's selection and its show or hide tooltip.
	 */
	final void updateToolbarState()
	{
		pagelistButton.setSelected(viewer.settings.getBoolSetting(32, false));
		boolean alt2 = viewer.settings.getBoolSetting(49, viewer.settings.smoothScroll);

		annotationsButton.setSelected(viewer.isPageMode());
		toolsToggle.setSelected(alt2);
		toolsToggle.setToolTipText(Messages.getMessage(alt2 ? "ToolsPanelHide" : "ToolsPanelShow"));
	}

	@Override
	protected final void updateControls()
	{
		// isEmpty holds hasMainFile(), and it gates the path label, the view-both toggle and the
		// center panel.
		boolean isEmpty = currentImage.hasMainFile();

		pathLabel.setEnabled(isEmpty);
		viewBothToggle.setEnabled(isEmpty);

		// Apply multi-page logic to File combo
		boolean hasVersions = (currentImage.mainVersions() != null && currentImage.mainVersions().size() > 1);
		fileVersionPanel.setVisible(hasVersions);

		// Layout controls accordingly
		southPanel.setVisible(currentImage.getEnableDiff());
		// The center panel shows only when there is a main file and isAnyApplied() is true. The
		// distortion toggle is on when either distortion or scale is on.
		centerPanel.setVisible(isEmpty && currentImage.isAnyApplied());
		distortionButton.setSelected(currentImage.isDistortionOn() || currentImage.isScaleOn());

		updateDistortionTooltip();
		viewBothToggle.setSelected(currentImage.getEnableDiff());

		// Setup other controls
		boolean isActive = currentImage.getEnableDiff();

		boolean hasDiffPages = (currentImage.diffVersions() != null) && (currentImage.diffVersions().size() > 1);
		this.diffVersionPanel.setVisible(hasDiffPages);

		// The name is bolded through Swing's HTML label rendering when the diff is enabled and the
		// tool is not in text mode. The diff title is bolded when the diff is enabled and the tool
		// is in line or text mode.
		if (isActive && !ComponentUtils.isTextToolMode(viewer.getToolMode()))
		{
			this.nameLabel.setText("<html><b>" + currentImage.getName() + "</b></html>");
		}
		else
		{
			this.nameLabel.setText(currentImage.getName());
		}

		if (isActive && (ComponentUtils.isLineToolMode(viewer.getToolMode()) || ComponentUtils.isTextToolMode(viewer.getToolMode())))
		{
			this.pathLabel.setText("<html><b>" + currentImage.getDiffTitle() + "</b></html>");
		}
		else
		{
			this.pathLabel.setText(currentImage.getDiffTitle());
		}

		if (FileBackStageDialog.saveEnabled)
		{
			readerSpreadButton.setSelected(viewer.getToolMode() == 9);
		}

		this.updateButton.setEnabled(currentImage.isPaged() && isActive && currentImage.isAlignable());

		// The page-list panel is changed only when its visibility differs from reset2. Example:
		// panel visible and diff no longer allowed, so the panel is hidden,
		// setPagelistVisible(false) is called, and setting 32 is rewritten with its current value.
		// When the panel reappears, the button is restored from setting 32.
		boolean reset1 = pagelistPanel.isVisible();
		boolean reset2 = viewer.hasDiffSupport() && viewer.isDiffAllowed();
		if (reset1 != reset2)
		{
			pagelistPanel.setVisible(reset2);
			boolean v = viewer.settings.getBoolSetting(32, false);
			viewer.setPagelistVisible(reset2 && v);
			if (reset2)
			{
				pagelistButton.setSelected(v);
			}
			else
			{
				viewer.settings.setBoolSetting(32, v);
			}
		}

		// Works like the page-list step but uses setting 40. Which branch runs depends on reset2
		// from the page-list check, not on showAnnotations.
		boolean annotationsWereVisible = annotationsPanel.isVisible();
		boolean showAnnotations = (viewer.settings.annotationsVisible || viewer.isAnnotationCapable());
		if (annotationsWereVisible != showAnnotations)
		{
			annotationsPanel.setVisible(showAnnotations);
			boolean v = viewer.settings.getBoolSetting(40, false);
			viewer.setAnnotationsVisible(showAnnotations && v);
			if (reset2)
			{
				annotationsButton.setSelected(v);
			}
			else
			{
				viewer.settings.setBoolSetting(40, v);
			}
		}

		updateToolbarState();
	}

	/**
	 * Switches Swing to the system look and feel only while the chooser is shown, then puts the
	 * previous one back. A failure in either switch is printed, and the dialog still opens.
	 */
	private int showOpenDialog()
	{
		LookAndFeel oldLookAndFeel = UIManager.getLookAndFeel();
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e.getMessage());
		}

		int result = fileChooser.showOpenDialog(frame);

		try
		{
			UIManager.setLookAndFeel(oldLookAndFeel);
		}
		catch (Exception e)
		{
			System.out.println("Exception: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Returns null when the chooser is not approved or when the pilot selector returns no URIs.
	 * new File(URI) accepts only absolute, hierarchical file-scheme URIs and throws
	 * IllegalArgumentException for any other URI.
	 */
	private File[] chooseFiles(String title)
	{
		File[] fNames = null;

		if (viewer.isPilotMode())
		{
			// The pilot URL selector runs under the look and feel saved by ScopePilotViewer, and
			// the current one is restored right after it closes.
			LookAndFeel oldLookAndFeel = UIManager.getLookAndFeel();
			try
			{
				UIManager.setLookAndFeel(ScopePilotViewer.savedLookAndFeel);
			}
			catch (Exception e)
			{
				System.out.println("Exception: " + e.getMessage());
			}

			URI[] urls = ScopePilotViewer.viewerSupport.MakeURLSelector(frame).SelectURLs();

			try
			{
				UIManager.setLookAndFeel(oldLookAndFeel);
			}
			catch (Exception e)
			{
				System.out.println("Exception: " + e.getMessage());
			}

			if (urls.length > 0)
			{
				fNames = new File[urls.length];
				for (int c = 0; c < urls.length; c++)
				{
					fNames[c] = new File(urls[c]);
				}
			}
		}
		else
		{
			this.fileChooser.setDialogTitle(title);
			int result = showOpenDialog();
			if (result == JFileChooser.APPROVE_OPTION)
			{
				fNames = this.fileChooser.getSelectedFiles();
			}
		}

		return fNames;
	}

	@Override
	public final void openFile(Boolean aSave)
	{
		File[] fNames = chooseFiles(Messages.getMessage("FileOpenTitle"));
		if (fNames != null)
		{
			// In compact mode the existing files are cleared before the new ones are added.
			if (compact)
			{
				clearFiles();
			}

			addFiles(fNames, aSave);
		}
	}

	/**
	 * Only the first chosen file becomes the diff. After it loads, measure mode is replaced by the
	 * mode in setting 21 (default 3). If colour matching is needed and setting 29 allows it, a
	 * confirm reply of 0 opens page setup. updateControls runs here only when the chooser returned
	 * nothing, because loadSpec already ends in updateControls.
	 */
	@Override
	protected final void addDifferenceFiles()
	{
		File[] fNames = chooseFiles(Messages.getMessage("FileDiffTitle"));
		if (fNames != null)
		{
			if (0 < fNames.length)
			{
				openFile(fNames[0], true, null);

				loadSpec(true, null);

				try
				{
					// Leave measure mode if it is active
					if (ComponentUtils.isMeasureToolMode(viewer.getToolMode()))
						viewer.setToolMode(viewer.settings.getOrPutInt(21, 3));
				}
				catch(Throwable e)
				{
					UiUtils.showError(this, Messages.getMessage("FileDiffModeError"), e);
				}

				boolean addColor = viewer.colorMatchingNeeded();
				// allowColor already includes addColor, so the test below comes down to
				// allowColor.
				boolean allowColor = addColor && viewer.settings.getBoolSetting(29, true);
				if (addColor && allowColor)
				{
					int result = UiUtils.showConfirm(viewer.getDialogParent(), Messages.getMessage("DocumentListWarning"), Messages.getMessage("DocumentListTitle"), 0);
					if (result == 0)
					{
						viewer.showPageSetup();
					}
				}
			}

            return;
		}

		updateControls();
	}

	/**
	 * Ignores events fired while loadSpec refills the combo, and ignores a selection equal to the
	 * current version. A real change first goes through confirmSave and applyConfirm, so pending
	 * edits are dealt with before the version switches. The diff combo's selection is then applied
	 * too, and loadSpec reloads and refills both combos.
	 */
	void onFileVersionSelected()
	{
		if (!fileComboReady) return;

		Object selected = fileVersionCombo.getSelectedItem();
		String pageKey = ((ViewSettings)selected).version;
		if (!pageKey.equals(currentImage.mainVersion()))
		{
			// Change file version
			boolean aSave = viewer.confirmSave((Component)frame, true);
			viewer.applyConfirm(frame, aSave);
			currentImage.setMainVersion(pageKey);

			// Also apply diff page key
			if (diffComboReady && diffVersionCombo.getSelectedItem() != null)
			{
				String diffPageKey = ((ViewSettings)diffVersionCombo.getSelectedItem()).version;
				currentImage.setDiffVersion(diffPageKey);
			}

			loadSpec(true, null);
		}
	}

	/**
	 * Mirrors onFileVersionSelected for the diff combo, but without the save confirmation. The
	 * main version is reapplied only when there are at least two main versions and the file combo
	 * is ready.
	 */
	void onDiffVersionSelected()
	{
		if (!diffComboReady) return;

		Object selected = diffVersionCombo.getSelectedItem();
		String pageKey = ((ViewSettings)selected).version;
		if (!pageKey.equals(currentImage.diffVersion()))
		{
			// Change diff version
			currentImage.setDiffVersion(pageKey);

			// Also apply page (original) version if available
			boolean hasMainVersions = (currentImage.mainVersions() != null) && (currentImage.mainVersions().size() > 1);
			if (fileComboReady && hasMainVersions && fileVersionCombo.getSelectedItem() != null)
			{
				String filePageKey = ((ViewSettings)fileVersionCombo.getSelectedItem()).version;
				currentImage.setMainVersion(filePageKey);
			}

			loadSpec(true, null);
		}
	}

	final void onAnnotationsToggled()
	{
		viewer.setAnnotationsVisible(annotationsButton.isSelected());
		updateToolbarState();
	}

	final void startCollaboration()
	{
		try
		{
			viewer.connectCollaboration();
		}
		catch(Throwable ex)
		{
			UiUtils.showError(this, Messages.getMessage("CollError"), ex);
		}
	}

    /**
     * Returns the last path segment in lower case; for example, "/dir/Scan.TIF" becomes
     * "scan.tif". String.split drops trailing empty strings, so "/a/b/" yields "b".
     */
    private static String fileNameOf(URI uri)
    {
        String path = uri.getPath();
        String[] blocks = path.split("/");
        return blocks[blocks.length - 1].toLowerCase();
    }

    /**
     * Takes the path from getImageFile(), or from mainOverridePath() when that is null. If one of
     * the page's mainUris has the same lower-cased file name, the dialogs receive all of those
     * URIs: the summary dialog with Shift held, otherwise ShowInfoDialog, which counts as shown
     * only if it returns non-null. Errors there are logged, and the single-file ShowInfoDialog
     * below is the fallback.
     */
    final void showInfo(ActionEvent e)
	{
			boolean shown = false;

			String details = viewer.currentPage.getImageFile();
			if (details == null) details = viewer.currentPage.mainOverridePath();

			if (details != null)
			{
                if (viewer.currentPage.mainUris() != null)
                {
                    String dialogName = fileNameOf(toUri(new File(details)));

                    boolean matchingName = false;
                    for (URI uri : viewer.currentPage.mainUris())
                    {
                        if (dialogName.equals(fileNameOf(uri)))
                        {
                            matchingName = true;
                            break;
                        }
                    }

                    if (matchingName)
                    {
                        try
                        {
                            Log.log("Info: digital film URL (1 of " + viewer.currentPage.mainUris().length + ")=" + viewer.currentPage.mainUris()[0].getPath());
                            if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
                            {
                                Log.log("Info: opening ShowInfoSummaryDialog");
                                ScopePilotViewer.viewerSupport.ShowInfoSummaryDialog(frame, viewer.currentPage.mainUris());
                                shown = true;
                            }

                            if (!shown)
                            {
                                Log.log("Info: opening ShowInfoDialog");
                                if (ScopePilotViewer.viewerSupport.ShowInfoDialog(frame, viewer.currentPage.mainUris()) != null)
                                {
                                    shown = true;
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            Log.log("Info: error=" + t.getMessage());
                        }
                    }
                }

                if (!shown)
                {
                    Log.log("Info: file=" + details);
                    URI uri = toUri(new File(details));
                    ScopePilotViewer.viewerSupport.ShowInfoDialog(frame, uri);
                }
			}
			else
			{
				Log.log("Warning: file is null, Info dialog will not be called");
			}
	}

	/**
	 * For a paged image the user is asked first: reply 2 aborts, reply 0 also clears the diffs of
	 * the other pages, and any other reply clears only the current page. Each real diff gets
	 * request 14 before its fields are cleared, and the page is reloaded at the end.
	 */
	final void closeFile()
	{
		boolean foundDiff = currentImage.isPaged();

		if (foundDiff)
		{
			int reply = UiUtils.showConfirm(viewer.getDialogParent(), Messages.getMessage("FileCloseDiffMultipage"), Messages.getMessage("FileCloseDiffMultipageTitle"), 1);
			if (reply == 2)
			{
				// Cancelled
				return;
			}

			if (reply == 0)
			{
				Vector images = currentImage.getPageSequence().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffFile() && image.hasRealDiff(true))
						{
							try
							{
								((ServerConnection)viewer.server).openStream(14, image.fileQuery() + viewer.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}

						image.setDiffFile((String)null);
						image.setEdited(false);
					}
				}
			}
		}

		if (currentImage.hasRealDiff(true))
		{
						try
						{
							((ServerConnection)viewer.server).openStream(14, currentImage.fileQuery() + viewer.getMsiParam());
						}
						catch (Exception e)
						{
							System.out.println("Failed to close diff file spec");
						}
		}

		currentImage.setDiffFile((String)null);
		currentImage.setEdited(false);
		reloadFile();
	}

	/**
	 * Performs the same steps as closeFile on currentImage.
	 */
	private void closeCurrent()
	{
		boolean foundDiff = currentImage.isPaged();

		if (foundDiff)
		{
			int reply = UiUtils.showConfirm(viewer.getDialogParent(), Messages.getMessage("FileCloseDiffMultipage"), Messages.getMessage("FileCloseDiffMultipageTitle"), 1);
			if (reply == 2)
			{
				// Cancelled
				return;
			}

			if (reply == 0)
			{
				Vector images = currentImage.getPageSequence().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffFile() && image.hasRealDiff(true))
						{
							try
							{
								((ServerConnection)viewer.server).openStream(14, image.fileQuery() + viewer.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}

						image.setDiffFile((String)null);
						image.setEdited(false);
					}
				}
			}
		}

		if (currentImage.hasRealDiff(true))
		{
						try
						{
							((ServerConnection)viewer.server).openStream(14, currentImage.fileQuery() + viewer.getMsiParam());
						}
						catch (Exception e)
						{
							System.out.println("Failed to close diff file spec");
						}
		}

		currentImage.setDiffFile((String)null);
		currentImage.setEdited(false);
		reloadFile();
	}

	/**
	 * The alignment key is the diff version, or the cad version when there is no diff version.
	 * After a confirm reply of 0, every other page with the same key gets currentImage's state
	 * through copyFrom. Example: with the current key "B", a page with no diff version and cad
	 * version "B" is updated, while a page with diff version "C" is skipped.
	 */
	final void updateAlignment()
	{
		boolean canAlign = currentImage.isPaged() && currentImage.isAlignable();
		String alignmentKey = currentImage.getDiffVersion() != null ? currentImage.getDiffVersion() : currentImage.getCadVersion();

		if (canAlign && (alignmentKey != null))
		{
			int reply = UiUtils.showConfirm(viewer.getDialogParent(), Messages.getMessage("FileDiffUpdateAlignment"), Messages.getMessage("FileDiffUpdateAlignmentTitle"), 0);
			if (reply == 0)
			{
				Vector images = currentImage.getPageSequence().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						String hostKey = image.getDiffVersion() != null ? image.getDiffVersion() : image.getCadVersion();
						if (alignmentKey.equals(hostKey))
						{
							image.copyFrom(currentImage);
						}
					}
				}
			}
		}
	}

	/**
	 * Performs the same steps as updateAlignment.
	 */
	private void alignCurrent()
	{
		boolean canAlign = currentImage.isPaged() && currentImage.isAlignable();
		String alignmentKey = currentImage.getDiffVersion() != null ? currentImage.getDiffVersion() : currentImage.getCadVersion();

		if (canAlign && (alignmentKey != null))
		{
			int reply = UiUtils.showConfirm(viewer.getDialogParent(), Messages.getMessage("FileDiffUpdateAlignment"), Messages.getMessage("FileDiffUpdateAlignmentTitle"), 0);
			if (reply == 0)
			{
				Vector images = currentImage.getPageSequence().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						String hostKey = image.getDiffVersion() != null ? image.getDiffVersion() : image.getCadVersion();
						if (alignmentKey.equals(hostKey))
						{
							image.copyFrom(currentImage);
						}
					}
				}
			}
		}
	}

	@Override
	public final void openDialog()
	{
	}

	private static URI toUri(File aFile)
	{
		Log.log("file(0)=" + aFile.getPath());

		URI fileUri = aFile.toURI();

		if (MainApplet.isMac() && aFile.getPath().startsWith("\\\\"))
		{
			// Try alternate URL encoding
			// Convert all backslashes to forward slashes and then unencoded characters to %xx encoding
			String fileUrl = "file://" + aFile.getPath().replace('\\', '/')
				.replaceAll("\\x25", "%25")
				.replaceAll("\\x23", "%23").replaceAll("\\x24", "%24")
				.replaceAll("\\x26", "%26")
				.replaceAll("\\x2B", "%2B").replaceAll("\\x2C", "%2C")
				.replaceAll("\\x3A", "%3A").replaceAll("\\x3B", "%3B")
				.replaceAll("\\x3D", "%3D").replaceAll("\\x3F", "%3F")
				.replaceAll("\\x40", "%40").replaceAll("\\x20", "%20");

			Log.log("URI(2)=" + fileUrl);

			try
			{
				fileUri = new java.net.URI(fileUrl);
			}
			catch (Exception ex)
			{
				System.out.println("URI generation failed(2): " + ex.getMessage());
				ex.printStackTrace();
			}
		}

		Log.log("URI(0)=" + fileUri.toString());

		if (fileUri.toString().startsWith("file:/") && !fileUri.toString().startsWith("file://"))
		{
			// Replace the single slash after the scheme by four slashes
			String fileUrl = "file:////" + fileUri.toString().substring("file:/".length());

			Log.log("file(1)=" + fileUrl);

			try
			{
				fileUri = new java.net.URI(fileUrl);
				Log.log("URI(1)=" + fileUri.toString());
			}
			catch (Exception ex)
			{
				System.out.println("URI generation failed(1): " + ex.getMessage());
				ex.printStackTrace();
			}
		}

		return fileUri;
	}

	/**
	 * Builds a popup from two parallel arrays, in which null entries mark separators. Settings 62
	 * and 64 default to -1 and setting 66 to 0, and each value selects one radio in its group; for
	 * example, 62 = -1 checks the first item. When 66 is 1 or 2, the server host is appended to
	 * that item's label, which is the only case where viewer.server is cast.
	 */
	void showMenu(MouseEvent e)
	{
		int mergeReset = viewer.settings.getOrPutInt(62, -1);
		int resample = viewer.settings.getOrPutInt(64, -1);
		int pilotServerReset = viewer.settings.getOrPutInt(66, 0);
		String pilotServerName1 = "", pilotServerName2 = "";
		if ((pilotServerReset == 1) || (pilotServerReset == 2))
		{
			ServerConnection connection = ((ServerConnection)viewer.server);
			String server = " - " + connection.getHost();
			if (pilotServerReset == 1)
			{
				pilotServerName1 = server;
			}
			else
			{
				pilotServerName2 = server;
			}
		}
		String[] items = new String[]
		{
			Messages.getMessage("MergeSimilarInksAutomatic"), Messages.getMessage("MergeSimilarInksOff"), Messages.getMessage("MergeSimilarInksOn"), null,
			Messages.getMessage("AntiAliasingAutomatic"), Messages.getMessage("AntiAliasingOff"), Messages.getMessage("AntiAliasingOn"), null,
			Messages.getMessage("PilotSelectServerDefault"), Messages.getMessage("PilotSelectServerReconnect") + pilotServerName1, Messages.getMessage("PilotSelectServerSelectOnOpen") + pilotServerName2
		};

		Boolean[] radios = new Boolean[]
		{
			mergeReset == -1, mergeReset == 0, mergeReset == 1, null,
			resample == -1, resample == 0, resample == 1, null,
			pilotServerReset == 0, pilotServerReset == 1, pilotServerReset == 2
		};

		try
		{
			// The look and feel is swapped for the menu and restored in finally, even if showing
			// the menu throws.
			viewer.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, items, null, null, null, null, radios, menuListener);
		}
		finally
		{
			viewer.restoreLookAndFeel();
		}
	}
}
