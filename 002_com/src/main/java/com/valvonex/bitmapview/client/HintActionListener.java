/*
 * Handles clicks on a hint check box: each action shows a message through UiUtils with the stored
 * component, target, action name and type 1.
 */
package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.valvonex.core.UiUtils;

final class HintActionListener implements ActionListener {
   private Component component;

   private Object target;

   private String actionName;

   private HintCheckBox checkBox;

   HintActionListener(final HintCheckBox checkBox, final Component component,
         final Object target, final String actionName) {
      this.checkBox = checkBox;
      this.component = component;
      this.target = target;
      this.actionName = actionName;
   }

   public final void actionPerformed(final ActionEvent actionevent) {
      UiUtils.showMessage(component, target, actionName, 1);
      // Clearing the box after the message means it never stays checked, so it acts as a one-shot
      // button.
      checkBox.setSelected(false);
   }
}
