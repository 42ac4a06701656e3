/*
 * Builds and maintains a document view's header toolbar. The constructor lays out a stretching
 * main row and a fixed east row, wires small listener classes that call back into this class, and
 * registers for viewer and setting changes. refresh() is the central update path: it copies the
 * viewer's current page into currentImage, rewrites the name, title and revision labels, then runs
 * syncPanels and syncButtons. Button handlers push a toggle's state into the viewer and then
 * resync, so each button ends up showing what the viewer reports. Four inherited file hooks are
 * empty here.
 */
package com.valvonex.bitmapview.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.io.File;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class DocumentToolbar extends HeaderBar
{
	/**
	 * Caption labels padded with spaces to leave gaps in the box row; of the labels declared here,
	 * only titleLabel and revisionLabel get new text, from refresh().
	 */
	private JLabel projectLabel = new JLabel(' ' + Messages.getMessage("WCProject") + ' ');
	private JLabel titleLabel = new JLabel();
	private JLabel documentLabel = new JLabel("  " + Messages.getMessage("WCDocument") + ' ');

	private JLabel versionLabel = new JLabel("  " + Messages.getMessage("WCVersion") + ' ');
	private JLabel revisionLabel = new JLabel();
	private JLabel userLabel = new JLabel("  " + Messages.getMessage("WCUser") + ' ');
	private JTextField userField = new JTextField();

	/**
	 * Package-visible because ViewAdjusterHandler sets its selection and tooltip when
	 * collaboration visibility changes.
	 */
	JToggleButton collabButton = new JToggleButton();
	private JToggleButton compareButton = new JToggleButton();
	private JToggleButton historyButton = new JToggleButton();
	private JToggleButton annotationsButton = new JToggleButton();
	private JButton undoButton = new JButton();

	private JPanel mainPanel = new JPanel();
	private JPanel eastPanel = new JPanel();

	private JPanel compareGroupPanel = new JPanel();

	private JPanel sidePanel = new JPanel();


	/**
	 * Checkbox used as a popup button: each action opens the diff version list, and
	 * updateRevisionLabel shows it only for pages with several versions when the viewer has an
	 * approval page.
	 */
	private JCheckBox versionChangeBox;


	// diff
	public AlignPanel annotations;
	/**
	 * Diff-side transform toolbar, built with the true flag, beside the inherited scale toolbar
	 * built with false.
	 */
	public TransformToolbar onionskin;


	/**
	 * The boolean navigator parameter chooses between the combo and the name label and decides
	 * whether the inherited navigator component joins the row; the closing refresh() fills every
	 * label from the viewer's current page.
	 */
	public DocumentToolbar(AnnotationSource source, EditorCanvas canvas, Frame frame, boolean navigator)
	{
		super(source, canvas, frame, navigator, false, false, false);

		// The main row takes the spare width in the center, while the east row keeps its preferred
		// width on the right.
		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		add(eastPanel, BorderLayout.EAST);

		// transform
		print = new AlignPanel(source, currentImage, canvas, false);
		scale = new TransformToolbar(source, Messages.getMessage("DiffOrientation"), false);
		annotations = new AlignPanel(source, source.currentPage, canvas, true);
		onionskin = new TransformToolbar(source, Messages.getMessage("DiffOrientation"), true);


		titleLabel.setMinimumSize(new Dimension(40, 20));
		// sized before it is shown: refresh() first runs off the event thread, and a size it sets while the event thread revalidates the label is lost
		titleLabel.setMaximumSize(new Dimension(800, 20));
		titleLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		titleLabel.setVerticalAlignment(SwingConstants.TOP);

		// set cell size for pagePanel label/combo
		fileCombo.setMinimumSize(new Dimension(100, 22));
		fileCombo.setMaximumSize(new Dimension(800, 22));
		fileCombo.setFont(Theme.getFont());
		fileCombo.setMaximumRowCount(20);
		// Each combo cell prefers 800 by 20 pixels, so long page labels have room in the open
		// list.
		VersionCellRenderer renderer = new VersionCellRenderer(this);
		renderer.setPreferredSize(new Dimension(800, 20));
		fileCombo.setRenderer(renderer);
		nameLabel.setMaximumSize(new Dimension(800, 20));
		nameLabel.setMinimumSize(new Dimension(40, 20));

		revisionLabel.setMinimumSize(new Dimension(20, 20));
		revisionLabel.setMaximumSize(new Dimension(800, 20));
		revisionLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), BorderFactory.createEmptyBorder(1, 4, 2, 4)));
		revisionLabel.setVerticalAlignment(SwingConstants.TOP);


		// One listener instance serves the version checkbox and builds a fresh VersionPopup on
		// each action.
		VersionPopupListener popupListener = new VersionPopupListener(this);

		versionChangeBox = new JCheckBox();
		versionChangeBox.setIcon(UiUtils.loadIcon("popup.gif", this));

		versionChangeBox.setMargin(new Insets(0, -2, 0, 0));
		versionChangeBox.addActionListener(popupListener);
		versionChangeBox.setToolTipText(Messages.getMessage("WCVersionChangeTT"));
		versionChangeBox.setHorizontalTextPosition(SwingConstants.RIGHT);
		versionChangeBox.setFocusable(false);

		userField.setEditable(false);
		userField.setMinimumSize(new Dimension(40, 20));
		userField.setText(source.settings.getFormattedUserName());
		userField.setToolTipText(source.settings.getFormattedUserName());

		// The text must be set before this: the maximum width is pinned to the user name's
		// preferred width, so the box row never stretches the field.
		Dimension size = new Dimension(userField.getPreferredSize().width, 20);
		userField.setMaximumSize(size);


		// Only the compare button gets a mouse handler instead of an action listener, so a click
		// and a popup trigger do different things; its tooltip is left to syncButtons.
		ComponentFactory.styleButton(compareButton, this, "PanelCompare20.png", null, null, null, null, null, new CompareMouseHandler(this));
		ComponentFactory.styleButton(historyButton, this, "PanelHistory20.png", null, "DocumentHistoryTT", null, new HistoryListener(this), null, null);
		ComponentFactory.styleButton(annotationsButton, this, "PanelAnnotations20.png", null, "DocumentAnnotationTT", null, new AnnotationsListener(this), null, null);
		ComponentFactory.styleButton(collabButton, this, "handshake20.gif", null, "CollTT", null, new CollabListener(this), null, null);
		ComponentFactory.styleButton(undoButton, this, "Undo20.gif", null, "WCResetTT", null, new UndoListener(this), null, null);

		closeButton.setToolTipText(Messages.getMessage("WCCloseTT"));

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.add(Box.createRigidArea(new Dimension(2, 0)));
		mainPanel.add(historyButton);
		mainPanel.add(Box.createRigidArea(new Dimension(6, 0)));
		mainPanel.add(annotationsButton);
		mainPanel.add(compareGroupPanel);
		mainPanel.add(pagelistPanel);
		mainPanel.add(Box.createRigidArea(new Dimension(6, 0)));
		mainPanel.add(projectLabel);
		mainPanel.add(titleLabel);
		mainPanel.add(documentLabel);

		// refresh() writes to fileCombo when comboMode is set and to nameLabel otherwise.
		if (navigator)
			mainPanel.add(fileCombo);
		else
			mainPanel.add(nameLabel);

		mainPanel.add(Box.createRigidArea(new Dimension(10, 10)));

		mainPanel.add(versionLabel);
		mainPanel.add(revisionLabel);
		mainPanel.add(versionChangeBox);

		mainPanel.add(Box.createRigidArea(new Dimension(10, 10)));

		// this.navigator is the inherited component, which the boolean parameter shadows here.
		if (navigator)
			mainPanel.add(this.navigator);

		mainPanel.add(userLabel);
		mainPanel.add(userField);

		// sidePanel holds only the distortion button; syncPanels hides it unless the page has a
		// transform applied.
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.X_AXIS));
		sidePanel.add(ComponentFactory.createSpacer());
		sidePanel.add(distortionButton);

		compareGroupPanel.setAlignmentX((float)1);
		compareGroupPanel.setBorder(new EmptyBorder(0, 6, 0, 0));
		compareGroupPanel.setLayout(new BoxLayout(compareGroupPanel, BoxLayout.X_AXIS));
		compareGroupPanel.add(compareButton);

		eastPanel.setAlignmentX((float)1);
		eastPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));

		// Optional east buttons depend on inherited flags and, for the tools toggle, on both
		// settings being true; syncButtons updates the toggle even when it was not added.
		if (saveEnabled)
		{
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(readerSpreadButton);
		}

		eastPanel.add(sidePanel);

		if (source.settings.smoothScroll && source.settings.confirmExit)
		{
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(toolsToggle);
		}

		if (printEnabled)
		{
			printButton.setEnabled(true);
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(printButton);
		}

		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(undoButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(collabButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(helpButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(closeButton);

		// Through this handler, page, index and view-state changes from the viewer rerun
		// refresh().
		source.addListener(new ViewAdjusterHandler(this));

		// listener to update button on setting change
		final UpdateListener updater = new RefreshOnUpdate(this);
		// One shared updater covers settings 30, 40, 31, 32 and 49, and each change only reruns
		// syncButtons.
		source.settings.addListener(30, updater);
		source.settings.addListener(40, updater);
		source.settings.addListener(31, updater);
		source.settings.addListener(32, updater);
		source.settings.addListener(49, updater);

		refresh();
	}


	/**
	 * Reads viewer state into button selections and tooltips without changing the viewer; handlers
	 * call it after each change, so a toggle the viewer did not take springs back. historyButton
	 * follows isZoomFitted and annotationsButton follows isPageMode.
	 */
	final void syncButtons()
	{
		compareButton.setSelected(viewer.isCompareOn());
		// A flagged page gets the longer tooltip, in its Mac variant on Mac; other pages get the
		// short one.
		compareButton.setToolTipText(Messages.getMessage(viewer.isPageFlagged() ? (MainApplet.isMac()? "DocumentListMacTT" : "DocumentListTT") : "DocumentListShortTT"));

		historyButton.setSelected(viewer.isZoomFitted());
		annotationsButton.setSelected(viewer.isPageMode());

		pagelistButton.setSelected(viewer.isCommentsVisible());

		boolean open = viewer.settings.getBoolSetting(49, viewer.settings.smoothScroll);
		toolsToggle.setSelected(open);
		toolsToggle.setToolTipText(Messages.getMessage(open ? "ToolsPanelHide" : "ToolsPanelShow"));
	}


	// update labels and combo for the current page
	final void refresh()
	{
		// Must come first, because getPage, syncPanels and the label calls below all read
		// currentImage.
		currentImage = viewer.currentPage;

		// The true flag matches the renderer's index -1 case, so this text equals what the closed
		// combo shows.
		String name = getPage().getFullLabel(true, viewer.getToolMode(), viewer.getViewState().viewMode);

		if (comboMode)
		{
			fileCombo.setSelectedItem(currentImage);
			fileCombo.setEnabled(true);
			fileCombo.setToolTipText(name);
			fileCombo.repaint();
			navigator.updateControls();
		}
		else
		{
			nameLabel.setText(name);
			nameLabel.setToolTipText(name);
		}

		name = getPage().getDisplayTitle(true, viewer.getToolMode());
		titleLabel.setText(name);
		// The minimum width is the preferred width capped at 200 and the maximum is the preferred
		// width: a 350-pixel title can shrink to 200, while a 120-pixel title stays at 120.
		titleLabel.setMinimumSize(new Dimension(Math.min(titleLabel.getPreferredSize().width, 200), 20));
		titleLabel.setMaximumSize(new Dimension(titleLabel.getPreferredSize().width, 20));
		titleLabel.setToolTipText(name);

		updateRevisionLabel();

		syncPanels();
		syncButtons();
	}


	/**
	 * Casts without a check, so a current page that is not a DocumentPage throws
	 * ClassCastException.
	 */
	private DocumentPage getPage()
	{
		return (DocumentPage)currentImage;
	}


	private void updateRevisionLabel()
	{
		String html = getPage().getLabelHtml(viewer.getToolMode(), viewer.getViewState().viewMode);
		revisionLabel.setText(html);
		revisionLabel.setToolTipText(html);

		boolean showCombo = getPage().hasMultipleVersions() && viewer.hasApprovalPage();
		versionChangeBox.setVisible(showCombo);

		// Both bounds come from the preferred size of the text just set, so the box row shows the
		// label at exactly its content width.
		revisionLabel.setMaximumSize(revisionLabel.getPreferredSize());
		revisionLabel.setMinimumSize(revisionLabel.getPreferredSize());
	}


	/**
	 * On success it shows the page again and refreshes. On any Throwable it prints the trace,
	 * reports OpenError, resets the page and tries once more, ignoring a second failure; refresh()
	 * is then skipped, so the labels keep their old text.
	 */
	@Override
	protected final void reloadFile()			// reload current viewer page
	{
		try
		{
			viewer.showPage(currentImage, false);
			refresh();
		}

		catch (Throwable e)
		{
			e.printStackTrace();
			UiUtils.showError(this, Messages.format("OpenError", new Object[] { getPage().getDisplayName() }), e);
			getPage().reset();

			try
			{
				viewer.showPage(currentImage, false);
			}
			catch (Throwable ex)
			{}

			return;
		}
	}


	/**
	 * The side panel shows only while a transform is applied, the compare group only while tools
	 * are visible, and the page list only while history is enabled; the spread button also needs
	 * the viewer to be online.
	 */
	private void syncPanels()
	{
		sidePanel.setVisible(currentImage.isAnyApplied());
		// Distortion and scale share one button, which is selected when either is on.
		distortionButton.setSelected(currentImage.isDistortionOn() || currentImage.isScaleOn());

		updateDistortionTooltip();

		compareGroupPanel.setVisible(viewer.isToolsVisible());
		pagelistPanel.setVisible(viewer.isHistoryEnabled());
		if (saveEnabled)
		{
			readerSpreadButton.setVisible(viewer.isHistoryEnabled() && viewer.isOnline());
			readerSpreadButton.setSelected(viewer.getToolMode() == 9);
		}
	}


	public final void onCompare()
	{
		viewer.setCompareMode(this.compareButton.isSelected());

		// A flagged page in a tool mode below 2 switches to the mode in setting 21, with 3 as the
		// fallback; a failure shows FileDiffModeError but leaves compare mode as set.
		if (viewer.isPageFlagged() && viewer.getToolMode() < 2)
		{
			try
			{
				viewer.setToolMode(viewer.settings.getOrPutInt(21, 3));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				UiUtils.showError(this, Messages.format("FileDiffModeError", new Object[] { getPage().getDisplayName() }), e);
			}
		}
	}


	/**
	 * Here, opening a dialog advances the viewer to its next step instead.
	 */
	@Override
	public final void openDialog()
	{
		viewer.nextStep();
	}


	/**
	 * This override, addFiles, clearFiles and close all do nothing in this toolbar.
	 */
	@Override
	public final void openFile(Boolean setting)
	{}


	/**
	 * Failures are shown as AnnUpdateError and are not rethrown.
	 */
	void undo()
	{
		try
		{
			viewer.undo();
		}
		catch (Exception e)
		{
			UiUtils.showError(this, Messages.getMessage("AnnUpdateError"), e);
		}
	}


	/**
	 * The syncButtons call that follows resets the button from isZoomFitted, not from the value
	 * passed in.
	 */
	final void onHistoryToggled()
	{
		viewer.setHistoryVisible(historyButton.isSelected());
		syncButtons();
	}


	final void onAnnotationsToggled()
	{
		viewer.setAnnotationsVisible(annotationsButton.isSelected());
		syncButtons();
	}


	@Override
	protected final void onPagelistToggled(EventObject event)
	{
		super.onPagelistToggled(event);
		syncButtons();
	}


	/**
	 * Catches any Throwable and shows CollError, so no failure escapes the button handler.
	 */
	final void onCollab()
	{
		try
		{
			viewer.openCollaboration();
		}
		catch (Throwable e)
		{
			UiUtils.showError(this, Messages.getMessage("CollError"), e);
		}
	}


	@Override
	public final void addFiles(File[] files, Boolean refresh)
	{}
	@Override
	public final void clearFiles()
	{}
	@Override
	public final void close()
	{}
}
