/*
 * Wraps one ChannelModel in a non-resizable internal frame whose content is a backdrop panel,
 * which is built from the host when none is passed in. A listener registered on the host selects
 * this frame whenever the host reports a change, and activating the frame hands the host to the
 * main panel. Showing the frame sets its title and icon from the channel view, or from the mode
 * when there is no view. Hiding it closes the host. detach() undoes the host registration.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DebugLog;

import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

final class DocumentFrame extends JInternalFrame {
   private ChannelModel host;
   private ColorChannel view;
   private int mode;
   private ViewAdapter activationListener;
   private boolean forceTitle;

   public DocumentFrame(ChannelModel host, BackgroundPanel backdrop, ColorChannel view, int mode, PanelMain main, boolean forceTitle) {
      super("", false);
      this.host = host;
      this.view = view;
      this.mode = mode;
      this.forceTitle = forceTitle;
      if (backdrop == null) {
         backdrop = new BackgroundPanel(host);
      }

      this.getContentPane().add(backdrop);
      this.activationListener = new ViewAdapter() {
         final DocumentFrame frame = DocumentFrame.this;

         @Override
         public final void onChanged() {
            if (DebugLog.debugEnabled) {
               DebugLog.log("Activated frame: " + this.frame.getTitle());
            }

            try {
               // A vetoed selection is swallowed, so the frame just stays unselected.
               this.frame.setSelected(true);
            } catch (PropertyVetoException e) {
            }
         }
      };
      // The listener stays on the host until detach() removes it, so detach() must run before the
      // frame is discarded.
      host.addListener(this.activationListener);
      this.addInternalFrameListener(new InternalFrameAdapter() {
         @Override
         public final void internalFrameActivated(InternalFrameEvent event) {
            main.onActivated(DocumentFrame.this.host);
         }
      });
   }

   private void setNorthToolTip(String text) {
      InternalFrameUI ui;
      // Only a BasicInternalFrameUI exposes a north (title) pane; other UIs, or a UI without that
      // pane, leave the tooltip unset.
      if ((ui = this.getUI()) instanceof BasicInternalFrameUI && ((BasicInternalFrameUI)ui).getNorthPane() != null) {
         ((BasicInternalFrameUI)ui).getNorthPane().setToolTipText(text);
      }

   }

   @Override
   public final void setTitle(String title) {
      super.setTitle(title);
      this.setNorthToolTip(this.getTitle());
   }

   @Override
   public final void setVisible(boolean visible) {
      DocumentFrame target;
      ImageIcon icon;
      if (visible) {
         if (this.view != null) {
            this.setTitle(this.view.getFullName(this.forceTitle));
            target = this;
            icon = this.view.getIcon(16, 16);
         } else {
            // When CodeChecks.isZeroOrTen(mode) holds, the current title is kept; otherwise the
            // title comes from the owner's title table for this mode.
            this.setTitle(CodeChecks.isZeroOrTen(this.mode) ? this.getTitle() : this.host.owner.titles.getTitle(this.mode));
            target = this;
            icon = DiffModePanel.iconForMode(this.mode, this);
         }

         target.setFrameIcon(icon);
         this.setNorthToolTip(this.getTitle());
      } else if (this.host != null) {
         this.host.close();
      }

      if (this.host != null) {
         this.host.setVisible(visible);
         if (visible && this.host instanceof ChildImagePane) {
            try {
               ((ChildImagePane)this.host).syncWithParent();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      super.setVisible(visible);
   }

   public final void detach() {
      this.host.removeListener(this.activationListener);
      if (this.host instanceof ChildImagePane) {
         ((ChildImagePane)this.host).detach();
      }

   }

   /**
    * With a view, a mode passing isTwoToFour admits only codes passing isFive, and an isFive code
    * is refused when count is 0; otherwise the view's flags decide. Without a view, only isFive
    * codes pass, and in an isTwoToFour mode only when force is set.
    */
   public final boolean isAllowed(int code, long flags, int count, boolean force) {
      if (this.view != null) {
         if (CodeChecks.isTwoToFour(this.mode) && !CodeChecks.isFive(code)) {
            return false;
         } else if (CodeChecks.isFive(code) && count == 0) {
            return false;
         } else {
            return this.view.hasFlag(code, flags);
         }
      } else if (CodeChecks.isFive(code) && (force || !CodeChecks.isTwoToFour(this.mode))) {
         return true;
      } else {
         return false;
      }
   }

   public final int getWindowIndex() {
      // Modes are spaced 100 apart: mode 3 with channelIndex 2 gives 202, and mode 1 without a
      // view gives 0.
      return (this.mode - 1) * 100 + (this.view != null ? this.view.channelIndex : 0);
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }
}
