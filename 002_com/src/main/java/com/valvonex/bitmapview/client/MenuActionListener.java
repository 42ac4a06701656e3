/*
 * Handles clicks on menu items by reading the item's action command as an integer tool index and
 * applying that tool to the canvas. Errors thrown while applying are shown in a dialog instead of
 * propagating.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

final class MenuActionListener implements ActionListener {
  private BitmapCanvas view;

  MenuActionListener(final BitmapCanvas pane) {
    view = pane;
  }

  @Override
  public final void actionPerformed(final ActionEvent event) {
    final JMenuItem source = (JMenuItem) event.getSource();
    final String command = source.getActionCommand();
    // The command must be a decimal integer, because a parse failure here is thrown outside the
    // try block below.
    final int modeIndex = new Integer(command).intValue();
    try {
      view.applyTool(modeIndex);
    } catch (final Throwable t) {
      UiUtils.showError(view, Messages.getMessage("BackgroundError") + ' ', t);
    }
  }
}
