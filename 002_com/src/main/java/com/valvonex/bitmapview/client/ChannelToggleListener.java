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
      if ((action.getModifiers() & InputEvent.META_DOWN_MASK) != 0) {
        return;
      } else {
        ColorChannel channel = ((ChannelCheckBox) action.getSource()).channel;
        owner.applyChannelMask(channel.mask);

        if (owner.viewer != null) {
          AnnotationSource session = owner.viewer;
          PageState state = session.pageState;

          // switch view mode 0 to mode 2 on a copy of the state
          if (state.viewMode == 0) {
            PageState copy = state.copy();
            copy.viewMode = 2;
            owner.viewer.setPageState(copy);
          }

          if ( ! owner.viewer.settings.getBoolean(111, true)) {
            owner.viewer.settings.put(111, true);
          }
        }
      }
    } catch (Throwable input) {
      UiUtils.showError(owner, Messages.getMessage("ChanCheckError"), input);
    }
  }
}
