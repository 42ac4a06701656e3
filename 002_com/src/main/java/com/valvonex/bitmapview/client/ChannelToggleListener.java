/*
 * When a channel check box is clicked, pushes that channel's mask into the panel's selection. If a
 * viewer is attached, it also moves the view out of mode 0 and turns setting 111 on.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ChannelToggleListener implements ActionListener {
  private BitmapViewPanel owner;

  ChannelToggleListener(BitmapViewPanel postProcessor) {
    owner = postProcessor;
  }

  @Override
  public final void actionPerformed(ActionEvent action) {
    try {
      // Events whose modifier bits include META_DOWN_MASK change nothing.
      if ((action.getModifiers() & InputEvent.META_DOWN_MASK) != 0) {
        return;
      } else {
        ColorChannel channel = ((ChannelCheckBox) action.getSource()).channel;
        owner.pushSelection(channel.mask);

        if (owner.viewer != null) {
          AnnotationSource session = owner.viewer;
          ViewState state = session.getViewState();

          // switch view mode 0 to mode 2 on a copy of the state
          if (state.viewMode == 0) {
            // The change to mode 2 is made on a copy, which is then applied. Modes other than 0
            // are left as they are.
            ViewState copy = state.copy();
            copy.viewMode = 2;
            owner.viewer.applyViewState(copy);
          }

          // Setting 111 is written only when it reads false, with true as the default.
          if ( ! owner.viewer.settings.getBoolSetting(111, true)) {
            owner.viewer.settings.setBoolSetting(111, true);
          }
        }
      }
    } catch (Throwable input) {
      UiUtils.showError(owner, Messages.getMessage("ChanCheckError"), input);
    }
  }
}
