/*
 * Lets GuardedComboBox ask whether the item at an index may be selected.
 */
package com.valvonex.bitmapview.client;

public interface SelectionGuard {
  boolean isSelectable(GuardedComboBox comboBox, int index);
}
