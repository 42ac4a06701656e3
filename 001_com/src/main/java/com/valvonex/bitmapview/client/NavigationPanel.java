/*
 * Sidebar strip holding a spread toggle, back and forward buttons and a mark toggle, all driving
 * an ImageViewController. Each button's handler calls a private method that asks the controller,
 * or its frame's current page, to change, and reports any Throwable in an error dialog. Button
 * states are refreshed only by updateState, which runs from the listener registered with the
 * controller on index changes, clear and disable notifications. It re-reads the spread mode,
 * whether the page is markable or marked, and the page position.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.GuiUtil;
import com.valvonex.libndy.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class NavigationPanel extends JPanel {
   private JToggleButton spreadToggle;
   private JButton backButton;
   private JButton forwardButton;
   private JToggleButton markToggle;
   /**
    * Shared source of page state and target of every navigation and mark action.
    */
   private ImageViewController reader = null;

   public NavigationPanel(ImageViewController reader) {
      this.spreadToggle = new JToggleButton();
      this.backButton = new JButton();
      this.forwardButton = new JButton();
      this.markToggle = new JToggleButton();
      this.reader = reader;
      SidebarPanel.styleButton(this.backButton, this, "Back20.gif", "Back20Disabled.gif", "PagelistPreviousTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            NavigationPanel.this.goBack();
         }
      }, null, null);
      SidebarPanel.styleButton(this.forwardButton, this, "Forward20.gif", "Forward20Disabled.gif", "PagelistNextTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            NavigationPanel.this.goForward();
         }
      }, null, null);
      SidebarPanel.styleButton(this.spreadToggle, this, "ReaderSpread20.png", null, "ReaderSpreadTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            NavigationPanel.this.toggleSpread();
         }
      }, null, null);
      // The mark toggle passes a MouseHandler instead of an action listener: a click toggles the
      // mark and a press can open the mark menu.
      SidebarPanel.styleButton(this.markToggle, this, "mark20.png", null, "MarkTT", null, null, null, new MouseHandler() {
         @Override
         public final void onClick(MouseEvent e) {
            NavigationPanel.this.toggleMark();
         }

         @Override
         public final void onPress(MouseEvent e) {
            NavigationPanel.this.handleMouse(e);
         }
      });
      // A distinct selected icon shows whether the current page is marked.
      this.markToggle.setSelectedIcon(GuiUtil.loadIcon("mark20selected.png", this));
      this.setAlignmentX(0.0F);
      // BoxLayout axis 0 lays this panel out horizontally.
      this.setLayout(new BoxLayout(this, 0));
      this.setOpaque(false);
      JPanel buttonRow;
      (buttonRow = SidebarPanel.createButtonRow()).add(this.spreadToggle);
      buttonRow.add(SidebarPanel.createVerticalGap());
      buttonRow.add(this.backButton);
      buttonRow.add(SidebarPanel.createVerticalGap());
      buttonRow.add(this.forwardButton);
      buttonRow.add(SidebarPanel.createVerticalGap());
      buttonRow.add(this.markToggle);
      JPanel panel;
      (panel = SidebarPanel.createButtonRow()).setLayout(new BoxLayout(panel, 1));
      SidebarPanel.addHeading(panel, Messages.getString("PagelistTitle"));
      panel.add(buttonRow);
      JPanel outer;
      (outer = SidebarPanel.createButtonRow()).add(SidebarPanel.createHorizontalGap());
      outer.add(panel);
      outer.add(SidebarPanel.createHorizontalGap());
      this.add(outer);
      reader.addListener(new ViewSettingsListener() {
         @Override
         public final void setEnabled(boolean enabled) throws Exception {
            // Only the disable notification triggers a refresh; enabling does not.
            if(!enabled) {
               NavigationPanel.this.updateState();
            }

         }

         @Override
         public final void setIndex(int index) throws Exception {
            NavigationPanel.this.updateState();
         }

         @Override
         public final void clear() throws Exception {
            NavigationPanel.this.updateState();
         }
      });
   }

   private void updateState() {
      // The toggle is selected exactly when the mode value is 9, the same value that makes back
      // and forward step twice.
      this.spreadToggle.setSelected(this.reader.getDiffModeValue() == 9);
      // The mark toggle is hidden on unmarkable pages, and its selection is only refreshed when
      // the page is markable.
      this.markToggle.setVisible(this.reader.currentPage.isMarkable());
      if(this.reader.currentPage.isMarkable()) {
         this.markToggle.setSelected(this.reader.isMarkedCurrentPage());
      }

      // Page 1 of 10 disables back and enables forward, and page 10 disables forward. Without page
      // numbers, both buttons keep their previous state.
      if(this.reader.currentPage.hasPageNumbers()) {
         int pageNumber = this.reader.currentPage.getPageNumber();
         int pageCount = this.reader.currentPage.getPageCount();
         this.backButton.setEnabled(pageNumber > 1);
         this.forwardButton.setEnabled(pageNumber < pageCount);
      }

   }

   private boolean isEvenPageNumber() {
      int pageNumber = this.reader.currentPage.getPageNumber().intValue();
      return pageNumber % 2 == 0;
   }

   private void goBack() {
      try {
         // In mode 9 with numbered pages, an odd page steps back twice (5 to 3) while an even page
         // steps once (4 to 3).
         if(this.reader.getDiffModeValue() == 9 && this.reader.currentPage.hasPageNumbers() && !this.isEvenPageNumber()) {
            this.reader.getFrame().currentPage.goPrevious();
         }

         this.reader.getFrame().currentPage.goPrevious();
      } catch (Throwable e) {
         GuiUtil.showError(this, Messages.getString("ReaderSpreadError"), e);
      }

   }

   private void goForward() {
      try {
         // In mode 9 with numbered pages, an even page steps forward twice (4 to 6) while an odd
         // page steps once (5 to 6).
         if(this.reader.getDiffModeValue() == 9 && this.reader.currentPage.hasPageNumbers() && this.isEvenPageNumber()) {
            this.reader.getFrame().currentPage.goNext();
         }

         this.reader.getFrame().currentPage.goNext();
      } catch (Throwable e) {
         GuiUtil.showError(this, Messages.getString("ReaderSpreadError"), e);
      }

   }

   private void toggleSpread() {
      try {
         // A selected toggle maps to print mode 1 and a deselected one to 0. The toggle's look is
         // resynced later by updateState.
         this.reader.setPrintMode(this.spreadToggle.isSelected()?1:0);
      } catch (Throwable e) {
         GuiUtil.showError(this, Messages.getString("ReaderSpreadError"), e);
      }

   }

   private void toggleMark() {
      try {
         // Passes the toggle's new selection as the marked state.
         this.reader.setMarked(this.markToggle.isSelected(), false, (Page)null);
      } catch (Throwable e) {
         GuiUtil.showError(this, Messages.getString("MarkedError"), e);
      }

   }

   private void handleMouse(MouseEvent e) {
      this.reader.showMarkMenu(e, null);
   }
}
