/*
 * Applies each newly chosen filter expression to the owning panel's viewer, passing true as the
 * second argument. Any exception is shown in an error dialog titled from the message bundle.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public class ItemOpener implements FilterChangeListener {

	private AnnotationListPanel owner;
	
  ItemOpener(AnnotationListPanel owner) {
  	this.owner = owner;
  }

    @Override
    public final void onFilterChanged(FilterExpression node) {
      try {
          owner.viewer.setFilter(node, true);
      }
      catch (Exception e) {
        UiUtils.showError(owner,
            Messages.getMessage("ErrorTitle"), e);
      }
    }

  public ItemOpener() {
  }

}
