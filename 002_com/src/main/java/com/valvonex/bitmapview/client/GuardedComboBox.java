/*
 * Asks a SelectionGuard before changing the selection and, for a one-step move or a jump to either
 * end, steps past items it rejects in the direction of travel. When the last item is reserved,
 * that item bypasses the guard and is left out of the stepping range.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.JComboBox;

public final class GuardedComboBox extends JComboBox {
  private GuardedComboBox(Vector items, SelectionGuard guard, boolean lastItemReserved) {
    super(items);
    this.guard = guard;
    this.lastItemReserved = lastItemReserved;
  }
  
  public GuardedComboBox(SelectionGuard guard, boolean reserveLastItem) {
    this.guard = guard;
    this.lastItemReserved = reserveLastItem;
  }

  public final void setSelectedIndex(int index) {
    int selected;
    // The guard applies only when something is already selected, the target is real and different,
    // and it is not the reserved last item.
    if((selected = this.getSelectedIndex()) != -1 && index != -1 && this.guard != null && (!this.lastItemReserved || index != this.getItemCount() - 1) && index != selected) {
      int candidate = index;

      // step past items the guard rejects, in the direction of the requested move
      while(!this.guard.isSelectable(this, candidate)) {
        int next;
        // For example, with 2 selected and 3 requested and rejected, 4 is tried next, then 5,
        // until an item is accepted or the end is reached.
        if(index == selected + 1) {
          next = candidate + 1;
        } else if(index == selected - 1) {
          next = candidate - 1;
        } else if(index == this.getSelectableCount() - 1) {
          next = candidate - 1;
        } else {
          if(index != 0) {
            break;
          }
          next = candidate + 1;
        }

        // running past either end falls back to the current selection
        if(this.clampIndex(next) == candidate) {
          candidate = selected;
        } else {
          candidate = next;
        }

        if(candidate == selected) {
          break;
        }
      }

      index = candidate;
    }

    super.setSelectedIndex(index);
  }

  private int getSelectableCount() {
    int count = this.getItemCount();
    return this.lastItemReserved ? count - 1 : count;
  }

  /**
   * Limits an index to the range 0 through getSelectableCount() - 1.
   */
  private int clampIndex(int index) {
    if(index <= 0) {
      return 0;
    } else {
      return index >= this.getSelectableCount() - 1 ? this.getSelectableCount() - 1 : index;
    }
  }

  SelectionGuard guard;
  private boolean lastItemReserved;
}
