/*
 * Modal dialog that asks which page to compare against and, when the selection count is not 1,
 * whether the comparison covers the current page, the current and following pages, or all pages.
 * The caller constructs it, makes it visible, and after it closes reads the public result fields.
 * initComponents builds the layout with placeholder texts and combo items. The constructor then
 * fills the combo with page numbers, swaps the texts for localized messages and packs again,
 * because the new texts change the sizes.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public final class PageCompareDialog extends JDialog {
   /**
    * Set to true only by the Cancel button. Closing the window leaves it false and the other
    * results at their defaults.
    */
   public boolean cancelled = false;
   /**
    * 0 for the current page only, 1 for the current and following pages, 2 for all pages; written
    * only by OK.
    */
   public int selectedScope = 0;
   /**
    * One-based page chosen with OK; stays -1 otherwise.
    */
   public int selectedPage = -1;
   private ButtonGroup scopeGroup;
   private JButton cancelButton;
   private JButton okButton;
   private JComboBox pageCombo;
   private JLabel rangeLabel;
   private JLabel pageLabel;
   private JPanel buttonPanel;
   private JPanel centerPanel;
   private JPanel topPanel;
   private JPanel scopePanel;
   private JPanel pagePanel;
   private JRadioButton allPagesButton;
   private JRadioButton currentPageButton;
   private JRadioButton followingButton;

   public PageCompareDialog(Frame owner, int currentPage, int selectionCount, int pageCount) {
      super(owner, true);
      this.initComponents();
      this.pageCombo.removeAllItems();

      // Items are the strings "1" to pageCount, so the combo index is the page number minus one.
      for(int page = 1; page <= pageCount; ++page) {
         this.pageCombo.addItem(Integer.toString(page));
      }

      // Current page 12 of 25 selects index 11, and current page 30 of 25 is clamped to index 24.
      // A current page of 0 gives index -1, which clears the selection.
      this.pageCombo.setSelectedIndex(currentPage > pageCount?pageCount - 1:currentPage - 1);
      // Grouping the radio buttons makes their selection exclusive.
      this.scopeGroup.add(this.currentPageButton);
      this.scopeGroup.add(this.followingButton);
      this.scopeGroup.add(this.allPagesButton);
      // "Following" is hidden on page 1. When exactly one item is selected the whole scope panel
      // is hidden, so the pre-selected current-page scope applies.
      this.followingButton.setVisible(currentPage != 1);
      this.scopePanel.setVisible(selectionCount != 1);
      this.currentPageButton.setSelected(true);
      this.pageLabel.setText(Messages.getString("PagelistComparePage"));
      this.rangeLabel.setText(Messages.getString("PagelistCompareRange"));
      this.currentPageButton.setText(Messages.getString("PagelistCompareCurrent"));
      this.followingButton.setText(Messages.getString("PagelistCompareFollowing"));
      this.allPagesButton.setText(Messages.getString("PagelistCompareAll"));
      this.okButton.setText(Messages.getString("OkButton"));
      this.cancelButton.setText(Messages.getString("CancelButton"));
      this.pack();
   }

   private void initComponents() {
      this.scopeGroup = new ButtonGroup();
      this.topPanel = new JPanel();
      this.pagePanel = new JPanel();
      this.pageLabel = new JLabel();
      this.pageCombo = new JComboBox();
      this.centerPanel = new JPanel();
      this.scopePanel = new JPanel();
      this.rangeLabel = new JLabel();
      this.currentPageButton = new JRadioButton();
      this.followingButton = new JRadioButton();
      this.allPagesButton = new JRadioButton();
      this.buttonPanel = new JPanel();
      this.okButton = new JButton();
      this.cancelButton = new JButton();
      // Value 2 is DISPOSE_ON_CLOSE, so the title-bar close disposes the dialog without marking it
      // cancelled.
      this.setDefaultCloseOperation(2);
      this.pageLabel.setText("Compare to page:");
      this.pagePanel.add(this.pageLabel);
      // Placeholder items, which the constructor removes.
      this.pageCombo.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
      this.pageCombo.setAlignmentX(0.0F);
      this.pageCombo.setMaximumSize(new Dimension(70, 20));
      this.pageCombo.setMinimumSize(new Dimension(70, 20));
      this.pageCombo.setPreferredSize(new Dimension(70, 22));
      this.pagePanel.add(this.pageCombo);
      this.topPanel.add(this.pagePanel);
      // "First" and "Last" are the BorderLayout page-start and page-end positions.
      this.getContentPane().add(this.topPanel, "First");
      // Indents the scope options by 22 pixels from the left.
      this.scopePanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
      this.scopePanel.setLayout(new BoxLayout(this.scopePanel, 1));
      this.rangeLabel.setText("Setup comparison for:");
      this.scopePanel.add(this.rangeLabel);
      this.currentPageButton.setText("Current page only");
      this.currentPageButton.setMargin(new Insets(6, 12, 2, 2));
      this.scopePanel.add(this.currentPageButton);
      this.followingButton.setText("Current and following pages");
      this.followingButton.setMargin(new Insets(2, 12, 2, 2));
      this.scopePanel.add(this.followingButton);
      this.allPagesButton.setText("All pages");
      this.allPagesButton.setMargin(new Insets(2, 12, 2, 2));
      this.scopePanel.add(this.allPagesButton);
      this.centerPanel.add(this.scopePanel);
      this.getContentPane().add(this.centerPanel, "Center");
      this.okButton.setText("OK");
      this.okButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent evt) {
            PageCompareDialog.this.onOk();
         }
      });
      this.buttonPanel.add(this.okButton);
      this.cancelButton.setText("Cancel");
      this.cancelButton.addActionListener(new ActionListener() {
         public final void actionPerformed(ActionEvent evt) {
            PageCompareDialog.this.onCancel();
         }
      });
      this.buttonPanel.add(this.cancelButton);
      this.getContentPane().add(this.buttonPanel, "Last");
      this.pack();
   }

   private void onOk() {
      if(this.currentPageButton.isSelected()) {
         this.selectedScope = 0;
      } else if(this.followingButton.isSelected()) {
         this.selectedScope = 1;
      } else if(this.allPagesButton.isSelected()) {
         this.selectedScope = 2;
      }

      // Index 11 gives page 12; an empty selection (index -1) gives 0.
      this.selectedPage = this.pageCombo.getSelectedIndex() + 1;
      // Hiding the modal dialog returns control to the caller of setVisible(true), which then
      // reads the results.
      this.setVisible(false);
      this.dispose();
   }

   private void onCancel() {
      this.cancelled = true;
      this.setVisible(false);
      this.dispose();
   }

   private static void showDemo() {
      // The sample dialog is built and shown on the AWT event thread.
      EventQueue.invokeLater(new DemoLauncher());
   }
}
