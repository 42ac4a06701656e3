/*
 * Keeps channels that come from the same base file selected or deselected together in the close
 * channels dialog, then refreshes the dialog's button colors. For each changed entry it collects
 * the base paths of entries in the same state, and gives that state to the other entries with a
 * matching base.
 */
package com.valvonex.bitmapview.client;

import java.util.Vector;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The event listener class for the close channels dialog.
 */
final class ChannelSelectionListener implements ListSelectionListener {

  private CloseChannelsDialog dialog;
  private boolean inSelectionUpdate;

  ChannelSelectionListener (CloseChannelsDialog dialog) {
    this.dialog = dialog;
    inSelectionUpdate = false;
  }

  @Override
  public final void valueChanged (ListSelectionEvent event) {

    // Re-entry guard: the add and remove calls below fire this listener again, and those nested
    // events return here at once.
    if (inSelectionUpdate) {
      return;
    }

    try {
      inSelectionUpdate = true;
      // Skips intermediate events while the user drags; only the settled selection is handled.
      if (event.getValueIsAdjusting () == false) {

        for (int x = event.getFirstIndex (); x <= event.getLastIndex (); x ++) {
          boolean selected = dialog.channelList.isSelectedIndex (x);
          // This also writes the dialog's result field while the user is still choosing; the OK
          // listener sets it again on confirm.
          dialog.selectedValues = dialog.channelList.getSelectedValues ();
          if (dialog.selectedValues != null && dialog.selectedValues.length > 0) {
            int size = dialog.channelList.getModel ().getSize ();
            // When every entry is already selected there is nothing to spread.
            if (dialog.selectedValues.length < size) {
              Vector countedItems = new Vector (dialog.selectedValues.length);
              for (int i = 0; i < size; i ++) {
                ColorChannel c = (ColorChannel)dialog.channelList.getModel ().getElementAt (i);
                String listBase = c.getBaseFilePath ();
                if (dialog.channelList.isSelectedIndex (i) == selected && countedItems.contains (listBase) == false) {
                  countedItems.add (listBase);
                }
              }
              for (int i = 0; i < size; i ++) {
                ColorChannel c = (ColorChannel)dialog.channelList.getModel ().getElementAt (i);
                String listBase = c.getBaseFilePath ();
                // Changes only entries whose path had a channel suffix removed, for example
                // "a.tif:Cyan" with base "a.tif"; an entry whose path equals its base is left
                // alone.
                if (dialog.channelList.isSelectedIndex (i) != selected && listBase.equals (c.filePath) == false && countedItems.contains (listBase) == true) {
                  if (selected) {
                    dialog.channelList.addSelectionInterval (i, i);
                  } else {
                    dialog.channelList.removeSelectionInterval (i, i);
                  }
                }
              }
            }
          }
        }

        dialog.updateButtonColors ();

      }
    } finally {
      // Cleared in finally so that an exception cannot leave the listener permanently ignoring
      // events.
      inSelectionUpdate = false;
    }

  }

}
