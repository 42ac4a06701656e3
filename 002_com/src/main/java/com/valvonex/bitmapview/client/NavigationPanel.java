/*
 * Builds a titled row of four controls (spread toggle, back, forward and mark toggle) and wires
 * them to an AnnotationSource. Clicks go through small listener classes into goBack, goForward,
 * setSpreadMode and setMarked. These call the reader or its viewer's header bar and show an error
 * dialog on any failure. A ReaderStateListener, registered last, calls refreshState on reader
 * changes so the toggles and enabled states follow the current page.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class NavigationPanel extends JPanel {
	AnnotationSource reader = null;
	JToggleButton spreadButton = new JToggleButton();
	JButton backButton = new JButton();
	JButton forwardButton = new JButton();
	JToggleButton markButton = new JToggleButton();

	public NavigationPanel(AnnotationSource reader) {
		this.reader = reader;
		ComponentFactory.styleButton(backButton, this, "Back20.gif", "Back20Disabled.gif", "PagelistPreviousTT",
				null, new BackButtonListener(this), null, null);
		ComponentFactory.styleButton(forwardButton, this, "Forward20.gif", "Forward20Disabled.gif", "PagelistNextTT",
				null, new ForwardButtonListener(this), null, null);
		ComponentFactory.styleButton(spreadButton, this, "ReaderSpread20.png", null, "ReaderSpreadTT", null,
				new SpreadButtonListener(this), null, null);
		ComponentFactory.styleButton(markButton, this, "mark20.png", null, "MarkTT", null, null, null,
				new MarkMouseListener(this));
		markButton.setSelectedIcon(UiUtils.loadIcon("mark20selected.png", this));
		setAlignmentX(0.0F);
		// Axis 0 lays out children left to right.
		this.setLayout(new BoxLayout(this, 0));
		setOpaque(false);
		JPanel buttonPanel;
		(buttonPanel = ComponentFactory.createRow()).add(spreadButton);
		buttonPanel.add(ComponentFactory.createSpacer());
		buttonPanel.add(backButton);
		buttonPanel.add(ComponentFactory.createSpacer());
		buttonPanel.add(forwardButton);
		buttonPanel.add(ComponentFactory.createSpacer());
		buttonPanel.add(markButton);
		JPanel outerPanel;
		(outerPanel = ComponentFactory.createRow()).setLayout(new BoxLayout(outerPanel, 1));
		ComponentFactory.setTitle(outerPanel, Messages.getMessage("PagelistTitle"));
		outerPanel.add(buttonPanel);
		JPanel wrapperPanel;
		(wrapperPanel = ComponentFactory.createRow()).add(ComponentFactory.createHorizontalGap());
		wrapperPanel.add(outerPanel);
		wrapperPanel.add(ComponentFactory.createHorizontalGap());
		this.add(wrapperPanel);
		// Registered only after every button exists, since refreshState touches all four.
		this.reader.addListener(new ReaderStateListener(this));
	}

	final void refreshState() {
		// The spread toggle follows the reader, not its own click state: it is selected exactly
		// when the tool mode is 9.
		this.spreadButton.setSelected(this.reader.getToolMode() == 9);
		this.markButton.setVisible(this.reader.currentPage.isPaged());
		if (this.reader.currentPage.isPaged()) {
			AnnotationSource source;
			this.markButton.setSelected((source = this.reader).currentPage.isMarked());
		}
		// Back and forward are enabled only inside the page range, so page 1 of 3 disables back
		// and enables forward; for unpaged content both keep their previous state.
		if (this.reader.currentPage.isPaged()) {
			int pageNumber;
			pageNumber = this.reader.currentPage.getPageNo().intValue();
			int pageCount;
			pageCount = this.reader.currentPage.getPageCount().intValue();
			this.backButton.setEnabled(pageNumber > 1);
			this.forwardButton.setEnabled(pageNumber < pageCount);
		}
	}

	final boolean isEvenPage() {
		int pageNumber;
		// Page 4 gives true and page 5 gives false; callers check isPaged first, so a page number
		// exists.
		if ((pageNumber = this.reader.currentPage.getPageNo().intValue()) % 2 == 0) {
			return true;
		}
		return false;
	}

	void goBack() {
		try {
			// In tool mode 9 on a paged odd page, an extra previousPage runs first so the move
			// spans two pages (page 5 goes to 3); otherwise it is one step.
			if (this.reader.getToolMode() == 9 && this.reader.currentPage.isPaged() && !isEvenPage()) {
				this.reader.getViewer().headerBar.previousPage();
			}
			this.reader.getViewer().headerBar.previousPage();
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("ReaderSpreadError"), ex);
		}
	}

	void goForward() {
		try {
			// Mirror of goBack: from an even page in tool mode 9 it steps twice, so page 4 goes to
			// 6.
			if (this.reader.getToolMode() == 9 && this.reader.currentPage.isPaged() && isEvenPage()) {
				this.reader.getViewer().headerBar.nextPage();
			}
			this.reader.getViewer().headerBar.nextPage();
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("ReaderSpreadError"), ex);
		}
	}

	void setSpreadMode() {
		try {
			// The reader gets rotation 1 when the spread toggle is selected and 0 otherwise.
			this.reader.setRotation(this.spreadButton.isSelected() ? 1 : 0);
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("ReaderSpreadError"), ex);
		}
	}

	void setMarked() {
		try {
			// Stores the toggle's new selected state as the current page's mark.
			this.reader.markPage(this.markButton.isSelected(), false, (ImageSource) null);
		} catch (Throwable ex) {
			UiUtils.showError(this, Messages.getMessage("MarkedError"), ex);
		}
	}

	void handleMarkMouse(MouseEvent event) {
		this.reader.handleMarkMouse(event, null);
	}

}
