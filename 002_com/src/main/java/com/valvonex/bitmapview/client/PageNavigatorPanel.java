/*
 * Builds a compact page navigator of four icon buttons around a page text field, and drives the
 * selected index of a shared page combo box. The first and previous buttons and the field's
 * listeners call goFirst, goPrevious and goToEnteredPage, and each path ends in selectIndex or
 * updateControls, so button states and field text follow the combo. With reversed order the
 * combo's indices run opposite to the page numbers shown, so indices are mirrored as pageCount - 1
 * - index. When lastItemIsSpare, the combo's final item is not counted as a page.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Page navigator.
 */
public final class PageNavigatorPanel extends JPanel
{
	/// creates a new PageNavigatorPanel
	public PageNavigatorPanel(JComboBox pageSelector, boolean reverseOrder,
		boolean lastItemIsSpare)
	{
		// The combo may be null; then the page count is 0, selection calls are skipped and
		// updateControls disables every control.
		this.pageSelector = pageSelector;
		this.reversed = reverseOrder;
		this.lastItemIsSpare = lastItemIsSpare;
		// buildControls has to run first, because updateControls reads pageField and the four
		// buttons.
		this.buildControls();
		this.updateControls();
	}

	private JComboBox pageSelector;
	private boolean reversed;
	/**
	 * When true, getPageCount leaves out the combo's last item.
	 */
	private boolean lastItemIsSpare = true;
	/**
	 * True only while the warning is on screen, so a nested goToEnteredPage during that message,
	 * for example from the field's focus listener, does not open a second dialog.
	 */
	private boolean errorShown = false;
	private JButton firstButton;
	private JButton lastButton;
	private JButton nextButton;
	private JButton previousButton;
	private JTextField pageField;

	private void buildControls()
	{
		firstButton = new JButton();
		previousButton = new JButton();
		pageField = new JTextField();
		nextButton = new JButton();
		lastButton = new JButton();
		this.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		// Fixed 162x27 size: the four 23-pixel buttons and the 60-pixel field, with 2-pixel gaps,
		// fit on one row.
		this.setMaximumSize(new Dimension(162, 27));
		this.setMinimumSize(new Dimension(162, 27));
		this.setPreferredSize(new Dimension(162, 27));
		this.setRequestFocusEnabled(false);
		// The buttons are not focusable, so clicking them does not take keyboard focus away from
		// the page field.
		firstButton.setFocusable(false);
		firstButton.setMargin(new Insets(0, 14, 0, 14));
		firstButton.setMaximumSize(new Dimension(23, 23));
		firstButton.setMinimumSize(new Dimension(10, 10));
		firstButton.setPreferredSize(new Dimension(23, 23));
		firstButton.addActionListener( new FirstButtonListener(this));
		this.add(firstButton);
		previousButton.setFocusable(false);
		previousButton.setMargin(new Insets(0, 14, 0, 14));
		previousButton.setMaximumSize(new Dimension(23, 23));
		previousButton.setMinimumSize(new Dimension(10, 10));
		previousButton.setPreferredSize(new Dimension(23, 23));
		previousButton.addActionListener( new PreviousButtonListener(this));
		this.add(previousButton);
		pageField.setHorizontalAlignment(SwingConstants.CENTER);
		pageField.setToolTipText(Messages.getMessage("NavigatorPageTT"));
		pageField.setMaximumSize(new Dimension(60, 23));
		pageField.setMinimumSize(new Dimension(60, 23));
		pageField.setPreferredSize(new Dimension(60, 23));
		pageField.addFocusListener( new PageFieldFocusListener(this));
		pageField.addKeyListener( new PageFieldKeyListener(this));
		this.add(pageField);
		nextButton.setFocusable(false);
		nextButton.setMargin(new Insets(0, 14, 0, 14));
		nextButton.setMaximumSize(new Dimension(23, 23));
		nextButton.setMinimumSize(new Dimension(10, 10));
		nextButton.setPreferredSize(new Dimension(23, 23));
		nextButton.addActionListener(new LayoutActionListener(this));
		this.add(nextButton);
		lastButton.setFocusable(false);
		lastButton.setMargin(new Insets(0, 14, 0, 14));
		lastButton.setMaximumSize(new Dimension(23, 23));
		lastButton.setMinimumSize(new Dimension(10, 10));
		lastButton.setPreferredSize(new Dimension(23, 23));
		lastButton.addActionListener(new SecondaryLayoutActionListener(this));
		this.add(lastButton);
		firstButton.setRolloverEnabled(true);
		// These zero insets replace the 14-pixel side margins set above, now that each button
		// shows an icon.
		firstButton.setMargin(ComponentFactory.createZeroInsets());
		firstButton.setIcon(UiUtils.loadIcon("First20.gif", this));
		firstButton.setDisabledIcon(UiUtils.loadIcon("First20Disabled.gif",
			this));
		firstButton.setToolTipText(Messages.getMessage("NavigatorFirstTT"));
		previousButton.setRolloverEnabled(true);
		previousButton.setMargin(ComponentFactory.createZeroInsets());
		previousButton.setIcon(UiUtils.loadIcon("Back20.gif", this));
		previousButton.setDisabledIcon(UiUtils.loadIcon("Back20Disabled.gif",
			this));
		previousButton.setToolTipText(Messages.getMessage("NavigatorPreviousTT"));
		nextButton.setRolloverEnabled(true);
		nextButton.setMargin(ComponentFactory.createZeroInsets());
		nextButton.setIcon(UiUtils.loadIcon("Forward20.gif", this));
		nextButton.setDisabledIcon(UiUtils.loadIcon("Forward20Disabled.gif",
			this));
		nextButton.setToolTipText(Messages.getMessage("NavigatorNextTT"));
		lastButton.setRolloverEnabled(true);
		lastButton.setMargin(ComponentFactory.createZeroInsets());
		lastButton.setIcon(UiUtils.loadIcon("Last20.gif", this));
		lastButton.setDisabledIcon(UiUtils.loadIcon("Last20Disabled.gif", this));
		lastButton.setToolTipText(Messages.getMessage("NavigatorLastTT"));
	}

	/**
	 * Selecting from 0 to the text length makes the next keystroke replace the whole entry; empty
	 * text gives an empty selection.
	 */
	static void selectAllText(JTextField field)
	{
		field.setSelectionStart(0);
		field.setSelectionEnd(field.getText().length());
	}

	/**
	 * Parses the typed page in display order (1-based), compares it with the current page, checks
	 * it against the page count and then mirrors it back to a combo index; any failure shows one
	 * warning that includes the page count.
	 */
	void goToEnteredPage(JTextField field)
	{
		// With no combo, oldIndex stays -1 and pageCount stays 0, so any page of 1 or more fails
		// the range check.
		int newIndex = -1, oldIndex = -1, pageCount = 0;
		if (pageSelector != null)
		{
			pageCount = this.getPageCount();
			oldIndex = pageSelector.getSelectedIndex();
			// Puts the combo index in display order: with 10 pages, combo index 0 becomes index 9,
			// which is page 10.
			if (reversed)
				oldIndex = pageCount - 1 - oldIndex;
		}
		try
		{
			String editPageNo0 = field.getText().trim();
			// Ends when a word parses, or rethrows once no space is left; for example "p 7" fails
			// on "p", then parses "7", which gives newIndex 6.
			while (true)
			{
				// try the first word; on failure drop it and retry with the rest
				String editPageNo = editPageNo0;
				if ((editPageNo0.indexOf(' ') != -1))
					editPageNo = editPageNo.substring(0,
						editPageNo.indexOf(' '));
				if (Log.enabled)
					Log.log("editPageNo: " + editPageNo0 + "; " +
						editPageNo);
				try
				{
					newIndex = Messages.parseNumber(editPageNo) - 1;
				}
				catch (ParseException exc)
				{
					if ((editPageNo0.indexOf(' ') != -1))
					{
						editPageNo0 = editPageNo0.substring(editPageNo0
							.indexOf(' ') + 1, editPageNo0.length());
						continue;
					}
					throw exc;
				}
				break;
			}
			// Entering the current page changes no selection and only rewrites the field text,
			// dropping any extra words.
			if (newIndex == oldIndex)
			{
				this.updateControls();
				return;
			}
			// The check uses display order: with 10 pages, only newIndex 0 to 9 passes.
			if (newIndex < 0 || newIndex >= pageCount)
				throw new MessageException(Messages
					.getMessage("PagesNumberError"));
			if (reversed)
				newIndex = pageCount - 1 - newIndex;
			this.selectIndex(newIndex);
		}
		catch (Exception exc)
		{
			// Parse and range errors both end here; focus and selection go back to the field so
			// the user can retype.
			if (!errorShown)
			{
				errorShown = true;
				field.requestFocus();
				PageNavigatorPanel.selectAllText(field);
				UiUtils.showMessage(this, Messages.format(
					"PagesNumberError2", new Object[]{new Integer(pageCount)}),
					Messages.getMessage("ErrorTitle"),
					JOptionPane.WARNING_MESSAGE);
				errorShown = false;
			}
		}
	}

	/**
	 * Example: 11 items with a spare last item give 10 pages.
	 */
	private int getPageCount()
	{
		return pageSelector == null ? 0 : pageSelector.getItemCount()
			- (lastItemIsSpare ? 1 : 0);
	}

	private void onFocusLost(FocusEvent evt)
	{
		this.goToEnteredPage((JTextField)evt.getSource());
	}

	private void onFocusGained(FocusEvent evt)
	{
		PageNavigatorPanel.selectAllText((JTextField)evt.getSource());
	}

	/// switches to first page
	final public void goFirst()
	{
		// In reversed order page 1 is at the highest counted combo index.
		if (pageSelector != null)
			this.selectIndex(reversed ? this.getPageCount() - 1 : 0);
	}

	/// switches to last page
	final public void goLast()
	{
		if (pageSelector != null)
			this.selectIndex(reversed ? 0 : this.getPageCount() - 1);
	}

	/**
	 * Keeps a combo index within 0 to pageCount - 1; with 10 pages, 10 becomes 9 and -1 becomes 0.
	 */
	private int clampIndex(int val)
	{
		if (val <= 0)
			return 0;
		else if (val >= this.getPageCount() - 1)
			return this.getPageCount() - 1;
		else
			return val;
	}

	/// switches to next page
	final public void goNext()
	{
		// Steps the combo index itself, so in reversed order next means index - 1; clamping stops
		// at the last page instead of leaving the range.
		if (pageSelector != null)
			this.selectIndex(this.clampIndex(pageSelector.getSelectedIndex() +
				(reversed ? (-1) : 1)));
	}

	/// switches to previous page
	final public void goPrevious()
	{
		// The opposite step to goNext: in reversed order previous means combo index + 1, clamped.
		if (pageSelector != null)
			this.selectIndex(this.clampIndex(pageSelector.getSelectedIndex() -
				(reversed ? (-1) : 1)));
	}

	@SuppressWarnings("unused")
	private void onLastPressed()
	{
		this.goLast();
	}

	@SuppressWarnings("unused")
	private void onNextPressed()
	{
		this.goNext();
	}

	@SuppressWarnings("unused")
	private void onPreviousPressed()
	{
		this.goPrevious();
	}

	@SuppressWarnings("unused")
	private void onFirstPressed()
	{
		this.goFirst();
	}

	private void onKeyPressed(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			this.goToEnteredPage((JTextField)evt.getSource());
			PageNavigatorPanel.selectAllText((JTextField)evt.getSource());
		}
	}

	/**
	 * Errors from setSelectedIndex or from the combo's listeners show an error dialog and are not
	 * passed on; updateControls is then skipped.
	 */
	private void selectIndex(int selectedIndex)
	{
		try
		{
			if (pageSelector != null)
				pageSelector.setSelectedIndex(selectedIndex);
			this.updateControls();
		}
		catch (Exception exc)
		{
			UiUtils.showError(this, Messages.getMessage("PagesIndexError"), exc);
		}
	}

	/// updates 'buttons' state
	final public void updateControls()
	{
		// Works out the current index in display order. Example: 10 pages, reversed, combo index 2
		// gives currentIndex 7, shown as page 8 of 10, with all buttons enabled.
		int currentIndex = -1, lastIndex = 0;
		if (pageSelector != null)
		{
			lastIndex = this.getPageCount();
			currentIndex = pageSelector.getSelectedIndex();
			if (reversed)
				currentIndex = lastIndex - 1 - currentIndex;
		}
		// isFirst uses <= 0, so a combo with no selection (-1, not reversed) also counts as being
		// on the first page.
		final boolean isLast = currentIndex == lastIndex - 1, isFirst =
			currentIndex <= 0;
		// Read before setEnabled can disable the field, so the text is reselected only if the user
		// was in the field.
		final boolean hasFocus = pageField.hasFocus();
		firstButton.setEnabled(!isFirst);
		previousButton.setEnabled(!isFirst);
		pageField.setText(Messages.format("PagesNumber", new Object[]{
			new Integer(currentIndex + 1), new Integer(lastIndex),}));
		// The field is disabled only when the current page is both first and last, as with a
		// one-page document or no combo.
		pageField.setEnabled(!isFirst || !isLast);
		if (pageField.isEnabled() && hasFocus)
			PageNavigatorPanel.selectAllText(pageField);
		nextButton.setEnabled(!isLast);
		lastButton.setEnabled(!isLast);
	}

}
