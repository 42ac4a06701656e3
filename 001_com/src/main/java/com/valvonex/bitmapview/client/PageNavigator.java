/*
 * Drives page selection on a shared combo box through first, previous, next and last buttons and
 * an editable page number field. Every move ends in selectPage, which sets the combo index and
 * then calls updateState to refresh the field text and enable or disable the buttons. When
 * reversed, the combo order runs opposite to the displayed page numbers, so indexes are mirrored
 * as pageCount - 1 - index in both directions. Text typed into the field is committed on Enter or
 * on focus loss, and an invalid number brings up an error dialog.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;
import com.valvonex.libndy.FormattedException;
import com.valvonex.libndy.GuiUtils;
import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
* A row of buttons and a page number field for selecting a page
*/
public final class PageNavigator extends JPanel {
	/**
	 * Builds the components first, then gives the buttons icons and tooltips, then lets
	 * updateState set the initial text and enabled state. pages may be null; all controls are then
	 * disabled and every navigation call does nothing.
	 */
	public PageNavigator(final JComboBox pages, final boolean reversed, final boolean wrap) {
		super();
		pageSelector = pages;
		this.reversed = reversed;
		this.wrap = wrap;
		initComponents();
		firstButton.setRolloverEnabled( true );
		firstButton.setMargin(SidebarPanel.noInsets());
		firstButton.setIcon(GuiUtils.loadIcon("First20.gif", this));
		firstButton.setDisabledIcon(GuiUtils.loadIcon("First20Disabled.gif", this));
		firstButton.setToolTipText(Messages.getString("NavigatorFirstTT"));
		previousButton.setRolloverEnabled( true );
		previousButton.setMargin(SidebarPanel.noInsets());
		previousButton.setIcon(GuiUtils.loadIcon("Back20.gif", this));
		previousButton.setDisabledIcon(GuiUtils.loadIcon("Back20Disabled.gif", this));
		previousButton.setToolTipText(Messages.getString("NavigatorPreviousTT"));
		nextButton.setRolloverEnabled( true );
		nextButton.setMargin(SidebarPanel.noInsets());
		nextButton.setIcon(GuiUtils.loadIcon("Forward20.gif", this));
		nextButton.setDisabledIcon(GuiUtils.loadIcon("Forward20Disabled.gif", this));
		nextButton.setToolTipText(Messages.getString("NavigatorNextTT"));
		lastButton.setRolloverEnabled( true );
		lastButton.setMargin(SidebarPanel.noInsets());
		lastButton.setIcon(GuiUtils.loadIcon("Last20.gif", this));
		lastButton.setDisabledIcon(GuiUtils.loadIcon("Last20Disabled.gif", this));
		lastButton.setToolTipText(Messages.getString("NavigatorLastTT"));
		updateState();
	}

	/**
	 * Holds the current page; may be null.
	 */
	JComboBox pageSelector;

	/**
	 * When true, combo index 0 is the last displayed page.
	 */
	boolean reversed;
	/**
	 * When true, the combo holds one more item than getPageCount counts as pages.
	 */
	boolean wrap = true;
	
	// this flag prevents the pages number error dialog to pop up twice
	private boolean showingError = false;
    private JButton firstButton;
    private JButton lastButton;
    private JButton nextButton;
    private JButton previousButton;
    private JTextField pageField;

    /**
     * Lays the controls out at fixed sizes in a centred flow layout and wires each button and the
     * field to its handler. The buttons are not focusable, so clicking them does not take focus
     * from the page field and trigger a commit.
     */
    private void initComponents() {
        firstButton = new JButton();
        previousButton = new JButton();
        pageField = new JTextField();
        nextButton = new JButton();
        lastButton = new JButton();

        //======== this ========
        setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
        setMaximumSize(new Dimension(162, 27));
        setMinimumSize(new Dimension(162, 27));
        setPreferredSize(new Dimension(162, 27));
        setRequestFocusEnabled(false);

        //---- firstButton ----
        firstButton.setFocusable(false);
        firstButton.setMargin(new Insets(0, 14, 0, 14));
        firstButton.setMaximumSize(new Dimension(23, 23));
        firstButton.setMinimumSize(new Dimension(10, 10));
        firstButton.setPreferredSize(new Dimension(23, 23));
        firstButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onFirstClicked();
            }
        });
        add(firstButton);

        //---- previousButton ----
        previousButton.setFocusable(false);
        previousButton.setMargin(new Insets(0, 14, 0, 14));
        previousButton.setMaximumSize(new Dimension(23, 23));
        previousButton.setMinimumSize(new Dimension(10, 10));
        previousButton.setPreferredSize(new Dimension(23, 23));
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPreviousClicked();
            }
        });
        add(previousButton);

        //---- pageField ----
        pageField.setHorizontalAlignment(SwingConstants.CENTER);
        pageField.setToolTipText(Messages.getString("NavigatorPageTT"));
        pageField.setMaximumSize(new Dimension(60, 23));
        pageField.setMinimumSize(new Dimension(60, 23));
        pageField.setPreferredSize(new Dimension(60, 23));
        pageField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                handleFocusGained(e);
            }
            public void focusLost(FocusEvent e) {
                handleFocusLost(e);
            }
        });
        pageField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                handleKeyPressed(e);
            }
        });
        add(pageField);

        //---- nextButton ----
        nextButton.setFocusable(false);
        nextButton.setMargin(new Insets(0, 14, 0, 14));
        nextButton.setMaximumSize(new Dimension(23, 23));
        nextButton.setMinimumSize(new Dimension(10, 10));
        nextButton.setPreferredSize(new Dimension(23, 23));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onNextClicked();
            }
        });
        add(nextButton);

        //---- lastButton ----
        lastButton.setFocusable(false);
        lastButton.setMargin(new Insets(0, 14, 0, 14));
        lastButton.setMaximumSize(new Dimension(23, 23));
        lastButton.setMinimumSize(new Dimension(10, 10));
        lastButton.setPreferredSize(new Dimension(23, 23));
        lastButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLastClicked();
            }
        });
        add(lastButton);
    }

    /**
     * Selecting all the text lets the next keystroke replace the whole page number.
     */
    private static void selectAllText(JTextField textField) {
        textField.setSelectionStart(0);
        textField.setSelectionEnd(textField.getText().length());    
    }

    /**
     * The current page is computed in display order so it can be compared with the typed number;
     * without a selector pageCount stays 0, so the range check can never pass.
     */
    private void commitPageField(JTextField field) {
        int pageCount = 0;
        int pageIndex = - 1;
        if (pageSelector != null) {
            pageCount = getPageCount();
            pageIndex = reversed? pageCount - 1 - pageSelector.getSelectedIndex() :  pageSelector.getSelectedIndex();
        }        
        try {
            int newIndex;
            String str = field.getText().trim();
            
            // if the first word is no number, try again with the rest of the text
            while(true) {
                String str2 = null;
                if (str.indexOf(' ') != -1) {
                    str2 = str.substring(0, str.indexOf(' '));
                } else {
                    str2 = str;
                }
                if (DebugLog.debugEnabled) DebugLog.log("editPageNo: " + str + "; " + str2);
                // Words are tried from left to right until one parses, e.g. "Page 3 of 10" fails
                // on "Page", then parses "3" and gives index 2. If the last word also fails, the
                // ParseException reaches the outer handler.
                try {
                    newIndex = Messages.parseInt(str2) - 1;
                } catch (ParseException e) {
                    if (str.lastIndexOf(' ') != -1) {
                        // try again
                        str = str.substring(str.indexOf(' ') + 1, str.length());
                        continue;
                    } else {
                        throw e;
                    }
                }
                break;
            }
            // Entering the page already shown only rewrites the field text; a different number
            // outside 1..pageCount becomes an error handled below.
            if (newIndex != pageIndex) {
                if (newIndex >= 0 && newIndex < pageCount) {
                    // Mirrored back to combo order when reversed, e.g. page 3 of 10 selects combo
                    // index 7.
                    selectPage(reversed? pageCount - 1 - newIndex : newIndex);
                } else  {
                    throw new FormattedException(Messages.getString("PagesNumberError"));
                }
            } else {
                updateState();
            }
        } catch (Exception e) {            
            // The flag is raised before focus is requested and the dialog shown, and cleared only
            // after the dialog returns, so a focus-lost commit fired in between does not open a
            // second dialog.
            if (!showingError) {
                showingError = true;
                field.requestFocus();
                selectAllText(field);
                GuiUtils.showMessage(this,
                    Messages.format("PagesNumberError2", new Object[]{new Integer(pageCount)}), 
                    Messages.getString("ErrorTitle"), 
                    2);
                showingError = false;
            }
        }
    }

    /**
     * E.g. 11 combo items with wrap give 10 pages.
     */
    private int getPageCount() {
        int pageCount = 0;
        if (pageSelector != null) {
            pageCount = pageSelector.getItemCount();
            if (wrap) {
                pageCount--;
            }
        }
        return pageCount;
    }
    
    private void handleFocusLost(final FocusEvent e) {
        commitPageField((JTextField)e.getSource());
    }

    private void handleFocusGained(final FocusEvent e) {
        selectAllText((JTextField)e.getSource());
    }

	/**
	 * In reversed mode the first page is the highest counted combo index.
	 */
	public final void goFirst() {
        if (pageSelector != null) {
            selectPage(reversed? getPageCount() - 1 : 0);
        }
	}
	
	public final void goLast() {
        if (pageSelector != null) {
            selectPage(reversed? 0 : getPageCount() - 1);
        }   
	}

    /**
     * Keeps a combo index within 0..pageCount-1, so with wrap, stepping never reaches the last
     * combo item.
     */
    private int clampIndex(int index) {
        if (index <= 0) {
            return 0;
        } else if (index >= getPageCount() - 1) {
            return getPageCount() - 1;
        }
        return index;
    }
    
	/**
	 * Steps in combo order, so in reversed mode going to the next page subtracts one. The result
	 * is clamped, so at the end the selection stays where it is.
	 */
	public final void goNext() {
        if (pageSelector != null) {
            selectPage(clampIndex(pageSelector.getSelectedIndex() + (reversed? -1 : 1)));
        }
	}
	
	public final void goPrevious() {
        if (pageSelector != null) {
            selectPage(clampIndex(pageSelector.getSelectedIndex() - (reversed? -1 : 1)));
        }
	}
	
    private void onLastClicked() {
        goLast();
	}

    private void onNextClicked() {
        goNext();	
	}
	
    private void onPreviousClicked() {
        goPrevious();	
	}
	
	private void onFirstClicked() {
        goFirst();
    }
    
    /**
     * Enter commits the typed page and reselects the text so the user can type another number
     * straight away.
     */
    private void handleKeyPressed(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            commitPageField((JTextField)e.getSource());
            selectAllText((JTextField)e.getSource());
        }          
    }
    
    /**
     * Exceptions from the combo change, such as an index outside its range, are shown in a dialog
     * instead of reaching the button handler.
     */
    private void selectPage(final int newPageIndex) {
        try {
            if (pageSelector != null) {
                pageSelector.setSelectedIndex(newPageIndex);
            } 
            updateState();    
        } catch (Exception e) {
            GuiUtils.showError(this, Messages.getString("PagesIndexError"), e);
        }
    }
    
    /**
     * Works in display order. Example: 10 pages, reversed, combo index 0 gives page index 9, so
     * the field shows page 10 of 10, next and last are disabled, and first and previous are
     * enabled.
     */
    public final void updateState() {
        int pageCount = 0;
        int pageIndex = - 1;
        if (pageSelector != null) {
            pageCount = getPageCount();
            pageIndex = reversed? pageCount - 1 - pageSelector.getSelectedIndex() : pageSelector.getSelectedIndex();
        }
        boolean atEnd = pageIndex == pageCount - 1;
        boolean atStart = pageIndex <= 0;
        boolean hadFocus = this.pageField.hasFocus();
        
        this.firstButton.setEnabled( ! atStart);
        this.previousButton.setEnabled( ! atStart); 
        
        this.pageField.setText(Messages.format("PagesNumber", new Object[] {new Integer(pageIndex + 1), new Integer(pageCount)}));
        // The field is disabled only when the current page is both first and last, e.g. with a
        // single page or no selector.
        this.pageField.setEnabled( ! atStart || ! atEnd);
        // Reselects the text only if the field had focus, so a keyboard user can keep typing.
        if (this.pageField.isEnabled() && hadFocus) {
            selectAllText(this.pageField);
        }
        this.nextButton.setEnabled( ! atEnd);
        this.lastButton.setEnabled( ! atEnd);
        
    }
}
