/*
 * Modal dialog that asks which page to compare against and over which range of pages. The
 * constructor fills the combo box with 1..viewCount, preselects the current page, hides choices
 * that cannot apply and swaps in localized texts. The OK and Cancel listeners write the result
 * into the public fields and dispose the dialog. Because the dialog is modal, the caller reads
 * those fields after its setVisible(true) call returns.
 */
package com.valvonex.bitmapview.client;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import com.valvonex.core.Messages;

public final class PageCompareDialog extends JDialog
{
    /**
     * Set only by the Cancel path. Closing through the window decoration leaves it false, with
     * selectedPage still -1.
     */
    public boolean cancelled = false;
    /**
     * Range code: 0 for the current page only, 1 for the current and following pages, 2 for all
     * pages.
     */
    public int selectedRange = 0;
    /**
     * Stays -1 until OK is pressed, then holds a 1-based page number.
     */
    public int selectedPage = -1;

    public PageCompareDialog(Frame owner, int cur, int pageCount, int viewCount)
    {
        // true makes the dialog modal, so setVisible(true) blocks until the dialog is hidden.
        super(owner, true);

        initComponents();

        // Drops the four placeholder entries that initComponents puts in the model.
        pageCombo.removeAllItems();
        for(int i = 1; i <= viewCount; i++)
            pageCombo.addItem(Integer.toString(i));
        // Combo indexes are 0-based and page numbers 1-based. cur 12 with viewCount 25 selects
        // index 11, shown as "12". cur 30 clamps to index 24, shown as "25". cur 0 gives index -1,
        // which leaves nothing selected.
        pageCombo.setSelectedIndex(cur > viewCount ? viewCount - 1 : cur - 1);

        {
            // Grouping makes the three radio buttons mutually exclusive.
            rangeGroup.add(currentPageButton);
            rangeGroup.add(followingPagesButton);
            rangeGroup.add(allPagesButton);
        }

        // The "following pages" choice is hidden when the current page is the first one.
        followingPagesButton.setVisible(cur != 1);
        // With a single page the whole range block is hidden, and the preselected current-page
        // button keeps selectedRange at 0.
        rangePanel.setVisible(pageCount != 1);

        currentPageButton.setSelected(true);

        // These localized texts replace the English defaults set in initComponents, and the pack
        // call below resizes the dialog to fit them.
        pageLabel.setText(Messages.getMessage("PagelistComparePage"));
        rangeLabel.setText(Messages.getMessage("PagelistCompareRange"));
        currentPageButton.setText(Messages.getMessage("PagelistCompareCurrent"));
        followingPagesButton.setText(Messages.getMessage("PagelistCompareFollowing"));
        allPagesButton.setText(Messages.getMessage("PagelistCompareAll"));
        okButton.setText(Messages.getMessage("OkButton"));
        cancelButton.setText(Messages.getMessage("CancelButton"));

        pack();
    }

    private void initComponents()
    {
        rangeGroup = new ButtonGroup();
        topPanel = new JPanel();
        pagePanel = new JPanel();
        pageLabel = new JLabel();
        pageCombo = new JComboBox();
        centerPanel = new JPanel();
        rangePanel = new JPanel();
        rangeLabel = new JLabel();
        currentPageButton = new JRadioButton();
        followingPagesButton = new JRadioButton();
        allPagesButton = new JRadioButton();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // 2 is DISPOSE_ON_CLOSE. Closing through the window frame bypasses both listeners.
        setDefaultCloseOperation(2);

        pageLabel.setText("Compare to page:");
        pagePanel.add(pageLabel);

        pageCombo.setModel(new DefaultComboBoxModel(new String[] {
	    "Item 1", "Item 2", "Item 3", "Item 4"
	}));
        pageCombo.setAlignmentX(0.0F);
        // Pins the combo box to 70 pixels wide whatever the page count.
        pageCombo.setMaximumSize(new Dimension(70, 20));
        pageCombo.setMinimumSize(new Dimension(70, 20));
        pageCombo.setPreferredSize(new Dimension(70, 22));
        pagePanel.add(pageCombo);

        topPanel.add(pagePanel);

        // "First", "Center" and "Last" are the BorderLayout PAGE_START, CENTER and PAGE_END
        // constraints of the content pane.
        getContentPane().add(topPanel, "First");

        rangePanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
        // Axis 1 is BoxLayout.Y_AXIS, which stacks the label and the radio buttons vertically.
        rangePanel.setLayout(new BoxLayout(rangePanel, 1));

        rangeLabel.setText("Setup comparison for:");
        rangePanel.add(rangeLabel);

        currentPageButton.setText("Current page only");
        currentPageButton.setMargin(new Insets(6, 12, 2, 2));
        rangePanel.add(currentPageButton);

        followingPagesButton.setText("Current and following pages");
        followingPagesButton.setMargin(new Insets(2, 12, 2, 2));
        rangePanel.add(followingPagesButton);

        allPagesButton.setText("All pages");
        allPagesButton.setMargin(new Insets(2, 12, 2, 2));
        rangePanel.add(allPagesButton);

        centerPanel.add(rangePanel);

        getContentPane().add(centerPanel, "Center");

        okButton.setText("OK");
        // Each listener keeps a reference to this dialog and writes into its package-visible
        // fields, so those field names and the range codes must stay in step with it.
        okButton.addActionListener(new PageCompareOkListener(this));
        buttonPanel.add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new PageCompareCancelListener(this));
        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, "Last");

        pack();
    }

    /**
     * Repeats the logic of PageCompareOkListener, so the two must agree on the range codes.
     */
    private void confirmSelection()
    {
        // If no button were selected, selectedRange would keep its previous value.
        if(currentPageButton.isSelected())
            selectedRange = 0;
        else if(followingPagesButton.isSelected())
            selectedRange = 1;
        else if(allPagesButton.isSelected())
            selectedRange = 2;

        // Adding 1 turns the 0-based index into a page number; no selection gives page 0.
        selectedPage = pageCombo.getSelectedIndex() + 1;

        setVisible(false);
        dispose();
    }

    private void cancelSelection()
    {
        cancelled = true;
        setVisible(false);
        dispose();
    }

    /**
     * Queues the demo on the event dispatch thread, where Swing components must be built.
     */
    private static void launchDemo()
    {
        EventQueue.invokeLater(new PageCompareDemoLauncher());
    }

    private ButtonGroup rangeGroup;
    private JPanel topPanel;
    private JPanel pagePanel;
    private JLabel pageLabel;
    /**
     * Package-visible so that PageCompareOkListener can read the selection directly.
     */
    JComboBox pageCombo;
    private JPanel centerPanel;
    private JPanel rangePanel;
    private JLabel rangeLabel;
    JRadioButton currentPageButton;
    JRadioButton followingPagesButton;
    JRadioButton allPagesButton;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
}
