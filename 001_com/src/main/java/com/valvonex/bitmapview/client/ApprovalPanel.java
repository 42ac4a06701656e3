/*
 * Builds a Swing panel where a user picks an approval state, writes a comment, chooses which pages
 * the state covers and saves it to the review session held by the view controller. The constructor
 * lays out one set of widgets in one of three ways: as a sidebar section, inline, or standalone
 * inside a dialog with status, pages and authentication areas in a BorderLayout. refreshState
 * rebuilds the combo, button rows and enablement from the session whenever the controller reports
 * a change, and the updating flag makes listeners ignore the events this rebuild fires. Action
 * buttons pass through validateAction before selecting a state in the combo, and onStateChanged
 * then applies that state; saveChanges copies the widgets into the session state and saves or
 * reloads it. pagesMode links the four page radios to the page range that is sent on save.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;
import com.valvonex.libndy.TextNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

public final class ApprovalPanel extends JPanel
{
	/**
	 * Holds the offered approval states; its selection is what saveChanges stores as the target of
	 * the current state.
	 */
	private JComboBox stateCombo;
	private JTextPane commentPane;
	private PasswordPanel authPanel;
	private JScrollPane commentScroll;
	private JRadioButton currentPageRadio;
	private JRadioButton allPagesRadio;
	private JRadioButton selectedPagesRadio;
	private JRadioButton markedPagesRadio;
	private JTextField pageRangeField;
	private JTextField markedPagesField;
	private JPanel markedPagesRow;
	private JPanel selectedPagesRow;
	private JPanel pagesPanel;
	private JPanel statusPanel = null;
	private JButton updateButton;
	private JButton approveButton;
	private JButton approveAllButton;
	private JButton forcedApproveButton;
	private JButton commentButton;
	private JButton rejectButton;
	private JButton rejectAllButton;
	private JButton forcedRejectButton;
	private ImageViewController controller;
	/**
	 * Session whose current state is shown and edited here; null means no session, and
	 * refreshState then shows a neutral, non-editable view.
	 */
	private StartOptions reviewState;
	/**
	 * Mode index from the controller, tested with CodeChecks.isEditableMode to decide whether the
	 * state and comment may be edited.
	 */
	private int approvalLevel;
	/**
	 * True while refreshState fills the widgets, so the combo and focus listeners skip the events
	 * that this filling fires.
	 */
	private boolean updating = false;
	private JPanel approvalButtonsPanel;
	private JPanel spacerPanel;
	private JPanel approvePanel;
	private JPanel approveAllPanel;
	private JPanel rejectPanel;
	private JPanel rejectAllPanel;
	private JPanel commentPanel;
	private JPanel forcedApprovePanel;
	private JPanel forcedRejectPanel;
	private JCheckBox allowCommentBox;
	/**
	 * Default comment background, captured before anything is disabled so refreshState can restore
	 * it.
	 */
	private Color enabledBackground;
	private Color disabledBackground;
	private boolean standalone;
	/**
	 * Dialog that adjustSize repacks; it is used only when standalone created the status panel.
	 */
	private JDialog ownerDialog;
	private Icon updateIcon;
	private Icon updateDisabledIcon;
	private Icon saveIcon;
	private Icon saveDisabledIcon;
	/** Pages mode: 0 current page, 1 all pages, 2 selected pages, 3 marked pages */
	private int pagesMode;

	/**
	 * forSidebar wins over standalone when placing the button row; the status, pages and
	 * authentication areas are placed only in standalone mode.
	 */
	public ApprovalPanel(final ImageViewController controller, final boolean standalone, boolean forSidebar, JDialog parentDialog)
	{
		this.controller = controller;
		this.standalone = standalone;
		ownerDialog = parentDialog;
		
		updateIcon = GuiUtils.loadIcon("Update20.gif", this);
		updateDisabledIcon = GuiUtils.loadIcon("Update20Disabled.gif", this);
		saveIcon = GuiUtils.loadIcon("Save20.png", this);
		saveDisabledIcon = GuiUtils.loadIcon("Save20Disabled.png", this);
		
		reviewState = (controller != null) ? controller.documentSession : null;
		approvalLevel = controller.getDiffModeValue();
		
		setAlignmentX(0.0f);
		// Standalone uses BorderLayout so the status, pages and authentication panels can take
		// CENTER, NORTH and SOUTH; otherwise children stack vertically.
		setLayout(standalone ? new BorderLayout() : new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		if (standalone)
		{
			statusPanel = new JPanel();
			statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
			statusPanel.setOpaque(false);
			statusPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("AppStatus")), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		}

		stateCombo = new JComboBox();
		// Width comes from SidebarPanel.computeRowWidth(4) and height is 25; standalone lets the
		// combo grow to 1000 wide, while inline mode pins it to this size.
		Dimension cs = new Dimension(SidebarPanel.computeRowWidth(4), 25); 
		stateCombo.setMinimumSize(cs);
		if (standalone)
		{
			stateCombo.setPreferredSize(cs);
			stateCombo.setMaximumSize(new Dimension(1000, 25));
		}
		else
		{
			stateCombo.setMaximumSize(cs);
			stateCombo.setPreferredSize(cs);
		}
		// A prototype value lets the combo size itself without measuring every item.
		stateCombo.setPrototypeDisplayValue("hello");
		stateCombo.setRenderer(new ListCellRenderer()
			{
				JLabel label = new JLabel();
				@Override
				public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
				{
					// LabeledKey items get a padded border and the icon for their key; any other
					// value, such as the no-session string, passes a null key to getStateIcon.
					label.setText(value.toString());
					String key = null;
					if (value instanceof LabeledKey)
					{
						LabeledKey entry = ((LabeledKey)value);
						label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
						key = entry.key;
					}
					label.setIcon(IconFactory.getStateIcon(key, this));
					return label;
				}
			});
		// Fires on user choices and also on each programmatic setSelectedItem, so onStateChanged
		// relies on the updating flag to skip rebuilds.
		stateCombo.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					onStateChanged();
				}
			});

		approveButton = new JButton();
		// Each action button routes through a select or All method, and each of those calls
		// validateAction before it changes anything.
		SidebarPanel.styleButton(approveButton, this, "approve20.png", null, "AppActApprove", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectApprove();
				}
			}, null, null);
		approveAllButton = new JButton();
		SidebarPanel.styleButton(approveAllButton, this, "approveall20.png", null, "AppActApproveAll", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					approveAll();
				}
			}, null, null);
		forcedApproveButton = new JButton();
		SidebarPanel.styleButton(forcedApproveButton, this, "fapprove20.png", null, "AppActForcedApprove", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectForcedApprove();
				}
			}, null, null);
		commentButton = new JButton();
		SidebarPanel.styleButton(commentButton, this, "comment20.png", null, "AppActComment", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectComment();
				}
			}, null, null);
		rejectButton = new JButton();
		SidebarPanel.styleButton(rejectButton, this, "reject20.png", null, "AppActReject", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectReject();
				}
			}, null, null);
		rejectAllButton = new JButton();
		SidebarPanel.styleButton(rejectAllButton, this, "rejectall20.png", null, "AppActRejectAll", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					rejectAll();
				}
			}, null, null);
		forcedRejectButton = new JButton();
		SidebarPanel.styleButton(forcedRejectButton, this, "freject20.png", null, "AppActForcedReject", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectForcedReject();
				}
			}, null, null);
		updateButton = new JButton();
		// The update button also gets a disabled icon; updateUpdateIcon later swaps both icons
		// between the update and save pairs.
		SidebarPanel.styleButton(updateButton, this, "Update20.gif", "Update20Disabled.gif", "AppUpdateTT", null, new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					onUpdateClicked(e);
				}
			}, null, null);

		// Each button sits in its own row with a trailing gap, so refreshState can hide the button
		// and its gap together by hiding the row.
		approvePanel = SidebarPanel.createRow();
		approvePanel.add(approveButton, null);
		approvePanel.add(SidebarPanel.createGap());
		approveAllPanel = SidebarPanel.createRow();
		approveAllPanel.add(approveAllButton, null);
		approveAllPanel.add(SidebarPanel.createGap());
		rejectPanel = SidebarPanel.createRow();
		rejectPanel.add(rejectButton, null);
		rejectPanel.add(SidebarPanel.createGap());
		rejectAllPanel = SidebarPanel.createRow();
		rejectAllPanel.add(rejectAllButton, null);
		rejectAllPanel.add(SidebarPanel.createGap());
		commentPanel = SidebarPanel.createRow();
		commentPanel.add(commentButton, null);
		commentPanel.add(SidebarPanel.createGap());
		forcedApprovePanel = SidebarPanel.createRow();
		forcedApprovePanel.add(forcedApproveButton, null);
		forcedApprovePanel.add(SidebarPanel.createGap());
		forcedRejectPanel = SidebarPanel.createRow();
		forcedRejectPanel.add(forcedRejectButton, null);
		forcedRejectPanel.add(SidebarPanel.createGap());
		// The combo is the last child of the button row; refreshState shows it only when all seven
		// action rows are hidden.
		approvalButtonsPanel = SidebarPanel.createRow();
		approvalButtonsPanel.add(approvePanel, null);
		approvalButtonsPanel.add(rejectPanel, null);
		approvalButtonsPanel.add(commentPanel, null);
		approvalButtonsPanel.add(forcedApprovePanel, null);
		approvalButtonsPanel.add(forcedRejectPanel, null);
		approvalButtonsPanel.add(approveAllPanel, null);
		approvalButtonsPanel.add(rejectAllPanel, null);
		approvalButtonsPanel.add(stateCombo, null);
		// A 3-pixel spacer that refreshState shows whenever the button row is hidden, and hides
		// whenever the row is shown.
		spacerPanel = SidebarPanel.createRow();
		spacerPanel.add(Box.createRigidArea(new Dimension(0, 3)), null);

		if (forSidebar)
		{
			JPanel typePanel;
			typePanel = SidebarPanel.createRow();
			typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.Y_AXIS));
			SidebarPanel.addHeading(typePanel, Messages.getString("AppToolsTitle"));
			typePanel.add(approvalButtonsPanel);
			JPanel typePanel2 = SidebarPanel.createRow();
			typePanel2.add(SidebarPanel.createIndent());
			typePanel2.add(typePanel);
			add(typePanel2);
		}
		else if (standalone)
		{
			// Keep panel in Status area
			statusPanel.add(approvalButtonsPanel);
			statusPanel.add(spacerPanel);
		}
		else
		{
			add(approvalButtonsPanel);
			add(spacerPanel);
		}
		// Shown only when updateCommentVisibility finds that comments are optional for the chosen
		// state; toggling it re-runs that visibility check.
		allowCommentBox = new JCheckBox();
		allowCommentBox.setFocusable(false);
		allowCommentBox.setText(Messages.getString("AppAllowComment"));
		allowCommentBox.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					onAllowCommentToggled();
				}
			});
		if (standalone) statusPanel.add(allowCommentBox);
		else add(allowCommentBox);
		commentPane = new JTextPane();
		commentPane.setDocument(new DefaultStyledDocument()
			{
				// Size limit for the comment, counted in UTF-8 bytes plus newline charges by
				// insertString.
				int maxBytes = 512;

				// Counts newlines that are not the final character. Example: "a\nb\n" finds one at
				// index 1 (below 3, counted), then one at index 3 (not below 3), so it returns 1.
				static private int countNewlines(String s)
				{
					int i = s.indexOf('\n');
					int count = 0;
					while (i != -1 && i < s.length() - 1)
					{
						count++;
						i = s.indexOf('\n', i + 1);
					}
					return count;
				}

				@Override
				public final void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException
				{
					try
					{
						String oldStr = this.getText(0, this.getLength());
						// The size check adds the UTF-8 length plus counted newlines of the old
						// text and of the inserted text. Example: 510 bytes of plain text plus
						// "ab" gives 512 and is accepted, while plus "abc" gives 513, so the whole
						// insert is refused with a beep and a warning rather than cut short.
						if (oldStr.getBytes("utf-8").length + countNewlines(oldStr) + (str.getBytes("utf-8").length + countNewlines(str)) <= maxBytes)
						{
							super.insertString(offs, str, a);
							// Re-evaluates the save icon after each accepted insertion, since the
							// pane text may now differ from the stored comment.
							updateUpdateIcon();
						}
						else
						{
							Toolkit.getDefaultToolkit().beep();
							GuiUtils.showMessage(ApprovalPanel.this, Messages.getString("AppInsertFailed"), Messages.getString("AppTitle"), JOptionPane.WARNING_MESSAGE);
						}
					}
					catch (UnsupportedEncodingException ex)
					{
						// Java requires every platform to support UTF-8, so this branch is not
						// expected to run.
						ex.printStackTrace();
						Toolkit.getDefaultToolkit().beep();
					}
				}
			});
		commentPane.setContentType("text/plain");
		commentPane.addFocusListener(new FocusAdapter()
			{
				@Override
				public final void focusGained(final FocusEvent e)
				{
					// Selecting everything on focus lets typing replace the whole text, such as
					// the prompt placed there earlier.
					commentPane.selectAll();
				}

				@Override
				public final void focusLost(final FocusEvent e)
				{
					// Inline mode writes the comment into the session as soon as focus leaves;
					// standalone mode copies it only in saveChanges.
					if (updating) return;
					if (!standalone && reviewState != null)
					{
						reviewState.currentState.setComment(commentPane.getText());
					}
				}
			});
		enabledBackground = commentPane.getBackground();
		disabledBackground = PPMetalTheme.getFrameGray();
		commentScroll = new JScrollPane();
		commentScroll.setViewportView(commentPane);
		commentScroll.setPreferredSize(new Dimension(170, 100));
		commentScroll.setMaximumSize(new Dimension(3000, 100));
		JPanel commentRow = new JPanel();
		commentRow.setLayout(new BoxLayout(commentRow, BoxLayout.X_AXIS));
		commentRow.setAlignmentX(0.0f);
		commentRow.add(commentScroll);
		// The comment row is placed only in standalone mode, inside the status panel that fills
		// CENTER.
		if (standalone)
		{
			statusPanel.add(commentRow);
			add(statusPanel, BorderLayout.CENTER);
		}
		// Each radio calls selectPagesMode with its mode number; the four radios share no
		// ButtonGroup, so updatePagesRadios keeps exactly one of them selected.
		currentPageRadio = new JRadioButton(Messages.getString("AppPagesCurrentPage"));
		currentPageRadio.setFocusable(false);
		currentPageRadio.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectPagesMode(0);
				}
			});
		allPagesRadio = new JRadioButton(Messages.getString("AppPagesAllPages"));
		allPagesRadio.setFocusable(false);
		allPagesRadio.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectPagesMode(1);
				}
			});
		selectedPagesRadio = new JRadioButton(Messages.getString("AppPagesSelectedPages"));
		selectedPagesRadio.setFocusable(false);
		selectedPagesRadio.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectPagesMode(2);
				}
			});
		markedPagesRadio = new JRadioButton(Messages.getString("AppPagesMarkedPages"));
		markedPagesRadio.setFocusable(false);
		markedPagesRadio.addActionListener(new ActionListener()
			{
				@Override
				public final void actionPerformed(final ActionEvent e)
				{
					selectPagesMode(3);
				}
			});
		pageRangeField = new JTextField("-");
		pageRangeField.addFocusListener(new FocusListener()
			{
				@Override
				public final void focusGained(final FocusEvent e)
				{
					pageRangeField.selectAll();
				}
				@Override
				public final void focusLost(final FocusEvent e)
				{
					if (updating) return;
					// Invalid text shows the format hint with the example "2, 4-6, 8" and stores
					// nothing; valid text reaches the session only in inline mode.
					if (!StartOptions.isValidPageList(pageRangeField.getText()))
					{
						String ms = "<html>&nbsp;" + TextNode.escape(Messages.getString("AppIllegalPageRange")) + "<br><br>&nbsp;" + TextNode.escape(Messages.getString("AppPageRangeHint1")) + "<br>&nbsp;" + TextNode.escape(Messages.getString("AppPageRangeHint2")) + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2, 4-6, 8";
						GuiUtils.showMessage(ApprovalPanel.this, ms, Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					if (!standalone && reviewState != null)
					{
						reviewState.currentState.setPageRange(pageRangeField.getText());
					}
				}
			});
		// Starting text comes from the current page; refreshFields and selectPagesMode later
		// replace it with a range taken from the session.
		pageRangeField.setText(controller.currentPage.isDocumentMode());
		pageRangeField.setToolTipText("<html>&nbsp;" + TextNode.escape(Messages.getString("AppPageRangeHint1")) + "<br>&nbsp;" + TextNode.escape(Messages.getString("AppPageRangeHint2")) + "<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;2, 4-6, 8");
		pageRangeField.setMinimumSize(new Dimension(60, 20));
		pageRangeField.setMaximumSize(new Dimension(1000, 20));

		selectedPagesRow = new JPanel();
		selectedPagesRow.setLayout(new BoxLayout(selectedPagesRow, BoxLayout.X_AXIS));
		selectedPagesRow.setAlignmentX(0.0f);
		selectedPagesRow.add(selectedPagesRadio);
		selectedPagesRow.add(SidebarPanel.createGap());
		selectedPagesRow.add(pageRangeField);
		// Read-only and disabled until mode 3 is chosen; its text is the marked-page range from
		// the session.
		markedPagesField = new JTextField("-");
		markedPagesField.setMinimumSize(new Dimension(60, 20));
		markedPagesField.setMaximumSize(new Dimension(1000, 20));
		markedPagesField.setEditable(false);
		markedPagesField.setEnabled(false);

		markedPagesRow = new JPanel();
		markedPagesRow.setLayout(new BoxLayout(markedPagesRow, BoxLayout.X_AXIS));
		markedPagesRow.setAlignmentX(0.0f);
		markedPagesRow.add(markedPagesRadio);
		markedPagesRow.add(SidebarPanel.createGap());
		markedPagesRow.add(markedPagesField);

		pagesPanel = new JPanel();
		pagesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("AppPagesTitle")), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));
		// The page choices are added only if a session exists at construction, and only standalone
		// mode places the panel, at NORTH.
		if (reviewState != null)
		{
			pagesPanel.add(currentPageRadio);
			pagesPanel.add(markedPagesRow);
			pagesPanel.add(selectedPagesRow);
			pagesPanel.add(allPagesRadio);
			if (standalone) add(pagesPanel,  BorderLayout.NORTH);
		}
		// Prefilled with the user name from settings; refreshState shows it only in standalone
		// mode when there is no session or the session is read-only, and saveChanges reads its
		// password.
		authPanel = new PasswordPanel(controller.settings.getUserName());
		if (standalone)
		{
			authPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("AppAuthentication")), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			JPanel authRow = new JPanel();
			authRow.setLayout(new BoxLayout(authRow, BoxLayout.X_AXIS));
			authRow.setAlignmentX(0.0f);
			authRow.add(authPanel);
			add(authRow, BorderLayout.SOUTH);
		}
		// Runs before the listener is registered so the first view already reflects the session.
		refreshState();
		if (controller != null)
		{
			// setEnabled(false) reloads the session and level and then rebuilds, while
			// setEnabled(true) is ignored. setIndex rebuilds only when editability flips between
			// the old and new index; any other index change is just stored. clear rebuilds and
			// repaints.
			controller.addListener(new ViewSettingsListener()
				{
					@Override
					public final void setEnabled(final boolean enabled) throws Exception
					{
						if (enabled) return;
						reviewState = controller.documentSession;
						approvalLevel = controller.getDiffModeValue();
						refreshState();
					}
					@Override
					public final void setIndex(final int index) throws Exception
					{
						boolean diffModeChange = CodeChecks.isEditableMode(approvalLevel) != CodeChecks.isEditableMode(index);
						approvalLevel = index;
						if (!diffModeChange) return;
						refreshState();
					}
					@Override
					public final void clear() throws Exception
					{
						refreshState();
						repaint();
					}
				});
		}
		if (standalone)
		{
			// An empty comment gets the prompt text; while the prompt is present, the panel
			// forwards its own focus to the comment pane so the cursor lands there when the dialog
			// opens.
			if (commentPane.getText().trim().length() == 0) commentPane.setText(Messages.getString("AppPromptForComment"));
			if (commentPane.getText().equals(Messages.getString("AppPromptForComment")))
			{
				setFocusable(true);
				addFocusListener(new FocusAdapter()
					{
						@Override
						public void focusGained(final FocusEvent e)
						{
							commentPane.requestFocus();
						}
					});
			}
			// Only standalone mode fills the range fields and radios here; refreshFields does
			// nothing without a session.
			refreshFields();
			updatePagesRadios();
		}
	}

	/**
	 * Needs a session. Returns true when the current page's approval key equals the key marked
	 * comment, or when the target state is a summary state and the page's summary approval key
	 * equals that same key.
	 */
	private boolean isCurrentPageAllowed()
	{
		boolean marked;
		marked = IconFactory.isSummaryState(reviewState.currentState.getTarget().key);
		if (!"00001_0000000002"/*comment*/.equals(((IconFactory)controller.currentPage).getApprovalKey()) && !(marked && "00001_0000000002"/*comment*/.equals(((IconFactory)controller.currentPage).getSummaryApprovalKey())))
		{
			return false;
		}
		return true;
	}

	/**
	 * The summary flag of the target chooses which set of ranges is used. The marked row is shown
	 * only if that set has an approved page, null ranges are shown as empty text, and the
	 * all-pages label switches between the all and remaining texts depending on allPagesApproved.
	 */
	private void refreshFields()
	{
		if (reviewState != null)
		{
			boolean summary = IconFactory.isSummaryState(reviewState.currentState.getTarget().key);
			currentPageRadio.setVisible(isCurrentPageAllowed());
			boolean show = reviewState.hasApprovedPage(summary);
			markedPagesRow.setVisible(show);
			if (show)
			{
				String spec = reviewState.getPageRangeString(true, summary);
				markedPagesField.setText((spec != null) ? spec : "");
			}
			String spec = reviewState.getPageRangeString(false, summary);
			pageRangeField.setText((spec != null) ? spec : "");
			boolean allSelected = reviewState.allPagesApproved(summary);
			allPagesRadio.setText(Messages.getString(allSelected ? "AppPagesAllPages" : "AppPagesRemPages"));
			adjustSize();
		}
	}

	/**
	 * changed is true only in a multi-page session whose current state is dirty or whose stored
	 * comment differs from the pane. Example: a clean state storing "ok" with "ok!" in the pane
	 * shows the save icons.
	 */
	private void updateUpdateIcon()
	{
		boolean changed = false;
		if (reviewState != null && reviewState.isMultiPage())
		{
			changed = !(!reviewState.currentState.isDirty() && reviewState.currentState.getComment().equals(commentPane.getText())); 
		}
		updateButton.setIcon(changed ? saveIcon : updateIcon);
		updateButton.setDisabledIcon(changed ? saveDisabledIcon : updateDisabledIcon);
	}

	/**
	 * Rebuilds all widgets from reviewState and approvalLevel. The updating flag is cleared before
	 * updateCommentVisibility and updateUpdateIcon run, so those two behave as they would outside
	 * a rebuild.
	 */
	private void refreshState()
	{
		updating = true;
		// oldSet means a multi-page session, enabledFlag additionally needs an editable mode,
		// threadSafe is the session's approval lock (true with no session), and isPrintable is
		// standalone with no session or a read-only one.
		boolean oldSet = reviewState != null && reviewState.isMultiPage();
		boolean enabledFlag = oldSet && CodeChecks.isEditableMode(approvalLevel);
		boolean threadSafe = reviewState != null ? reviewState.isApprovalLocked() : true;
		boolean isPrintable = standalone && (reviewState == null || reviewState.isReadOnly());
		// Clearing and refilling the combo fires action events, which the updating flag makes
		// onStateChanged ignore.
		stateCombo.removeAllItems();
		if (reviewState != null)
		{
			boolean newSet = reviewState.hasNoApprovalStates();
			for (int i = 0; i < reviewState.states.size(); i++)
			{
				LabeledKey next = (LabeledKey)reviewState.states.get(i);
				// Some states are not offered in the list
				if ("00001_0000000006".equals(next.key)) continue;
				if ("00001_0000000007".equals(next.key)) continue;
				stateCombo.addItem(next);
			}
			stateCombo.setSelectedItem(reviewState.currentState.getTarget());
			commentPane.setText(reviewState.currentState.getComment());
			// Mode 1 if the state covers all pages. Otherwise mode 3 when the target's set has an
			// approved page and either the current page is not allowed or the session page's
			// notifyCollation returns true; otherwise mode 0. Mode 2 is reached only through its
			// radio. Example: allPages false, approved pages present and current page not allowed
			// gives 3.
			pagesMode = reviewState.currentState.getAllPages() ?
				1 :
					(reviewState.hasApprovedPage(IconFactory.isSummaryState(reviewState.currentState.getTarget().key)) && (!isCurrentPageAllowed() || reviewState.page.notifyCollation())) ?
						3 : 0;
			// Action rows appear only inline, for a multi-page session whose hasNoApprovalStates
			// is true and that contains the row's key; a forced row is shown only when its plain
			// counterpart's key is absent.
			boolean enabled = !standalone && newSet && oldSet;
			approvePanel.setVisible(enabled && reviewState.containsPage("00001_0000000003"/*approve*/));
			rejectPanel.setVisible(enabled && reviewState.containsPage("00001_0000000001"/*reject*/));
			commentPanel.setVisible(enabled && reviewState.containsPage("00001_0000000002"/*comment*/));
			forcedApprovePanel.setVisible(enabled && reviewState.containsPage("00001_0000000005"/*fapprove*/) && !reviewState.containsPage("00001_0000000003"/*approve*/));
			forcedRejectPanel.setVisible(enabled && reviewState.containsPage("00001_0000000004"/*freject*/) && !reviewState.containsPage("00001_0000000001"/*reject*/));		
			// enabled is reused here: an All row needs inline mode and a sibling page, and it is
			// shown only when the matching single-page row is hidden.
			enabled = !standalone && reviewState.findSiblingPage() != null;
			approveAllPanel.setVisible(enabled && !approvePanel.isVisible());
			rejectAllPanel.setVisible(enabled && !rejectPanel.isVisible());
		}
		else
		{
			stateCombo.addItem(Messages.getString("AppStateNone"));
			stateCombo.setSelectedIndex(0);
			commentPane.setText("");
			approvePanel.setVisible(false);
			rejectPanel.setVisible(false);
			commentPanel.setVisible(false);
			forcedApprovePanel.setVisible(false);
			forcedRejectPanel.setVisible(false);
			approveAllPanel.setVisible(false);
			rejectAllPanel.setVisible(false);
		}
		// Comment editing and background follow enabledFlag, while the update button is enabled
		// for any multi-page session.
		commentPane.setEditable(enabledFlag);
		commentPane.setBackground(enabledFlag ? enabledBackground : disabledBackground);
		updateButton.setEnabled(oldSet);
		approvalButtonsPanel.setVisible(threadSafe);
		spacerPanel.setVisible(!threadSafe);
		// Page choices are shown only when editing is allowed and the controller has a current
		// page loaded.
		pagesPanel.setVisible(enabledFlag && controller.isCurrentPageLoaded());
		authPanel.setVisible(isPrintable);
		// Picks one of three tooltip keys: editable, multi-page but not editable, or not
		// multi-page.
		stateCombo.setToolTipText(Messages.getString(enabledFlag ? "AppSelectTT" : (oldSet ? "AppDisable2TT" : "AppDisableTT")));
		// The combo is only shown when no action button is visible
		boolean locked = !(!approvePanel.isVisible() &&
				!rejectPanel.isVisible() &&
				!commentPanel.isVisible() &&
				!forcedApprovePanel.isVisible() &&
				!forcedRejectPanel.isVisible() &&
				!approveAllPanel.isVisible() &&
				!rejectAllPanel.isVisible());
		stateCombo.setVisible(!locked);
		commentPane.setToolTipText(Messages.getString(enabledFlag ? "AppCommentTT" : (oldSet ? "AppDisable2TT" : "AppDisableTT")));
		updating = false;
		updateCommentVisibility();
		updateUpdateIcon();
		validate();
	}

	/**
	 * allowComments is true only in standalone mode with markup allowed, a selected key marked
	 * approve or fapprove, and a restricted state. Example: standalone, markup allowed, approve
	 * selected but state not restricted gives allowComments false and visible false, so both the
	 * box and the comment are hidden.
	 */
	private void updateCommentVisibility()
	{
		if (reviewState == null) return;
		String approvalState = null;
		// With a session, refreshState fills the combo only with LabeledKey items, so this cast
		// holds.
		if (stateCombo.getSelectedItem() != null) 
		{
			approvalState = ((LabeledKey)stateCombo.getSelectedItem()).key;
		}
		boolean allowComments =
			standalone &&
			reviewState.isMarkupAllowed() &&
			("00001_0000000003"/*approve*/.equals(approvalState) ||
			"00001_0000000005"/*fapprove*/.equals(approvalState)) &&
			reviewState.isRestrictedState();
		boolean hasFailed = reviewState.isBusy();
		boolean others = reviewState.isLocked();
		// A busy session forces the box on and locks it, so the comment stays visible.
		if (hasFailed && allowComments)
		{
			if (!allowCommentBox.isSelected()) allowCommentBox.setSelected(true);
			allowCommentBox.setEnabled(false);
		}
		// A locked session turns the box back off after telling the user to use annotations
		// instead.
		if (others && allowComments && allowCommentBox.isSelected())
		{
			GuiUtils.showMessage(this, Messages.getString("AppNoCommentsUseAnnotations"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			allowCommentBox.setSelected(false);
		}
		boolean visible = standalone &&
			((!reviewState.isMarkupAllowed() || (!"00001_0000000003"/*approve*/.equals(approvalState) && !"00001_0000000005"/*fapprove*/.equals(approvalState))) ||
			(allowComments && allowCommentBox.isSelected()));
		// A paused session disables the comment pane.
		boolean changed = reviewState.isPaused();
		// Widgets change only when something differs; the third test is true when the pane's
		// enabled state equals paused, which means the pane must flip.
		if (visible != commentScroll.isVisible() ||
				allowComments != allowCommentBox.isVisible() ||
				changed == commentPane.isEnabled())
		{
			allowCommentBox.setVisible(allowComments);
			commentScroll.setVisible(visible);
			commentPane.setEnabled(!changed);
			validate();
			if (standalone) adjustSize();
			// Focus moves to the comment only when it is both shown and enabled.
			if (visible && !changed) commentPane.requestFocus();
		}
	}

	/**
	 * Runs only in standalone mode and needs a session. Height is the status height plus 5, plus
	 * the pages height if that panel is visible, plus the authentication height if the session is
	 * read-only. Example: 180 plus 5 plus 120 gives 305, at a fixed width of 300. The owner dialog
	 * is then packed to that size.
	 */
	private void adjustSize()
	{
		if (statusPanel != null)
		{
			setPreferredSize(new Dimension(300, statusPanel.getPreferredSize().height + 5 + (pagesPanel.isVisible() ? pagesPanel.getPreferredSize().height : 0) + (reviewState.isReadOnly() ? authPanel.getPreferredSize().height : 0)));
			ownerDialog.pack();
		}
	}

	/**
	 * Without a session nothing counts as pending.
	 */
	private boolean isDraftPending()
	{
		if (reviewState != null) return reviewState.currentState.isDirty();
		return false;
	}

	private boolean isLocked()
	{
		if (reviewState != null) return reviewState.currentState.hasTarget();
		return false;
	}

	/**
	 * Does nothing without a session or after the session was lost. Mode 3 is read before saving;
	 * after the save and refresh, it clears the marking on the session page.
	 */
	private void submitUpdate() throws Exception
	{
		if (reviewState == null || reviewState.sessionLost) return;
		boolean markThis = pagesMode == 3;
		boolean doAdd = true;
		// Inline mode lets controller.confirmSave decide the flag passed to saveDocument;
		// standalone mode always passes true.
		if (!standalone)
		{
			doAdd = controller.confirmSave(ApprovalPanel.this, true);
		}
		reviewState.saveDocument(doAdd);
		controller.refreshAll();
		if (markThis)
		{
			controller.setMarked(false, true, reviewState.page);
		}
	}
	
	/**
	 * Returns true only when a session exists and the flow reaches the reload. sure, set by
	 * Shift-click, skips copying and saving and just reloads, which drops any unsaved edits. A
	 * hidden comment is saved as empty. The page range is the range text for mode 2, the marked
	 * text for mode 3, and null otherwise. Any throwable is shown as an update error and yields
	 * false.
	 */
	public final boolean saveChanges(boolean sure)
	{
		boolean accept = false;

		try
		{
			if (reviewState != null)
			{
				if (reviewState.isMultiPage() && !sure)
				{
					reviewState.currentState.setTarget((LabeledKey)stateCombo.getSelectedItem());
					reviewState.currentState.setComment(commentScroll.isVisible() ? commentPane.getText() : "");
					reviewState.currentState.setAllPages(pagesMode == 1);
					reviewState.currentState.setPageRange((pagesMode == 2) ? pageRangeField.getText() : ((pagesMode == 3) ? markedPagesField.getText() : null));
					// A dirty state in a read-only session needs credentials: inline mode shows
					// the controller's info dialog and stops, while standalone mode takes the
					// password from the authentication panel.
					if (isDraftPending() && reviewState.isReadOnly())
					{
						if (!standalone)
						{
							if (controller.showInfoDialog()) refreshState();
							return false;
						}
						else reviewState.password = authPanel.getPassword();
					}
					if (isDraftPending())
					{
						// A dirty state with a target is submitted; one without a target needs the
						// user to confirm discarding it, and No stops without reloading.
						if (isLocked())
						{
							submitUpdate();
						}
						else
						{
							if (GuiUtils.showConfirm(this, Messages.getString("AppNonValidDiscard"), Messages.getString("AppTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
						}
					}
				}
				reviewState.loadApprovalState();
				if (!standalone) refreshState();
				controller.notifyRefresh();
				accept = true;
			}
			else
			{
				GuiUtils.showMessage(this, Messages.getString("AppNoSessionError"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (final Throwable ex)
		{
			ex.printStackTrace();
			GuiUtils.showError(this, Messages.getString("AppUpdateError"), ex);
		}
		return accept;
	}

	private void onAllowCommentToggled()
	{
		updateCommentVisibility();
	}

	private void onUpdateClicked(final ActionEvent e)
	{
		// Holding Shift passes sure as true, which skips saving.
		boolean shiftDown = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;
		saveChanges(shiftDown);
	}
	
	/**
	 * Acts only when a sibling page exists. It switches the session to that page, loads its state,
	 * marks it as covering all pages, then selects the requested state, which fires
	 * onStateChanged. It then restores the primary page and reloads. On failure it restores the
	 * primary page and shows an error.
	 */
	private void submitApproval(final String code)
	{
		IconFactory saveFirst;
		if ((saveFirst = reviewState.findSiblingPage()) != null)
		{
			IconFactory savePrimary = (IconFactory)controller.currentPage;
			reviewState.setPage(saveFirst);
			try
			{
				reviewState.loadApprovalState();
				reviewState.currentState.setAllPages(true);
				refreshState();
				stateCombo.setSelectedItem(reviewState.findState(code));
				reviewState.setPage(savePrimary);
				reviewState.loadApprovalState();
				controller.refreshAll();
				return;
			}
			catch (Throwable ex)
			{
				reviewState.setPage(savePrimary);
				GuiUtils.showError(controller.getFrame(), Messages.getString("AppServerUpdateError"), ex);
			}
		}
	}

	/**
	 * Gate for every action button; true lets the caller select the state. For keys other than
	 * comment, a page count of 1 needs hasReviewed(null) and a count of 2 needs hasReviewed for
	 * the current user. The busy, locked and paused flags it sets are later read by
	 * updateCommentVisibility and onStateChanged, and some stay set even when a later check
	 * returns false.
	 */
	private boolean validateAction(final String key)
	{
		if (!key.equals("00001_0000000002"/*comment*/))
		{
			if (reviewState.getPageCount() != 0)
			{
				if ((reviewState.getPageCount() == 1 && !controller.hasReviewed((String)null)) ||
					(reviewState.getPageCount() == 2 && !controller.hasReviewed(controller.settings.getUserName())))
				{
					String message = reviewState.getPageCount() == 2 ? "AppReviewRequiredByUser" : "AppReviewRequired";
					GuiUtils.showMessage(controller.getFrame(), Messages.getString(message), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		reviewState.setBusy(false);
		// When confirmSave declines, approve keys are blocked unless the state is restricted, and
		// a restricted state becomes busy, which limits it to conditional approval. Keys other
		// than comment then get the annotated comment.
		if (!controller.confirmSave((Component)controller.getFrame().getMainComponent(), true))
		{
			if (key.equals("00001_0000000003"/*approve*/) || key.equals("00001_0000000005"/*fapprove*/))
			{
				if (!reviewState.isRestrictedState())
				{
					GuiUtils.showMessage(controller.getFrame(), Messages.getString("AppApprovalBlockedByAnnotations"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				GuiUtils.showMessage(controller.getFrame(), Messages.getString("AppOnlyConditionalPossible"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			}
			if (reviewState.isRestrictedState()) reviewState.setBusy(true);
			if (!key.equals("00001_0000000002"/*comment*/)) reviewState.currentState.setComment(Messages.getString("AppAnnotated"));
		}
		reviewState.setLocked(false);
		// With annotations present, a true notifyCollation sets the annotated comment; otherwise
		// reject keys are blocked and the session is locked. The comment key is always refused
		// when annotations are present, and every other key marks the session paused.
		if (controller.settings.getAnnotationCount() != 0)
		{
			if (controller.notifyCollation())
			{
				reviewState.currentState.setComment(Messages.getString("AppAnnotated"));
			}
			else
			{
				if (key.equals("00001_0000000001"/*reject*/) || key.equals("00001_0000000004"/*freject*/))
				{
					GuiUtils.showMessage(controller.getFrame(), Messages.getString("AppRejectionBlockedByAnnotations"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				reviewState.setLocked(true);
			}
			if (key.equals("00001_0000000002"/*comment*/))
			{
				GuiUtils.showMessage(controller.getFrame(), Messages.getString("AppNoCommentsUseAnnotations"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			reviewState.setPaused(true);
		}
		return true;
	}

	/**
	 * Selecting the state fires onStateChanged, which applies it.
	 */
	private void selectApprove() 
	{
		if (!validateAction("00001_0000000003"/*approve*/)) return;
		stateCombo.setSelectedItem(reviewState.findState("00001_0000000003"/*approve*/));
	}

	/**
	 * The All variants go through submitApproval, which applies the state on the sibling page.
	 */
	private void approveAll() 
	{
		if (!validateAction("00001_0000000003"/*approve*/)) return;
		submitApproval("00001_0000000003"/*approve*/);
	}

	private void rejectAll() 
	{
		if (!validateAction("00001_0000000001"/*reject*/)) return;
		submitApproval("00001_0000000001"/*reject*/);
	}

	private void selectForcedApprove()
	{
		if (!validateAction("00001_0000000005"/*fapprove*/)) return;
		stateCombo.setSelectedItem(reviewState.findState("00001_0000000005"/*fapprove*/));
	}

	private void selectComment()
	{
		if (!validateAction("00001_0000000002"/*comment*/)) return;
		stateCombo.setSelectedItem(reviewState.findState("00001_0000000002"/*comment*/));
	}

	private void selectReject()
	{
		if (!validateAction("00001_0000000001"/*reject*/)) return;
		stateCombo.setSelectedItem(reviewState.findState("00001_0000000001"/*reject*/));
	}

	private void selectForcedReject()
	{
		if (!validateAction("00001_0000000004"/*freject*/)) return;
		stateCombo.setSelectedItem(reviewState.findState("00001_0000000004"/*freject*/));
	}
	
	/**
	 * Skipped during rebuilds. In editable mode, a selection with a non-empty key is applied, and
	 * any other selection is reverted to the target. With no session, the combo resets to its
	 * single entry.
	 */
	private void onStateChanged()
	{
		if (updating) return;
		try
		{
			boolean accept = false;
			boolean apply = false;
			boolean oldSet = false;
			boolean editable = false;
			if (reviewState != null)
			{
				oldSet = reviewState != null ? reviewState.isMultiPage() : false;
				editable = oldSet && CodeChecks.isEditableMode(approvalLevel);
				if (editable)
				{
					if (stateCombo.getSelectedItem() != null && ((LabeledKey)stateCombo.getSelectedItem()).key != null && ((LabeledKey)stateCombo.getSelectedItem()).key.length() > 0)
					{
						if (DebugLog.debugEnabled) DebugLog.log("Set approval id: " + ((LabeledKey)stateCombo.getSelectedItem()).key);
						apply = !stateCombo.getSelectedItem().equals(reviewState.currentState.getTarget());
						// Inline mode stores the selection at once; standalone mode only checks a
						// changed choice, leaving the store to saveChanges.
						if (!standalone)
						{
							reviewState.currentState.setTarget((LabeledKey)stateCombo.getSelectedItem());
						}
						else if (apply)
						{
							String newState = ((LabeledKey)stateCombo.getSelectedItem()).key;
							// Reverting the selection re-enters this method, but that nested call
							// sees the selection equal to the target and changes nothing.
							if (reviewState.isLocked() && (newState.equals("00001_0000000001"/*reject*/) || newState.equals("00001_0000000004"/*freject*/)))
							{
								GuiUtils.showMessage(this, Messages.getString("AppRejectionBlockedByAnnotations"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
								stateCombo.setSelectedItem(reviewState.currentState.getTarget());
							}
							if (reviewState.isPaused() && newState.equals("00001_0000000002"/*comment*/))
							{
								GuiUtils.showMessage(this, Messages.getString("AppNoCommentsUseAnnotations"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
								stateCombo.setSelectedItem(reviewState.currentState.getTarget());
							}
							// A busy session only warns here and keeps the approve choice.
							if (reviewState.isBusy() && (newState.equals("00001_0000000003"/*approve*/) || newState.equals("00001_0000000005"/*fapprove*/)))
							{
								GuiUtils.showMessage(this, Messages.getString("AppOnlyConditionalPossible"), Messages.getString("AppTitle"), JOptionPane.ERROR_MESSAGE);
							}
						}
						updateCommentVisibility();
						refreshFields();
					}
					else
					{
						stateCombo.setSelectedItem(reviewState.currentState.getTarget());
					}
					accept = true;
				}
				else if (!reviewState.currentState.getTarget().equals((LabeledKey)stateCombo.getSelectedItem()))
				{
					stateCombo.setSelectedItem(reviewState.currentState.getTarget());
				}
				else if (!reviewState.currentState.getTarget().equals(reviewState.findState("00001_0000000002"/*comment*/)))
				{
					accept = true;
				}
				// After an accepted change, standalone mode always focuses the comment with a
				// prompt. Inline mode first tries the info dialog, which rebuilds on true, and
				// otherwise focuses the comment only if the selection actually changed.
				if (editable && accept)
				{
					// Focus the comment field after a state change
					if (standalone)
					{
						if (commentPane.getText().trim().length() == 0) commentPane.setText(Messages.getString("AppPromptForComment"));
						commentPane.requestFocus();
					}
					else if (controller.showInfoDialog())
					{
						refreshState();
					}
					else if (apply)
					{
						if (commentPane.getText().trim().length() == 0) commentPane.setText(Messages.getString("AppPromptForComment"));
						commentPane.requestFocus();
					}
				}
			}
			else
			{
				stateCombo.setSelectedIndex(0);
			}
			if (!accept)
			{
				// editable differs from oldSet only for a multi-page session in a non-editable
				// mode, which gives the mode error; every other rejection gives the not-pending
				// message.
				GuiUtils.showMessage(this, Messages.getString((editable != oldSet) ? "AppDiffModeError" : "AppNonPendingError"), Messages.getString("AppTitle"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (final Throwable e)
		{
			e.printStackTrace();
			GuiUtils.showError(this, Messages.getString("AppUpdateError"), e);
		}
	}

	/**
	 * Selects exactly one radio for pagesMode, shows the range field only in mode 2 and enables
	 * the marked field only in mode 3; mode 2 validates the pages panel because the range field
	 * may have just appeared.
	 */
	private void updatePagesRadios()
	{
		currentPageRadio.setSelected(pagesMode == 0);
		allPagesRadio.setSelected(pagesMode == 1);
		selectedPagesRadio.setSelected(pagesMode == 2);
		pageRangeField.setVisible(pagesMode == 2);
		markedPagesField.setEnabled(pagesMode == 3);
		markedPagesRadio.setSelected(pagesMode == 3);
		if (pagesMode == 2) pagesPanel.validate();
	}

	/**
	 * Clicking the radio that is already selected would deselect it, since there is no group, so
	 * updatePagesRadios runs even when the mode is unchanged. Mode 2 loads the unmarked range, and
	 * mode 3 loads the marked range; a null range keeps the field's current text.
	 */
	private void selectPagesMode(int mode)
	{
		boolean changed = false;
		if (mode != pagesMode)
		{
			pagesMode = mode;
			if (pagesMode == 2)
			{
				String spec = reviewState != null ? reviewState.getPageRangeString(false, IconFactory.isSummaryState(reviewState.currentState.getTarget().key)) : null;
				if (spec != null) pageRangeField.setText(spec);
				changed = true;
				pageRangeField.selectAll();
			}
			if (pagesMode == 3)
			{
				String spec = reviewState != null ? reviewState.getPageRangeString(true, IconFactory.isSummaryState(reviewState.currentState.getTarget().key)) : null;
				if (spec != null) markedPagesField.setText(spec);
			}
		}
		updatePagesRadios();
		// Focus is requested only after updatePagesRadios has made the range field visible.
		if (changed) pageRangeField.requestFocus();
	}
}
