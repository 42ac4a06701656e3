/*
 * Turns each top table model change into an applyTopSelection call with the mask of the entries
 * now visible, so the bottom list and the saved state follow the edit.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TopTableModelListener implements TableModelListener
  {
  private ClientHost panel;

  TopTableModelListener(ClientHost panel)
    { this.panel = panel; }

  @Override
  public final void tableChanged(TableModelEvent e)
    {
    // Throwables are printed and not rethrown, so they never reach the Swing event thread.
    try
      { panel.applyTopSelection(panel.getTopMask(), true); }
    catch (Throwable ex)
      { ex.printStackTrace(); }
    }
  }
