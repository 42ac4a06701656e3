/*
 * Shows a list of palette entries, all preselected, and lets the user choose which to save. The
 * nested renderer labels each entry as changed or new, depending on whether the palette store
 * already holds a channel with the same name. Each button hides and disposes the dialog after
 * recording its outcome. The outcome goes in the public fields selectedValues and usePalette, or
 * in the static LocalServer flags autoSave and noPrompt. When the dialog is modal,
 * setVisible(true) blocks until one of these handlers runs, so the fields can be read once it
 * returns.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 *  Dialog that lists the palette entries of an image and lets the user
 *  choose which of them to save.
 */
public final class PaletteUpdateDialog extends JDialog {
  /**
   * Stays null after Cancel, Save Never or closing the window. OK and Use Palette fill it with the
   * current list selection, and Save Always fills it with every entry.
   */
  public Object [] selectedValues = null;
  /**
   * Becomes true only through the Use Palette button, which then runs the same path as OK.
   */
  public boolean usePalette = false;
  
  private JButton okButton, cancelButton, saveAlwaysButton, saveNeverButton,
                  usePaletteButton;
  private JPanel contentPanel;
  private JPanel northPanel;
  private JTextArea messageArea;
  private HintCheckBox hintCheckBox;
  private JList paletteList;
  private JScrollPane listScroll;
  private JPanel buttonPanel;
  private ImageListLibrary paletteStore;
  
  private boolean showUseButton;

  public PaletteUpdateDialog(Vector colorSettings, ImageListLibrary paletteStore,
                             Frame parent, boolean modal, boolean showUseButton) {
    super(parent, modal);
    this.paletteStore = paletteStore;
    // This must be assigned before buildLayout runs, because buildLayout reads it to decide
    // whether to add the Use Palette button.
    this.showUseButton = showUseButton;
    
    // Initialize GUI objects
    setTitle(Messages.getString("PaletteUpdateTitle"));
    // Every component is created inside buildLayout, so the text and list setup below must come
    // after this call.
    buildLayout();
    usePaletteButton.setText(Messages.getString("UsePaletteButton"));
    saveAlwaysButton.setText(Messages.getString("SaveAlwaysButton"));
    saveNeverButton.setText(Messages.getString("SaveNeverButton"));
    okButton.setText(Messages.getString("OkButton"));
    cancelButton.setText(Messages.getString("CancelButton"));
    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);
    messageArea.setEditable(false);
    // Giving the non-editable message area the check box background makes the text blend into the
    // panel instead of looking like an input field.
    messageArea.setBackground(hintCheckBox.getBackground());
    messageArea.setText(Messages.getString("PaletteUpdateText1"));
    hintCheckBox.setText(Messages.getString("PaletteUpdateText2"));
    // A null vector, as passed by showDialog, leaves the list empty.
    if (colorSettings != null) {
      paletteList.setListData(colorSettings);
      // Every entry starts selected, so with three entries the interval runs from 0 to 2.
      paletteList.setSelectionInterval(0, colorSettings.size()-1);
    }
    PaletteCellRenderer cri = new PaletteCellRenderer();
    // The list lays out each row at the renderer's preferred size, so every row is 16 pixels high.
    cri.setPreferredSize(new Dimension(100, 16));
    paletteList.setCellRenderer(cri);
    // Packing comes last so the window size accounts for the list data, the renderer and the
    // button labels.
    pack();
  }

  private void buildLayout() {
    contentPanel = new JPanel();
    listScroll = new JScrollPane();
    paletteList = new JList();
    buttonPanel = new JPanel();
    usePaletteButton = new JButton();
    saveAlwaysButton = new JButton();
    saveNeverButton = new JButton();
    okButton = new JButton();
    cancelButton = new JButton();
    northPanel = new JPanel();
    messageArea = new JTextArea();
    // The hint dialog is owned by this dialog, so it opens relative to it rather than to the
    // parent frame.
    hintCheckBox = new HintCheckBox("", false, this, Messages.getString("ChannelPaletteHint"),
                                    Messages.getString("HintTitle"));

    //======== this ========
    addWindowListener(new java.awt.event.WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window behaves like Cancel and leaves selectedValues null.
        close();
      }
    });

    //======== contentPanel ========
    {
      contentPanel.setLayout(new BorderLayout());
      contentPanel.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

      //======== listScroll ========
      {

        //---- paletteList ----
        paletteList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        listScroll.setViewportView(paletteList);
      }
      listScroll.setPreferredSize(new Dimension(350, 180));
      contentPanel.add(listScroll, BorderLayout.CENTER);

      //---- buttons ----
      usePaletteButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          usePalette(e);
        }
      });
      saveAlwaysButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveAlways();
        }
      });
      saveNeverButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveNever();
        }
      });
      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          okSelection();
        }
      });
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancel();
        }
      });
      // Without this flag the Use Palette button is created but never added, so usePalette can
      // never become true.
      if (showUseButton)
        buttonPanel.add(usePaletteButton);
      buttonPanel.add(saveAlwaysButton);
      buttonPanel.add(saveNeverButton);
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      contentPanel.add(buttonPanel, BorderLayout.SOUTH);

      //======== northPanel ========
      {
        northPanel.setLayout(new BorderLayout());
        northPanel.add(messageArea, BorderLayout.NORTH);
        northPanel.add(hintCheckBox, BorderLayout.SOUTH);
      }
      contentPanel.add(northPanel, BorderLayout.NORTH);
    }
    getContentPane().add(contentPanel, BorderLayout.CENTER);
  }

   private void usePalette(ActionEvent evt) {
     usePalette = true;
     okSelection();
   }

   private void saveAlways() {
     // All entries are selected before they are read, so selectedValues holds every entry whatever
     // the user picked. The autoSave flag is static, so it is shared by every dialog instance.
     paletteList.setSelectionInterval(0, paletteList.getModel().getSize()-1);
     selectedValues = paletteList.getSelectedValues();
     LocalServer.autoSave = true;
     setVisible(false);
     dispose();
   }

   private void saveNever() {
     // This sets only the static noPrompt flag; selectedValues stays null, so no entries are
     // returned.
     LocalServer.noPrompt = true;
     setVisible(false);
     dispose();
   }
   
   // OK button pressed
   private void okSelection() {
     selectedValues = paletteList.getSelectedValues();
     setVisible(false);
     dispose();
   }
   
   // Cancel button pressed
   private void cancel() {
     setVisible(false);
     dispose();
   }

   // Window closing
   private void close() {
     setVisible(false);
     dispose();
   }
   
   private static void showDialog() {
     JFrame f = new JFrame();
     // This passes null data and null storage, so the dialog shows an empty list and the renderer
     // treats every entry as new.
     PaletteUpdateDialog cid = new PaletteUpdateDialog(null, null, f, true, true);
     cid.setVisible(true);
   }
   
   /**
    * Renders a palette entry with its color swatch, its state and a tooltip
    * comparing it with the stored palette entry.
    */
   final class PaletteCellRenderer extends ColorListCellRenderer implements ListCellRenderer {
     /**
      * Create new palette cell renderer.
      */
     public PaletteCellRenderer() {
       super(false);
     }

     /**
      * Configure the renderer.
      */
     @Override
     public final Component getListCellRendererComponent(JList list, Object val,
                                                        int idx, boolean selected, boolean focus) {
       // A null cell value is drawn with the superclass placeholder instead of being cast.
       if (val == null) return placeholder;
       // The same component instance is returned for every row, so the colours, icon, text, font
       // and tooltip are all reset on each call to avoid leaking state from the previous row.
       NamedColor t = (NamedColor)val;

       // Use selection colors if selected
       if (selected) {
         setBackground(list.getSelectionBackground());
         setForeground(list.getSelectionForeground());
       } else {
         setBackground(list.getBackground());
         setForeground(list.getForeground());
       }

       // Create icon and label
       ImageIcon icon = createSwatchIcon(t.color);
       String n = t.getName2();
       setIcon(icon);
       NamedColor tc = null;
       // Entries are matched to the store by getName2. If there is no store, every entry counts as
       // new.
       if (paletteStore != null)
         tc = paletteStore.getChannel(n);
       String label = null;
       if (tc != null) {
         label = n + "  (" + Messages.getString("PaletteItemChanged") + ")";
       } else {
         label = n + "  (" + Messages.getString("PaletteItemNew") + ")";
       }
       setText(label);
       setFont(list.getFont());
       // The tooltip gives the file colour as RGB, for example "(255, 0, 0)", followed by the
       // opaque label when the entry is enabled.
       String s = "(" + t.color.getRed() + ", " + t.color.getGreen() + ", " + t.color.getBlue() + ")" +
                   (t.enabled ? " " + Messages.getString("Opaque") : "");
       if (tc != null) {
         // For a changed entry, the HTML tooltip puts the file colour and the stored palette
         // colour on separate lines so they can be compared.
         s = "<html>&nbsp;" + t.getName2() + "<br>&nbsp;&nbsp;File: " + s + "<br>&nbsp;&nbsp;Palette: " +
             "(" + tc.color.getRed() + ", " + tc.color.getGreen() + ", " + tc.color.getBlue() + ")" +
             (tc.enabled ? " " + Messages.getString("Opaque") : "") + "</html>";
       } else {
         s = t.getName2() + " " + s;
       }
       setToolTipText(s);
       return this;
     }
   }
}
