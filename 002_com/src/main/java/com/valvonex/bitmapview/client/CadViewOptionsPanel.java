/*
 * Side panel that edits a document's CAD view settings through view-mode toggle buttons, names and
 * bridges toggles, and two check-box tables listing CAD layers and style classes. Each setter
 * updates the shared ViewState, syncs the matching button or table, and pushes the state to the
 * AnnotationSource through applyViewState. The constructor builds the widgets, then
 * syncFromDocument pulls settings, stored table heights and the layer and class lists from the
 * document. Later, refreshLists rebuilds those lists when revisions change. Layer and class
 * visibility is also packed into int bit masks, one bit per list position.
 */
package com.valvonex.bitmapview.client;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.table.TableColumn;

import com.valvonex.bitmapview.client.esvg.Layer;
import com.valvonex.bitmapview.client.esvg.StyleItem;
import com.valvonex.bitmapview.client.esvg.SvgDocument;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class CadViewOptionsPanel extends JPanel {
   private EditorCanvas host;
   AnnotationSource document = null;
   /**
    * Current view state; every setter compares against it, so an unchanged value causes no
    * document update.
    */
   ViewState viewSettings = new ViewState();
   private static final int ROW_HEIGHT = 18;
   /**
    * Holds either the primary CAD's children vector itself or a merged copy of primary and
    * secondary children, so visibility set here acts on those Layer objects; it is null when no
    * image or primary CAD is loaded.
    */
   private Vector layers = null;
   private Vector classes = null;
   private boolean hasPendingUpdate;
   /**
    * Index into modeLabels for the combined view; the view mode equals 2 plus this index.
    */
   int selectedModeIndex = 0;
   final String[] modeLabels = new String[]{Messages.getMessage("CadNormal"), Messages.getMessage("CadLighten"), Messages.getMessage("CadLightenMore")};
   final String[] bridgeLabels = new String[]{Messages.getMessage("CadBridgesShowNone"), Messages.getMessage("CadBridgesShowBridges"), Messages.getMessage("CadBridgesShowNicks"), Messages.getMessage("CadBridgesShowBoth")};
   JToggleButton bothViewButton = new JToggleButton();
   private JToggleButton graphicsButton = new JToggleButton();
   private JToggleButton cadButton = new JToggleButton();
   private ButtonGroup viewGroup = new ButtonGroup();
   private JToggleButton namesButton = new JToggleButton();
   JToggleButton bridgesButton = new JToggleButton();
   JScrollPane layersScroll;
   private JLabel layersResizeCorner;
   JScrollPane classesScroll;
   private JLabel classesResizeCorner;
   ActionListener modeMenuListener;
   ActionListener bridgeMenuListener;
   Point dragStart = new Point(0, 0);
   boolean dragging = false;
   /**
    * Last revision passed to onRevisionChanged; it starts at -1 so a first call with any other
    * value is acted on.
    */
   long lastRevision = -1L;
   private SelectableTable layersTable = null;
   private SelectableTable classesTable = null;
   private LayerTableModel layersModel = null;
   private LayerTableModel classesModel = null;

   public CadViewOptionsPanel(AnnotationSource source, EditorCanvas canvas) {
      this.document = source;
      ComponentFactory.styleButton(this.bothViewButton, this, "Cad2View20.gif", "Cad2View20Disabled.gif", null, null, null, null, new GraphicsModeMouseListener(this));
      this.modeMenuListener = new ZoomMenuListener(this);
      ComponentFactory.styleButton(this.graphicsButton, this, "Cad0View20.gif", "Cad0View20Disabled.gif", "CadViewGraphicsTT", null, new GraphicsViewButtonListener(this), null, null);
      ComponentFactory.styleButton(this.cadButton, this, "Cad1View20.gif", null, "CadViewCadTT", null, new CadViewButtonListener(this), null, null);
      this.viewGroup.add(this.bothViewButton);
      this.viewGroup.add(this.graphicsButton);
      this.viewGroup.add(this.cadButton);
      ComponentFactory.styleButton(this.namesButton, this, "CadNames20.gif", "CadNames20Disabled.gif", "CadOneupTT", null, new ToggleActionListener(this), null, null);
      ComponentFactory.styleButton(this.bridgesButton, this, "CadBridges20.gif", null, null, null, null, null, new ViewMenuMouseListener(this));
      this.bridgeMenuListener = new RotateMenuListener(this);
      this.layersModel = new LayerTableModel(this, this.layers, Messages.getMessage("CadAllLayers"));
      this.layersModel.addTableModelListener(new TableModelSyncListener(this));
      this.layersTable = new SelectableTable(this);
      this.layersTable.setModel(this.layersModel);
      this.layersTable.setTableHeader(null);
      this.layersTable.setRowHeight(18);
      this.layersTable.setAlignmentX(0.0F);
      this.layersTable.setRowSelectionAllowed(false);
      // This one check-box editor serves the visibility column of both tables.
      JCheckBox checkBox;
      (checkBox = new JCheckBox()).addMouseListener(new ModifierPressListener(this));
      // The visibility column is pinned at 20 pixels wide.
      TableColumn checkColumn;
      (checkColumn = this.layersTable.getColumnModel().getColumn(0)).setMinWidth(20);
      checkColumn.setMaxWidth(20);
      checkColumn.setCellEditor(new DefaultCellEditor(checkBox));
      // The name column uses ColorCellEditor for editing here and for rendering on the next line.
      TableColumn nameColumn;
      (nameColumn = this.layersTable.getColumnModel().getColumn(1)).setCellEditor(new ColorCellEditor(this));
      nameColumn.setCellRenderer(new ColorCellEditor(this));
      this.layersResizeCorner = new JLabel(UiUtils.loadIcon("resizeCorner.png", this));
      this.layersResizeCorner.addMouseListener(new ScrollBarPressListener(this));
      this.layersResizeCorner.addMouseMotionListener(new ScrollBarDragListener(this));
      this.classesModel = new LayerTableModel(this, this.classes, Messages.getMessage("CadAllClasses"));
      this.classesModel.addTableModelListener(new TableChangeListener(this));
      this.classesTable = new SelectableTable(this);
      this.classesTable.setModel(this.classesModel);
      this.classesTable.setTableHeader(null);
      this.classesTable.setRowHeight(18);
      this.classesTable.setAlignmentX(0.0F);
      this.classesTable.setRowSelectionAllowed(false);
      TableColumn classCheckColumn;
      (classCheckColumn = this.classesTable.getColumnModel().getColumn(0)).setMinWidth(20);
      classCheckColumn.setMaxWidth(20);
      classCheckColumn.setCellEditor(new DefaultCellEditor(checkBox));
      TableColumn classNameColumn;
      (classNameColumn = this.classesTable.getColumnModel().getColumn(1)).setCellEditor(new ColorCellEditor(this));
      this.classesResizeCorner = new JLabel(UiUtils.loadIcon("resizeCorner.png", this));
      this.classesResizeCorner.addMouseListener(new SplitterPressListener(this));
      this.classesResizeCorner.addMouseMotionListener(new SplitterDragListener(this));
      // BoxLayout axis 1 is Y_AXIS, so rows stack vertically: buttons, layer table, gap, its
      // resize handle, class table, gap, its handle.
      this.setLayout(new BoxLayout(this, 1));
      this.setAlignmentX(0.0F);
      JPanel buttonRow;
      (buttonRow = ComponentFactory.createRow()).add(this.bothViewButton, null);
      buttonRow.add(ComponentFactory.createSpacer());
      buttonRow.add(this.graphicsButton, null);
      buttonRow.add(ComponentFactory.createSpacer());
      buttonRow.add(this.cadButton, null);
      buttonRow.add(ComponentFactory.createSpacer());
      buttonRow.add(this.namesButton, null);
      buttonRow.add(ComponentFactory.createSpacer());
      buttonRow.add(this.bridgesButton, null);
      this.layersScroll = new JScrollPane(this.layersTable);
      this.layersScroll.setAlignmentX(0.0F);
      this.classesScroll = new JScrollPane(this.classesTable);
      this.classesScroll.setAlignmentX(0.0F);
      // Cursor type 9 is Cursor.S_RESIZE_CURSOR, shown over both resize handles.
      this.layersResizeCorner.setCursor(new Cursor(9));
      this.classesResizeCorner.setCursor(new Cursor(9));
      this.add(buttonRow);
      this.add(this.layersScroll);
      this.add(Box.createRigidArea(new Dimension(0, 4)));
      this.add(this.layersResizeCorner);
      this.add(this.classesScroll);
      this.add(Box.createRigidArea(new Dimension(0, 4)));
      this.add(this.classesResizeCorner);
      // Button states are set directly here because setViewMode returns early when the mode equals
      // the current state, as it does for the freshly built ViewState.
      this.graphicsButton.setSelected(this.viewSettings.viewMode == 0);
      this.cadButton.setSelected(this.viewSettings.viewMode == 1);
      this.bothViewButton.setSelected(this.viewSettings.viewMode >= 2);
      // Modes 0 and 1 clamp to index 0 so the combined button always gets a valid label; mode 3
      // gives index 1.
      this.selectedModeIndex = Math.max(0, this.viewSettings.viewMode - 2);
      this.bothViewButton.setToolTipText(Messages.format("CadViewBothTT", new Object[]{this.modeLabels[this.selectedModeIndex]}));
      this.namesButton.setSelected(this.viewSettings.sonFlag);
      this.bridgesButton.setSelected(this.viewSettings.sbFlag);
      this.bridgesButton.setToolTipText(Messages.getMessage(this.viewSettings.sbFlag ? "CadBridgesTT2" : "CadBridgesTT") + ComponentFactory.rightClickTip);
      canvas.addHandler(new PageSelectListener(this));
      // Without a document, no settings listener is attached and nothing is loaded; sync failures
      // below are printed and the panel keeps its defaults.
      if (source != null) {
         source.addSettingsListener(new SettingsChangeListener(this));

         try {
            this.syncFromDocument(false);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Pulls the document's view state, button availability, stored table heights and, unless
    * keepLists is true, fresh layer and class lists. Heights are applied before the lists are
    * rebuilt, so a stored height of 0 is sized from the lists already held.
    */
   void syncFromDocument(boolean keepLists) throws MessageException, IOException, InterruptedException, URISyntaxException {
      this.applySettings(this.document.revision);
      this.graphicsButton.setEnabled(this.document.hasApprovalPage());
      this.bothViewButton.setEnabled(this.document.hasApprovalPage());
      // Keys 112 and 113 are the same keys that setLayersHeight and setClassesHeight write back,
      // with 83 as the fallback.
      this.setLayersHeight(this.document.settings.getIntSetting(112, 83), false);
      this.setClassesHeight(this.document.settings.getIntSetting(113, 83), false);
      // After rebuilding, any edit open in a name column is cancelled so it is not committed
      // against the replaced rows.
      if (!keepLists) {
         this.refreshLists();
         TableColumn layerColumn;
         (layerColumn = this.layersTable.getColumnModel().getColumn(1)).getCellEditor().cancelCellEditing();
         this.layersTable.repaint();
         TableColumn classColumn;
         (classColumn = this.classesTable.getColumnModel().getColumn(1)).getCellEditor().cancelCellEditing();
         this.classesTable.repaint();
      }

   }

   /**
    * Ignores a repeated revision; for a new one, the lists are rebuilt only when the document is
    * server backed and has an approval page.
    */
   void onRevisionChanged(long revision) {
      if (revision != this.lastRevision) {
         this.lastRevision = revision;
         if (this.document.isServerBacked() && this.document.hasApprovalPage()) {
            this.refreshLists();
         }
      }

   }

   /**
    * Applies each field through its own setter; each setter skips unchanged values and otherwise
    * calls applyViewState, so one call can push the state several times.
    */
   void applySettings(ViewState settings) throws MessageException, IOException, InterruptedException, URISyntaxException {
      this.setViewMode(settings.viewMode);
      this.setNamesVisible(settings.sonFlag);
      this.setBridges(settings.sbFlag, settings.bitmapMode);
      this.setLayerMask(settings.lineMode);
      this.setClassMask(settings.caliperMode);
   }

   final void selectGraphicsView(ActionEvent event) {
      this.applyView(event, 0);
   }

   final void selectCadView(ActionEvent event) {
      this.applyView(event, 1);
   }

   /**
    * Called by mouse handlers, which pass the pressed button as the event source.
    */
   final void selectView(EventObject event, int mode) {
      this.applyView(event, mode);
   }

   /**
    * Builds a radio menu of the three combined-view modes with the current one checked; each
    * item's action command is its index and goes to modeMenuListener. The document's look and feel
    * is swapped for the menu and restored in finally even if showing fails.
    */
   final void showModePopup() {
      try {
         this.document.swapLookAndFeel();
         JPopupMenu menu = new JPopupMenu();

         for(int index = 0; index < 3; ++index) {
            JMenuItem item;
            (item = menu.add(new JRadioButtonMenuItem(this.modeLabels[index], index == this.selectedModeIndex))).setActionCommand(String.valueOf(index));
            item.addActionListener(this.modeMenuListener);
         }

         // The menu opens at the button's right edge, level with its top.
         menu.show(this.bothViewButton, this.bothViewButton.getWidth(), 0);
      } finally {
         this.document.restoreLookAndFeel();
      }

   }

   final void toggleNames() {
      try {
         this.setNamesVisible(!this.viewSettings.sonFlag);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   final void toggleBridges() {
      try {
         this.setBridges(!this.viewSettings.sbFlag, this.viewSettings.bitmapMode);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   final void showBridgePopup() {
      try {
         this.document.swapLookAndFeel();
         JPopupMenu menu = new JPopupMenu();
         // Menu index 0 means bridges off; otherwise the index is bitmapMode plus 1, the same
         // mapping setBridges uses for tooltips.
         int selected = this.viewSettings.sbFlag ? this.viewSettings.bitmapMode + 1 : 0;

         for(int index = 0; index < 4; ++index) {
            JMenuItem item;
            (item = menu.add(new JRadioButtonMenuItem(this.bridgeLabels[index], index == selected))).setActionCommand(String.valueOf(index));
            item.addActionListener(this.bridgeMenuListener);
         }

         menu.show(this.bridgesButton, this.bridgesButton.getWidth(), 0);
      } finally {
         this.document.restoreLookAndFeel();
      }

   }

   /**
    * Selects exactly one of the three view buttons: mode 0 selects graphics, 1 selects CAD, and 2
    * and above select the combined button, whose tooltip names modeLabels[mode - 2]. For example,
    * mode 4 selects the combined button with the third label.
    */
   public final void setViewMode(int mode) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (mode != this.viewSettings.viewMode) {
         this.viewSettings.viewMode = mode;
         this.graphicsButton.setSelected(mode == 0);
         this.cadButton.setSelected(mode == 1);
         this.bothViewButton.setSelected(mode >= 2);
         if (mode >= 2) {
            this.selectedModeIndex = mode - 2;
            this.bothViewButton.setToolTipText(Messages.format("CadViewBothTT", new Object[]{this.modeLabels[this.selectedModeIndex]}));
         }

         if (this.document != null) {
            this.document.applyViewState(this.viewSettings);
         }

      }
   }

   public final void setNamesVisible(boolean visible) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (visible != this.viewSettings.sonFlag) {
         this.viewSettings.sonFlag = visible;
         this.namesButton.setSelected(visible);
         if (this.document != null) {
            this.document.applyViewState(this.viewSettings);
         }

      }
   }

   /**
    * A change in either value triggers an update. The tooltip key is picked as in showBridgePopup;
    * for example, bridges on with bridgeMode 2 picks CadBridgesTT4.
    */
   public final void setBridges(boolean showBridges, int bridgeMode) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (showBridges != this.viewSettings.sbFlag || bridgeMode != this.viewSettings.bitmapMode) {
         this.viewSettings.sbFlag = showBridges;
         this.viewSettings.bitmapMode = bridgeMode;
         this.bridgesButton.setSelected(showBridges);
         String[] tooltipKeys;
         String tooltipKey = (tooltipKeys = new String[]{"CadBridgesTT", "CadBridgesTT2", "CadBridgesTT3", "CadBridgesTT4"})[showBridges ? bridgeMode + 1 : 0];
         this.bridgesButton.setToolTipText(Messages.getMessage(tooltipKey) + ComponentFactory.rightClickTip);
         if (this.document != null) {
            this.document.applyViewState(this.viewSettings);
         }

      }
   }

   // Copies the document's style items into a new vector ordered by kind, keeping insertion order for equal kinds.
   private static Vector sortedItems(SvgDocument cad) {
      // Returns null when there is no document or no item list. For example, kinds 2, 1, 2 give
      // [1, 2, 2], with the two kind-2 items in their original order.
      Vector sorted = null;
      if (cad != null && cad.layers != null) {
         sorted = new Vector(cad.layers.size());
         Enumeration items = cad.layers.elements();

         while(items.hasMoreElements()) {
            StyleItem item = (StyleItem)items.nextElement();
            int index = 0;

            // The scan steps past every placed item whose kind is less than or equal to the new
            // one, so each new item lands after its equals.
            for(Enumeration placed = sorted.elements(); placed.hasMoreElements() && ((StyleItem)placed.nextElement()).kind <= item.kind; ++index) {
            }

            sorted.add(index, item);
         }
      }

      return sorted;
   }

   /**
    * Rebuilds both lists from the document, then refreshes the tables, their visibility and the
    * names and bridges buttons.
    */
   public final void refreshLists() {
      if (this.document.isImageLoaded() && this.document.getPrimaryCad() != null) {
         // When a secondary CAD is present, the layers become a new vector holding the primary's
         // children followed by the secondary's.
         if (FileTypes.hasSecondaryCad(this.document.getFileType()) && this.document.getSecondaryCad() != null) {
            this.layers = new Vector();
            this.layers.addAll(this.document.getPrimaryCad().children);
            this.layers.addAll(this.document.getSecondaryCad().children);
         } else {
            this.layers = this.document.getPrimaryCad().children;
         }
      } else {
         this.layers = null;
      }

      this.layersModel.setLayers(this.layers);
      this.layersTable.revalidate();
      this.layersTable.repaint();
      // The layer table hides only when there is no list, while the class table below also hides
      // when its list is empty.
      this.layersScroll.setVisible(this.layers != null);
      this.layersResizeCorner.setVisible(this.layers != null);
      if (this.document.isImageLoaded()) {
         this.classes = sortedItems(this.document.getPrimaryCad());
         Vector secondaryClasses;
         if (FileTypes.hasSecondaryCad(this.document.getFileType()) && this.document.getSecondaryCad() != null && (secondaryClasses = sortedItems(this.document.getSecondaryCad())) != null) {
            // The primary may have no items, in which case a new vector holds just the
            // secondary's.
            if (this.classes == null) {
               this.classes = new Vector();
            }

            this.classes.addAll(secondaryClasses);
         }
      } else {
         this.classes = null;
      }

      this.classesModel.setLayers(this.classes);
      this.classesTable.revalidate();
      this.classesTable.repaint();
      this.classesScroll.setVisible(this.classes != null && this.classes.size() > 0);
      this.classesResizeCorner.setVisible(this.classes != null && this.classes.size() > 0);
      if (this.document.isImageLoaded()) {
         this.namesButton.setEnabled(this.document.getPrimaryCad() != null && this.document.getPrimaryCad().getDocType() != 1);
         this.namesButton.setVisible(this.document.getPrimaryCad() != null && this.document.getPrimaryCad().getDocType() != 3);
         this.bridgesButton.setVisible(this.document.getPrimaryCad() != null && this.document.getPrimaryCad().getDocType() != 3);
      }

   }

   /**
    * Keeps the clicked toggle pressed, then applies the mode; errors are printed instead of
    * reaching the listener.
    */
   private void applyView(EventObject event, int mode) {
      if (event != null) {
         ((JToggleButton)event.getSource()).setSelected(true);
      }

      try {
         this.setViewMode(mode);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   // A height of 0 fits all rows; snapping rounds to whole rows.
   void setLayersHeight(int height, boolean snapToRows) {
      // Example with 4 layers: 3 + 5 * 18 = 93 pixels, one row more than the list holds. Snapping
      // adds half a row before truncating, so a height of 50 becomes 3 + (56 / 18) * 18 = 57.
      if (height == 0) {
         height = 3 + (this.layers == null ? 1 : this.layers.size() + 1) * 18;
      } else if (snapToRows) {
         height = 3 + (height - 3 + 9) / 18 * 18;
      }

      // Setting the same minimum and maximum height pins the scroll pane in the vertical
      // BoxLayout. The result is stored under key 112 for the next syncFromDocument.
      this.layersScroll.setMaximumSize(new Dimension(32767, height));
      this.layersScroll.setMinimumSize(new Dimension(155, height));
      this.document.settings.setIntSetting(112, height);
      this.revalidate();
   }

   /**
    * Same sizing as setLayersHeight, applied to the class table and stored under key 113.
    */
   void setClassesHeight(int height, boolean snapToRows) {
      if (height == 0) {
         height = 3 + (this.classes == null ? 1 : this.classes.size() + 1) * 18;
      } else if (snapToRows) {
         height = 3 + (height - 3 + 9) / 18 * 18;
      }

      this.classesScroll.setMaximumSize(new Dimension(32767, height));
      this.classesScroll.setMinimumSize(new Dimension(155, height));
      this.document.settings.setIntSetting(113, height);
      this.revalidate();
   }

   @Override
   public final Dimension getPreferredSize() {
      // Reports the minimum size as preferred, so containers size the panel to the heights fixed
      // on the scroll panes.
      return super.getMinimumSize();
   }

   /**
    * Sets a bit at each hidden layer's list position, then inverts, so visible layers and unused
    * high bits read 1. Example: three layers with the second hidden give hidden bits 0b010 and a
    * result of -3; with no list the result is -1.
    */
   final int getLayerMask() {
      int hiddenBits = 0;
      if (this.layers != null) {
         for(int index = 0; index < this.layers.size(); ++index) {
            Layer layer;
            if (!(layer = (Layer)this.layers.get(index)).visible) {
               hiddenBits |= 1 << index;
            }
         }
      }

      return ~hiddenBits;
   }

   /**
    * Same encoding as getLayerMask, applied to the class list.
    */
   final int getClassMask() {
      int hiddenBits = 0;
      if (this.classes != null) {
         for(int index = 0; index < this.classes.size(); ++index) {
            StyleItem item;
            if (!(item = (StyleItem)this.classes.get(index)).visible) {
               hiddenBits |= 1 << index;
            }
         }
      }

      return ~hiddenBits;
   }

   /**
    * Records the mask. Only when the current layer visibility does not already match it does the
    * method set each layer visible where its bit is 1 and refresh the table model. The document is
    * updated even when the layers needed no change.
    */
   public final void setLayerMask(int mask) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (this.viewSettings.lineMode != mask) {
         this.viewSettings.lineMode = mask;
         if (this.layers != null && this.getLayerMask() != mask) {
            for(int index = 0; index < this.layers.size(); ++index) {
               Layer layer;
               (layer = (Layer)this.layers.get(index)).visible = (mask & 1 << index) != 0;
            }

            this.layersModel.setLayers(this.layers);
            this.layersModel.fireTableDataChanged();
         }

         if (this.document != null) {
            this.document.applyViewState(this.viewSettings);
         }

      }
   }

   /**
    * Class counterpart of setLayerMask, stored in caliperMode.
    */
   public final void setClassMask(int mask) throws MessageException, IOException, InterruptedException, URISyntaxException {
      if (this.viewSettings.caliperMode != mask) {
         this.viewSettings.caliperMode = mask;
         if (this.classes != null && this.getClassMask() != mask) {
            for(int index = 0; index < this.classes.size(); ++index) {
               StyleItem item;
               (item = (StyleItem)this.classes.get(index)).visible = (mask & 1 << index) != 0;
            }

            this.classesModel.setLayers(this.classes);
            this.classesModel.fireTableDataChanged();
         }

         if (this.document != null) {
            this.document.applyViewState(this.viewSettings);
         }

      }
   }
}
