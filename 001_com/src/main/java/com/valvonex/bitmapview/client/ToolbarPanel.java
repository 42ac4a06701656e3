/*
 * Builds the image viewer's tool palette: a vertical Swing panel of toggle buttons that choose the
 * active tool, plain buttons that change the zoom, and right-click popup menus on most buttons.
 * Each tool button stores a tool number through Settings.setTool. syncToolSelection reads that
 * number back, at construction and from a Settings callback, so the selected button follows the
 * stored tool. Zoom and selection-bounds requests go to the ChannelModel; readouts, ruler colour,
 * default view and popup look and feel go to the ImageViewController. Popup entries carry integer
 * commands, and one ActionListener per menu turns each command into a settings write or a
 * controller call. viewMode and the controller's image and page mode decide which rows are visible
 * or enabled.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;
import com.valvonex.libndy.GuiUtil;
import com.valvonex.libndy.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * The rows below are filled in buildButtons. The optional barcode, barcode-info and braille rows
 * are added only if their Settings flags are set when the panel is built, so changing those flags
 * later neither adds nor removes buttons.
 */
public final class ToolbarPanel extends JPanel {
   JToggleButton zoomButton = new JToggleButton();
   JToggleButton rulerButton = new JToggleButton();
   JToggleButton caliperButton = new JToggleButton();
   JToggleButton panButton = new JToggleButton();
   JToggleButton colorPickerButton = new JToggleButton();
   JToggleButton screenButton = new JToggleButton();
   JToggleButton barcodeButton = new JToggleButton();
   JToggleButton barcodeInfoButton = new JToggleButton();
   JToggleButton brailleButton = new JToggleButton();
   JButton zoomOutButton = new JButton();
   JButton zoomFitPageButton = new JButton();
   JButton zoomFitWidthButton = new JButton();
   JButton zoomFitHeightButton = new JButton();
   JButton zoomOneToOneButton = new JButton();
   /**
    * Every row comes from SidebarPanel.createButtonRow. In the titled layout, buildButtons
    * replaces navPanel and measurePanel with the headed group panels that wrap them, which is why
    * these two fields are not final.
    */
   JPanel navPanel = SidebarPanel.createButtonRow();
   JPanel measurePanel = SidebarPanel.createButtonRow();
   JPanel screenPanel = SidebarPanel.createButtonRow();
   JPanel barcodePanel = SidebarPanel.createButtonRow();
   JPanel barcodeInfoPanel = SidebarPanel.createButtonRow();
   JPanel braillePanel = SidebarPanel.createButtonRow();
   JPanel colorPanel = SidebarPanel.createButtonRow();
   JPanel zoomFitPanel = SidebarPanel.createButtonRow();
   JPanel spacerPanel = SidebarPanel.createButtonRow();
   /**
    * Receives every zoom request and every selection-bounds query made by the click and readout
    * handlers.
    */
   ChannelModel controller;
   /**
    * Can be null: the constructor then skips its listener and the call to updateEnabled, and
    * buildBrailleTooltip uses an empty language name.
    */
   final ImageViewController document;
   final Settings settings;
   /**
    * True gives headed navigation and measurement groups side by side; false stacks the rows
    * vertically. It also decides whether updateEnabled hides whole image-mode rows or only
    * disables their buttons.
    */
   boolean titledLayout;
   /**
    * Bitmask read by updateVisibility: the value 1 shows the navigation row and 2 shows the
    * measurement row. The default 3 shows both, together with the spacer between them.
    */
   int viewMode;
   /**
    * One listener per popup menu. Each parses the chosen item's action command as an integer and
    * acts on that number.
    */
   ActionListener zoomMenuListener;
   ActionListener rulerMenuListener;
   ActionListener caliperMenuListener;
   ActionListener screenMenuListener;
   ActionListener barcodeMenuListener;
   ActionListener brailleMenuListener;
   ActionListener readoutMenuListener;
   
   public ToolbarPanel(final ChannelModel controller, final ImageViewController document, final Settings settings, boolean titledLayout) {
      this.viewMode = 3;
      this.zoomMenuListener = null;
      this.rulerMenuListener = null;
      this.caliperMenuListener = null;
      this.screenMenuListener = null;
      this.barcodeMenuListener = null;
      this.brailleMenuListener = null;
      this.readoutMenuListener = null;
      this.controller = controller;
      this.document = document;
      this.settings = settings;
      this.titledLayout = titledLayout;
      // Commands come from the array in showRulerMenu. 0 to 3 are stored as they are under key 16.
      // 5 and 6 become 0 and 1 under key 25. 8 and 9 become 0 and 1 for setRulerColor. The tests
      // run from the highest threshold down, so each command falls into exactly one range.
      this.rulerMenuListener = new ActionListener() {
          public final void actionPerformed(ActionEvent event) {
              String command = ((JMenuItem)event.getSource()).getActionCommand();
              int selection = new Integer(command).intValue();      
              try {
              	if(selection >= 8){
              		// handle color
              		document.setRulerColor(selection - 8);
              	}
              	else if(selection >= 5){
              		// handle angle
                    settings.setInt(25, selection - 5);
              	}
              	else {
              		// handle mode
                    settings.setInt(16, selection);
              	}
              }
              catch(Throwable t) {
                   GuiUtil.showError(ToolbarPanel.this, Messages.getString("RulerDisplayColorError"), t);
              }
          }
       };
       // Hands each caliper command straight to the controller and drops the -1 that
       // showCaliperMenu gives its separators. The fixed entries use 0 to 4; a saved point arrives
       // as 100 plus its index.
       this.caliperMenuListener = new ActionListener() {
           public final void actionPerformed(ActionEvent event) {
               String command = ((JMenuItem)event.getSource()).getActionCommand();
               int selection = new Integer(command).intValue();      
               if(selection >= 0)
                   document.handleMenuAction(selection);
           }
       };
      // Serves both the top-level zoom popup (commands 0 to 5) and the one-to-one entries built by
      // buildZoomMenu (10 to 14), which is why the case labels skip 6 to 9.
      this.zoomMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                String command = ((JMenuItem)event.getSource()).getActionCommand();
                int selection = new Integer(command).intValue();
                try {
                    switch(selection) {
                        case 0:
                            zoomOut();
                            break;
                        case 1:
                            zoomFitPage();
                            break;
                        case 2:
                            zoomFitWidth();
                            break;
                        case 3:
                            zoomFitHeight();
                            break;
                        case 4:
                            zoomOneToOne();
                            break;
                        case 5:
                            // Flips key 44 and reruns updateVisibility, which shows the zoom-fit
                            // row only while this key is true and the navigation bit is set.
                            settings.setBoolean(44, !settings.getBoolean(44, false));
                            updateVisibility();
                            break;
                        case 10:
                            // Commands 10 and 11 store the choice under key 73, which zoomOneToOne
                            // reads later, and apply it at once. Commands 13 and 14 apply a mode
                            // without storing it.
                            settings.setBoolean(73, false);
                            setClickAutoZoom(false);
                            break;
                        case 11:
                            settings.setBoolean(73, true);
                            setClickAutoZoom(true);
                            break;
                        case 12:
                            // The dialog is placed relative to the document window, and a
                            // one-to-one zoom with argument true follows the setVisible call.
                            ResolutionDialog resolutionDialog = new ResolutionDialog(document.getFrame().getWindow(), true, settings);
                            resolutionDialog.setLocationRelativeTo(document.getFrame().getWindow());
                            resolutionDialog.setVisible(true);
                            setClickAutoZoom(true);
                            break;
                        case 13:
                            setClickAutoZoom(false);
                            break;
                        case 14:
                            setClickAutoZoom(true);
                            break;
                    }
                }
                catch(Throwable t) {
                    GuiUtil.showError(ToolbarPanel.this, Messages.getString("RulerDisplayColorError"), t);
                }
            }
        };
        this.readoutMenuListener = new ActionListener() {
            public final void actionPerformed(ActionEvent event) {
                String command = ((JMenuItem)event.getSource()).getActionCommand();
                int selection = new Integer(command).intValue();      
                try {
                     if (selection == 0) {
                          // A missing key reads as 1, so an unset flag counts as on, and the write
                          // stores the opposite, 0 or 1. Example: with key 36 unset, the read
                          // gives 1, on is true, and 0 is written.
                          final boolean on = (settings.getInt(36, 1) != 0);
                          settings.setInt(36, on ? 0 : 1);
                     }
                }
                catch(Throwable t) {
                     GuiUtil.showError(ToolbarPanel.this, Messages.getString("ToolPercentageSetupError"), t);
                }
            }
         };
         this.screenMenuListener = new ActionListener() {
             public final void actionPerformed(ActionEvent event) {
                 String command = ((JMenuItem)event.getSource()).getActionCommand();
                 int selection = new Integer(command).intValue();      
                 try {
                      // Commands 1 to 3 from showScreenMenu become default views 0 to 2, the same
                      // values that menu compares with getDefaultView. Command 0 toggles key 35
                      // with the same default-1 rule as the readout flag.
                      if (selection > 0) {
                      	document.setDefaultView(selection - 1);
                      }
                      else {
	                      final boolean on = (settings.getInt(35, 1) != 0);
	                      settings.setInt(35, on ? 0 : 1);
                      }
                 }
                 catch(Throwable t) {
                      GuiUtil.showError(ToolbarPanel.this, Messages.getString("ScreenError"), t);
                 }
             }
          };
          // Shared by the barcode and barcode-info buttons, so both menus toggle the same key 55.
          this.barcodeMenuListener = new ActionListener() {
              public final void actionPerformed(ActionEvent event) {
                  String command = ((JMenuItem)event.getSource()).getActionCommand();
                  int selection = new Integer(command).intValue();      
                  try {
                       if (selection == 0) {
                            final boolean on = (settings.getInt(55, 1) != 0);
                            settings.setInt(55, on ? 0 : 1);
                       }
                  }
                  catch(Throwable t) {
                       GuiUtil.showError(ToolbarPanel.this, Messages.getString("BarcodeError"), t);
                  }
              }
           };
           this.brailleMenuListener = new ActionListener() {
               public final void actionPerformed(ActionEvent event) {
                   String command = ((JMenuItem)event.getSource()).getActionCommand();
                   int selection = new Integer(command).intValue();      
                   try {
                        // Example: the fourth braille entry sends 115, which stores 15 under key
                        // 61, and showBrailleMenu then ticks that entry because its state test is
                        // lang == 15.
                        if (selection == 0) {
                             final boolean on = (settings.getInt(58, 1) != 0);
                             settings.setInt(58, on ? 0 : 1);
                        }
                        else if (selection >= 100) {
                        	// language entries are offset by 100
                        	settings.setInt(61, selection - 100);
                        	// Rebuilds the tooltip so it names the language now stored, then runs
                        	// processBrailleSelection on the current selection.
                        	brailleButton.setToolTipText(buildBrailleTooltip());
                            processBrailleSelection();
                        }
                   }
                   catch(Throwable t) {
                        GuiUtil.showError(ToolbarPanel.this, Messages.getString("BrailleError"), t);
                   }
               }
            };
      // Lays out all rows and ends with updateVisibility, so viewMode must already hold its
      // default, as it does above.
      this.buildButtons();
      // Keeps the toggle buttons matched to the stored tool each time Settings invokes the
      // callback registered under 105.
      settings.addListener(105, new ResultCallback() {
         public final void accept(Object ret) {
            syncToolSelection();
         }
      });
      if (document != null) {
         // When the controller reports an enabled change, the buttons and rows that depend on
         // image or page mode are evaluated again.
         document.addListener(new ViewSettingsListener() {
            @Override
            public final void setEnabled(boolean enabled) throws Exception {
               updateEnabled();
            }
         });
      }
      // Applies the stored tool once at construction instead of waiting for a callback.
      syncToolSelection();
      if (document != null) {
         updateEnabled();
      }
   }
   
   /**
    * Takes the bitmask described at viewMode and updates row visibility at once.
    */
   public final void setViewMode(int viewMode) {
      this.viewMode = viewMode;
      updateVisibility();
   }

   /**
    * Selects the one button whose tool number equals the stored tool: 1 zoom, 8 ruler, 25 caliper,
    * 5 pan, 6 colour picker, 7 screen, 22 barcode, 24 barcode info, 23 braille. These match the
    * values the select methods store. A number outside this list clears every button.
    */
   private void syncToolSelection() {
      int tool = settings.getTool();
      zoomButton.setSelected(1 == tool);
      rulerButton.setSelected(8 == tool);
      caliperButton.setSelected(25 == tool);
      panButton.setSelected(5 == tool);
      colorPickerButton.setSelected(6 == tool);
      screenButton.setSelected(7 == tool);
      barcodeButton.setSelected(22 == tool);
      barcodeInfoButton.setSelected(24 == tool);
      brailleButton.setSelected(23 == tool);
   }

   private void buildButtons() {
      // The tooltip wording depends on MainApplet.isMacOs. The MouseHandler splits mouse input
      // into select, popup and click callbacks, and onClick sends double clicks to toggleFitView
      // through onZoomClick.
      SidebarPanel.styleButton(zoomButton, this, "Zoom20.gif", null, null, "<html>&nbsp;" + Messages.getString(MainApplet.isMacOs() ? "ZoomMacTT" : "ZoomTT") + "<br>&nbsp;" + Messages.getString(MainApplet.isMacOs() ? "ZoomOutMacTT" : "ZoomOutTT") + "<br>" + SidebarPanel.rightClickTip + "</html>", null, null, new MouseHandler() {
         @Override
         public final void onSelect(MouseEvent e) {
            selectZoomTool();
         }
         @Override
         public final void onPopup(MouseEvent e) {
             showZoomMenu(e);
          }
         @Override
         public final void onClick(MouseEvent e) {
            onZoomClick(e);
         }
      });
      // The ruler has no onClick, so a double click does nothing beyond selecting the tool.
      SidebarPanel.styleButton(rulerButton, this, "Ruler20.gif", null, "RulerTT", null, null, null, new MouseHandler() {
         @Override
         public final void onSelect(MouseEvent e) {
            selectRulerTool();
         }

         @Override
         public final void onPopup(MouseEvent e) {
            showRulerMenu(e);
         }
      });
      SidebarPanel.styleButton(caliperButton, this, "Caliper20.png", null, "CaliperTT", null, null, null, new MouseHandler() {
         @Override
         public final void onSelect(MouseEvent e) {
            selectCaliperTool();
         }

         @Override
         public final void onPopup(MouseEvent e) {
            showCaliperMenu(e);
            // Runs after the popup is shown, so a right-click on the caliper both opens its menu
            // and makes the caliper the active tool.
            selectCaliperTool();
         }
      });
      // Pan uses a plain ActionListener instead of a MouseHandler, so it has no popup menu and no
      // double-click action.
      SidebarPanel.styleButton(panButton, this, "hand20.gif", null, !MainApplet.isMacOs() ? "PanTT" : "PanMacTT", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            selectPanTool();
         }
      }, null, null);
      // Passes a second icon for the disabled state, because updateEnabled turns this button off
      // outside image mode.
      SidebarPanel.styleButton(colorPickerButton, this, "colorpicker20.gif", "colorpicker20Disabled.gif", "ToolPercentageTT", null, null, null, new MouseHandler() {
        @Override
        public final void onSelect(MouseEvent e) {
           selectPercentTool();
        }

        @Override
        public final void onPopup(MouseEvent e) {
           showReadoutMenu(e);
        }

        @Override
        public final void onClick(MouseEvent e) {
          onPercentClick(e);
        }
     });
     SidebarPanel.styleButton(this.screenButton, this, "Screen20.gif", "Screen20Disabled.gif", "ToolScreenTT", null, null, null, new MouseHandler() {
        @Override
        public final void onSelect(MouseEvent e) {
           selectScreenTool();
        }

       @Override
       public final void onPopup(MouseEvent e) {
          showScreenMenu(e);
       }

        @Override
        public final void onClick(MouseEvent e) {
          onScreenClick(e);
        }
     });
     SidebarPanel.styleButton(this.barcodeButton, this, "barcode20.png", "barcode20disabled.png", "ToolBarcodeTT", null, null, null, new MouseHandler() {
        @Override
        public final void onSelect(MouseEvent e) {
           selectBarcodeTool();
        }

       @Override
       public final void onPopup(MouseEvent e) {
          showBarcodeMenu(e);
       }

        @Override
        public final void onClick(MouseEvent e) {
          onBarcodeClick(e);
        }
     });
     // Uses the same icons and popup as the barcode button, so both share the on/off flag under
     // key 55, but its double click opens a different readout.
     SidebarPanel.styleButton(this.barcodeInfoButton, this, "barcode20.png", "barcode20disabled.png", null, "<html>&nbsp;" + Messages.getString("ToolBarcodeTT") + SidebarPanel.rightClickTip + "<br>&nbsp;<b>Powered by Global Vision</b>" + "<br></html>", null, null, new MouseHandler() {
        @Override
        public final void onSelect(MouseEvent e) {
           selectBarcodeInfoTool();
        }

       @Override
       public final void onPopup(MouseEvent e) {
          showBarcodeMenu(e);
       }

        @Override
        public final void onClick(MouseEvent e) {
          onBarcodeInfoClick(e);
        }
     });
     // The tooltip names the language current at build time; the braille listener rebuilds it when
     // the language changes.
     SidebarPanel.styleButton(this.brailleButton, this, "braille20.png", "braille20disabled.png", null, this.buildBrailleTooltip(), null, null, new MouseHandler() {
        @Override
        public final void onSelect(MouseEvent e) {
           selectBrailleTool();
        }

       @Override
       public final void onPopup(MouseEvent e) {
    	   showBrailleMenu(e);
       }

        @Override
        public final void onClick(MouseEvent e) {
          onBrailleClick(e);
        }
     });
      SidebarPanel.styleButton(zoomOutButton, this, "zoomout20.png", null, "ZoomZoomout", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            zoomOut();
         }
      }, null, null);
      SidebarPanel.styleButton(zoomFitPageButton, this, "zoomfitpage20.png", null, "ZoomFitToPage", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            zoomFitPage();
         }
      }, null, null);
      SidebarPanel.styleButton(zoomFitWidthButton, this, "zoomfitwidth20.png", null, "ZoomFitWidth", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            zoomFitWidth();
         }
      }, null, null);
      SidebarPanel.styleButton(zoomFitHeightButton, this, "zoomfitheight20.png", null, "ZoomFitHeight", null, new ActionListener() {
         public final void actionPerformed(ActionEvent e) {
            zoomFitHeight();
         }
      }, null, null);
      // Here onSelect performs the main action, the popup offers only the one-to-one entries, and
      // onZoomClick is shared with the zoom tool, so a double click also toggles the fit view.
      SidebarPanel.styleButton(zoomOneToOneButton, this, "zoomonetoone20.png", null, "ZoomOneToOne", null, null, null, new MouseHandler() {
         @Override
         public final void onSelect(MouseEvent e) {
            zoomOneToOne();
         }

         @Override
         public final void onPopup(MouseEvent e) {
            showOneToOneMenu(e);
         }

         @Override
         public final void onClick(MouseEvent e) {
           onZoomClick(e);
         }
      });
      // Navigation holds zoom, zoom out and pan with vertical gaps between them. The colour,
      // screen and optional rows are nested inside the measurement row, so updateEnabled can hide
      // each one separately.
      this.navPanel.add(zoomButton, null);
      this.navPanel.add(SidebarPanel.createVerticalGap());
      this.navPanel.add(zoomOutButton, null);
      this.navPanel.add(SidebarPanel.createVerticalGap());
      this.navPanel.add(panButton, null);
      this.measurePanel.add(rulerButton, null);
      this.measurePanel.add(SidebarPanel.createVerticalGap());
      this.measurePanel.add(caliperButton, null);
      this.colorPanel.add(SidebarPanel.createVerticalGap());
      this.colorPanel.add(colorPickerButton, null);
      this.measurePanel.add(this.colorPanel);
      this.screenPanel.add(SidebarPanel.createVerticalGap());
      this.screenPanel.add(this.screenButton, null);
      this.measurePanel.add(this.screenPanel);
      // Each optional row is added only when its Settings flag is set. updateEnabled still updates
      // the buttons and, in the titled layout, checks the same flags before changing row
      // visibility.
      if (settings.barcodeEnabled) {
         this.barcodePanel.add(SidebarPanel.createVerticalGap());
         this.barcodePanel.add(this.barcodeButton, null);
         this.measurePanel.add(this.barcodePanel);
      }
      if (settings.barcodeInfoEnabled) {
         this.barcodeInfoPanel.add(SidebarPanel.createVerticalGap());
         this.barcodeInfoPanel.add(this.barcodeInfoButton, null);
         this.measurePanel.add(this.barcodeInfoPanel);
      }
      if(settings.brailleEnabled){
        this.braillePanel.add(SidebarPanel.createVerticalGap());
        this.braillePanel.add(this.brailleButton, null);
        this.measurePanel.add(this.braillePanel);
      }
      // The extra leading gap is used only when the fit row sits inside navPanel in the titled
      // layout.
      if (this.titledLayout) {
         this.zoomFitPanel.add(SidebarPanel.createVerticalGap());
      }
      this.zoomFitPanel.add(zoomFitPageButton, null);
      this.zoomFitPanel.add(SidebarPanel.createVerticalGap());
      this.zoomFitPanel.add(zoomFitWidthButton, null);
      this.zoomFitPanel.add(SidebarPanel.createVerticalGap());
      this.zoomFitPanel.add(zoomFitHeightButton, null);
      this.zoomFitPanel.add(SidebarPanel.createVerticalGap());
      this.zoomFitPanel.add(zoomOneToOneButton, null);
      JPanel centered = SidebarPanel.createButtonRow();
      // Titled layout: the fit row joins navPanel, navPanel and measurePanel are each wrapped in a
      // headed group with a vertical BoxLayout, and centered holds the two groups side by side
      // with the spacer and separator between them.
      if(this.titledLayout) {
         this.navPanel.add(this.zoomFitPanel);
         JPanel navGroup;
         (navGroup = SidebarPanel.createButtonRow()).setLayout(new BoxLayout(navGroup, 1));
         SidebarPanel.addHeading(navGroup, Messages.getString("NavigationToolsTitle"));
         navGroup.add(this.navPanel);
         JPanel measureGroup;
         (measureGroup = SidebarPanel.createButtonRow()).setLayout(new BoxLayout(measureGroup, 1));
         SidebarPanel.addHeading(measureGroup, Messages.getString("MeasurementToolsTitle"));
         measureGroup.add(this.measurePanel);
         centered.add(SidebarPanel.createHorizontalGap());
         centered.add(navGroup);
         this.spacerPanel.add(SidebarPanel.createHorizontalGap());
         this.spacerPanel.add(SidebarPanel.createHorizontalGap());
         this.spacerPanel.add(SidebarPanel.createSeparatorPanel());
         this.spacerPanel.add(SidebarPanel.createHorizontalGap());
         this.spacerPanel.add(SidebarPanel.createHorizontalGap());
         centered.add(this.spacerPanel);
         centered.add(measureGroup);
         centered.add(SidebarPanel.createHorizontalGap());
         // the titled groups take over visibility handling
         this.navPanel = navGroup;
         this.measurePanel = measureGroup;
      } else {
         // Stacked layout: centered holds only navigation, and the fit and measurement rows are
         // added straight to this panel below it. The spacer gets a gap but is not added to any
         // container on this path.
         this.spacerPanel.add(SidebarPanel.createVerticalGap());
         centered.add(this.navPanel);
      }
      this.setOpaque(false);
      this.setAlignmentX(0.0f);
      // BoxLayout axis 1 is the vertical axis, so centered and any directly added rows stack from
      // top to bottom.
      this.setLayout(new BoxLayout(this, 1));
      this.add(centered);
      if (!this.titledLayout) {
         this.add(this.zoomFitPanel);
         this.add(this.measurePanel);
      }
      // Applies the initial viewMode and key 44 to the rows just built.
      this.updateVisibility();
   }
   
   private void updateVisibility() {
      // bit 1: navigation tools, bit 2: measurement tools
      this.navPanel.setVisible((this.viewMode & 1) != 0);
      this.measurePanel.setVisible((this.viewMode & 2) != 0);
      // The spacer only separates the two groups, so it shows only when both bits are set.
      // Example: viewMode 1 shows navigation alone, with the measurement row and spacer hidden.
      this.spacerPanel.setVisible((this.viewMode & 1) != 0 && (this.viewMode & 2) != 0);
      // Needs both the navigation bit and key 44 true. In the titled layout the fit row is nested
      // inside the navigation group, so hiding that group hides it too.
      this.zoomFitPanel.setVisible((this.viewMode & 1) != 0 && settings.getBoolean(44, false));
   }

   private void updateEnabled() {
      // The colour picker, barcode, barcode-info and braille buttons depend only on image mode;
      // the screen button also needs page mode 0.
      boolean imageMode = this.document.isImageModeOn();
      this.colorPickerButton.setEnabled(imageMode);
      final boolean screenMode = this.document.isImageModeOn() && this.document.getPageMode() == 0;
      this.screenButton.setEnabled(screenMode);
      final boolean barcodeMode = this.document.isImageModeOn();
      this.barcodeButton.setEnabled(barcodeMode);
      this.barcodeInfoButton.setEnabled(barcodeMode);
      final boolean brailleMode = this.document.isImageModeOn();
      this.brailleButton.setEnabled(brailleMode);
      // Only the titled layout hides whole rows; the stacked layout leaves them in place with
      // their buttons disabled. Optional rows are touched only when buildButtons added them.
      if (this.titledLayout) {
         this.colorPanel.setVisible(imageMode);
         this.screenPanel.setVisible(screenMode);
         if (this.settings.barcodeEnabled) {
            this.barcodePanel.setVisible(barcodeMode);
         }
         if (this.settings.barcodeInfoEnabled) {
             this.barcodeInfoPanel.setVisible(barcodeMode);
         }
         if (this.settings.brailleEnabled) {
        	this.braillePanel.setVisible(brailleMode);
         }
      }
      // The screen tool (7) is disabled outside page mode 0, so if it is active it falls back to
      // zoom (1). The zoom button is selected directly as well as through setTool.
      if (this.document.getPageMode() != 0 && this.settings.getTool() == 7) {
         this.zoomButton.setSelected(true);
         this.settings.setTool(1);
      }
   }

   /**
    * Called on double clicks of the zoom and one-to-one buttons. If the ChannelModel has a stored
    * previous zoom that differs from the current one, it returns to it; otherwise it fits the
    * page.
    */
   private void toggleFitView() throws Exception {
      if (this.controller.hasPreviousZoom() && !this.controller.isAtPreviousZoom()) {
         this.controller.restorePreviousZoom();
      }
      else {
         this.controller.zoomFitPage();
      }
   }

   /**
    * Each zoom wrapper reports a ChannelModel exception through GuiUtil.showError, so the failure
    * shows as a message and does not reach the Swing event handler.
    */
   private void zoomOut() {
      try {
         this.controller.zoomOut();
      }
      catch(Exception exc) {
         GuiUtil.showError(this, Messages.getString("ZoomFitError"), exc);
      }
   }

   private void zoomFitPage() {
      try {
         this.controller.zoomFitPage();
      }
      catch(Exception exc) {
         GuiUtil.showError(this, Messages.getString("ZoomFitError"), exc);
      }
   }

   private void zoomFitWidth() {
      try {
         this.controller.zoomFitWidth();
      }
      catch (Exception exc) {
         GuiUtil.showError(this, Messages.getString("ZoomFitError"), exc);
      }
   }

   private void zoomFitHeight() {
      try {
         this.controller.zoomFitHeight();
      }
      catch(Exception exc) {
         GuiUtil.showError(this, Messages.getString("ZoomFitError"), exc);
      }
   }

   /**
    * Applies one-to-one zoom using the mode stored under key 73, which defaults to false. Menu
    * commands 10 and 11 write that key.
    */
   private void zoomOneToOne() {
      this.setClickAutoZoom(this.settings.getBoolean(73, false));
   }

    /**
     * Passes the flag to ChannelModel.zoomOneToOne without writing key 73, so commands 12 to 14
     * change the zoom but leave the stored mode alone.
     */
    private void setClickAutoZoom(boolean enabled){
        try {
           this.controller.zoomOneToOne(enabled);
        } catch (Exception exc) {
           GuiUtil.showError(this, Messages.getString("ZoomFitError"), exc);
        }
     }

   /**
    * Single clicks do nothing here; only a click count above 1 toggles the fit view.
    */
   private void onZoomClick(MouseEvent e) {
      try {
         if (e.getClickCount() > 1) {
            this.toggleFitView();
         }
      }
      catch(Throwable t) {
         GuiUtil.showError(this, Messages.getString("ZoomFitError"), t);
      }
   }

   private void selectPercentTool() {
      this.colorPickerButton.setSelected(true);
      this.settings.setTool(6);
   }

   /**
    * Returns early while the button is disabled, so no readout opens outside image mode. A double
    * click shows the percent readout for the current selection bounds and selection.
    */
   private void onPercentClick(MouseEvent e) {
      if (!this.colorPickerButton.isEnabled()) {
         return;
      }
      try {
         if (e.getClickCount() > 1) {
            this.document.showPercentReadout(this.controller.getSelectionBounds(false, 0), this.controller.getSelection(), this);
         }
      }
      catch(Throwable t) {
         GuiUtil.showError(this, Messages.getString("PercentError"), t);
      }
   }

   private void selectScreenTool() {
      this.screenButton.setSelected(true);
      this.settings.setTool(7);
   }

    /**
     * Same pattern as onPercentClick, but the bounds are requested with 512 as the second argument
     * and the screen readout is shown.
     */
    private void onScreenClick(MouseEvent e) {
      if (!this.screenButton.isEnabled()) {
         return;
      }
      try {
         if (e.getClickCount() > 1) {
            this.document.showScreenReadout(this.controller.getSelectionBounds(false, 512), this);
         }
      }
      catch(Throwable t) {
         GuiUtil.showError(this, Messages.getString("ScreenError"), t);
      }
   }

   private void selectBarcodeTool() {
      this.barcodeButton.setSelected(true);
      this.settings.setTool(22);
   }

   private void selectBarcodeInfoTool() {
      this.barcodeInfoButton.setSelected(true);
      this.settings.setTool(24);
   }

   private void selectBrailleTool() {
      this.brailleButton.setSelected(true);
      this.settings.setTool(23);
   }

   /**
    * Skips the readout when the selection bounds are empty, so a double click without a selection
    * has no effect.
    */
   private void onBarcodeClick(MouseEvent e) {
      if (!this.barcodeButton.isEnabled()) {
         return;
      }
      try {
         if (e.getClickCount() > 1) {
            Bounds imgcrop = this.controller.getSelectionBounds(true, 0);
            if (!imgcrop.isEmpty()) {
               this.document.showBarcodeReadout(imgcrop, this);
            }
         }
      }
      catch(Throwable t) {
         GuiUtil.showError(this, Messages.getString("BarcodeError"), t);
      }
   }

   /**
    * Same as onBarcodeClick except for the readout it opens.
    */
   private void onBarcodeInfoClick(MouseEvent e) {
      if (!this.barcodeInfoButton.isEnabled()) {
         return;
      }
      try {
         if (e.getClickCount() > 1) {
            Bounds imgcrop = this.controller.getSelectionBounds(true, 0);
            if (!imgcrop.isEmpty()) {
               this.document.showBarcodeInfoReadout(imgcrop, this);
            }
         }
      }
      catch(Throwable t) {
         GuiUtil.showError(this, Messages.getString("BarcodeError"), t);
      }
   }

   /**
    * No try block is needed here, because processBrailleSelection reports its own errors.
    */
   private void onBrailleClick(MouseEvent e) {
      if (!this.brailleButton.isEnabled()) {
         return;
      }
      if (e.getClickCount() > 1) {
    	 this.processBrailleSelection();
      }
   }

   /**
    * Each select method marks its own button and stores the tool number that syncToolSelection
    * maps back to that button.
    */
   private void selectZoomTool() {
      this.zoomButton.setSelected(true);
      this.settings.setTool(1);
   }

   private void selectRulerTool() {
      this.rulerButton.setSelected(true);
      this.settings.setTool(8);
   }

   private void selectCaliperTool() {
      this.caliperButton.setSelected(true);
      this.settings.setTool(25);
   }

   private void selectPanTool() {
      this.panButton.setSelected(true);
      this.settings.setTool(5);
   }

   private void showRulerMenu(MouseEvent e) {
      // The title, icon, command and state arrays are parallel, one slot per entry. A null title
      // makes a separator, and its command is -1.
      final String[] menuTitles = new String[] {
       Messages.getString("RulerDisplayModeOff"),
       Messages.getString("RulerDisplayModeDA"),
       Messages.getString("RulerDisplayModeXYDA"),
       Messages.getString("RulerDisplayModeAll"),
       null,
       Messages.getString("RulerAngleCW"),
       Messages.getString("RulerAngleCCW"),
       null,
       Messages.getString("RulerDisplayColorChange"),
       Messages.getString("RulerDisplayColorReset")
      };
      // Only the two colour entries have icons: a swatch of the current ruler colour and an undo
      // icon for the reset entry.
      final Icon[] icons = new Icon[] { null, null, null, null, null, null, null, null, 
              DiffModePanel.pairSwatchIcon(this.document.getRulerColor(), null), GuiUtil.loadIcon("Undo20.gif", this)
      };
      final int[] commands = new int[] { 0, 1, 2, 3, -1, 5, 6, -1, 8, 9 };
      final int rulerState = this.settings.getInt(16, 1);
      final int rulerAngle = this.settings.getInt(25, 0);
      // Check states read key 16 with default 1 and key 25 with default 0. Example: with neither
      // key stored, the second mode entry and the first angle entry are ticked.
      final Boolean[] rulerMenuStates = new Boolean[] { rulerState == 0, rulerState == 1, rulerState == 2, rulerState == 3, null, rulerAngle == 0, rulerAngle == 1, null, null, null };
      // The look and feel is switched only while the popup is shown and is restored in finally
      // even if showMenu throws. Every popup in this panel follows the same pattern.
      try {
         this.document.setLookAndFeel();
         SidebarPanel.showMenu(e, menuTitles, icons, commands, null, null, rulerMenuStates, this.rulerMenuListener);
      } finally {
         this.document.restoreLookAndFeel();
      }
   }

   private void showCaliperMenu(MouseEvent e) {
	  // In DPI mode, saved points are formatted with the page image's scale factors; otherwise
	  // both factors stay 1.0.
	  double scaleFactorX = 1.0;
	  double scaleFactorY = 1.0;
	  if(this.document.isDpiMode()){
		  scaleFactorX = this.document.getPageImage().scaleX;
		  scaleFactorY = this.document.getPageImage().scaleY;
	  }
	  
	  final boolean pinnedState = this.settings.getBoolean(71, false);
      final boolean canRestore = this.document.getViewPoint() != null;
      final Object[] pinnedPoints = this.settings.getSavedCaliperPoints();
      final int pinnedCount = pinnedPoints != null ? pinnedPoints.length : 0;
      // mode entries, saved points (plus separator) and the trailing actions
      final String[] menuTitles = new String[6 + pinnedCount + (pinnedCount > 0 ? 1 : 0)];
      final Icon[] icons = new Icon[menuTitles.length];
      final int[] commands = new int[menuTitles.length];
      final Boolean[] pinnedMenuStates = new Boolean[menuTitles.length];
      final Boolean[] currentMenuStates = new Boolean[menuTitles.length];
      // menuStates enables entries, currentMenuStates marks the saved point equal to the current
      // caliper point, and pinnedMenuStates ticks free or fixed mode from key 71.
      final boolean[] menuStates = new boolean[menuTitles.length];

      for (int pos = 0; pos < menuTitles.length; pos++) {
         icons[pos] = null;
         currentMenuStates[pos] = null;
         menuStates[pos] = true;
         switch (pos) {
            case 0:
               menuTitles[pos] = Messages.getString("CaliperFree");
               commands[pos] = 0;
               pinnedMenuStates[pos] = !pinnedState;
               break;
            case 1:
               menuTitles[pos] = Messages.getString("CaliperFixed");
               commands[pos] = 1;
               pinnedMenuStates[pos] = pinnedState;
               break;
            case 2:
               menuTitles[pos] = null;
               commands[pos] = -1;
               pinnedMenuStates[pos] = null;
               break;
            default:
               pinnedMenuStates[pos] = null;
               if (pos == menuTitles.length - 1) {
                  menuTitles[pos] = Messages.getString("CaliperReset");
                  commands[pos] = 3;
                  // Save and reset are enabled only while the controller has a view point.
                  menuStates[pos] = canRestore;
                  break;
               } else if (pos == menuTitles.length - 2) {
                  menuTitles[pos] = Messages.getString("CaliperSave");
                  commands[pos] = 2;
                  menuStates[pos] = canRestore;
                  break;
               } else if (pos == menuTitles.length - 3) {
                  menuTitles[pos] = Messages.getString("CaliperChange");
                  commands[pos] = 4;
                  break;
               } else if (pos == menuTitles.length - 4) {
                  menuTitles[pos] = null;
                  commands[pos] = -1;
                  break;
               } else {
                  // Positions from 3 up to length - 5 hold saved points. pos - 3 is the index into
                  // the saved array, and the command is 100 plus that index.
                  menuTitles[pos] = CaliperDialog.formatPoint((Point2D)pinnedPoints[pos - 3], this.settings.units, scaleFactorX, scaleFactorY);
                  commands[pos] = 100 + (pos - 3);
                  currentMenuStates[pos] = ((Point2D)pinnedPoints[pos - 3]).equals(this.settings.getCaliperPoint());
               }
         }
      }

      try {
         this.document.setLookAndFeel();
         SidebarPanel.showMenu(e, menuTitles, icons, commands, menuStates, currentMenuStates, pinnedMenuStates, this.caliperMenuListener);
      } finally {
         this.document.restoreLookAndFeel();
      }
   }

   private void showReadoutMenu(MouseEvent e) {
      // The single entry offers the opposite of the current key 36 state. No command array is
      // passed, and the listener acts only on command 0.
      final boolean on = this.settings.getInt(36, 1) != 0;
      final String[] menuTitles = new String[] {
       Messages.getString(on ? "ReadoutPopupOff" : "ReadoutPopupOn")
      };
      try {
         this.document.setLookAndFeel();
         SidebarPanel.showMenu(e, menuTitles, null, null, null, null, null, this.readoutMenuListener);
      } finally {
         this.document.restoreLookAndFeel();
      }
   }
   private void showScreenMenu(MouseEvent e) {
      final boolean on = this.settings.getInt(35, 1) != 0;
      final String[] menuTitles = new String[] {
       Messages.getString(on ? "ReadoutPopupOff" : "ReadoutPopupOn"),
       null,
       Messages.getString("ScreenXMP"),
       Messages.getString("ScreenCW"),
       Messages.getString("ScreenCCW")
      };
      final int[] commands = new int[] { 0, -1, 1, 2, 3 };
      // The first view entry is enabled only in applet mode while the controller is not in live
      // mode; the other entries are always enabled.
      final boolean[] menuStates = new boolean[] { true, true, ImageViewController.isAppletMode() && !this.document.isLiveMode(), true, true };
      // Ticks the entry for the current default view, since the listener maps command n to view n
      // - 1.
      final Boolean[] currentMenuStates = new Boolean[] { null, null, this.document.getDefaultView() == 0, this.document.getDefaultView() == 1, this.document.getDefaultView() == 2 };
      try {
         this.document.setLookAndFeel();
         SidebarPanel.showMenu(e, menuTitles, null, commands, menuStates, null, currentMenuStates, this.screenMenuListener);
      } finally {
         this.document.restoreLookAndFeel();
      }
   }
   
   private void showBarcodeMenu(MouseEvent e) {
	      // Same on/off entry as the readout menu, driven by key 55 instead of 36.
	      final boolean on = this.settings.getInt(55, 1) != 0;
	      final String[] menuTitles = new String[] {
	       Messages.getString(on ? "ReadoutPopupOff" : "ReadoutPopupOn")
	      };
	      try {
	         this.document.setLookAndFeel();
	         SidebarPanel.showMenu(e, menuTitles, null, null, null, null, null, this.barcodeMenuListener);
	      } finally {
	         this.document.restoreLookAndFeel();
	      }
   }
   
   private String buildBrailleTooltip() {
	   // Builds an HTML tooltip; with a null document the language part is empty.
	   return "<html>&nbsp;" + Messages.getString("ToolBrailleTT") + SidebarPanel.rightClickTip + "<br>&nbsp;" + Messages.getString("BrailleSelLang") +
		   "&nbsp;<b>" + (this.document != null ? this.document.getBrailleLanguage() : "") + "</b>" + "<br>&nbsp;<b>Powered by Global Vision</b>" + "<br></html>";
   }
   
   private void showBrailleMenu(MouseEvent e) {
	      final boolean on = this.settings.getInt(58, 1) != 0;
	      final String[] menuTitles = new String[] {
	       Messages.getString(on ? "ReadoutPopupOff" : "ReadoutPopupOn"),
	       null,
	       Messages.getString("LanuguageAutomatic"),
	       Messages.getString("LanuguageDutch"),
	       Messages.getString("LanuguageEnglish"),
	       Messages.getString("LanuguageFinnish"),
	       Messages.getString("LanuguageFrench"),
	       Messages.getString("LanuguageGerman"),
	       Messages.getString("LanuguageHungarian"),
	       Messages.getString("LanuguageItalian"),
	       Messages.getString("LanuguageLatvian"),
	       Messages.getString("LanuguageMaltese"),
	       Messages.getString("LanuguagePolish"),
	       Messages.getString("LanuguagePortuguese"),
	       Messages.getString("LanuguageRomanian"),
	       Messages.getString("LanuguageRussian"),
	       Messages.getString("LanuguageSlovene"),
	       Messages.getString("LanuguageSpanish"),
	       Messages.getString("LanuguageSwedish")
	      };
	      // Commands are not in menu order. Each is 100 plus the value stored under key 61 for
	      // that entry, and the check states below test the same values in the same order.
	      final int[] commands = new int[] { 0, -1, 100, 115, 101, 107, 102, 108, 114, 109, 110, 116, 103, 104, 111, 105, 112, 106, 113 };
	      final int lang = this.settings.getInt(61, 0);
	      final Boolean[] currentMenuStates = new Boolean[] { null, null, lang == 0, lang == 15,
	    		  lang == 1, lang == 7, lang == 2, lang == 8,
	    		  lang == 14, lang == 9, lang == 10, lang == 16,
	    		  lang == 3, lang == 4, lang == 11, lang == 5,
	    		  lang == 12, lang == 6, lang == 13 };
	      try {
	         this.document.setLookAndFeel();
	         SidebarPanel.showMenu(e, menuTitles, null, commands, null, null, currentMenuStates, this.brailleMenuListener);
	      } finally {
	         this.document.restoreLookAndFeel();
	      }
   }
   
   private void showZoomMenu(MouseEvent e) {
	      // The label of command 5 offers the opposite of the current key 44 state.
	      final boolean showFitOptions = this.settings.getBoolean(44, false);
	      try {
	    	 this.document.setLookAndFeel();
	         final JPopupMenu popup = new JPopupMenu();
	         // The one-to-one entry is a JMenu whose submenu comes from buildZoomMenu. The mouse
	         // listener makes a click on the entry itself apply the stored one-to-one mode and
	         // hide the popup.
	         JMenu one2one = new JMenu(Messages.getString("ZoomOneToOne"));
	         this.buildZoomMenu(one2one.getPopupMenu());
	         one2one.addMouseListener(new MouseAdapter() {
	               @Override
	               public final void mouseClicked(MouseEvent e) {
	                  zoomOneToOne();
	                  popup.setVisible(false);
	               }
	         });
		      // Command 4 lines up with the JMenu object, not a string title, and -1 lines up with
		      // the null separator.
		      SidebarPanel.showMenuAt(e, popup, 
				       new Object[] {
			     	    Messages.getString("ZoomZoomout"),	Messages.getString("ZoomFitToPage"), 
			     	    Messages.getString("ZoomFitWidth"), Messages.getString("ZoomFitHeight"), 
			     	    one2one, null, Messages.getString(showFitOptions ? "ZoomOptionsHide" : "ZoomOptionsShow")
			     	  },
			     	  new Icon[] { GuiUtil.loadIcon("zoomout20.png", this), GuiUtil.loadIcon("zoomfitpage20.png", this), 
			     	       GuiUtil.loadIcon("zoomfitwidth20.png", this), GuiUtil.loadIcon("zoomfitheight20.png", this),
			     	       GuiUtil.loadIcon("zoomonetoone20.png", this), null, null },
			     	  new int[] { 0, 1, 2, 3, 4, -1, 5 },
			     	  null, null, null, this.zoomMenuListener
		      );
	      } finally {
	    	  this.document.restoreLookAndFeel();
	      }
   }

   /**
    * Fills both the zoom submenu and the standalone one-to-one popup with the same entries and
    * listener, so the two stay consistent. The first two entries are ticked from key 73. The
    * separator and the two entries after it are enabled only in DPI mode.
    */
   private void buildZoomMenu(JPopupMenu menu){
	      final boolean clickAutoZoom = this.settings.getBoolean(73, false);
	      final boolean isDpmMode = this.document.isDpiMode();
	      SidebarPanel.populateMenu(menu, new String[] {
	    		  	Messages.getString("ZoomOneToOneClickAuto"),
	             	Messages.getString("ZoomOneToOneClickRealSize"),
	                null,
	                Messages.getString("ZoomOneToOneAdjustRes"),
	                null,
	                Messages.getString("ZoomOneToOnePixel"),
	                Messages.getString("ZoomOneToOneRealSize")
	      }, null, new int[] { 10, 11, -1, 12, -1, 13, 14 },
	    		new boolean[] { true, true, true, true, isDpmMode, isDpmMode, isDpmMode},
	    		null,
	    		new Boolean[] { !clickAutoZoom, clickAutoZoom, null, null, null, null, null},
	    		this.zoomMenuListener
	      );
   }
   /**
    * Shows the one-to-one entries just to the right of the clicked button, using its width as the
    * x offset.
    */
   private void showOneToOneMenu(MouseEvent e) {
	      try {
		      this.document.setLookAndFeel();
		      final JPopupMenu one2one = new JPopupMenu();
	          this.buildZoomMenu(one2one);
	          final Component selector = (Component)e.getSource();
	          one2one.show(selector, selector.getWidth(), 0);
	      } finally {
	          this.document.restoreLookAndFeel();
	      }
	   }
   
   /**
    * Reads the selection bounds and, when they are not empty, opens the braille readout. It runs
    * on a double click and after a language change.
    */
   private void processBrailleSelection(){
	   try {
		      Bounds imgcrop = this.controller.getSelectionBounds(true, 0);
		      if (!imgcrop.isEmpty())
		         this.document.showBrailleReadout(imgcrop, this);
	   } catch (Throwable t) {
	       GuiUtil.showError(this, Messages.getString("BrailleError"), t);
	   }
   }
}
