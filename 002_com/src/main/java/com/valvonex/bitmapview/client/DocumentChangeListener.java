/*
 * Forwards the hub's view changes to ClientHost: a page state carrying layer settings is applied
 * as masks, and one without them makes the panel rebuild its lists from the document.
 */
package com.valvonex.bitmapview.client;

import java.io.IOException;
import java.net.URISyntaxException;

import com.valvonex.core.MessageException;

final class DocumentChangeListener extends ViewListener
  {
  private ClientHost panel;

  DocumentChangeListener(ClientHost panel)
    { super(); this.panel = panel; }

  @Override
  public final void onViewChanged(PageState pageState)
    throws MessageException, IOException, InterruptedException, URISyntaxException
    {
    if (pageState.layerSettings != null)
      panel.applyState(pageState.layerSettings);
    else
      panel.refresh();
    }
  }
