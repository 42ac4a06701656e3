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

final public class FileBackStageDialog extends FileHeaderPanel
{
	JComboBox fileVersionCombo = new JComboBox();
	JComboBox diffVersionCombo = new JComboBox();
	boolean fileComboReady = true;
	boolean diffComboReady = true;
	JToggleButton collToggle = new JToggleButton();
	private JToggleButton annotationsButton = new JToggleButton();
	private JButton infoButton = new JButton();
	private JButton closeButton = new JButton();
	private JButton updateButton = new JButton();

	// Sub-panels
	private JPanel fileVersionPanel = new JPanel();
	private JPanel diffVersionPanel = new JPanel();
	private JPanel annotationsPanel = new JPanel();

	ActionListener menuListener = null;
	@Override
	protected final void setupFileFilters()
	{
		// Make a collective filter for supported file types
		backStageFilter = new BackStageFileFilter();
		backStageFilter.setDescription(Messages.getMessage("FileBackStage"));
		FileFilter singleFilter = fileChooser.getFileFilter();
		fileChooser.addChoosableFileFilter(backStageFilter);

		// Apply last selected file type to the file chooser (option 7: 0 = normal, 1 = back-stage)
		int selected = source.settings.getOption(7, 0);
		if (selected == 0)
		{
			fileChooser.setFileFilter(singleFilter);
		}
		else if (selected == 1)
		{
			fileChooser.setFileFilter(backStageFilter);
		}
	}

	private BackStageFileFilter backStageFilter;
	public FileBackStageDialog(AnnotationSource owner, EditorCanvas aCanvas, Frame aContainer, boolean isServer)
	{
		super(owner, aCanvas, aContainer, true);

		// Modify control styles for file back-stage
		fileVersionCombo.setMinimumSize(new Dimension(40, 23));
		fileVersionCombo.setPreferredSize(new Dimension(40, 23));
		fileVersionCombo.setMaximumSize(new Dimension(40, 23));
		fileVersionCombo.addActionListener(new FileVersionComboListener(this));
		fileVersionCombo.setDropTarget(new DropTarget(fileVersionCombo, this));
		fileVersionCombo.setToolTipText(Messages.getMessage("FileVersionSelectTT"));
		fileVersionCombo.setRenderer(new FileListCellRenderer(this));

		// Create UI components
		ComponentFactory.styleButton(annotationsButton, this, "PanelAnnotations20.png", null, "DocumentAnnotationTT", null, new AnnotationsToggleForwarder(this), null, null);
		ComponentFactory.styleButton(infoButton, this, "Info20.gif", null, "FileInfoTT", null, new ShowInfoForwarder(this), null, null);
		ComponentFactory.styleButton(closeButton, this, "close20.gif", null, "FileCloseDiffTT", null, new CloseButtonListener(this), null, null);
		ComponentFactory.styleButton(updateButton, this, "Update20.gif", "Update20Disabled.gif", "FileUpdateAlignmentTT", null, new AlignmentForwarder(this), null, null);
		ComponentFactory.styleButton(collToggle, this, "handshake20.gif", null, "CollTT", null, new CollaborationForwarder(this), null, null);

		diffVersionCombo.setMaximumSize(new Dimension(40, 23));
		diffVersionCombo.setPreferredSize(new Dimension(40, 23));
		diffVersionCombo.setMinimumSize(new Dimension(40, 23));
		diffVersionCombo.addActionListener(new DiffVersionComboListener(this));
		dropTarget = new DropTarget(diffVersionCombo, this);
		diffVersionCombo.setDropTarget(dropTarget);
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
		northPanel.add(versionPanel);
		northPanel.add(ComponentFactory.createSpacer());
		northPanel.add(progressPanel);
		northPanel.add(ComponentFactory.createSpacer());
		northPanel.add(toolsPanel);

		if (diffEnabled)
		{
			toolsPanel.add(ComponentFactory.createSpacer());
			toolsPanel.add(pageModeToggle);
			toolsPanel.add(ComponentFactory.createSpacer());
		}

		// Initialize center view
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		centerPanel.add(zoomToggle);
		centerPanel.add(ComponentFactory.createSpacer());

		northPanel.add(centerPanel);

		if (owner.settings.showSplit && owner.settings.showMerge)
		{
			northPanel.add(toolsToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (owner.settings.showAlign)
		{
			northPanel.add(viewBothToggle);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (!owner.isLoading())
		{
			if (owner.settings.showCollab)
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

		if (splitEnabled)
		{
			northPanel.add(splitButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		if (mergeEnabled)
		{
			northPanel.add(mergeButton);
			northPanel.add(ComponentFactory.createSpacer());
		}

		northPanel.add(separator);

		// Initialize south-panel view
		southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.X_AXIS));
		southPanel.add(openDiffButton);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(pathLabel);
		diffVersionPanel.setLayout(new BoxLayout(diffVersionPanel, BoxLayout.X_AXIS));
		diffVersionPanel.add(ComponentFactory.createSpacer());
		diffVersionPanel.add(diffVersionCombo);
		southPanel.add(diffVersionPanel);

		scaleHelper = new TransformToolbar(owner, null, false);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(scaleHelper);

		printHelper = new AlignPanel(owner, currentImage, aCanvas, false);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(printHelper);
		southPanel.add(ComponentFactory.createSpacer());

		southPanel.add(updateButton);
		southPanel.add(ComponentFactory.createSpacer());
		southPanel.add(closeButton);

		// Add listeners
		addMouseListener(new PopupTriggerListener(this));
		this.menuListener = new MenuItemListener(this);

		if (owner != null)
		{
			owner.addCollapseListener(new CollapseStateListener(this));
			owner.settings.addListener(32, new ToolbarUpdateListener(this));
		}

		loadSpec(false, null);
	}

	@Override
	protected final void reloadCurrent()
	{
		loadSpec(true, null);
	}

	private void loadSpec(boolean aLinkScroll, Boolean aSave)
	{
		try
		{
			source.loadPage(currentImage, aSave);

			if (aLinkScroll)
			{
				source.loadPage(currentImage, false);
			}

			if (comboMode)
			{
				fileCombo.setSelectedItem(currentImage);
				fileCombo.setToolTipText(currentImage.getTooltip());
				fileCombo.setEnabled(true);
				versionPanel.refresh();
			}
			else
			{
				titleLabel.setText(currentImage.getName());
				titleLabel.setToolTipText(currentImage.getTooltip());
			}

			boolean hasVersions = (currentImage.getPageMap() != null) && (currentImage.getPageMap().size() > 1);
			if (hasVersions)
			{
				fileComboReady = false;
				fileVersionCombo.removeAllItems();
				Set keys = currentImage.getPageMap().keySet();
				Vector versions = new Vector(keys);
				Collections.sort(versions, Collections.reverseOrder());
				for (Iterator iterator = versions.iterator(); iterator.hasNext();)
				{
					Object key = (Object)iterator.next();
					fileVersionCombo.addItem(currentImage.getPageMap().get(key));
				}

				fileComboReady = true;
				fileVersionCombo.setSelectedItem(currentImage.getPageMap().get(currentImage.getPageKey()));
			}

			pathLabel.setText(currentImage.getLabel());
			pathLabel.setToolTipText(currentImage.getLabelTooltip());
			boolean hasDiffVersions = (currentImage.getDiffPageMap() != null) && (currentImage.getDiffPageMap().size() > 1);
			if (hasDiffVersions)
			{
				diffComboReady = false;
				diffVersionCombo.removeAllItems();
				Set keys = currentImage.getDiffPageMap().keySet();
				Vector versions = new Vector(keys);
				Collections.sort(versions, Collections.reverseOrder());
				for (Iterator iterator = versions.iterator(); iterator.hasNext();)
				{
					Object key = (Object)iterator.next();
					diffVersionCombo.addItem(currentImage.getDiffPageMap().get(key));
				}

				diffComboReady = true;
				diffVersionCombo.setSelectedItem(currentImage.getDiffPageMap().get(currentImage.getDiffPageKey()));
			}

			updateControls();
		}
		catch(Throwable e)
		{
			UiUtils.showError(this, Messages.format("FileOpenError", new Object[] {currentImage.getName()}), e);
			if (source.pages.size() > 0)
			{
				this.currentImage = (ImageSource)source.pages.get(0);
			}

			if (this.currentImage.isEmpty())
			{
                this.currentImage = new ImageSource(source.settings.defaultPath);
			}
			else
			{
				this.currentImage.setPath((String)null);
			}

			try
			{
				source.loadPage(this.currentImage, false);
			}
			catch(Throwable ignored)
			{
			}

			if (comboMode)
			{
				this.fileCombo.setSelectedItem(this.currentImage);
				this.fileCombo.setToolTipText("");
				this.fileCombo.setEnabled(true);
				this.versionPanel.refresh();
			}
			else
			{
				this.titleLabel.setText("");
				this.titleLabel.setToolTipText("");
			}

			this.pathLabel.setText("");
			this.pathLabel.setToolTipText("");
			updateControls();
		}
	}

	@Override
	protected final void closeDiffFiles()
	{
		if (currentImage.hasPageSet())
		{
			Vector images = currentImage.getPageSet().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffSpec() && image.isLoaded(true))
						{
							try
							{
								((ServerConnection)source.server).closeFileSpec(14, image.getSpecName() + source.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}
					}
				}
		}

		if (currentImage.isLoaded(true))
		{
			try
			{
				((ServerConnection)source.server).closeFileSpec(14, currentImage.getSpecName() + source.getMsiParam());
			}
			catch (Exception e)
			{
				System.out.println("Failed to close diff file spec");
			}
		}
	}

	@Override
	protected final void openFile(File aFile, boolean isDiff, Boolean aSave)
	{
		source.settings.setLastFolder(aFile.getParent());

		if (source.isPilotMode())
		{
			URI[] files = { toUri(aFile) };
			files = ScopePilotViewer.viewerSupport.VerifyForViewing(files, ScopePilotViewer.viewerSupport.CreateDefaultErrorReporter(frame));
			if ((files == null) || (files.length == 0))
			{
				return;
			}
		}
		else
		{
			source.settings.setOption(7, fileChooser.getFileFilter() == backStageFilter ? 1 : 0);
		}

		try
		{
			if (isDiff)
			{
				closeDiffFiles();
			}

			currentImage = source.openSpec(aFile, isDiff, currentImage, true, aSave);
		}
		catch (MessageException e)
		{
			UiUtils.showError(this, "", e);
		}
	}

	@Override
	protected final void afterOpenFile(File aFile, boolean isDiff)
	{
	}

	@Override
	public final void openFiles(File[] filesToOpen, Boolean aSave)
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
				source.insertAdHocPage(currentImage);
			}
		}
	}

	final void updateToolbarState()
	{
		viewToggle.setSelected(source.settings.getOption(32, false));
		boolean alt2 = source.settings.getOption(49, source.settings.showSplit);

		annotationsButton.setSelected(source.isPageMode());
		toolsToggle.setSelected(alt2);
		toolsToggle.setToolTipText(Messages.getMessage(alt2 ? "ToolsPanelHide" : "ToolsPanelShow"));
	}

	@Override
	protected final void updateControls()
	{
		boolean isEmpty = currentImage.isEmpty();

		pathLabel.setEnabled(isEmpty);
		viewBothToggle.setEnabled(isEmpty);

		// Apply multi-page logic to File combo
		boolean hasVersions = (currentImage.getPageMap() != null && currentImage.getPageMap().size() > 1);
		fileVersionPanel.setVisible(hasVersions);

		// Layout controls accordingly
		southPanel.setVisible(currentImage.isAlignmentVisible());
		centerPanel.setVisible(isEmpty && currentImage.isNavigable());
		zoomToggle.setSelected(currentImage.isZoomEnabled() || currentImage.isFitted());

		refreshLayout();
		viewBothToggle.setSelected(currentImage.isAlignmentVisible());

		// Setup other controls
		boolean isActive = currentImage.isActive();

		boolean hasDiffPages = (currentImage.getDiffPageMap() != null) && (currentImage.getDiffPageMap().size() > 1);
		this.diffVersionPanel.setVisible(hasDiffPages);

		if (isActive && !ComponentUtils.isTextToolMode(source.getToolMode()))
		{
			this.titleLabel.setText("<html><b>" + currentImage.getName() + "</b></html>");
		}
		else
		{
			this.titleLabel.setText(currentImage.getName());
		}

		if (isActive && (ComponentUtils.isLineToolMode(source.getToolMode()) || ComponentUtils.isTextToolMode(source.getToolMode())))
		{
			this.pathLabel.setText("<html><b>" + currentImage.getLabel() + "</b></html>");
		}
		else
		{
			this.pathLabel.setText(currentImage.getLabel());
		}

		if (FileBackStageDialog.diffEnabled)
		{
			pageModeToggle.setSelected(source.getToolMode() == 9);
		}

		this.updateButton.setEnabled(currentImage.isComparable() && isActive && currentImage.isAlignable());

		boolean reset1 = toolsPanel.isVisible();
		boolean reset2 = source.hasDiffSupport() && source.isDiffAllowed();
		if (reset1 != reset2)
		{
			toolsPanel.setVisible(reset2);
			boolean v = source.settings.getOption(32, false);
			source.setDiffMode(reset2 && v);
			if (reset2)
			{
				viewToggle.setSelected(v);
			}
			else
			{
				source.settings.setOption(32, v);
			}
		}

		boolean annotationsWereVisible = annotationsPanel.isVisible();
		boolean showAnnotations = (source.settings.annotationsVisible || source.isAnnotationCapable());
		if (annotationsWereVisible != showAnnotations)
		{
			annotationsPanel.setVisible(showAnnotations);
			boolean v = source.settings.getOption(40, false);
			source.setAnnotationsVisible(showAnnotations && v);
			if (reset2)
			{
				annotationsButton.setSelected(v);
			}
			else
			{
				source.settings.setOption(40, v);
			}
		}

		updateToolbarState();
	}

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

	private File[] chooseFiles(String title)
	{
		File[] fNames = null;

		if (source.isPilotMode())
		{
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
	public final void openFileDialog(Boolean aSave)
	{
		File[] fNames = chooseFiles(Messages.getMessage("FileOpenTitle"));
		if (fNames != null)
		{
			if (resetOnOpen)
			{
				resetFiles();
			}

			openFiles(fNames, aSave);
		}
	}

	@Override
	protected final void openDiffDialog()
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
					if (ComponentUtils.isMeasureToolMode(source.getToolMode()))
						source.setToolMode(source.settings.getOption(21, 3));
				}
				catch(Throwable e)
				{
					UiUtils.showError(this, Messages.getMessage("FileDiffModeError"), e);
				}

				boolean addColor = source.colorMatchingNeeded();
				boolean allowColor = addColor && source.settings.getOption(29, true);
				if (addColor && allowColor)
				{
					int result = UiUtils.showConfirm(source.getDialogParent(), Messages.getMessage("DocumentListWarning"), Messages.getMessage("DocumentListTitle"), 0);
					if (result == 0)
					{
						source.showPageSetup();
					}
				}
			}

            return;
		}

		updateControls();
	}

	private void onFileVersionSelected()
	{
		if (!fileComboReady) return;

		Object selected = fileVersionCombo.getSelectedItem();
		String pageKey = ((ViewSettings)selected).version;
		if (!pageKey.equals(currentImage.getPageKey()))
		{
			// Change file version
			boolean aSave = source.confirmSave((Component)frame, true);
			source.applyConfirm(frame, aSave);
			currentImage.setPageKey(pageKey);

			// Also apply diff page key
			if (diffComboReady && diffVersionCombo.getSelectedItem() != null)
			{
				String diffPageKey = ((ViewSettings)diffVersionCombo.getSelectedItem()).version;
				currentImage.setDiffPageKey(diffPageKey);
			}

			loadSpec(true, null);
		}
	}

	private void onDiffVersionSelected()
	{
		if (!diffComboReady) return;

		Object selected = diffVersionCombo.getSelectedItem();
		String pageKey = ((ViewSettings)selected).version;
		if (!pageKey.equals(currentImage.getDiffPageKey()))
		{
			// Change diff version
			currentImage.setDiffPageKey(pageKey);

			// Also apply page (original) version if available
			if (fileComboReady)
			{
				String filePageKey = ((ViewSettings)fileVersionCombo.getSelectedItem()).version;
				currentImage.setPageKey(filePageKey);
			}

			loadSpec(true, null);
		}
	}

	final void onAnnotationsToggled()
	{
		source.setAnnotationsVisible(annotationsButton.isSelected());
		updateToolbarState();
	}

	final void startCollaboration()
	{
		try
		{
			source.connectCollaboration();
		}
		catch(Throwable ex)
		{
			UiUtils.showError(this, Messages.getMessage("CollError"), ex);
		}
	}

    private static String fileNameOf(URI uri)
    {
        String path = uri.getPath();
        String[] blocks = path.split("/");
        return blocks[blocks.length - 1].toLowerCase();
    }

    final void showInfo(ActionEvent e)
	{
			boolean shown = false;

			String details = source.currentPage.getPath();
			if (details == null) details = source.currentPage.getFallbackPath();

			if (details != null)
			{
                if (source.currentPage.getUris() != null)
                {
                    String dialogName = fileNameOf(toUri(new File(details)));

                    boolean matchingName = false;
                    for (URI uri : source.currentPage.getUris())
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
                            Log.log("Info: digital film URL (1 of " + source.currentPage.getUris().length + ")=" + source.currentPage.getUris()[0].getPath());
                            if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0)
                            {
                                Log.log("Info: opening ShowInfoSummaryDialog");
                                ScopePilotViewer.viewerSupport.ShowInfoSummaryDialog(frame, source.currentPage.getUris());
                                shown = true;
                            }

                            if (!shown)
                            {
                                Log.log("Info: opening ShowInfoDialog");
                                if (ScopePilotViewer.viewerSupport.ShowInfoDialog(frame, source.currentPage.getUris()) != null)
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

	final void closeFile()
	{
		boolean foundDiff = currentImage.isComparable();

		if (foundDiff)
		{
			int reply = UiUtils.showConfirm(source.getDialogParent(), Messages.getMessage("FileCloseDiffMultipage"), Messages.getMessage("FileCloseDiffMultipageTitle"), 1);
			if (reply == 2)
			{
				// Cancelled
				return;
			}

			if (reply == 0)
			{
				Vector images = currentImage.getPageSet().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffSpec() && image.isLoaded(true))
						{
							try
							{
								((ServerConnection)source.server).closeFileSpec(14, image.getSpecName() + source.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}

						image.setPath((String)null);
						image.setDiffActive(false);
					}
				}
			}
		}

		if (currentImage.isLoaded(true))
		{
						try
						{
							((ServerConnection)source.server).closeFileSpec(14, currentImage.getSpecName() + source.getMsiParam());
						}
						catch (Exception e)
						{
							System.out.println("Failed to close diff file spec");
						}
		}

		currentImage.setPath((String)null);
		currentImage.setDiffActive(false);
		reloadCurrent();
	}

	private void closeCurrent()
	{
		boolean foundDiff = currentImage.isComparable();

		if (foundDiff)
		{
			int reply = UiUtils.showConfirm(source.getDialogParent(), Messages.getMessage("FileCloseDiffMultipage"), Messages.getMessage("FileCloseDiffMultipageTitle"), 1);
			if (reply == 2)
			{
				// Cancelled
				return;
			}

			if (reply == 0)
			{
				Vector images = currentImage.getPageSet().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						if (image.hasDiffSpec() && image.isLoaded(true))
						{
							try
							{
								((ServerConnection)source.server).closeFileSpec(14, image.getSpecName() + source.getMsiParam());
							}
							catch (Exception e)
							{
								System.out.println("Failed to close diff file spec");
							}
						}

						image.setPath((String)null);
						image.setDiffActive(false);
					}
				}
			}
		}

		if (currentImage.isLoaded(true))
		{
						try
						{
							((ServerConnection)source.server).closeFileSpec(14, currentImage.getSpecName() + source.getMsiParam());
						}
						catch (Exception e)
						{
							System.out.println("Failed to close diff file spec");
						}
		}

		currentImage.setPath((String)null);
		currentImage.setDiffActive(false);
		reloadCurrent();
	}

	final void updateAlignment()
	{
		boolean canAlign = currentImage.isComparable() && currentImage.isAlignable();
		String alignmentKey = currentImage.getAlignmentKey() != null ? currentImage.getAlignmentKey() : currentImage.getDefaultAlignmentKey();

		if (canAlign && (alignmentKey != null))
		{
			int reply = UiUtils.showConfirm(source.getDialogParent(), Messages.getMessage("FileDiffUpdateAlignment"), Messages.getMessage("FileDiffUpdateAlignmentTitle"), 0);
			if (reply == 0)
			{
				Vector images = currentImage.getPageSet().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						String hostKey = image.getAlignmentKey() != null ? image.getAlignmentKey() : image.getDefaultAlignmentKey();
						if (alignmentKey.equals(hostKey))
						{
							image.alignTo(currentImage);
						}
					}
				}
			}
		}
	}

	private void alignCurrent()
	{
		boolean canAlign = currentImage.isComparable() && currentImage.isAlignable();
		String alignmentKey = currentImage.getAlignmentKey() != null ? currentImage.getAlignmentKey() : currentImage.getDefaultAlignmentKey();

		if (canAlign && (alignmentKey != null))
		{
			int reply = UiUtils.showConfirm(source.getDialogParent(), Messages.getMessage("FileDiffUpdateAlignment"), Messages.getMessage("FileDiffUpdateAlignmentTitle"), 0);
			if (reply == 0)
			{
				Vector images = currentImage.getPageSet().cache;
				for (int c = 0; c < images.size(); c++)
				{
					ImageSource image = (ImageSource)images.get(c);
					if (!image.equals(currentImage))
					{
						String hostKey = image.getAlignmentKey() != null ? image.getAlignmentKey() : image.getDefaultAlignmentKey();
						if (alignmentKey.equals(hostKey))
						{
							image.alignTo(currentImage);
						}
					}
				}
			}
		}
	}

	@Override
	public final void onHide()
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

	private void showMenu(MouseEvent e)
	{
		int mergeReset = source.settings.getOption(62, -1);
		int resample = source.settings.getOption(64, -1);
		int pilotServerReset = source.settings.getOption(66, 0);
		String pilotServerName1 = "", pilotServerName2 = "";
		if ((pilotServerReset == 1) || (pilotServerReset == 2))
		{
			ServerConnection connection = ((ServerConnection)source.server);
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
			source.swapLookAndFeel();
			ComponentFactory.showMenuForEvent(e, items, null, null, null, null, radios, menuListener);
		}
		finally
		{
			source.restoreLookAndFeel();
		}
	}
}
