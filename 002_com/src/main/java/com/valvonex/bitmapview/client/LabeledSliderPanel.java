package com.valvonex.bitmapview.client;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

final class LabeledSliderPanel extends JPanel
{
     SliderPopup valueSlider;
     SelectAllTextField valueField;
     JLabel valueLabel;
     JLabel unitLabel;
     ModeSettingsPanel viewSettings;
     
     LabeledSliderPanel(ModeSettingsPanel viewSettings, String title, double value, EventHandler listener)
     {
          this(viewSettings,
               title, 
               value, 
               10.0, 
               "%", 
               false, 
               listener,
               0,
               1000,
               500,
               250,
               50,
               true,
               true);
     }

     LabeledSliderPanel(
          ModeSettingsPanel viewSettings,
          String title, 
          double value, 
          double sliderScale,
          String unit, 
          boolean showSlider, 
          EventHandler listener,
          int sliderModelMin,
          int sliderModelMax,
          int sliderInitValue,
          int majorTick,
          int minorTick,
          boolean paintTicks,
          boolean paintLabels)
     {
          JPanel panel = showSlider ? new JPanel() : this;
          panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
          panel.setAlignmentX(Component.LEFT_ALIGNMENT);
 
          this.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
          
          valueField = new SelectAllTextField();
          valueField.setMinimumSize(new java.awt.Dimension(30, 21));
          valueField.setPreferredSize(new java.awt.Dimension(40, 21));
          valueField.setMaximumSize(new java.awt.Dimension(40, 21));
          valueField.setCommitHandler(listener);
          valueField.setText(Double.toString(value));
          valueLabel = new JLabel();
          valueLabel.setText(Double.toString(value));

          valueSlider = new SliderPopup(
               title,
               valueField,
               valueLabel,
               sliderScale,
               sliderModelMin,
               sliderModelMax,
               sliderInitValue,
               majorTick,
               minorTick,
               paintTicks,
               paintLabels);
           panel.add(valueSlider);
           
           panel.add(valueField);
           panel.add(valueLabel);       
                      
           panel.add(Box.createRigidArea(new Dimension(0, 25)));
                 
           if (unit != null)
           {
                unitLabel = new JLabel(unit);
                panel.add(Box.createRigidArea(new Dimension(4, 4)));
                panel.add(unitLabel);
           }
           
           if (showSlider)
           {
                this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                this.setAlignmentX(Component.LEFT_ALIGNMENT);
                
                JPanel sliderPanel = ComponentFactory.createRow();
                sliderPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
                
                JSlider slider = valueSlider.getSlider(true); 
                slider.setAlignmentX(Component.LEFT_ALIGNMENT);
                slider.setPreferredSize(new Dimension(ComponentFactory.getLayersId(4), slider.getPreferredSize().height));
                slider.setMaximumSize(new Dimension(ComponentFactory.getLayersId(4), slider.getPreferredSize().height));
                sliderPanel.add(slider);
                 
                this.add(sliderPanel);
                this.add(panel);
           }
     }
     
     final void setValueText(final String text)
     {
          valueField.setText(text);
          valueLabel.setText(text); 
     }
}
