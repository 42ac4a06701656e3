/*
 * Builds and runs a modal internal frame that lets the user edit a list of color channels one at a
 * time. Edits go to working copies, and listeners receive both the copies and the passed-in
 * channels. The constructor copies each channel and lays out four areas: a read-only panel with
 * original values, an editable panel with a name combo-box and red, green and blue fields, an
 * optional files panel and an optional palette row. It then fills the combo-box with the channels,
 * the other channels and the palette entries, separated by null items. The field current always
 * refers to the copy at index, so whenever index moves, commitEdits, then showChannel, then
 * updateButtons must run in that order so edits land on the right copy. The combo-box, text-field,
 * color-dialog and ink-book handlers change current, and onOk notifies every registered
 * ChannelEditListener before closing.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Interactive channel editor.  This class provides a friendly little color
 * editor based on a combo-box.
 */
public final class ChannelEditor extends ModalInternalFrame {

  /**
   * Initial state of the palette update checkbox.
   */
  static boolean paletteUpdate = true;
  /**
   * Shared by every editor instance, so chooser state carries over between dialogs; pickColor sets
   * a new preview panel and the current color on it each time it is used.
   */
  static JColorChooser colorChooser = new JColorChooser(); // retain config
  /**
   * Working copies of the edited channels.
   */
  Vector channelCopies;
  /**
   * Channels passed to the editor.
   */
  Vector originalChannels;
  /**
   * Further channels offered in the color combo-box, or null.
   */
  Vector otherChannels;
  /**
   * Predefined colors, or null.
   */
  Vector palette;
  /**
   * Copy at index that all edit handlers write to; it is still null while the constructor fills
   * the combo-box, so combo events fired then reach handlers that return early on null.
   */
  ColorChannel current = null;
  /**
   * Snapshot of current taken by showChannel and by combo picks made outside type-ahead;
   * onTypeAhead restores current from it when the typed text matches no entry. The values given
   * here are replaced by showChannel before first use.
   */
  ColorChannel history = new ColorChannel ("", 0, false, -1);
  /**
   * Index of the selected channel.
   */
  int index = 0;
  /**
   * Set by showChannel around its own setSelectedItem so that onComboChanged does not treat that
   * selection as a user pick and overwrite the channel's color, opacity and name.
   */
  boolean updatingCombo = false;
  /**
   * Titles of the original-values, editable-values and files panels, read from the message bundle
   * once per editor.
   */
  private TitledBorder originalTitle = new TitledBorder (Messages.getMessage ("ChanOrigTitle"));
  private TitledBorder displayTitle = new TitledBorder (Messages.getMessage ("ChanDispTitle"));
  private TitledBorder filesTitle = new TitledBorder (Messages.getMessage ("ChanFilesTitle"));
  private boolean dirty;
  /**
   * Registered ChannelEditListener objects in order of addition; initial capacity one, growing by
   * one element at a time.
   */
  private Vector listeners = new Vector (1, 1);
  /**
   * Chosen in the constructor; when false the files panel is built but never added to topPanel.
   */
  private boolean filesVisible;
  /**
   * Reverses the meaning of the shift key on the editable color patch, as worked out in
   * onColorPatchClick.
   */
  boolean shiftMode;
  /**
   * True while onTypeAhead runs, so combo selections it makes copy colors into current without
   * replacing history.
   */
  boolean updatingText = false;
  private JDesktopPane desktop2;
  /**
   * Parent frame for the ink book dialog opened by editInk.
   */
  private Frame           owner;
  /**
   * True if an error dialog is already being displayed.
   */
  private boolean numberErrorShown = false;
  private JButton         cancelButton;
  private JButton         colorPatch;
  private JButton         colorButton;
  private JButton         nextButton;
  private JButton         okButton;
  private JButton         prevButton;
  private JButton         undoButton;
  /**
   * Read-only display of current's default opacity; updateOpaqueBox sets it back to defaultOpaque.
   */
  JCheckBox               originalOpaqueBox;
  JCheckBox               opaqueBox;
  JCheckBox               updatePaletteBox;
  /**
   * Lists one file name per channel in channel order, so its selected index equals the channel
   * index; used instead of fileNameField when more than one channel is edited.
   */
  JComboBox               fileCombo;
  /**
   * Editable combo-box whose items are the original channels, then a null separator and the other
   * channels if given, then a null separator and the palette if present; its editor text is
   * current's name.
   */
  JComboBox               colorCombo;
  private JLabel          redLabel;
  private JLabel          greenLabel;
  private JLabel          blueLabel;
  private JLabel          origRedLabel;
  private JLabel          origGreenLabel;
  private JLabel          origBlueLabel;
  private JPanel          buttonBar;
  private JPanel        topPanel;
  private JPanel        originalPanel;
  private JPanel      displayPanel;
  /**
   * Palette update checkbox and hint.
   */
  private JPanel          paletteRow;
  private JPanel        filesPanel;
  private JTextField      origBlueField;
  /**
   * Name of color channel.
   */
  private JTextField      nameField;
  /**
   * Shows the file name of the single edited channel; disabled when that channel has no file path.
   */
  private JTextField      fileNameField;
  private JTextField      origGreenField;
  private JTextField      origRedField;
  /**
   * The three fields share one SwatchChangeListener as commit handler; applyNumberField tells them
   * apart by comparing references with these fields.
   */
  private SelectAllTextField   redField;
  private SelectAllTextField   greenField;
  private SelectAllTextField   blueField;

  /**
   * Creates the editor for a list of channels.
   *
   * @param originals channels to edit.
   * @param others further channels offered for selection, or null.
   * @param palette predefined colors, or null.
   * @param desktop desktop pane hosting the frame.
   * @param owner owner frame for dialogs.
   * @param theFrameIcon frame icon.
   * @param filesVisible true to show the panel of attached files.
   * @param shiftMode true to open the ink book by default and the color chooser on shift-click.
   * @param initial channel shown first.
   */
  public ChannelEditor (Vector originals, Vector others, Vector palette, JDesktopPane desktop,
      Frame owner, Icon theFrameIcon, boolean filesVisible, boolean shiftMode, ColorChannel initial) {
    // Title comes from the message bundle; the icon and the boolean flags are passed to
    // ModalInternalFrame unchanged.
    super (true, desktop, Messages.getMessage ("ChanEditTitle"), theFrameIcon, true, false);
    this.owner = owner;
    originalChannels = originals;
    otherChannels = others;
    this.palette = palette;
    this.filesVisible = filesVisible;
    this.shiftMode = shiftMode;
    // Built from originals in the same order, so channelCopies.get(i) pairs with originals.get(i)
    // and with combo index i.
    channelCopies = new Vector (originals.size());
    // Becomes true if any copy lacks bit 1 of its mask, the bit that commitEdits sets; it decides
    // below whether a default palette is created.
    boolean unmodified = false;
    // copy channels for reversion
    for (int i = 0; i < originals.size(); i++) {
      // Edits go to the object returned by copy(), not to the element of originals; onOk passes
      // both lists to the listeners.
      ColorChannel cc2 = (ColorChannel) ( (ColorChannel) originals.get (i)).copy();
      if ( (cc2.mask & 1) == 0) {
        // an unedited channel gets a default palette
        unmodified = true;
      }
      channelCopies.add (cc2);
    }
    // Alias for this editor used in the component set-up below.
    ChannelEditor editor = this;
    editor.buttonBar = new JPanel();
    editor.undoButton = new JButton();
    editor.prevButton = new JButton();
    editor.nextButton = new JButton();
    editor.okButton = new JButton();
    editor.cancelButton = new JButton();
    editor.topPanel = new JPanel();
    editor.originalPanel = new JPanel();
    editor.origBlueField = new JTextField();
    editor.origBlueLabel = new JLabel();
    editor.origRedLabel = new JLabel();
    editor.originalOpaqueBox = new JCheckBox();
    editor.origRedField = new JTextField();
    editor.origGreenLabel = new JLabel();
    editor.origGreenField = new JTextField();
    editor.colorPatch = new JButton();
    editor.nameField = new JTextField();
    editor.displayPanel = new JPanel();
    editor.colorCombo = new JComboBox();
    editor.redLabel = new JLabel();
    editor.greenLabel = new JLabel();
    editor.blueLabel = new JLabel();
    editor.redField = new SelectAllTextField();
    editor.greenField = new SelectAllTextField();
    editor.blueField = new SelectAllTextField();
    editor.opaqueBox = new JCheckBox();
    editor.colorButton = new JButton();
    editor.filesPanel = new JPanel();
    editor.fileNameField = new JTextField();
    editor.fileCombo = new JComboBox();
    editor.paletteRow = new JPanel();
    editor.updatePaletteBox = new JCheckBox();
    // One listener instance is shared by all three number fields as their commit handler.
    SwatchChangeListener swatchListener = new SwatchChangeListener (this);
    // The number fields and the combo editor use the inner margin defined by SelectAllTextField.
    Insets margin = SelectAllTextField.margin;
    // 30 by 22 is both the minimum and the preferred size of the six number fields, while weightx
    // 1.0 lets them widen with the panel.
    Dimension dimension = new Dimension (30, 22);
    // Axis 0 is BoxLayout.X_AXIS, so the buttons sit in one row from left to right.
    buttonBar.setLayout (new BoxLayout (buttonBar, 0));
    buttonBar.setBorder (new EmptyBorder (new Insets (6, 10, 6, 10)));
    // These 10-pixel margins are replaced by zero insets once the icons are set further down.
    undoButton.setMargin (new Insets (10, 10, 10, 10));
    // The 23 by 23 maximum stops BoxLayout from stretching the icon buttons.
    undoButton.setMaximumSize (new Dimension (23, 23));
    // Navigation and dialog buttons are not focusable, so clicking them leaves focus on a number
    // field and commitEdits can still apply that field's text.
    undoButton.setFocusable (false);
    undoButton.setPreferredSize (new Dimension (23, 23));
    undoButton.setRolloverEnabled (true);
    undoButton.addActionListener (new UndoActionListener (this));
    buttonBar.add (undoButton);
    prevButton.setMargin (new Insets (10, 10, 10, 10));
    prevButton.setMaximumSize (new Dimension (23, 23));
    prevButton.setFocusable (false);
    prevButton.setPreferredSize (new Dimension (23, 23));
    prevButton.setRolloverEnabled (true);
    prevButton.addActionListener (new PreviousActionListener (this));
    buttonBar.add (prevButton);
    nextButton.setMargin (new Insets (10, 10, 10, 10));
    nextButton.setMaximumSize (new Dimension (23, 23));
    nextButton.setFocusable (false);
    nextButton.setPreferredSize (new Dimension (23, 23));
    nextButton.setRolloverEnabled (true);
    nextButton.addActionListener (new NextActionListener (this));
    buttonBar.add (nextButton);
    // Rigid areas put a 2-pixel gap between Next and OK and between OK and Cancel.
    buttonBar.add (Box.createRigidArea (new Dimension (2, 10)));
    okButton.setMargin (new Insets (0, 14, 0, 14));
    okButton.setFocusable (false);
    okButton.setRolloverEnabled (true);
    okButton.addActionListener (new ChannelEditorOkListener (this));
    buttonBar.add (okButton);
    buttonBar.add (Box.createRigidArea (new Dimension (2, 10)));
    cancelButton.setMargin (new Insets (0, 2, 0, 2));
    cancelButton.setFocusable (false);
    cancelButton.setRolloverEnabled (true);
    cancelButton.addActionListener (new ChannelEditorCancelListener (this));
    buttonBar.add (cancelButton);
    // The button bar sits at the bottom of the content pane; the palette row, when present, takes
    // the center and topPanel the top.
    editor.getContentPane().add (buttonBar, "South");
    // Tests the palette argument as passed in; a palette created later in this constructor does
    // not produce this row.
    if (editor.palette != null) {
      paletteRow.setLayout (new BoxLayout (paletteRow, 0));
      paletteRow.setBorder (new EmptyBorder (new Insets (4, 6, 4, 6)));
      // Value 2 is SwingConstants.LEFT, which places the checkbox text to the left of the box.
      updatePaletteBox.setHorizontalTextPosition (2);
      // Starts from the static paletteUpdate, which all editor instances share.
      updatePaletteBox.setSelected (paletteUpdate);
      updatePaletteBox.addActionListener (new ToggleListener (this));
      paletteRow.add (updatePaletteBox);
      // The hint box gets its message and title text from the message bundle.
      HintCheckBox hintBox = new HintCheckBox ("", true, this,
          Messages.getMessage ("ChannelPaletteHint"), Messages.getMessage ("HintTitle"));
      paletteRow.add (hintBox);
      getContentPane().add (paletteRow, "Center");
    }
    topPanel.setLayout (new GridBagLayout());
    topPanel.setBorder (new EmptyBorder (new Insets (0, 6, 0, 6)));
    originalPanel.setLayout (new GridBagLayout());
    originalPanel.setBorder (originalTitle);
    originalPanel.setAlignmentX (0.0F);
    // The fields of the original panel are read-only; showChannel fills them from defaultColor.
    origBlueField.setEditable (false);
    origBlueField.setMinimumSize (dimension);
    origBlueField.setPreferredSize (dimension);
    origBlueField.setMargin (margin);
    // Original-panel grid: row 0 holds the name, row 1 has labels in columns 0, 2 and 4 and fields
    // in 1, 3 and 5, row 2 the opacity box and row 3 the color patch.
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 5;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origBlueField, gridBagConstraints1);
    // Alignment 0 is SwingConstants.CENTER.
    origBlueLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origBlueLabel, gridBagConstraints1);
    origRedLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origRedLabel, gridBagConstraints1);
    originalOpaqueBox.setHorizontalTextPosition (2);
    originalOpaqueBox.addActionListener (new OriginalOpaqueListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    // gridwidth 0 is GridBagConstraints.REMAINDER, so the checkbox spans the whole row.
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets (6, 0, 0, 0);
    originalPanel.add (originalOpaqueBox, gridBagConstraints1);
    origRedField.setEditable (false);
    origRedField.setMinimumSize (dimension);
    origRedField.setPreferredSize (dimension);
    origRedField.setMargin (margin);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origRedField, gridBagConstraints1);
    origGreenLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origGreenLabel, gridBagConstraints1);
    origGreenField.setEditable (false);
    origGreenField.setMinimumSize (dimension);
    origGreenField.setPreferredSize (dimension);
    origGreenField.setMargin (margin);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origGreenField, gridBagConstraints1);
    // Placeholder background; showChannel replaces it with defaultColor before the frame is shown.
    colorPatch.setBackground (new Color (255, 102, 102));
    colorPatch.setBorder (new LineBorder (new Color (82, 93, 107)));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    // ipady 24 adds 24 pixels to the patch's height so it shows as a visible swatch.
    gridBagConstraints1.ipady = 24;
    gridBagConstraints1.insets = new Insets (2, 0, 3, 0);
    originalPanel.add (colorPatch, gridBagConstraints1);
    // Shows the channel's default name; the name the user edits lives in the color combo-box.
    nameField.setEditable (false);
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 0;
    gridBagConstraints5.gridwidth = 0;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.ipady = 6;
    gridBagConstraints5.weightx = 1.0;
    gridBagConstraints5.insets = new Insets (0, 0, 6, 0);
    originalPanel.add (nameField, gridBagConstraints5);
    // topPanel stacks the files panel in row 0, the original panel in row 1 and the editable panel
    // in row 2.
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.insets = new Insets (6, 0, 6, 0);
    topPanel.add (originalPanel, gridBagConstraints2);
    displayPanel.setLayout (new GridBagLayout());
    displayPanel.setBorder (displayTitle);
    displayPanel.setEnabled (false);
    // Editable so the user can rename the channel; committing the editor text produces the
    // comboBoxEdited command that onComboChanged handles.
    colorCombo.setEditable (true);
    colorCombo.addActionListener (new ComboActionListener (this));
    ( (JTextField) colorCombo.getEditor().getEditorComponent()).setMargin (margin);
    colorCombo.getEditor().getEditorComponent().addFocusListener (new FocusHandler (this));
    // Custom renderer with 100 by 16 pixel cells; at most 8 rows show before the list scrolls.
    ColorCellRenderer colorRenderer = new ColorCellRenderer (false);
    colorRenderer.setPreferredSize (new Dimension (100, 16));
    colorCombo.setRenderer (colorRenderer);
    colorCombo.setMaximumRowCount (8);
    ( (JTextField) colorCombo.getEditor().getEditorComponent()).addKeyListener (new KeyHandler (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.insets = new Insets (0, 0, 6, 0);
    displayPanel.add (colorCombo, gridBagConstraints1);
    redLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (redLabel, gridBagConstraints1);
    redField.setMinimumSize (dimension);
    redField.setPreferredSize (dimension);
    // Each number field gets the shared swatch listener as commitHandler; the extra locals here
    // only alias the field and the listener.
    SelectAllTextField redBox = redField;
    SwatchChangeListener swatch2 = swatchListener;
    SelectAllTextField redBoxCopy = redBox;
    redBox.commitHandler = swatch2;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (redField, gridBagConstraints1);
    greenField.setMinimumSize (dimension);
    greenField.setPreferredSize (dimension);
    SelectAllTextField greenBox = greenField;
    SwatchChangeListener swatch3 = swatchListener;
    SelectAllTextField greenBoxCopy = greenBox;
    greenBox.commitHandler = swatch3;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (greenField, gridBagConstraints1);
    greenLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (greenLabel, gridBagConstraints1);
    blueLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (blueLabel, gridBagConstraints1);
    blueField.setMinimumSize (dimension);
    blueField.setPreferredSize (dimension);
    SelectAllTextField blueBox = blueField;
    SwatchChangeListener swatch4 = swatchListener;
    SelectAllTextField blueBoxCopy = blueBox;
    blueBox.commitHandler = swatch4;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 5;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (blueField, gridBagConstraints1);
    opaqueBox.setHorizontalTextPosition (2);
    opaqueBox.addActionListener (new OpaqueListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets (6, 0, 0, 0);
    displayPanel.add (opaqueBox, gridBagConstraints1);
    // Placeholder background; updateColorFields replaces it with current.color.
    colorButton.setBackground (new Color (255, 102, 102));
    colorButton.setBorder (new LineBorder (new Color (82, 93, 107)));
    colorButton.addActionListener (new ColorPatchActionListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = 0;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.ipady = 24;
    gridBagConstraints1.insets = new Insets (2, 0, 3, 0);
    displayPanel.add (colorButton, gridBagConstraints1);
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 2;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    editor.topPanel.add (editor.displayPanel, gridBagConstraints2);
    editor.filesPanel.setLayout (new GridBagLayout());
    editor.filesPanel.setBorder (editor.filesTitle);
    editor.fileNameField.setEditable (false);
    // fileNameField and fileCombo share cell (0,0) of the files panel; the constructor hides one
    // of them depending on the channel count.
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.ipady = 6;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.insets = new Insets (0, 0, 3, 0);
    editor.filesPanel.add (editor.fileNameField, gridBagConstraints2);
    editor.fileCombo.addActionListener (new FileSelectActionListener (this));
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.insets = new Insets (0, 0, 3, 0);
    editor.filesPanel.add (editor.fileCombo, gridBagConstraints2);
    // Constraints for the files panel in row 0 of topPanel, above the original panel.
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    // When false, the files panel is not added, although showChannel still updates its components.
    if (editor.filesVisible) {
      editor.topPanel.add (editor.filesPanel, gridBagConstraints1);
    }
    editor.getContentPane().add (editor.topPanel, "North");
    undoButton.setToolTipText (Messages.getMessage ("ChanResetTT"));
    prevButton.setToolTipText (Messages.getMessage ("ChanPrevTT"));
    nextButton.setToolTipText (Messages.getMessage ("ChanNextTT"));
    okButton.setText (Messages.getMessage ("OkButton"));
    // Keeps the text's preferred width but caps the height at 23 to match the icon buttons.
    okButton.setMaximumSize (new Dimension (okButton.getPreferredSize().width, 23));
    cancelButton.setText (Messages.getMessage ("CancelButton"));
    cancelButton.setMaximumSize (new Dimension (cancelButton.getPreferredSize().width, 23));
    origBlueLabel.setText (Messages.getMessage ("BlueShort"));
    origRedLabel.setText (Messages.getMessage ("RedShort"));
    originalOpaqueBox.setText (Messages.getMessage ("Opaque"));
    origGreenLabel.setText (Messages.getMessage ("GreenShort"));
    nameField.setText (Messages.getMessage ("ChanName"));
    redLabel.setText (Messages.getMessage ("RedShort"));
    greenLabel.setText (Messages.getMessage ("GreenShort"));
    blueLabel.setText (Messages.getMessage ("BlueShort"));
    opaqueBox.setText (Messages.getMessage ("Opaque"));
    fileNameField.setText (Messages.getMessage ("ChanFileName"));
    updatePaletteBox.setText (Messages.getMessage ("ChanUpdatePalette"));
    colorButton.setToolTipText (Messages.getMessage ("ChanColorPatchTT"));
    colorCombo.setToolTipText (Messages.getMessage ("ChanColorComboTT"));
    // Zero insets replace the 10-pixel margins set earlier, so the icons fill the 23-pixel
    // buttons.
    undoButton.setMargin (ComponentFactory.createZeroInsets());
    // Each button gets separate normal and disabled icons, so the enabling done by updateButtons
    // is visible.
    undoButton.setIcon (UiUtils.loadIcon ("Undo20.gif", this));
    undoButton.setDisabledIcon (UiUtils.loadIcon ("Undo20Disabled.gif", this));
    prevButton.setMargin (ComponentFactory.createZeroInsets());
    prevButton.setIcon (UiUtils.loadIcon ("Back20.gif", this));
    prevButton.setDisabledIcon (UiUtils.loadIcon ("Back20Disabled.gif", this));
    nextButton.setMargin (ComponentFactory.createZeroInsets());
    nextButton.setIcon (UiUtils.loadIcon ("Forward20.gif", this));
    nextButton.setDisabledIcon (UiUtils.loadIcon ("Forward20Disabled.gif", this));
    // color patch not editable
    colorPatch.setEnabled (false);
    // fill combo-box
    for (int i = 0; i < originals.size(); i++) {
      // Items 0 to n-1 are the original channels themselves, not the copies, so a pick at index i
      // < n reads originalChannels.get(i).
      colorCombo.addItem (originals.get (i));
    }
    // null entries act as separators
    if (others != null) {
      // Separator at index n; the other channels follow from index n + 1.
      colorCombo.addItem (null);
      for (int i = 0; i < others.size(); i++) {
        colorCombo.addItem (others.get (i));
      }
    }
    // add placeholders for predefined colors
    if (unmodified && palette == null) {
      // create a palette if channels are unmodified
      palette = this.palette = new Vector (4);
      // Cyan, magenta, yellow and black built from the AWT color constants, none opaque; the final
      // argument 3 is passed through to BaseChannel.
      palette.add (new BaseChannel (Messages.getMessage ("Cyan"), Color.cyan.getRGB(),
          false, 3));
      palette.add (new BaseChannel (Messages.getMessage ("Magenta"), Color.magenta.getRGB(),
          false, 3));
      palette.add (new BaseChannel (Messages.getMessage ("Yellow"), Color.yellow.getRGB(),
          false, 3));
      palette.add (new BaseChannel (Messages.getMessage ("Black"), Color.black.getRGB(),
          false, 3));
    }
    // Palette items start after another null separator; onComboChanged and onTypeAhead compute
    // their indexes from this layout.
    if (palette != null) {
      colorCombo.addItem (null);
      for (int i = 0; i < palette.size(); i++) {
        colorCombo.addItem (palette.get (i));
      }
    }
    // With more than one channel the combo-box lists one file name per channel, empty for channels
    // without a path, so entry i stands for channel i; with one channel the plain field is used
    // instead.
    if (filesVisible) {
      if (channelCopies.size() > 1) {
        fileCombo.setMaximumRowCount (8);
        for (int i = 0; i < originals.size(); i++) {
          String path = ( (ColorChannel) channelCopies.get (i)).filePath;
          // File.getName keeps only the last path element, so dir/scan.png is listed as scan.png.
          fileCombo.addItem (path != null ? new File (path).getName() : "");
        }
        fileNameField.setVisible (false);
      } else {
        fileCombo.setVisible (false);
      }
    }
    // select initial editor channel
    index = originalChannels.indexOf (initial);
    if (index == -1) {
      index = 0;
    }
    // Requires at least one channel, because showChannel reads channelCopies.get(index) and index
    // is at least 0.
    showChannel();
    updateButtons();
    pack();
    // After pack, the preferred size becomes the minimum, so the frame cannot shrink below its
    // packed layout.
    setMinimumSize (getPreferredSize());
  }
  /**
   * Adds change listener.
   *
   * @param l  LISTENER to be added.
   */
  public final void addListener (ChannelEditListener l) {
    // No duplicate check: a listener added twice is called twice by notifyListeners.
    listeners.add (l);
  }
  /**
   * Notifies listeners when CHANNELS has changed.
   */
  final void notifyListeners() throws MessageException, IOException, InterruptedException, URISyntaxException {
    // Listeners run in the order they were added, and each gets the working copies plus the
    // originals. An exception from one propagates at once, so later listeners are not called and
    // the caller must report it.
    Enumeration enumeration = listeners.elements();
    while (enumeration.hasMoreElements()) {
      ChannelEditListener listener = (ChannelEditListener) enumeration.nextElement();
      listener.onChannelsChanged (channelCopies, originalChannels);
    }
  }
  /**
   * Displays edited channel.
   */
  final void updateColorFields() {
    // Writes current's red, green and blue as decimal values from 0 to 255, along with its opacity
    // and the patch background.
    redField.setText (String.valueOf (current.color.getRed()));
    greenField.setText (String.valueOf (current.color.getGreen()));
    blueField.setText (String.valueOf (current.color.getBlue()));
    opaqueBox.setSelected (current.opaque);
    colorButton.setBackground (current.color);
  }
  /**
   * Called to show (or re-show) a channel.
   */
  final void showChannel() {
    // save color definition
    current = (ColorChannel) channelCopies.get (index);
    history.copyFrom (current);
    // display color settings
    String fileName = current.filePath != null
        ? new File (current.filePath).getName() : "";
    // With several channels the combo selection is updated; onFileSelected makes no change when
    // the selected index already equals index.
    if (channelCopies.size() > 1) {
      fileCombo.setSelectedItem (fileName);
    } else {
      fileNameField.setText (fileName);
      // The disabled look marks a channel that has no file.
      fileNameField.setEnabled (current.filePath != null);
    }
    // The name and original values come from the channel's defaults, not from its edited state.
    nameField.setText (current.getDefaultName());
    origRedField.setText (String.valueOf (current.defaultColor.getRed()));
    origGreenField.setText (String.valueOf (current.defaultColor.getGreen()));
    origBlueField.setText (String.valueOf (current.defaultColor.getBlue()));
    originalOpaqueBox.setSelected (current.defaultOpaque);
    colorPatch.setBackground (current.defaultColor);
    // Without this flag, onComboChanged would treat the selection as a pick and copy another
    // entry's color into current.
    updatingCombo = true; // synchronization flag
    colorCombo.setSelectedItem (current);
    updatingCombo = false;
    // The editable fields are filled last, after the combo-box has settled, so they show current's
    // color.
    updateColorFields();
  }
  /**
   * Integrates label and field values before they're lost to another update.
   */
  final void commitEdits() {
    // current is null before the first showChannel, so there is nothing to commit then.
    if (current == null) {
      return;
    }
    // update channel with contents of field having focus
    if (redField.hasFocus()) {
      applyNumberField (redField);
    }
    if (greenField.hasFocus()) {
      applyNumberField (greenField);
    }
    if (blueField.hasFocus()) {
      applyNumberField (blueField);
    }
    // channel name
    if (!current.displayName().equals (colorCombo.getEditor().getItem().toString())) {
      current.name = colorCombo.getEditor().getItem().toString();
      current.pristine = true;
    }
    // Opacity and bit 1 of the mask are set on every commit; onOk treats a channel with that bit
    // set as visited.
    current.opaque = opaqueBox.isSelected();
    current.mask |= 1;
  }
  /**
   * Updates button-bar properties.
   */
  final void updateButtons() {
    // Undo follows current.isModified, while Prev and Next follow index; with three channels,
    // index 0 enables only Next and index 2 only Prev.
    undoButton.setEnabled (current.isModified());
    prevButton.setEnabled (index > 0);
    nextButton.setEnabled (index < channelCopies.size() - 1);
  }
  /**
   * Contains the definition of the color editor window.
   */
  private void initComponents() {
    // Builds the same component tree as the constructor, using named layout constants; calling it
    // after construction would replace every component field with new instances and attach new
    // listeners to them.
    buttonBar = new JPanel();
    undoButton = new JButton();
    prevButton = new JButton();
    nextButton = new JButton();
    okButton = new JButton();
    cancelButton = new JButton();
    topPanel = new JPanel();
    originalPanel = new JPanel();
    origBlueField = new JTextField();
    origBlueLabel = new JLabel();
    origRedLabel = new JLabel();
    originalOpaqueBox = new JCheckBox();
    origRedField = new JTextField();
    origGreenLabel = new JLabel();
    origGreenField = new JTextField();
    colorPatch = new JButton();
    nameField = new JTextField();
    displayPanel = new JPanel();
    colorCombo = new JComboBox();
    redLabel = new JLabel();
    greenLabel = new JLabel();
    blueLabel = new JLabel();
    redField = new SelectAllTextField();
    greenField = new SelectAllTextField();
    blueField = new SelectAllTextField();
    opaqueBox = new JCheckBox();
    colorButton = new JButton();
    filesPanel = new JPanel();
    fileNameField = new JTextField();
    fileCombo = new JComboBox();
    paletteRow = new JPanel();
    updatePaletteBox = new JCheckBox();
    SwatchChangeListener swatchListener = new SwatchChangeListener (this);
    Insets margin = SelectAllTextField.margin;
    Dimension dimension = new Dimension (30, 22);
    buttonBar.setLayout (new BoxLayout (buttonBar, BoxLayout.X_AXIS));
    buttonBar.setBorder (new EmptyBorder (new Insets (6, 10, 6, 10)));
    undoButton.setMargin (new Insets (10, 10, 10, 10));
    undoButton.setMaximumSize (new Dimension (23, 23));
    undoButton.setFocusable (false);
    undoButton.setPreferredSize (new Dimension (23, 23));
    undoButton.setRolloverEnabled (true);
    undoButton.addActionListener (new UndoActionListener (this));
    buttonBar.add (undoButton);
    prevButton.setMargin (new Insets (10, 10, 10, 10));
    prevButton.setMaximumSize (new Dimension (23, 23));
    prevButton.setFocusable (false);
    prevButton.setPreferredSize (new Dimension (23, 23));
    prevButton.setRolloverEnabled (true);
    prevButton.addActionListener (new PreviousActionListener (this));
    buttonBar.add (prevButton);
    nextButton.setMargin (new Insets (10, 10, 10, 10));
    nextButton.setMaximumSize (new Dimension (23, 23));
    nextButton.setFocusable (false);
    nextButton.setPreferredSize (new Dimension (23, 23));
    nextButton.setRolloverEnabled (true);
    nextButton.addActionListener (new NextActionListener (this));
    buttonBar.add (nextButton);
    buttonBar.add (Box.createRigidArea (new Dimension (2, 10)));
    okButton.setMargin (new Insets (0, 14, 0, 14));
    okButton.setFocusable (false);
    okButton.setRolloverEnabled (true);
    okButton.addActionListener (new ChannelEditorOkListener (this));
    buttonBar.add (okButton);
    buttonBar.add (Box.createRigidArea (new Dimension (2, 10)));
    cancelButton.setMargin (new Insets (0, 2, 0, 2));
    cancelButton.setFocusable (false);
    cancelButton.setRolloverEnabled (true);
    cancelButton.addActionListener (new ChannelEditorCancelListener (this));
    buttonBar.add (cancelButton);
    getContentPane().add (buttonBar, "South");
    // Same rule as in the constructor: the palette row is built only when palette is set at this
    // point.
    if (palette != null) {
      paletteRow.setLayout (new BoxLayout (paletteRow, BoxLayout.X_AXIS));
      paletteRow.setBorder (new EmptyBorder (new Insets (4, 6, 4, 6)));
      updatePaletteBox.setHorizontalTextPosition (2);
      updatePaletteBox.setSelected (paletteUpdate);
      updatePaletteBox.addActionListener (new ToggleListener (this));
      paletteRow.add (updatePaletteBox);
      HintCheckBox hintBox = new HintCheckBox ("", true, this,
          Messages.getMessage ("ChannelPaletteHint"), Messages.getMessage ("HintTitle"));
      paletteRow.add (hintBox);
      getContentPane().add (paletteRow, "Center");
    }
    topPanel.setLayout (new GridBagLayout());
    topPanel.setBorder (new EmptyBorder (new Insets (0, 6, 0, 6)));
    originalPanel.setLayout (new GridBagLayout());
    originalPanel.setBorder (originalTitle);
    originalPanel.setAlignmentX (0.0F);
    origBlueField.setEditable (false);
    origBlueField.setMinimumSize (dimension);
    origBlueField.setPreferredSize (dimension);
    origBlueField.setMargin (margin);
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 5;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origBlueField, gridBagConstraints1);
    origBlueLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origBlueLabel, gridBagConstraints1);
    origRedLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origRedLabel, gridBagConstraints1);
    originalOpaqueBox.setHorizontalTextPosition (2);
    originalOpaqueBox.addActionListener (new OriginalOpaqueListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets (6, 0, 0, 0);
    originalPanel.add (originalOpaqueBox, gridBagConstraints1);
    origRedField.setEditable (false);
    origRedField.setMinimumSize (dimension);
    origRedField.setPreferredSize (dimension);
    origRedField.setMargin (margin);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origRedField, gridBagConstraints1);
    origGreenLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origGreenLabel, gridBagConstraints1);
    origGreenField.setEditable (false);
    origGreenField.setMinimumSize (dimension);
    origGreenField.setPreferredSize (dimension);
    origGreenField.setMargin (margin);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    originalPanel.add (origGreenField, gridBagConstraints1);
    colorPatch.setBackground (new Color (255, 102, 102));
    colorPatch.setBorder (new LineBorder (new Color (82, 93, 107)));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.ipady = 24;
    gridBagConstraints1.insets = new Insets (2, 0, 3, 0);
    originalPanel.add (colorPatch, gridBagConstraints1);
    nameField.setEditable (false);
    GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
    gridBagConstraints5.gridx = 0;
    gridBagConstraints5.gridy = 0;
    gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints5.ipady = 6;
    gridBagConstraints5.weightx = 1.0;
    gridBagConstraints5.insets = new Insets (0, 0, 6, 0);
    originalPanel.add (nameField, gridBagConstraints5);
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.insets = new Insets (6, 0, 6, 0);
    topPanel.add (originalPanel, gridBagConstraints2);
    displayPanel.setLayout (new GridBagLayout());
    displayPanel.setBorder (displayTitle);
    displayPanel.setEnabled (false);
    colorCombo.setEditable (true);
    colorCombo.addActionListener (new ComboActionListener (this));
    ( (JTextField) colorCombo.getEditor().getEditorComponent()).setMargin (margin);
    colorCombo.getEditor().getEditorComponent().addFocusListener (new FocusHandler (this));
    ColorCellRenderer colorRenderer = new ColorCellRenderer (false);
    colorRenderer.setPreferredSize (new Dimension (100, 16));
    colorCombo.setRenderer (colorRenderer);
    colorCombo.setMaximumRowCount (8);
    ( (JTextField) colorCombo.getEditor().getEditorComponent()).addKeyListener (new KeyHandler (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.insets = new Insets (0, 0, 6, 0);
    displayPanel.add (colorCombo, gridBagConstraints1);
    redLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (redLabel, gridBagConstraints1);
    redField.setMinimumSize (dimension);
    redField.setPreferredSize (dimension);
    redField.commitHandler = swatchListener;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 1;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (redField, gridBagConstraints1);
    greenField.setMinimumSize (dimension);
    greenField.setPreferredSize (dimension);
    greenField.commitHandler = swatchListener;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 3;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (greenField, gridBagConstraints1);
    greenLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 2;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (greenLabel, gridBagConstraints1);
    blueLabel.setHorizontalAlignment (0);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 4;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (blueLabel, gridBagConstraints1);
    blueField.setMinimumSize (dimension);
    blueField.setPreferredSize (dimension);
    blueField.commitHandler = swatchListener;
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 5;
    gridBagConstraints1.gridy = 1;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.insets = new Insets (0, 2, 0, 0);
    displayPanel.add (blueField, gridBagConstraints1);
    opaqueBox.setHorizontalTextPosition (2);
    opaqueBox.addActionListener (new OpaqueListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 2;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.insets = new Insets (6, 0, 0, 0);
    displayPanel.add (opaqueBox, gridBagConstraints1);
    colorButton.setBackground (new Color (255, 102, 102));
    colorButton.setBorder (new LineBorder (new Color (82, 93, 107)));
    colorButton.addActionListener (new ColorPatchActionListener (this));
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 3;
    gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints1.fill = GridBagConstraints.BOTH;
    gridBagConstraints1.ipady = 24;
    gridBagConstraints1.insets = new Insets (2, 0, 3, 0);
    displayPanel.add (colorButton, gridBagConstraints1);
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 2;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    topPanel.add (displayPanel, gridBagConstraints2);
    filesPanel.setLayout (new GridBagLayout());
    filesPanel.setBorder (filesTitle);
    fileNameField.setEditable (false);
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.ipady = 6;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.insets = new Insets (0, 0, 3, 0);
    filesPanel.add (fileNameField, gridBagConstraints2);
    fileCombo.addActionListener (new FileSelectActionListener (this));
    gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints2.weightx = 1.0;
    gridBagConstraints2.insets = new Insets (0, 0, 3, 0);
    filesPanel.add (fileCombo, gridBagConstraints2);
    gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
    if (filesVisible) {
      topPanel.add (filesPanel, gridBagConstraints1);
    }
    getContentPane().add (topPanel, "North");
  }

  /**
   * Updates origBox selection.
   */
  void updateOpaqueBox() {
    // Shows current's default opacity; current must already have been set by showChannel.
    originalOpaqueBox.setSelected (current.defaultOpaque);
  }

  /**
   * Shows the channel chosen in the file combo-box.
   */
  void onFileSelected() {
    // The guard makes the reselection by showChannel a no-op and ignores a click on the entry
    // already shown.
    if (index != fileCombo.getSelectedIndex()) {
      // Commits before index changes; otherwise pending edits would go to the channel being
      // switched to.
      commitEdits();
      // update interface
      index = fileCombo.getSelectedIndex();
      showChannel();
      updateButtons();
    }
  }

  /**
   * Runs the ink book dialog in modal mode.
   *
   * @param location component to position the dialog relative to, or null.
   */
  final void editInk (Component location) {
    // The ink book gets the owner frame, the true flag and the palette list; the code below needs
    // setVisible to return only after the dialog closes, so that chosenEntry can be read right
    // away.
    ViewController inkBook = new ViewController (owner, true, palette);
    inkBook.setTitle (Messages.getMessage ("InkBookTitle"));
    if (location != null) {
      inkBook.setLocationRelativeTo (location);
    }
    inkBook.setVisible (true);
    // take over the chosen entry, if any
    if (inkBook.chosenEntry != null) {
      // The caller refreshes the display afterwards; onColorPatchClick does so through
      // showChannel.
      current.copyFrom (inkBook.chosenEntry);
      colorCombo.setSelectedItem (null); // the combo-box shows the ink's name again
    }
  }
  /**
   * Displays the modal color chooser for the current channel.
   */
  final void pickColor() {
    // The preview starts with current's color at its preferred size and has one pixel of empty
    // space below.
    ColorSwatch preview = new ColorSwatch (current.color);
    preview.setSize (preview.getPreferredSize());
    preview.setBorder (BorderFactory.createEmptyBorder (0, 0, 1, 0));
    // Setting the preview and the color on the shared static chooser each time keeps a previous
    // channel's color from showing.
    colorChooser.setPreviewPanel (preview);
    colorChooser.setColor (current.color);
    // Modal createDialog makes setVisible block; ChosenColorLogger is the OK listener and
    // ColorResetListener the cancel listener.
    JDialog dialog = JColorChooser.createDialog ( (Component) this,
        Messages.getMessage ("ChanTitle"), true, colorChooser,
        new ChosenColorLogger (this), // okListener
        new ColorResetListener (this)); // cancelListener
    dialog.setVisible (true);
    // Whatever the chooser holds after the dialog closes is stored, whether the user pressed OK or
    // Cancel, so the cancel listener decides what cancelling leaves here.
    current.color = colorChooser.getColor();
  }
  /**
   * Runs the color dialog in modal mode and notifies listeners.
   */
  public final void editColorAndNotify() {
    // Listeners are notified however the dialog closed; any Throwable, errors included, is shown
    // in an error dialog rather than passed on.
    pickColor();
    try {
      notifyListeners();
    } catch (Throwable ex) {
      UiUtils.showError (this, Messages.getMessage ("ChanEditError"), ex);
    }
  }
  /**
   * Opens ink color dialog in modal mode and notifies listeners.
   *
   * @param location LOCATION relative to dialog, or null.
   */
  public final void editInkAndNotify (Component location) {
    // Same pattern as editColorAndNotify, with the ink book in place of the color chooser.
    editInk (location);
    try {
      notifyListeners();
    } catch (Throwable ex) {
      UiUtils.showError (this, Messages.getMessage ("ChanEditError"), ex);
    }
  }
  /**
   * Opens ink/color dialog, depending on editor mode and keyboard state.
   */
  void onColorPatchClick (ActionEvent e) {
    // The shift state is compared with shiftMode. With shiftMode true, a plain click opens the ink
    // book and a shift-click opens the chooser; with shiftMode false it is the other way round.
    if (shiftMode != ( (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)) {
      // ink book
      editInk ( (Component) e.getSource());
    } else {
      // normal color dialog
      pickColor();
    }
    // Redisplays current and takes a new history snapshot after either dialog changed it.
    showChannel();
  }
  /**
   * Sets opaque state for channel.
   */
  void onOpaqueChanged() {
    // Applies the box at once, sets pristine to true as the other direct edits do, and refreshes
    // Undo.
    current.opaque = opaqueBox.isSelected();
    current.pristine = true;
    updateButtons();
  }
  /**
   * Displays selected predefined color.
   */
  void onComboChanged (ActionEvent e) {
    // Events fired while the constructor fills the combo-box arrive before current is set.
    if (current == null) {
      return;
    }
    JComboBox combo = (JComboBox) e.getSource();
    // comboBoxEdited means the editor text was committed, and getSelectedItem then returns the
    // typed text.
    if ("comboBoxEdited".equals (e.getActionCommand())) {
      // user modifies name in the text-field
      if (!current.displayName().equals (combo.getSelectedItem().toString())) {
        current.name = combo.getSelectedItem().toString();
        current.pristine = true;
      }
    } else if ("comboBoxChanged".equals (e.getActionCommand())) {
      // Index layout for n originals and m others: 0 to n-1 are originals, n is a separator, n+1
      // to n+m are others, n+m+1 is a separator, then the palette; with no others, the palette
      // follows a single separator at n.
      int i = combo.getSelectedIndex();
      // A negative index means the text is not in the list, null items are separators, and
      // updatingCombo marks selections made by showChannel; all three are ignored.
      if (i >= 0 && !updatingCombo && combo.getItemAt (i) != null) {
        // Example with n = 2: index 1 copies the second original's color, opacity and display
        // name.
        if (i < originalChannels.size()) { // assign from original that is selected
          ColorChannel dc = (ColorChannel) originalChannels.get (i);
          current.color = dc.color;
          current.opaque = dc.opaque;
          current.name = dc.displayName();
        } else if (otherChannels != null &&
            i - originalChannels.size() - 1 < otherChannels.size()) {
          // channelCopies.size() equals originalChannels.size(), so this is the same offset as in
          // the test above.
          ColorChannel dc = (ColorChannel) otherChannels.get (i - channelCopies.size() - 1);
          current.color = dc.color;
          current.opaque = dc.opaque;
          current.name = dc.displayName();
        } else {
          // skip the separators in front of the palette
          BaseChannel bc = (BaseChannel) palette.get (i - originalChannels.size() - 1 -
              (otherChannels != null ? otherChannels.size() + 1 : 0));
          current.color = bc.color;
          current.opaque = bc.opaque;
          current.name = bc.displayName();
        }
        updateColorFields();
        // A pick sets pristine to false, unlike typed edits, which set it to true.
        current.pristine = false;
        // During type-ahead, history keeps the state from before typing, so an unmatched name can
        // restore it.
        if (!updatingText) {
          history.copyFrom (current);
        }
      }
    }
    // Buttons are refreshed for every event, including the ones ignored above.
    updateButtons();
  }
  /**
   * OK button-event handler.
   */
  void onOk() {
    // Commits first, so the channel on screen gets bit 1 of its mask before the scan.
    commitEdits();
    // show first channel not yet visited
    for (int i = 0; i < channelCopies.size(); i++) {
      // Reads the mask from a new ColorChannel built from the copy. Example with three unvisited
      // channels and the first shown: the first OK marks channel 0 and shows 1, the second marks 1
      // and shows 2, and the third marks 2 and closes.
      ColorChannel cc = new ColorChannel ( (ColorChannel) channelCopies.get (i));
      if ( (cc.mask & 1) == 0) {
        index = i;
        showChannel();
        updateButtons();
        return;
      }
    }
    // Reached only when every copy has been committed; a listener failure is reported, but the
    // editor still closes.
    try {
      notifyListeners();
    } catch (Throwable ex) {
      UiUtils.showError (this, Messages.getMessage ("ChanEditError"), ex);
    }
    setVisible (false);
    dispose();
  }
  /**
   * Closes without calling commitEdits or notifying listeners.
   */
  void onCancel() {
    setVisible (false);
    dispose();
  }
  /**
   * Displays next channel.
   */
  void onNext() {
    // Requires index to be below the last position; updateButtons disables Next at the last
    // channel.
    commitEdits();
    index++;
    showChannel();
    updateButtons();
  }
  /**
   * Displays prior channel.
   */
  void onPrevious() {
    // Requires index to be above 0; updateButtons disables Prev at the first channel.
    commitEdits();
    index--;
    showChannel();
    updateButtons();
  }
  /**
   * Resets current edits to initial values.
   */
  void onReset() {
    // Leaves the reset to the channel itself, then redraws the fields, the combo-box and Undo.
    current.reset();
    updateColorFields();
    // Selecting null first makes the next selection count as a change, because JComboBox ignores
    // reselecting the item it already holds; this refreshes the editor text.
    colorCombo.setSelectedItem (null);
    colorCombo.setSelectedItem (current);
    updateButtons();
  }
  /**
   * Selects the field for editing.
   */
  private static void onFieldFocusGained (FocusEvent e) {
    // Selecting all the text lets the next keystroke replace the whole value.
    selectAllText ( (JTextField) e.getSource());
  }
  /**
   * Applies a field's value when focus leaves it and refreshes Undo, because the stored color may
   * have changed.
   */
  private void onFieldFocusLost (FocusEvent e) {
    applyNumberField ( (JTextField) e.getSource());
    updateButtons();
  }
  /**
   * Edits color, resets swatch.
   */
  private void onEnterPressed (KeyEvent e) {
    // Enter applies the value and selects it again, so the next value can be typed straight over
    // it; other keys are ignored.
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      applyNumberField ( (JTextField) e.getSource());
      selectAllText ( (JTextField) e.getSource());
    }
  }

  /**
   * Removes the selected tail of the text when backspace is pressed.
   */
  static void onBackspace (KeyEvent e) {
    // Cuts only a selection that starts after position 0 and runs to the end of the text, as a
    // type-ahead completion does; Cyan with positions 2 to 4 selected becomes Cy.
    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
      // top combo-box repeats channel name in an editable field
      JTextField editor = (JTextField) e.getSource();
      if (editor.getSelectionStart() > 0 &&
          editor.getSelectionStart() != editor.getSelectionEnd() &&
          editor.getSelectionEnd() == editor.getText().length()) {
        String text = editor.getText();
        editor.setText (text.substring (0, editor.getSelectionStart()));
      }
    }
  }

  /**
   * Type-ahead assistance.
   */
  void onTypeAhead (KeyEvent e) {
    try {
      BaseChannel favorite = null;
      // Set before any return, so the finally block clears it on every path, including the early
      // returns.
      updatingText = true;
      // top combo-box repeats channel name in an editable field
      JTextField textField = (JTextField) e.getSource();
      String name = textField.getText();
      // Empty text leaves the combo-box and current unchanged.
      if (name.length() <= 0) {
        return;
      }
      // Navigation and modifier keys must not start a completion, or moving the caret would select
      // a match again.
      if (e.isActionKey()
          || e.getKeyCode() == KeyEvent.VK_TAB
          || e.getKeyCode() == KeyEvent.VK_DELETE
          || e.getKeyCode() == KeyEvent.VK_LEFT
          || e.getKeyCode() == KeyEvent.VK_RIGHT
          || e.getKeyCode() == KeyEvent.VK_UP
          || e.getKeyCode() == KeyEvent.VK_DOWN
          || e.getKeyCode() == KeyEvent.VK_PAGE_UP
          || e.getKeyCode() == KeyEvent.VK_PAGE_DOWN
          || e.getKeyCode() == KeyEvent.VK_SHIFT) {
        return;
      }
      // Enter selects all the text, so the next typing replaces it.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        selectAllText (textField);
        return;
      }
      // search the entries after the original channels
      for (int i = originalChannels.size() + 1; i < colorCombo.getItemCount(); i++) {
        BaseChannel bc = (BaseChannel) colorCombo.getItemAt (i);
        if (bc == null) {
          continue;
        }
        // determine qualifications
        String key = bc.displayName();
        if (name.equals (key)) { // exact match
          favorite = bc;
          break;
        }
        if (key.startsWith (name)) {
          if (favorite == null || !favorite.displayName().startsWith (name) ||
              key.length() < favorite.displayName().length()) {
            favorite = bc;
          }
        } else if (favorite != null && favorite.displayName().startsWith (name)) {
          continue;
        } else if (name.equalsIgnoreCase (key) ||
            key.toLowerCase().startsWith (name.toLowerCase()) &&
            (favorite == null || key.length() < favorite.displayName().length())) {
          favorite = bc;
        }
      }
      // update name in selected combo-box item
      if (favorite != null) {
        // This selection runs onComboChanged, which copies the favorite's color into current,
        // while updatingText keeps history unchanged.
        colorCombo.setSelectedItem (favorite);
        String key = favorite.displayName();
        // Example: typing cy that matches Cyan gives cyan, so the typed characters stay as the
        // user entered them.
        if (!key.startsWith (name)) {
          // keep the typed prefix where the match differs in case
          key = name + key.substring (name.length());
        }
        textField.setText (key);
        // The completed tail is selected, so further typing overwrites it and Backspace removes
        // it; cy completed to cyan selects positions 2 to 4.
        if (favorite.displayName().length() > name.length()) {
          textField.setSelectionStart (name.length());
          textField.setSelectionEnd (favorite.displayName().length());
        }
      }
      // no match: restore the stored state and apply the typed name
      else {
        // Colors copied by earlier completions during this typing are undone, because history was
        // not updated during type-ahead.
        current.copyFrom (history);
        current.setName (name);
        current.pristine = true;
        updateColorFields();
        // Puts back exactly the typed text in the editor.
        textField.setText (name);
      }
    } finally {
      updatingText = false;
    }
  }
  /**
   * Selects from 0 to the text length; empty text gives an empty selection.
   */
  static void selectAllText (JTextField field) {
    field.setSelectionStart (0);
    field.setSelectionEnd (field.getText().length());
  }
  /**
   * Applies the value of a color component field to the current channel.
   */
  void applyNumberField (JTextField numberField) {
    // Parse and range errors both reach the catch: parseInt throws on text that is not a number,
    // and the Color constructor throws for a component outside 0 to 255, such as 300.
    try {
      // parse value of new color
      Color cv = current.color;
      if (numberField == redField) {
        // trim allows surrounding spaces, so " 12 " parses as 12.
        cv = new Color (Integer.parseInt (numberField.getText().trim()),
            current.color.getGreen(), current.color.getBlue());
      } else if (numberField == greenField) {
        cv = new Color (current.color.getRed(),
            Integer.parseInt (numberField.getText().trim()), current.color.getBlue());
      } else if (numberField == blueField) {
        cv = new Color (current.color.getRed(), current.color.getGreen(),
            Integer.parseInt (numberField.getText().trim()));
      }
      // reaches here if input is numeric and in range
      if (!current.color.equals (cv)) {
        colorButton.setBackground (cv);
        current.color = cv;
        current.pristine = true;
      }
      // Rewrites all the fields from current, which turns 007 into 7 and restores the other two
      // fields.
      updateColorFields();
    } catch (Exception ex) {
      // Prevents a second message: requesting focus and showing the modal message can move focus
      // again and re-enter this method with the same bad text.
      if (!numberErrorShown) {
        numberErrorShown = true;
        // Focus and selection return to the bad field so the user can type over it.
        numberField.requestFocus();
        selectAllText (numberField);
        UiUtils.showMessage (this,
            Messages.getMessage ("ChanNumberError"), Messages.getMessage ("ErrorTitle"),
            2);
        numberErrorShown = false;
      }
    }
  }
  /**
   * Opens the editor on a single sample channel.
   */
  private static void showSample() {
    // One red channel with no other channels and no palette, a new desktop and frame, files
    // hidden, shiftMode on and no initial channel, so channel 0 is shown.
    Vector channels = new Vector();
    channels.add (new ColorChannel ("Red", new Color (255, 0, 0).getRGB(), false, 0));
    new ChannelEditor (channels, null, null, new JDesktopPane(), new Frame(), null, false, true, null).show();
  }
}
