/*
 * Turns each bottom table model change into an applyBottomSelection call with the mask of the
 * entries now visible, so the top list and the saved state follow the edit.
 */
package com.valvonex.bitmapview.client;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class BottomTableModelListener implements TableModelListener
  {
  private ClientHost panel;

  BottomTableModelListener(ClientHost panel)
    { this.panel = panel; }

  @Override
  public final void tableChanged(TableModelEvent e)
    {
    // Throwables are printed and not rethrown, so they never reach the Swing event thread.
    try
      { panel.applyBottomSelection(panel.getBottomMask(), true); }
    catch (Throwable ex)
      { ex.printStackTrace(); }
    }
  }
