/*
 * Checkbox action handler that hides the row's tip and swaps a visible edit field back to its
 * label. If the checkbox is visible and popups are not suppressed, it shows the owning row's panel
 * in a popup placed left of the label or field. Hiding is handled by a PopupHideListener added to
 * the panel as a mouse listener.
 */
package com.valvonex.bitmapview.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

final class PopupActionListener implements ActionListener
{
  final JLabel olabel;
  final SelectOnFocusTextField field;
  final LabeledRow owner;

  PopupActionListener(LabeledRow owner, JLabel label, SelectOnFocusTextField field)
  {
    this.owner = owner;
    this.olabel = label;
    this.field = field;
  }

  public final void actionPerformed(ActionEvent e)
  {
    this.owner.hideTip();
    if ((this.olabel != null) && (!this.olabel.isVisible()))
    {
      this.field.setVisible(false);
      this.olabel.setVisible(true);
    }
    // The event source must be a JCheckBox, or this cast throws ClassCastException.
    JCheckBox source = (JCheckBox)e.getSource();
    if ((source.isVisible()) && 
      (!this.owner.suppressPopup))
    {
      this.owner.panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SidebarPanel.separatorColor), BorderFactory.createEmptyBorder(2, 2, 0, 2)));

      int x = source.getLocationOnScreen().x;
      int y = source.getLocationOnScreen().y;
      if ((this.olabel != null) && (this.olabel.isVisible()))
      {
        // The popup starts 205 pixels (200 plus 5) left of the label. For example, a label at
        // x=150 gives -55, which the clamp below raises to 20.
        x = this.olabel.getLocationOnScreen().x - 200 - 5;
      }
      else if ((this.field != null) && (this.field.isVisible()))
      {
        x = this.field.getLocationOnScreen().x - 200 - 5;
      }
      if (x < 20)
      {
        x = 20;
      }
      Popup popup = PopupFactory.getSharedInstance().getPopup(source, this.owner.panel, x, y);
      
      // Every popup shown adds one more mouse listener to the same panel.
      this.owner.panel.addMouseListener(new PopupHideListener(this, popup));
      popup.show();
    }
  }
}
