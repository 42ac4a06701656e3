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
	private JLabel projectLabel = new JLabel(' ' + Messages.getMessage("WCProject") + ' ');
	private JLabel titleLabel = new JLabel();
	private JLabel documentLabel = new JLabel("  " + Messages.getMessage("WCDocument") + ' ');

	private JLabel versionLabel = new JLabel("  " + Messages.getMessage("WCVersion") + ' ');
	private JLabel revisionLabel = new JLabel();
	private JLabel userLabel = new JLabel("  " + Messages.getMessage("WCUser") + ' ');
	private JTextField userField = new JTextField();

	JToggleButton collabButton = new JToggleButton();
	private JToggleButton compareButton = new JToggleButton();
	private JToggleButton historyButton = new JToggleButton();
	private JToggleButton annotationsButton = new JToggleButton();
	private JButton undoButton = new JButton();

	private JPanel mainPanel = new JPanel();
	private JPanel eastPanel = new JPanel();

	private JPanel compareGroupPanel = new JPanel();

	private JPanel sidePanel = new JPanel();


	private JCheckBox versionChangeBox;


	// diff
	public AlignPanel diffAlignPanel;
	public TransformToolbar diffTransformBar;


	public DocumentToolbar(AnnotationSource source, BitmapCanvas canvas, Frame frame, boolean navigator)
	{
		super(source, canvas, frame, navigator, false, false, false);

		setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
		add(eastPanel, BorderLayout.EAST);

		// transform
		alignPanel = new AlignPanel(source, page, canvas, false);
		transformBar = new TransformToolbar(source, Messages.getMessage("DiffOrientation"), false);
		diffAlignPanel = new AlignPanel(source, source.currentPage, source.getViewState().bitmapMode, true);
		diffTransformBar = new TransformToolbar(source, Messages.getMessage("DiffOrientation"), true);


		titleLabel.setMinimumSize(new Dimension(40, 20));
		titleLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		titleLabel.setVerticalAlignment(SwingConstants.TOP);

		// set cell size for pagePanel label/combo
		pageCombo.setMinimumSize(new Dimension(100, 22));
		pageCombo.setMaximumSize(new Dimension(800, 22));
		pageCombo.setFont(Theme.getFont());
		pageCombo.setMaximumRowCount(20);
		VersionCellRenderer renderer = new VersionCellRenderer(this);
		renderer.setPreferredSize(new Dimension(800, 20));
		pageCombo.setRenderer(renderer);
		pageLabel.setMaximumSize(new Dimension(800, 20));
		pageLabel.setMinimumSize(new Dimension(40, 20));

		revisionLabel.setMinimumSize(new Dimension(20, 20));
		revisionLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.getBorderColor()), BorderFactory.createEmptyBorder(1, 4, 2, 4)));
		revisionLabel.setVerticalAlignment(SwingConstants.TOP);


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
		userField.setText(source.settings.getFileName());
		userField.setToolTipText(source.settings.getFileName());

		Dimension size = new Dimension(userField.getPreferredSize().width, 20);
		userField.setMaximumSize(size);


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
		mainPanel.add(modePanel);
		mainPanel.add(Box.createRigidArea(new Dimension(6, 0)));
		mainPanel.add(projectLabel);
		mainPanel.add(titleLabel);
		mainPanel.add(documentLabel);

		if (navigator)
			mainPanel.add(pageCombo);
		else
			mainPanel.add(pageLabel);

		mainPanel.add(Box.createRigidArea(new Dimension(10, 10)));

		mainPanel.add(versionLabel);
		mainPanel.add(revisionLabel);
		mainPanel.add(versionChangeBox);

		mainPanel.add(Box.createRigidArea(new Dimension(10, 10)));

		if (navigator)
			mainPanel.add(this.navigator);

		mainPanel.add(userLabel);
		mainPanel.add(userField);

		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.X_AXIS));
		sidePanel.add(ComponentFactory.createSpacer());
		sidePanel.add(overviewButton);

		compareGroupPanel.setAlignmentX((float)1);
		compareGroupPanel.setBorder(new EmptyBorder(0, 6, 0, 0));
		compareGroupPanel.setLayout(new BoxLayout(compareGroupPanel, BoxLayout.X_AXIS));
		compareGroupPanel.add(compareButton);

		eastPanel.setAlignmentX((float)1);
		eastPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		eastPanel.setLayout(new BoxLayout(eastPanel, BoxLayout.X_AXIS));

		if (showModeButton)
		{
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(modeButton);
		}

		eastPanel.add(sidePanel);

		if (source.settings.toolsAvailable && source.settings.toolsVisible)
		{
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(toolsButton);
		}

		if (showExtraButton)
		{
			extraButton.setEnabled(true);
			eastPanel.add(ComponentFactory.createSpacer());
			eastPanel.add(extraButton);
		}

		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(undoButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(collabButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(firstButton);
		eastPanel.add(ComponentFactory.createSpacer());
		eastPanel.add(closeButton);

		source.addListener(new ViewAdjusterHandler(this));

		// listener to update button on setting change
		final UpdateListener updater = new RefreshOnUpdate(this);
		source.settings.register(30, updater);
		source.settings.register(40, updater);
		source.settings.register(31, updater);
		source.settings.register(32, updater);
		source.settings.register(49, updater);

		refresh();
	}


	final void syncButtons()
	{
		compareButton.setSelected(source.isCompareOn());
		compareButton.setToolTipText(Messages.getMessage(source.isPageFlagged() ? (MainApplet.isMac()? "DocumentListMacTT" : "DocumentListTT") : "DocumentListShortTT"));

		historyButton.setSelected(source.isZoomFitted());
		annotationsButton.setSelected(source.isPageMode());

		commentsButton.setSelected(source.isCommentsVisible());

		boolean open = source.settings.getBoolean(49, source.settings.toolsAvailable);
		toolsButton.setSelected(open);
		toolsButton.setToolTipText(Messages.getMessage(open ? "ToolsPanelHide" : "ToolsPanelShow"));
	}


	// update labels and combo for the current page
	final void refresh()
	{
		page = source.currentPage;

		String name = getPage().getFullLabel(true, source.getToolMode(), source.currentVersion != null ? source.currentVersion.index : -1);

		if (comboMode)
		{
			pageCombo.setSelectedItem(page);
			pageCombo.setEnabled(true);
			pageCombo.setToolTipText(name);
			pageCombo.repaint();
			navigator.refreshNavigation();
		}
		else
		{
			pageLabel.setText(name);
			pageLabel.setToolTipText(name);
		}

		name = getPage().getDisplayTitle(true, source.getToolMode());
		titleLabel.setText(name);
		titleLabel.setMinimumSize(new Dimension(Math.min(titleLabel.getPreferredSize().width, 200), 20));
		titleLabel.setMaximumSize(new Dimension(titleLabel.getPreferredSize().width, 20));
		titleLabel.setToolTipText(name);

		updateRevisionLabel();

		syncPanels();
		syncButtons();
	}


	private DocumentPage getPage()
	{
		return (DocumentPage)page;
	}


	private void updateRevisionLabel()
	{
		String html = getPage().getLabelHtml(source.getToolMode(), source.currentVersion != null ? source.currentVersion.index : -1);
		revisionLabel.setText(html);
		revisionLabel.setToolTipText(html);

		boolean showCombo = getPage().hasMultipleVersions() && source.hasApprovalPage();
		versionChangeBox.setVisible(showCombo);

		revisionLabel.setMaximumSize(revisionLabel.getPreferredSize());
		revisionLabel.setMinimumSize(revisionLabel.getPreferredSize());
	}


	@Override
	protected final void reload()			// reload current viewer page
	{
		try
		{
			source.switchPage(page, false);
			refresh();
		}

		catch (Throwable e)
		{
			e.printStackTrace();
			UiUtils.showError(this, Messages.format("OpenError", new Object[] { getPage().getDisplayName() }), e);
			page.reset();

			try
			{
				source.switchPage(page, false);
			}
			catch (Throwable ex)
			{}

			return;
		}
	}


	private void syncPanels()
	{
		sidePanel.setVisible(page.isNavigable());
		overviewButton.setSelected(page.isLocked() || page.isRestricted());

		updateLayout();

		compareGroupPanel.setVisible(source.isToolsVisible());
		modePanel.setVisible(source.isHistoryEnabled());
		if (showModeButton)
		{
			modeButton.setVisible(source.isHistoryEnabled() && source.isOnline());
			modeButton.setSelected(source.getToolMode() == 9);
		}
	}


	public final void onCompare()
	{
		source.setCompareMode(this.compareButton.isSelected());

		if (source.isPageFlagged() && source.getToolMode() < 2)
		{
			try
			{
				source.setToolMode(source.settings.getInt(21, 3));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				UiUtils.showError(this, Messages.format("FileDiffModeError", new Object[] { getPage().getDisplayName() }), e);
			}
		}
	}


	@Override
	public final void onAction()
	{
		source.nextStep();
	}


	@Override
	public final void onFlag(Boolean setting)
	{}


	private void undo()
	{
		source.undo();
	}


	final void onHistoryToggled()
	{
		source.setHistoryVisible(historyButton.isSelected());
		syncButtons();
	}


	final void onAnnotationsToggled()
	{
		source.setAnnotationsVisible(annotationsButton.isSelected());
		syncButtons();
	}


	@Override
	protected final void handleEvent(EventObject event)
	{
		super.handleEvent(event);
		syncButtons();
	}


	final void onCollab()
	{
		try
		{
			source.openCollaboration();
		}
		catch (Throwable e)
		{
			UiUtils.showError(this, Messages.getMessage("CollError"), e);
		}
	}


	@Override
	public final void onFilesDropped(File[] files, Boolean refresh)
	{}
	@Override
	public final void onIdle()
	{}
	@Override
	public final void onClose()
	{}
}
