/*
 * Connects the document's callbacks to ClientHost: apply(quiet) reloads the saved state and pane
 * heights, and apply(newState) pushes a new set of masks. setIndex ignores its index and rebuilds
 * the layer lists from the document.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

final class SettingsListener extends ViewAdjuster
  {
  private ClientHost panel;

  SettingsListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void apply(boolean quiet)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    { panel.reload(quiet); }

  @Override
  public final void apply(PageMargins newState)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    { panel.applyState(newState); }

  @Override
  public final void setIndex(int newIndex)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    { panel.refresh(); }
  }
