/*
 * Handles drops on channel rows. When the owning panel allows drops, it reads a string payload
 * holding a channel index, compares it with the saved index of the row it landed on, and asks the
 * panel to move the source channel there. Drops of non-string data, and failures while reading the
 * data, are rejected.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import com.valvonex.core.Log;

final class ChannelDropAdapter extends DropTargetAdapter {
  private BitmapViewPanel owner;

  ChannelDropAdapter(BitmapViewPanel targetInstance) {
    owner = targetInstance;
  }

  @Override
  public final void drop(DropTargetDropEvent action) {
    if ( ! owner.isDropEnabled()) {
      action.rejectDrop();
      return;
    }

    try {
      Transferable transferable = action.getTransferable();
      Component dropTarget;

      if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        // set the transfer method to be "move"
        action.acceptDrop(DnDConstants.ACTION_MOVE);
        // get transferable data
        String source = (String) transferable.getTransferData(
          DataFlavor.stringFlavor);
        // determine where the data was dropped
        DropTarget wrapper = (DropTarget) action.getSource();
        dropTarget = wrapper.getComponent();

        // complete the drop transfer
        action.getDropTargetContext().dropComplete(true);
        // The drop is already marked complete, so landing on any other component ends quietly with
        // no change.
        if ( ! (dropTarget instanceof DraggableColorCheckBox)) {
          return;
        }

        DraggableColorCheckBox box;
        int neighborId;

        box = (DraggableColorCheckBox) dropTarget;
        neighborId = box.model.getSavedIndex();
        String target = String.valueOf(neighborId);

        // Dropping a row on itself, for example source "3" on a row whose saved index is 3, moves
        // nothing and logs nothing.
        if (source.equals(target)) {
          return;
        } else if (Log.enabled) {
          StringBuffer message = new StringBuffer(
            "dropped " + source);
          message.append(" on ").append(target);
          Log.log(message.toString());
        }

        try {
          // A source string that is not an integer is caught below and only logged, and the drop
          // stays completed.
          int sourceId = Integer.valueOf(source).intValue();
          int targetId = Integer.valueOf(target).intValue();

          owner.moveChannelTo(sourceId, targetId);
        } catch (NumberFormatException error) {
          if (Log.enabled) {
            Log.log(
              "Drop failed: " + error.getMessage());
          }

          return;
        }
      } else {
        // reject all transfers other than string
        action.rejectDrop();
      }
    } catch (IOException ignore) {
      action.rejectDrop();
    } catch (UnsupportedFlavorException ignore) {
      action.rejectDrop();
    }
  }
}
