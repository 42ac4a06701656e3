/*
 * Popup menu of choices that, when an item is picked, selects that index in the selection of the
 * owner's view model; negative indexes are ignored.
 */
package com.valvonex.bitmapview.client;

final class IndexCallbackList extends com.valvonex.libndy.ChoicePopupMenu
{
  final ChoicePopupTrigger owner;
  IndexCallbackList(final ChoicePopupTrigger owner, Object[] choices, java.awt.Component parent, int x, int y) throws Exception
  {
    super(choices, parent, x, y);
    this.owner = owner;
  }

  @Override
  public final void onItemSelected(int index)
  {
    if (index >= 0)
    {
      this.owner.this$0.view.model.selection.select(index);
    }
  }
}
