/*
 * Opens the plate color choice when the plate color check box is clicked. The handler measures the
 * pixel width of the box's label in the box's own font. It then builds a PlateColorSlider from the
 * names in DistortionParams.colorModeNames, the box, that width and zero. Any Throwable, including
 * a failed cast of the event source, is shown in an error dialog with the settings panel as
 * parent.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ErrorDialog;
import com.valvonex.libndy.Messages;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class PlateColorListener implements ActionListener
{
     final ViewSettingsPanel owner;
     final ImageViewController controller;
     
     PlateColorListener(ViewSettingsPanel owner, ImageViewController controller)
     {
          this.owner = owner;
          this.controller = controller;
     }
     
     public void actionPerformed(ActionEvent evt) 
     { 
          try
          {
               JCheckBox button = (JCheckBox)evt.getSource();
               FontMetrics metrics = button.getFontMetrics(button.getFont());
               // Example: a label 56 pixels wide in the current font gives width 56.
               int width = metrics.stringWidth(button.getText());
               // The names array is static and is filled by the ViewSettingsPanel constructor, so
               // a panel must have been built before this runs.
               PlateColorSlider popup = 
                    new PlateColorSlider(
                         this, 
                         DistortionParams.colorModeNames, 
                         button, 
                         width, 
                         0,
                         button);
          }
          catch (Throwable ex)
          {
               ErrorDialog.showError(owner, Messages.getString("ViewXPlateColorError"), ex);
          }
     } 
}
