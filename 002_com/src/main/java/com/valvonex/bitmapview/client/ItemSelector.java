/*
 * A choice popup whose selection sets the resolution index on the settings sync object.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;

import com.valvonex.core.ChoicePopup;

final class ItemSelector extends ChoicePopup {
  private CheckBoxActionListener list;

  ItemSelector(CheckBoxActionListener checkBoxActionListener, Object[] elements, Component component, int parent, int defaultChoice) {
    super(elements, component, parent, 0);
    this.list = checkBoxActionListener;
  }

  @Override
  public final void onItemSelected(int item) {
    // A negative item means nothing was chosen; otherwise the index is shifted by one, so item 0
    // stores 1.
    if (item >= 0) {
      list.owner.source.settings.sync.setResolutionIndex(item + 1);
    }
  }
}
