/*
 * A tool bar of nine toggle buttons, one for each annotation source code from 0 to 8. The
 * constructor styles each button with its listener and lays the buttons out in five rows. It then
 * copies the tool mode, annotation mode and source index from the reviewer and registers a
 * ReviewListener, so later review changes reach setMode, setLevel and setSelectedSource.
 * updateState works out each button's selected and enabled state from selectedSource and the
 * reviewer's source availability. It then hides rows, or the whole panel, that have nothing
 * enabled. Button actions go through applySource.
 */
package com.valvonex.bitmapview.client;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

/**
 * Provides a tool bar for selecting a review source — ie. the annotation set
 * that will be active when the selected tool is used.
 */
public final class ReviewSourcePanel extends JPanel {

  public ReviewSourcePanel(AnnotationSource review) {

    this.reviewer = review;
    // Each button gets its normal and disabled images, a tooltip message key and its own listener;
    // the user button's listener applies source 0.
    ComponentFactory.styleButton(userButton, this, "AutoReviewUser.png", "AutoReviewUserDisabled.png", "AnnSourceUserTT", null, new UserButtonListener(this), null, null);
    ComponentFactory.styleButton(editorButton, this, "AutoReviewEditor.png", "AutoReviewEditorDisabled.png", "AnnSourceEditorTT", null, new EditorButtonListener(this), null, null);
    ComponentFactory.styleButton(acrobatButton, this, "AutoReviewAcrobat.png", "AutoReviewAcrobatDisabled.png", "AnnSourceAcrobatTT", null, new AcrobatButtonListener(this), null, null);
    ComponentFactory.styleButton(externalButton, this, "AutoReviewExternal.png", "AutoReviewExternalDisabled.png", "AnnSourceExternalTT", null, new ExternalButtonListener(this), null, null);
    ComponentFactory.styleButton(barcodeButton, this, "AutoReviewBarcode.png", "AutoReviewBarcodeDisabled.png", "AnnSourceBarcodeTT", null, new BarcodeButtonListener(this), null, null);
    ComponentFactory.styleButton(brailleButton, this, "AutoReviewBraille.png", "AutoReviewBrailleDisabled.png", "AnnSourceBrailleTT", null, new BrailleButtonListener(this), null, null);
    ComponentFactory.styleButton(spellButton, this, "AutoReviewSpell.png", "AutoReviewSpellDisabled.png", "AnnSourceSpellCheckTT", null, new SpellButtonListener(this), null, null);
    ComponentFactory.styleButton(artworkButton, this, "AutoReviewArtwork.png", "AutoReviewArtworkDisabled.png", "AnnSourceArtCompareTT", null, new ArtworkButtonListener(this), null, null);
    ComponentFactory.styleButton(textButton, this, "AutoReviewText.png", "AutoReviewTextDisabled.png", "AnnSourceTextCompareTT", null, new TextButtonListener(this), null, null);
    this.setAlignmentX(0.0f);
    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    this.setOpaque(false);
    // Rows are built before the state is read, because updateState toggles the rows' visibility.
    layoutRows();
    // Set the initial state
    if (reviewer != null) {
      
      // Fields are assigned directly rather than through the setters, so updateState runs once at
      // the end instead of once per field.
      this.mode = reviewer.getToolMode();
      this.level = reviewer.getAnnotMode();
      this.selectedSource = reviewer.getAnnotIndex();
      reviewer.addViewAdjuster(new ReviewListener(this));
    }
    updateState();
  }

  /**
   * Adds the buttons to their rows and the rows to the panel.
   */
  private void layoutRows() {

    // Adding order sets the left-to-right order in the X_AXIS box layout: user, editor, Acrobat,
    // external, then the tool row.
    JPanel panel = this;
    userRow.add(userButton, null);
    userRow.add(ComponentFactory.createSpacer());
    panel.add(userRow);
    editorRow.add(editorButton, null);
    editorRow.add(ComponentFactory.createSpacer());
    panel.add(editorRow);
    acrobatRow.add(acrobatButton, null);
    acrobatRow.add(ComponentFactory.createSpacer());
    panel.add(acrobatRow);
    externalRow.add(externalButton, null);
    externalRow.add(ComponentFactory.createSpacer());
    panel.add(externalRow);
    toolRow.add(barcodeButton, null);
    toolRow.add(ComponentFactory.createSpacer());
    toolRow.add(brailleButton, null);
    toolRow.add(ComponentFactory.createSpacer());
    toolRow.add(spellButton, null);
    toolRow.add(ComponentFactory.createSpacer());
    toolRow.add(artworkButton, null);
    toolRow.add(ComponentFactory.createSpacer());
    toolRow.add(textButton, null);
    toolRow.add(ComponentFactory.createSpacer());
    panel.add(toolRow);
  }

  /**
   * Updates the panel from the current settings in the review.
   */
  final void updateState() {

    // Source codes: 0 user, 1 barcode, 2 braille, 3 spelling, 4 artwork, 5 text,
    // 6 editor, 7 Acrobat, 8 external
    // Set the selected state of each button, or whether it is enabled
    boolean userEnabled = reviewer.isSourceAvailable(0) || reviewer.settings.userSourceEnabled;
    // At most one button is selected; a selectedSource outside 0 to 8 selects none.
    userButton.setSelected(selectedSource == 0);
    editorButton.setSelected(selectedSource == 6);
    acrobatButton.setSelected(selectedSource == 7);
    externalButton.setSelected(selectedSource == 8);
    barcodeButton.setSelected(selectedSource == 1);
    brailleButton.setSelected(selectedSource == 2);
    spellButton.setSelected(selectedSource == 3);
    artworkButton.setSelected(selectedSource == 4);
    textButton.setSelected(selectedSource == 5);
    userButton.setEnabled(userEnabled);
    // Each button is enabled only when the reviewer reports its source as available; only the user
    // button also accepts the settings flag.
    editorButton.setEnabled(reviewer.isSourceAvailable(6));
    acrobatButton.setEnabled(reviewer.isSourceAvailable(7));
    externalButton.setEnabled(reviewer.isSourceAvailable(8));
    barcodeButton.setEnabled(reviewer.isSourceAvailable(1));
    brailleButton.setEnabled(reviewer.isSourceAvailable(2));
    spellButton.setEnabled(reviewer.isSourceAvailable(3));
    artworkButton.setEnabled(reviewer.isSourceAvailable(4));
    textButton.setEnabled(reviewer.isSourceAvailable(5));
    // We set the visibility of the rows as a whole here - hiding the tool row if
    // no tools are available.
    boolean editorEnabled = editorButton.isEnabled();
    boolean acrobatEnabled = acrobatButton.isEnabled();
    boolean externalEnabled = externalButton.isEnabled();
    // The tool row shows if any one of its five buttons is enabled.
    boolean toolsEnabled = barcodeButton.isEnabled() || brailleButton.isEnabled() || spellButton.isEnabled()
        || artworkButton.isEnabled() || textButton.isEnabled();
    editorRow.setVisible(editorEnabled);
    acrobatRow.setVisible(acrobatEnabled);
    externalRow.setVisible(externalEnabled);
    toolRow.setVisible(toolsEnabled);
    userRow.setVisible(userEnabled);
    // The user row doesn't count here, so a panel where only the user source is available is
    // hidden altogether.
    this.setVisible(toolsEnabled || editorEnabled || acrobatEnabled || externalEnabled);
  }

  /**
   * updateState reads only selectedSource, so setMode and setLevel just store their value and
   * refresh when it changes.
   */
  void setMode(int mode) {
    
    if (mode != this.mode) {
      
      this.mode = mode;
      updateState();
    }
  }

  void setLevel(int level) {

    if (level != this.level) {

      this.level = level;
      updateState();
    }
  }

  void setSelectedSource(int source) {

    // Unchanged values skip the refresh.
    if (source != this.selectedSource) {

      this.selectedSource = source;
      updateState();
    }
  }

  // *** Action methods ***

  void applySource(int newSource) {

    try {

      // selectedSource is not assigned here; updateState uses whatever value the panel already
      // holds.
      reviewer.setAnnotationSource(newSource, true);
      updateState();
    } catch (Exception ex) {

      // On failure an error dialog opens over the reviewer's parent window and updateState is
      // skipped.
      UiUtils.showError(reviewer.getParentWindow(), Messages.getMessage("AnnSourceError"), ex);
    }
  }

  private JToggleButton userButton = new JToggleButton();
  private JToggleButton editorButton = new JToggleButton();
  private JToggleButton acrobatButton = new JToggleButton();
  private JToggleButton externalButton = new JToggleButton();
  private JToggleButton barcodeButton = new JToggleButton();
  private JToggleButton brailleButton = new JToggleButton();
  private JToggleButton spellButton = new JToggleButton();
  private JToggleButton artworkButton = new JToggleButton();
  private JToggleButton textButton = new JToggleButton();
  private JPanel userRow = ComponentFactory.createRow();       // contains userButton
  private JPanel toolRow = ComponentFactory.createRow();       // contains the automatic review tool buttons
  private JPanel editorRow = ComponentFactory.createRow();     // contains the editor button spaced from the others
  private JPanel acrobatRow = ComponentFactory.createRow();     // contains the Acrobat button spaced from the others
  private JPanel externalRow = ComponentFactory.createRow();    // contains the external source button spaced from the others
  // Data
  AnnotationSource reviewer = null;
  /**
   * Copies of the reviewer's annotation mode, source index and tool mode.
   */
  int level = 0;
  int selectedSource = 0;
  int mode = 0;
}
