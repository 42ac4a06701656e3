/*
 * Sidebar panel that edits a working DistortionParams for the image view: a row of mode buttons,
 * with sliders, fields and buttons for the selected mode below it. Each control writes one field
 * of viewParams and then passes the whole object to controller.setViewRegion. The controller calls
 * back through a ViewSettingsListener: setDistortion goes to applySettings, which copies the new
 * values in and refreshes every control. setEnabled goes to setControlsEnabled. updateMode is the
 * one place that decides which button is selected and which mode-specific rows are visible. Mode 0
 * means no mode, and -1 marks a reset in which no mode has been chosen yet.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.ErrorDialog;
import com.valvonex.libndy.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class ViewSettingsPanel extends JPanel
{
     JPanel modePanel;
 
     /**
      * Each toggle stands for one mode id; handleModeSelect reads the clicked one, and updateMode
      * sets all six from viewParams.mode.
      */
     JToggleButton tacButton = new JToggleButton();
     JToggleButton flexoPlateButton= new JToggleButton();
     JToggleButton flexoPrintButton = new JToggleButton();
     JToggleButton breakOutButton= new JToggleButton();
     JToggleButton regErrButton= new JToggleButton();
     JToggleButton moireButton= new JToggleButton();
 
     /**
      * A horizontal rule that updateMode hides together with the description when mode is 0.
      */
     JPanel optionsPanel;
     JPanel descriptionPanel;
     JLabel descriptionLabel = new JLabel();
     
     /**
      * Each row is built in the constructor and shown or hidden only by updateMode, based on the
      * mode.
      */
     ParamSliderPanel tacLevelField;
     ParamSliderPanel fvdField;
     ParamSliderPanel fdpaField;
     ParamSliderPanel rangeField;
     ParamSliderPanel regErrMaxField;
     JPanel regErrPanel;
     JButton tryAgainButton;
     
     JPanel plateColorPanel;
     PopupCheckBox plateColorButton;
     
     JPanel highlightPanel;
     JButton highlightButton = new JButton();
     SelectOnFocusTextField highlightField = new SelectOnFocusTextField();
     JLabel highlightValueLabel = new JLabel();
     
     /**
      * Receives every edit through setViewRegion and sends changes back through the listener
      * registered at the end of the constructor.
      */
     final ImageViewController controller;
     
     /**
      * Working settings. Every commit handler changes one field and sends the whole object, and
      * applySettings overwrites it with values from the controller.
      */
     DistortionParams viewParams;
     
     ViewSettingsPanel(ImageViewController controller)
     {
          this.controller = controller;
          // The starting values come from the controller's current region; all control values
          // below are read from this object.
          viewParams = controller.getViewRegion().copy();
         
          // This array is static, so each new panel replaces the names for the whole program.
          // PlateColorListener reads it when its popup opens, so it has to be filled before the
          // plate color button can be used.
          DistortionParams.colorModeNames = new String[]
          {
               Messages.getString("ViewXPlateColorCyrelRed"), 
               Messages.getString("ViewXPlateColorCyrelBlue"), 
               Messages.getString("ViewXPlateColorOliveGreen"), 
               Messages.getString("ViewXPlateColorSafronYellow"), 
               Messages.getString("ViewXPlateColorHighContrastBlueAndWhite")               
          };
          
          // Stacked top to bottom; the add calls below set the order on screen, and updateMode
          // only toggles visibility, never the order.
          this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
          this.setAlignmentX(Component.LEFT_ALIGNMENT);
          
          // Mode ids: 1 TAC, 2 flexo plate, 3 flexo print, 4 breakout, 5 registration error, 6 moire
          SidebarPanel.styleButton(tacButton, 
                          this, 
                          "tac20.png", 
                          "tac20disabled.png", 
                          "ViewXTacTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 1); } },     
                          null,
                          null);
 
          SidebarPanel.styleButton(flexoPlateButton, 
                          this, 
                          "flexoplate20.png", 
                          "flexoplate20disabled.png", 
                          "ViewXFlexoPlateTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 2); } },     
                          null,
                          null);
           
          SidebarPanel.styleButton(flexoPrintButton, 
                          this, 
                          "flexoprint20.png", 
                          "flexoprint20disabled.png", 
                          "ViewXFlexoPrintTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 3); } },     
                          null,
                          null);
           
          SidebarPanel.styleButton(breakOutButton, 
                          this, 
                          "breakout20.png", 
                          "breakout20disabled.png", 
                          "ViewXBreakOutTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 4); } },     
                          null,
                          null);
           
          SidebarPanel.styleButton(regErrButton, 
                          this, 
                          "regerr20.png", 
                          "regerr20disabled.png", 
                          "ViewXRegErrTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 5); } },     
                          null,
                          null);
          
          // Unlike the other five, this button is given no disabled icon, only null.
          SidebarPanel.styleButton(moireButton, 
                          this, 
                          "moire20.png", 
                          null,
                          "ViewXMoireDetectTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { handleModeSelect(evt, 6); } },
                          null,
                          null);
         
          // The mode buttons sit in one row with a vertical gap between them.
          modePanel = SidebarPanel.createButtonRow();
          modePanel.add(tacButton, null);
          modePanel.add(SidebarPanel.createVerticalGap());
          modePanel.add(flexoPlateButton, null);
          modePanel.add(SidebarPanel.createVerticalGap());
          modePanel.add(flexoPrintButton, null);
          modePanel.add(SidebarPanel.createVerticalGap());
          modePanel.add(breakOutButton, null);
          modePanel.add(SidebarPanel.createVerticalGap());
          modePanel.add(regErrButton, null);
          this.add(modePanel);
          
          optionsPanel = SidebarPanel.createHorizontalRule();
          this.add(optionsPanel);
          
          // One pixel of top padding; the label gets the selected button's tooltip text from
          // updateMode.
          descriptionPanel = SidebarPanel.createButtonRow();
          descriptionPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
          descriptionPanel.add(descriptionLabel);
          this.add(descriptionPanel);
          
          fvdField = new ParamSliderPanel(this,
                                                       Messages.getString("ViewXFprFvd"), 
                                                       viewParams.viewDistance, 
                                                       new NumberFieldListener() {
                                                            // A value is only applied when the field commits.
                                                            // Text that does not parse as a double is ignored,
                                                            // so viewParams and the controller keep their old
                                                            // value. Any other exception from setViewRegion goes
                                                            // to an error dialog. The three handlers below
                                                            // follow the same pattern for their own fields.
                                                            public void valueCommitted(SelectOnFocusTextField source) { 
                                                                 try {
                                                                      viewParams.viewDistance =  Double.parseDouble(source.getText());
                                                                      controller.setViewRegion(viewParams);
                                                                  }
                                                                  catch (NumberFormatException nfe)
                                                                  {
                                                                  }
                                                                  catch (Exception ex)
                                                                  {
                                                                       ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                                                  }
                                                            }
                                                       }
                                                  );
          this.add(fvdField);
           
          fdpaField = new ParamSliderPanel(this,
                                                      Messages.getString("ViewXFprFdpa"), 
                                                      viewParams.fieldDiameter, 
                                                      new NumberFieldListener() {
                                                           public void valueCommitted(SelectOnFocusTextField source) { 
                                                                try {
                                                                     viewParams.fieldDiameter = Double.parseDouble(source.getText());
                                                                     controller.setViewRegion(viewParams);
                                                                }
                                                                catch (NumberFormatException nfe)
                                                                {
                                                                }
                                                                catch (Exception ex)
                                                                {
                                                                     ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                                                }
                                                           }
                                                      }
                                                 );
           this.add(fdpaField);
           
           rangeField = new ParamSliderPanel(this,
                                                       Messages.getString("ViewXFprRange"), 
                                                       viewParams.rangeLimit, 
                                                       new NumberFieldListener() {
                                                            public void valueCommitted(SelectOnFocusTextField source) { 
                                                                 try {
                                                                     viewParams.rangeLimit = Double.parseDouble(source.getText());
                                                                     controller.setViewRegion(viewParams);
                                                                  }
                                                                  catch (NumberFormatException nfe)
                                                                  {
                                                                  }
                                                                  catch (Exception ex)
                                                                  {
                                                                       ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                                                  }
                                                            }
                                                       }
                                                  );
          this.add(rangeField);
          
          // The only slider that takes the longer argument list, with a "mm" unit; it is visible
          // only in mode 5.
          regErrMaxField =
               new ParamSliderPanel(this, 
                                               Messages.getString("ViewXRegErrMaxError"),
                                               viewParams.regionError, 
                                               10.0, 
                                               "mm", 
                                               false, 
                                               new NumberFieldListener() {
                                                    public void valueCommitted(SelectOnFocusTextField source) { 
                                                          try {
                                                               viewParams.regionError = Double.parseDouble(source.getText());
                                                               controller.setViewRegion(viewParams);
                                                          }
                                                          catch (NumberFormatException nfe)
                                                          {
                                                          }
                                                          catch (Exception ex)
                                                          {
                                                               ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                                          }
                                                     }
                                               },
                                               0,
                                               100,
                                               10,
                                               25,
                                               5,
                                               true,
                                               true); 
          this.add(regErrMaxField);
                             
          // This slider shows and edits viewParams.rotation with a "%" unit; it is visible only in
          // mode 1.
          tacLevelField = new ParamSliderPanel(this,
                                                           Messages.getString("ViewXTacLevel"), 
                                                           viewParams.rotation, 
                                                           1.0, 
                                                           "%", 
                                                           true, 
                                                           new NumberFieldListener() {
                                                                public void valueCommitted(SelectOnFocusTextField source) { 
                                                                     try {
                                                                          // tacLevelField is read when the commit happens,
                                                                          // long after the constructor assigned it, so it is
                                                                          // not null here. The slider refresh runs before the
                                                                          // parse, so it still happens when the text is not a
                                                                          // number and the rest of the block is skipped.
                                                                          tacLevelField.sliderRow.refreshSlider();       
                                                                          
                                                                          viewParams.rotation = Double.parseDouble(source.getText()); 
                                                                          controller.setViewRegion(viewParams);
                                                                     }
                                                                     catch (NumberFormatException nfe)
                                                                     {
                                                                     }
                                                                     catch (Exception ex)
                                                                     {
                                                                          ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                                                     }
                                                                }
                                                           },
                                                           0,
                                                           400,
                                                           Math.round((float)viewParams.rotation),
                                                           100,
                                                           25,
                                                           true,
                                                           true);
           this.add(tacLevelField);
           
           // Visible only in mode 2. The check box is labeled with the current color mode name,
           // and applySettings updates that label.
           plateColorPanel = SidebarPanel.createButtonRow();
           plateColorPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 0));
           plateColorPanel.add(new JLabel(Messages.getString("ViewXPlateColorLabel")));
           plateColorPanel.add(Box.createRigidArea(new Dimension(4, 4)));
           plateColorButton = new PopupCheckBox(viewParams.getColorModeName());
           plateColorButton.addActionListener(new PlateColorListener(this, controller));         
           plateColorPanel.add(plateColorButton);
           this.add(plateColorPanel);
           
           // Visible only in mode 5 next to the error slider; each click calls bumpCounter.
           regErrPanel = SidebarPanel.createButtonRow();
           regErrPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 0));
           tryAgainButton = new JButton(Messages.getString("ViewXRegErrTryAgain"));
           // BoxLayout stretches a component up to its maximum size, so capping the maximum at the
           // preferred width and 23 pixels keeps the button from filling the row.
           tryAgainButton.setMaximumSize(new Dimension(tryAgainButton.getPreferredSize().width, 23));
           tryAgainButton.setMargin(new Insets(0, 14, 0, 14));
           // Clicking the button leaves keyboard focus where it was.
           tryAgainButton.setFocusable(false);
           tryAgainButton.setRolloverEnabled(true);
           tryAgainButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) 
               {
                    bumpCounter();
               } 
           });   
           regErrPanel.add(tryAgainButton);
           this.add(regErrPanel);
           
           SidebarPanel.styleButton(highlightButton, 
                          this, 
                          "empty20.gif", 
                          null, 
                          "ViewXHighlightColorTT", 
                          null, 
                          new ActionListener() {public void actionPerformed(ActionEvent evt) { pickHighlightColor(); } },     
                          null,
                          null);
           // The same color is passed twice, so the swatch shows one highlight color.
           // applySettings and pickHighlightColor repeat this call to keep the icon in step with
           // viewParams.
           highlightButton.setIcon(DiffModePanel.pairSwatchIcon(viewParams.getHighlightColor(), viewParams.getHighlightColor()));
           
           // Minimum 30 pixels, preferred and maximum 40, all 21 high, so BoxLayout keeps the
           // field narrow.
           highlightField.setMinimumSize(new java.awt.Dimension(30, 21));
           highlightField.setPreferredSize(new java.awt.Dimension(40, 21));
           highlightField.setMaximumSize(new java.awt.Dimension(40, 21));
           //Set default value:
           highlightField.setText(Double.toString(viewParams.displayAdjust));    
           // The commit writes displayAdjust and sends the whole object. Non-numeric text is
           // dropped in the same way as in the slider handlers, and the value label is refreshed
           // only by applySettings.
           highlightField.setCommitListener(new  NumberFieldListener() { 
                                public void valueCommitted(SelectOnFocusTextField source){
                                     try {
                                          viewParams.displayAdjust = Double.parseDouble(source.getText());
                                          controller.setViewRegion(viewParams);
                                      }
                                      catch (NumberFormatException nfe)
                                      {
                                      }
                                      catch (Exception ex)
                                      {
                                           ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
                                      }
                           }
                       });            
           
          highlightValueLabel.setText(Double.toString(viewParams.displayAdjust));
           
          LabeledRow artworkRow = new LabeledRow(
               Messages.getString("ViewXArtworkLabel"),
               highlightField,
               highlightValueLabel);

          // Visible in modes 1 and 4; this row holds the color swatch button and the display
          // adjustment value, followed by a "%" label.
          highlightPanel = SidebarPanel.createButtonRow();
          highlightPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 2, 0));
          highlightPanel.add(new JLabel(Messages.getString("ViewXHighlightLabel")));
          highlightPanel.add(highlightButton);
          highlightPanel.add(artworkRow);
          highlightPanel.add(highlightField); 
          highlightPanel.add(highlightValueLabel);  
          highlightPanel.add(Box.createRigidArea(new Dimension(4, 4)));
          highlightPanel.add(new JLabel("%")); 
          this.add(highlightPanel);
          
          // Links the controller to this panel: enabling goes to setControlsEnabled, and new
          // settings go to applySettings, which skips the work when nothing changed.
          controller.addListener(
               new ViewSettingsListener()
               {
                    public void setEnabled(boolean enabled) throws Exception 
                    {
                         setControlsEnabled(enabled);
                    }

                    public void setDistortion(DistortionParams settings) throws Exception
                    {
                         applySettings(settings);
                    }
               }
          );

          // Runs whenever setting 63 changes and resets the controls with
          // setControlsEnabled(false), which also reads setting 63 to decide which buttons stay
          // usable. Exceptions are printed to standard output and not thrown back to the code that
          // fired the change.
          ResultCallback updateOnLockChange = new ResultCallback() {
               public void accept(Object value) {
                    try {
                         setControlsEnabled(false);
                    } catch (Exception e) {
                         System.out.println("Error: " + e.getMessage());
                    }
               }
          };
          controller.settings.addChangeListener(63, updateOnLockChange);
          // The panel starts reset: mode -1, no button selected, no mode rows shown, and the three
          // page-dependent buttons enabled or disabled by the current settings.
          setControlsEnabled(false);
     }
     
     private void handleModeSelect(EventObject evt, int mode)
     {
          JToggleButton selected = (JToggleButton)evt.getSource();
          
          // Clicking a selected toggle clears it, and mode 0 means no mode.
          if (!selected.isSelected()) mode = 0;
          
          // The mode is unchanged, so only the buttons and rows are brought back in line with
          // viewParams, without calling the controller. Example: viewParams.mode is 0 and a button
          // reports deselected, so mode is also 0.
          if (viewParams.mode == mode)
          {
               //Undo selection:
               updateMode(viewParams.mode);
          }
          else
          {
               try
               {
                    // setViewRegion runs on the calling thread, so the wait cursor covers it. The
                    // finally block resets the cursor even when the call throws.
                    controller.setWaitCursor(true);
                    // The mode is stored before the call. If setViewRegion throws, viewParams
                    // keeps the new mode but updateMode is skipped, so the buttons stay as the
                    // click left them.
                    viewParams.mode = mode;
                    controller.setViewRegion(viewParams);
                    updateMode(viewParams.mode);
               }
               catch (Throwable ex)
               {
                    ex.printStackTrace();
                    ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXModeError"), ex);
               }
               finally
               {
                    controller.setWaitCursor(false);
               }
          }
     }
     
     private void updateMode(int mode)
     {
          // For modes 1 to 6 exactly one button is selected; for 0, -1 or any other value none is.
          tacButton.setSelected(mode == 1);
          flexoPlateButton.setSelected(mode == 2);
          flexoPrintButton.setSelected(mode == 3);
          breakOutButton.setSelected(mode == 4);
          regErrButton.setSelected(mode == 5);
          moireButton.setSelected(mode == 6);
          
          String descriptionTmp = null;
              
          // The description is the tooltip text of the selected mode's button, and it is empty
          // when no mode is selected.
          switch (mode)
          {
               case 1:
                    descriptionTmp = tacButton.getToolTipText();
                    break;
               case 2:
                    descriptionTmp = flexoPlateButton.getToolTipText();
                    break;
               case 3:
                    descriptionTmp = flexoPrintButton.getToolTipText();
                    break;
               case 4:
                    descriptionTmp = breakOutButton.getToolTipText();
                    break;
               case 5:
                    descriptionTmp = regErrButton.getToolTipText();
                    break; 
               case 6:
                    descriptionTmp = moireButton.getToolTipText();
                    break;    
               default:
                    descriptionTmp = "";
          }
 
          final String description = descriptionTmp;  
          descriptionLabel.setText(description);  
          // Example: mode 3 shows the rule, the description and the three fields fvd, fdpa and
          // range; mode 1 shows the TAC slider and the highlight row; mode 0 hides every row below
          // the buttons.
          optionsPanel.setVisible(mode != 0);
          descriptionPanel.setVisible(mode != 0);
          fvdField.setVisible(mode == 2 || mode == 3 || mode == 4);
          fdpaField.setVisible(mode == 3);
          rangeField.setVisible(mode == 3);
          regErrMaxField.setVisible(mode == 5);
          tacLevelField.setVisible(mode == 1);
          plateColorPanel.setVisible(mode == 2);
          regErrPanel.setVisible(mode == 5);
          highlightPanel.setVisible(mode == 1 || mode == 4);
     }
         
     private void setControlsEnabled(boolean b)
     {
          // Only the disable path does anything; a call with true changes nothing.
          if (!b)
          {
               // -1 matches no button, so after a reset any mode a click produces differs from the
               // current mode and goes through setViewRegion. updateMode(0) still clears the
               // buttons and hides the rows.
               viewParams.mode = -1;
               updateMode(0);
               // The flexo plate, flexo print and breakout buttons are enabled when setting 63 is
               // true or the controller's page mode is not 0. Example: setting false and page mode
               // 0 disables all three. The other three buttons keep their current state.
               boolean noPagesMode =
                    controller.settings.getBoolean(63, false) ||
                    controller.getPageMode() != 0;
               flexoPlateButton.setEnabled(noPagesMode);
               flexoPrintButton.setEnabled(noPagesMode);
               breakOutButton.setEnabled(noPagesMode);
          }
     }
     
     private void applySettings(DistortionParams newParams)
     {
          // Nothing is touched when the incoming settings match the working copy, so fields the
          // user is editing are not overwritten by an unchanged value.
          if (viewParams.equalsSettings(newParams))
               return;
               
          // The new values go into the working copy, so later edits start from the controller's
          // values rather than the old ones.
          viewParams.copyFrom(newParams);
          
          fvdField.setValueText(Double.toString(viewParams.viewDistance));
          fdpaField.setValueText(Double.toString(viewParams.fieldDiameter));
          rangeField.setValueText(Double.toString(viewParams.rangeLimit));
          regErrMaxField.setValueText(Double.toString(viewParams.regionError)); 
          tacLevelField.setValueText(Double.toString(viewParams.rotation));
          
          fvdField.setValueText(Double.toString(viewParams.viewDistance));
          
          // The check box label follows the color mode, which the plate color popup can change.
          plateColorButton.setText(viewParams.getColorModeName());
          
          highlightButton.setIcon(DiffModePanel.pairSwatchIcon(viewParams.getHighlightColor(), viewParams.getHighlightColor()));
          
          highlightField.setText(Double.toString(viewParams.displayAdjust));
          highlightValueLabel.setText(Double.toString(viewParams.displayAdjust));
          
          // updateMode runs last, so selection and visibility follow the incoming mode, which may
          // be 0.
          updateMode(viewParams.mode);
     }
     
    private void pickHighlightColor()
     {
          try
          {
               // The current highlight color is offered as the starting choice. The picked color
               // is stored as a packed RGB int from getRGB.
               Color newColorSelection = controller.pickColor(viewParams.getHighlightColor(), Messages.getString("ViewXHighlightColorSelect"));
               viewParams.highlightColor = newColorSelection.getRGB();
               // The swatch is updated before the push, so if setViewRegion throws the button
               // already shows the new color.
               highlightButton.setIcon(DiffModePanel.pairSwatchIcon(viewParams.getHighlightColor(), viewParams.getHighlightColor()));
               controller.setViewRegion(viewParams);
          }
          catch (Throwable ex)
          {
               ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXHighlightColorError"), ex);
          }
     }
          
     private void bumpCounter()
     {
          try
          {
               // The index is raised before the push and is not undone if setViewRegion throws, so
               // a later click raises it again. Example: 3 becomes 4, and the next click makes it
               // 5.
               viewParams.regionIndex++;
               controller.setViewRegion(viewParams);
          }
          catch (Throwable ex)
          {
               ErrorDialog.showError(ViewSettingsPanel.this, Messages.getString("ViewXParamError"), ex);
          }
     }
}
