/*
 * Builds a compact check box bound to one color channel; a channel with a profile gets the view
 * icon and a tooltip, and any other channel gets a blank icon.
 */
package com.valvonex.bitmapview.client;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

final class ChannelCheckBox extends JCheckBox {
  ColorChannel channel;
  private BitmapViewPanel owner;

  public ChannelCheckBox(BitmapViewPanel postProcessor,
      ColorChannel channel2) {
    super();
    channel = channel2;

    // A null channel counts as not composite, so it gets the blank icon and no tooltip.
    boolean composite = (channel != null) && (channel.profile != null);
    Icon icon = UiUtils.loadIcon(composite ? "CadView16.png" : "blank.gif", this);
    setIcon(icon);

    if (composite) {
      setToolTipText(Messages.getMessage("CadChannelSelect"));
    }

    // Reusing the icon for the selected state keeps the image unchanged when the box is checked.
    setSelectedIcon(getIcon());
    setMargin(new Insets(0, 0, 0, 0));
    setFocusable(false);
  }
}
