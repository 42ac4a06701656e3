/*
 * Builds a Swing side panel of view controls for an EditorCanvas and its AnnotationSource document
 * state, and keeps it in step with them. The controls cover history navigation, rotation,
 * mirroring, back view, inversion, margins, background, overprint and seams. The constructor lays
 * out every control once, then registers adapter objects holding this panel with the canvas, the
 * document state and the PreferenceStore. Button clicks reach the on...Action methods through
 * small listener objects that also receive this panel; each action changes the document state or
 * the canvas, refreshes its own button where it needs to, and turns any Throwable into an error
 * dialog. The refresh and set...State methods copy model values into icons, tooltips, selection,
 * enabled and visibility flags.
 */
package com.valvonex.bitmapview.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

import com.valvonex.core.DoubleRect;
import com.valvonex.core.MessageException;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;
import com.valvonex.core.UiUtils;

/**
 * A vertical BoxLayout panel that stacks up to six rows: the view row, the options row, the
 * background, overprint and seam sections, and an optional preview settings panel. In view-only
 * mode it holds only the view row, wrapped in a titled row. Most controls are private and are
 * driven only through the update and set...State methods below, so their look always follows the
 * document state rather than their own click state.
 */
public final class ToolbarPanel extends JPanel
{
  // Fields
  private JButton rotateButton = new JButton();
  private JToggleButton flipButton = new JToggleButton();
  private JToggleButton invertButton = new JToggleButton();
  /**
   * Package-private, unlike most controls; updateNavigationEnabled sets their enabled state from
   * the canvas history and redo stacks.
   */
  JButton previousButton = new JButton();
  JButton nextButton = new JButton();
  private JToggleButton overprintToggle = new JToggleButton();
  private JToggleButton viewBackToggle = new JToggleButton();
  private JToggleButton marginsToggle = new JToggleButton();
  private JToggleButton seamlessToggle = new JToggleButton();
  private JButton backgroundImageButton = new JButton();
  private JButton backgroundWindowButton = new JButton();
  private JButton backgroundBothButton = new JButton();
  private JButton backgroundResetButton = new JButton();
  private JButton overprintColorButton = new JButton();
  private JButton seamColorButton = new JButton();
  private JToggleButton seamLinesToggle = new JToggleButton();
  private JToggleButton seamOverlapToggle = new JToggleButton();
  private JButton seamSetButton = new JButton();
  private JButton seamResetButton = new JButton();
  /**
   * Two background toggles share one mouse listener and are always selected together by
   * setBackgroundState. The first sits in optionsPanel; the second sits in viewPanel only outside
   * view-only mode, and refreshFromModel shows it only when the document has no approval page.
   */
  private JToggleButton backgroundColorToggle = new JToggleButton();
  private JToggleButton backgroundColorToggle2 = new JToggleButton();

  /**
   * The canvas, document state and preferences this panel reads and writes; documentState may be
   * null, and the constructor, initControls and refreshSeamButtons check for that before using it.
   */
  EditorCanvas viewController;
  AnnotationSource documentState;
  PreferenceStore settings;

  /**
   * When true, the navigation, invert and second background controls are left out of viewPanel,
   * and the options, background, overprint and seam panels are never added to this panel.
   */
  private boolean viewOnly;
  private JPanel viewPanel = ComponentFactory.createRow();
  private JPanel optionsPanel = ComponentFactory.createRow();
  private JPanel backgroundPanel = new JPanel();
  private JPanel overprintPanel = new JPanel();
  private JPanel seamPanel = new JPanel();
  /**
   * Created only outside view-only mode and only when settings.showToolbar is set; updatePreview
   * skips its work while this is null.
   */
  private JPanel previewPanel = null;
  
  private static int instanceCount;
  
  static {
    // Runs once when the class loads; the returned value is discarded, so only the effects of the
    // call matter here.
    ComponentFactory.getRowHeight();
  }

  /**
   * Builds the controls, registers a handler with the canvas and listeners with the document state
   * and the preferences, then brings the controls in line with the current model. Any exception
   * from the first refresh propagates, so the panel is not returned half-initialised.
   */
  public ToolbarPanel(
      EditorCanvas viewController,
      AnnotationSource documentState,
      PreferenceStore settings,
      boolean viewOnly
    ) throws MessageException, IOException, InterruptedException, URISyntaxException
  {
    this.viewController = viewController;
    this.documentState = documentState;
    this.settings = settings;
    this.viewOnly = viewOnly;
    // Every control gets its icons, listeners and place in a panel before any listener is
    // registered or refreshFromModel runs, so those later calls find the panels already built.
    initControls();

    // Add listeners
    viewController.addHandler(new GroupChangeAdapter(this));
    // With no document state there is no change listener and no initial refresh; the controls keep
    // the defaults initControls gave them.
    if (documentState != null) {
      documentState.addChangeListener(new SettingsChangeAdapter(this));
      refreshFromModel();
    }
    // Preference key 60 is the same key updatePreview reads to decide whether the preview panel is
    // shown.
    settings.addListener(60, new PreviewSettingListener(this));
    
    // Seam lines start disabled
    seamLinesToggle.setEnabled(false);
    
    // Returns at once when there is no document state; otherwise sets the seam set and reset
    // buttons from the current selection and seam.
    refreshSeamButtons();
  }
  
  /**
   * Configures each button: icons, tooltips, zero margins and no focus, so clicks never take
   * keyboard focus from the canvas. It then places the buttons into the row and section panels and
   * adds the panels to this panel according to viewOnly and the preference flags. It also creates
   * marginsListener, which every margins menu item shares.
   */
  private void initControls()
  {
    // Toolbar
    rotateButton.setOpaque(false);
    rotateButton.setRolloverEnabled(true);
    rotateButton.setFocusable(false);
    rotateButton.setMargin(ComponentFactory.createZeroInsets());
    // Without a document state the button starts at rotation 0, and updateRotateButton then skips
    // the page rotation adjustment.
    updateRotateButton(documentState != null ? ((AnnotationSource)documentState).rotation : 0);
    rotateButton.addActionListener(new RotateActionListener(this));

    flipButton.setOpaque(false);
    flipButton.setRolloverEnabled(true);
    flipButton.setFocusable(false);
    flipButton.setMargin(ComponentFactory.createZeroInsets());
    updateFlipButton(documentState != null ? ((AnnotationSource)documentState).mirrored : false);
    flipButton.addActionListener(new ViewResetListener(this));

    viewBackToggle.setRolloverEnabled(true);
    viewBackToggle.setFocusable(false);
    viewBackToggle.setMargin(ComponentFactory.createZeroInsets());
    updateViewBackButton(documentState != null ? ((AnnotationSource)documentState).viewFromBack : false);
    viewBackToggle.setIcon(UiUtils.loadIcon("ViewFromBack20.gif", this));
    viewBackToggle.setSelectedIcon(UiUtils.loadIcon("ViewFromBack20Sel.gif", this));
    viewBackToggle.addActionListener(new ViewToggleListener(this));
    
    // One hover listener instance is shared by the rotate, flip and back-view buttons, and it is
    // attached only when the document state reports hover help enabled.
    if (documentState != null && documentState.isHoverHelpEnabled()) {
      ViewHoverListener hoverListener = new ViewHoverListener(this);
      rotateButton.addMouseListener(hoverListener);
      flipButton.addMouseListener(hoverListener);
      viewBackToggle.addMouseListener(hoverListener);
    }

    ComponentFactory.styleButton(marginsToggle, this,
      "Margins20.gif", "Margins20Disabled.gif", null, null,
      null, null,
      new ViewDragListener(this));
    updateMarginsButton(documentState != null ? ((AnnotationSource)documentState).showMargins : false);

    invertButton.setRolloverEnabled(true);
    invertButton.setFocusable(false);
    invertButton.setMargin(ComponentFactory.createZeroInsets());
    invertButton.setIcon(UiUtils.loadIcon("InvertA20.gif", this));
    invertButton.setDisabledIcon(UiUtils.loadIcon("Invert20Disabled.gif", this));
    invertButton.addActionListener(new RefreshMenuListener(this));
    
    // One listener instance is shared by both background toggles, so a press on either one is
    // handled the same way.
    TimedToggleMouseListener timedToggleListener = new TimedToggleMouseListener(this);
    backgroundColorToggle.setRolloverEnabled(true);
    backgroundColorToggle.setFocusable(false);
    backgroundColorToggle.setMargin(ComponentFactory.createZeroInsets());
    backgroundColorToggle.setIcon(UiUtils.loadIcon("BackgroundColor20.gif", this));
    backgroundColorToggle.setToolTipText(Messages.getMessage("ToolBackgroundColorTT"));
    backgroundColorToggle.addMouseListener(timedToggleListener);
    
    backgroundColorToggle2.setRolloverEnabled(true);
    backgroundColorToggle2.setFocusable(false);
    backgroundColorToggle2.setMargin(ComponentFactory.createZeroInsets());
    backgroundColorToggle2.setIcon(UiUtils.loadIcon("BackgroundColor20.gif", this));
    backgroundColorToggle2.setToolTipText(Messages.getMessage("ToolBackgroundColorTT"));
    backgroundColorToggle2.addMouseListener(timedToggleListener);
		
    previousButton.setRolloverEnabled(true);
    previousButton.setFocusable(false);
    previousButton.setMargin(ComponentFactory.createZeroInsets());
    previousButton.setIcon(UiUtils.loadIcon("Back20.gif", this));
    previousButton.setDisabledIcon(UiUtils.loadIcon("Back20Disabled.gif", this));
    // The two message texts are escaped with TextNode.escape before being embedded in the HTML
    // tooltip, and the br tag splits the tooltip into two lines.
    previousButton.setToolTipText(
      "<html>&nbsp;"
      + TextNode.escape(Messages.getMessage("ViewPrevTT"))
      + "<br>&nbsp;"
      + TextNode.escape(Messages.getMessage("ViewPrevTT2"))
      + "</html>");
    previousButton.addActionListener(new ViewPrevListener(this));

    nextButton.setRolloverEnabled(true);
    nextButton.setFocusable(false);
    nextButton.setMargin(ComponentFactory.createZeroInsets());
    nextButton.setIcon(UiUtils.loadIcon("Forward20.gif", this));
    nextButton.setDisabledIcon(UiUtils.loadIcon("Forward20Disabled.gif", this));
    nextButton.setToolTipText(
      "<html>&nbsp;"
      + TextNode.escape(Messages.getMessage("ViewNextTT"))
      + "<br>&nbsp;"
      + TextNode.escape(Messages.getMessage("ViewNextTT2"))
      + "</html>");
    nextButton.addActionListener(new ViewNextListener(this));

    overprintToggle.setRolloverEnabled(true);
    overprintToggle.setFocusable(false);
    overprintToggle.setMargin(ComponentFactory.createZeroInsets());
    overprintToggle.setIcon(UiUtils.loadIcon("OverprintA20.gif", this));
    overprintToggle.setDisabledIcon(UiUtils.loadIcon("Overprint20Disabled.gif", this));
    overprintToggle.setToolTipText(Messages.getMessage("OverprintTT"));
    overprintToggle.addMouseListener(new TimedToggleReleaseListener(this));

    seamlessToggle.setRolloverEnabled(true);
    seamlessToggle.setFocusable(false);
    seamlessToggle.setMargin(ComponentFactory.createZeroInsets());
    seamlessToggle.setIcon(UiUtils.loadIcon("seamless.gif", this));
    seamlessToggle.addMouseListener(new TimedToggleReleaseAltListener(this));

    seamLinesToggle.setRolloverEnabled(true);
    seamLinesToggle.setFocusable(false);
    seamLinesToggle.setMargin(ComponentFactory.createZeroInsets());
    seamLinesToggle.setIcon(UiUtils.loadIcon("seamline.gif", this));
    seamLinesToggle.addActionListener(new SeamLinesListener(this));

    seamOverlapToggle.setRolloverEnabled(true);
    seamOverlapToggle.setFocusable(false);
    seamOverlapToggle.setMargin(ComponentFactory.createZeroInsets());
    seamOverlapToggle.setIcon(UiUtils.loadIcon("seamoverlap.png", this));
    seamOverlapToggle.addActionListener(new SeamListener(this));

    // Toolbar panel
    if (!viewOnly) {
      viewPanel.add(previousButton, null);
      viewPanel.add(ComponentFactory.createSpacer());
      viewPanel.add(nextButton, null);
      viewPanel.add(ComponentFactory.createSpacer());
    }
    viewPanel.add(rotateButton, null);
    viewPanel.add(ComponentFactory.createSpacer());
    viewPanel.add(flipButton, null);
    if (!viewOnly) {
      viewPanel.add(ComponentFactory.createSpacer());
      viewPanel.add(invertButton, null);
      viewPanel.add(backgroundColorToggle2, null);
    }

    // Options panel
    optionsPanel.add(backgroundColorToggle, null);
    optionsPanel.add(ComponentFactory.createSpacer());
    optionsPanel.add(marginsToggle, null);
    optionsPanel.add(ComponentFactory.createSpacer());
    optionsPanel.add(viewBackToggle, null);
    optionsPanel.add(ComponentFactory.createSpacer());
    optionsPanel.add(overprintToggle, null);
    // The seamless toggle is placed only when settings.showHints is set, but seamPanel is built
    // either way and its visibility still follows setSeamState.
    if (settings.showHints) {
      optionsPanel.add(ComponentFactory.createSpacer());
      optionsPanel.add(seamlessToggle, null);
    }

    // Background
    JLabel backgroundLabel = new JLabel();
    backgroundLabel.setFont(FontCatalog.getTitleFont());
    backgroundLabel.setText(Messages.getMessage("BackgroundTitle"));

    backgroundImageButton.setRolloverEnabled(true);
    backgroundImageButton.setFocusable(false);
    backgroundImageButton.setMargin(ComponentFactory.createZeroInsets());
    backgroundImageButton.setToolTipText(Messages.getMessage("BackgroundImage"));
    backgroundImageButton.addActionListener(new BackgroundImageButtonListener(this));

    backgroundWindowButton.setRolloverEnabled(true);
    backgroundWindowButton.setFocusable(false);
    backgroundWindowButton.setMargin(ComponentFactory.createZeroInsets());
    backgroundWindowButton.setToolTipText(Messages.getMessage("BackgroundWindow"));
    backgroundWindowButton.addActionListener(new BackgroundWindowButtonListener(this));

    backgroundBothButton.setRolloverEnabled(true);
    backgroundBothButton.setFocusable(false);
    backgroundBothButton.setMargin(ComponentFactory.createZeroInsets());
    backgroundBothButton.setToolTipText(Messages.getMessage("BackgroundBoth"));
    backgroundBothButton.addActionListener(new BackgroundBothButtonListener(this));

    backgroundResetButton.setRolloverEnabled(true);
    backgroundResetButton.setFocusable(false);
    backgroundResetButton.setMargin(ComponentFactory.createZeroInsets());
    backgroundResetButton.setIcon(UiUtils.loadIcon("Undo20.gif", this));
    backgroundResetButton.setDisabledIcon(UiUtils.loadIcon("Undo20Disabled.gif", this));
    backgroundResetButton.setToolTipText(Messages.getMessage("BackgroundReset"));
    backgroundResetButton.addActionListener(new ModeThreeListener(this));

    JPanel backgroundModePanel = new JPanel();
    backgroundModePanel.setLayout(new BoxLayout(backgroundModePanel, BoxLayout.X_AXIS));
    backgroundModePanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    backgroundModePanel.add(backgroundImageButton);
    backgroundModePanel.add(ComponentFactory.createSpacer());
    backgroundModePanel.add(backgroundWindowButton);
    backgroundModePanel.add(ComponentFactory.createSpacer());
    backgroundModePanel.add(backgroundBothButton);
    backgroundModePanel.add(ComponentFactory.createSpacer());
    backgroundModePanel.add(backgroundResetButton);

    backgroundPanel.setLayout(new BoxLayout(backgroundPanel, BoxLayout.Y_AXIS));
    backgroundPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
    backgroundPanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    backgroundPanel.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
    backgroundPanel.add(ComponentFactory.createHorizontalSeparator());
    backgroundPanel.add(backgroundLabel);
    backgroundPanel.add(backgroundModePanel);
    
    // Overprint
    JLabel overprintLabel = new JLabel();
    overprintLabel.setFont(FontCatalog.getTitleFont());
    overprintLabel.setText(Messages.getMessage("OverprintTitle"));

    overprintColorButton.setRolloverEnabled(true);
    overprintColorButton.setFocusable(false);
    overprintColorButton.setMargin(ComponentFactory.createZeroInsets());
    overprintColorButton.setToolTipText(Messages.getMessage("OverprintColorTT"));
    overprintColorButton.addActionListener(new BooleanModeListener(this));

    JPanel overprintModePanel = new JPanel();
    overprintModePanel.setLayout(new BoxLayout(overprintModePanel, BoxLayout.X_AXIS));
    overprintModePanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    overprintModePanel.add(overprintColorButton);
    overprintModePanel.add(ComponentFactory.createSpacer());

    overprintPanel.setLayout(new BoxLayout(overprintPanel, BoxLayout.Y_AXIS));
    overprintPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
    overprintPanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    overprintPanel.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
    overprintPanel.add(ComponentFactory.createHorizontalSeparator());
    overprintPanel.add(overprintLabel);
    overprintPanel.add(overprintModePanel);
    
    // Seam
    JLabel seamLabel = new JLabel();
    seamLabel.setFont(FontCatalog.getTitleFont());
    seamLabel.setText(Messages.getMessage("SeamTitle"));

    seamColorButton.setRolloverEnabled(true);
    seamColorButton.setFocusable(false);
    seamColorButton.setMargin(ComponentFactory.createZeroInsets());
    seamColorButton.setToolTipText(Messages.getMessage("SeamColorTT"));
    seamColorButton.addActionListener(new SeamColorListener(this));

    seamSetButton.setRolloverEnabled(true);
    seamSetButton.setFocusable(false);
    seamSetButton.setMargin(ComponentFactory.createZeroInsets());
    seamSetButton.setIcon(UiUtils.loadIcon("CropTrimbox20.png", this));
    seamSetButton.setDisabledIcon(UiUtils.loadIcon("CropTrimbox20Disabled.png", this));
    seamSetButton.setToolTipText(Messages.getMessage("SeamSetTT"));
    seamSetButton.addActionListener(new SeamSourceListener(this));

    seamResetButton.setRolloverEnabled(true);
    seamResetButton.setFocusable(false);
    seamResetButton.setMargin(ComponentFactory.createZeroInsets());
    seamResetButton.setIcon(UiUtils.loadIcon("Undo20.gif", this));
    seamResetButton.setDisabledSelectedIcon(UiUtils.loadIcon("Undo20Disabled.gif", this));
    seamResetButton.setToolTipText(Messages.getMessage("SeamResetTT"));
    seamResetButton.addActionListener(new SeamClearListener(this));

    JPanel seamModePanel = new JPanel();
    seamModePanel.setLayout(new BoxLayout(seamModePanel, BoxLayout.X_AXIS));
    seamModePanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    seamModePanel.add(seamColorButton);
    seamModePanel.add(ComponentFactory.createSpacer());
    seamModePanel.add(seamLinesToggle);
    seamModePanel.add(ComponentFactory.createSpacer());
    seamModePanel.add(seamSetButton);
    seamModePanel.add(ComponentFactory.createSpacer());
    seamModePanel.add(seamResetButton);
    // The overlap toggle is added only when settings.shortcuts is set; setSeamState still updates
    // its state when it is not shown.
    if (settings.shortcuts) {
      seamModePanel.add(ComponentFactory.createSpacer());
      seamModePanel.add(seamOverlapToggle);
    }

    seamPanel.setLayout(new BoxLayout(seamPanel, BoxLayout.Y_AXIS));
    seamPanel.setBorder(new EmptyBorder(new Insets(2, 0, 2, 0)));
    seamPanel.setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    seamPanel.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
    seamPanel.add(ComponentFactory.createHorizontalSeparator());
    seamPanel.add(seamLabel);
    seamPanel.add(seamModePanel);
    
    // Set layout
    setOpaque(false);
    setAlignmentX(JToggleButton.LEFT_ALIGNMENT);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // In view-only mode viewPanel is nested in a titled vertical row, with horizontal gaps on both
    // sides, and it is the only content added.
    if (viewOnly) {
      // Place toolbar in panel with title bar
      JPanel rowPanel = ComponentFactory.createRow();
      rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
      ComponentFactory.setTitle(rowPanel, Messages.getMessage("ViewTitle"));
      rowPanel.add(viewPanel);
      JPanel alignPanel = ComponentFactory.createRow();
      alignPanel.add(ComponentFactory.createHorizontalGap());
      alignPanel.add(rowPanel);
      alignPanel.add(ComponentFactory.createHorizontalGap());
      add(alignPanel);
    } else {
      // Add panels
      add(viewPanel);
      add(optionsPanel);
      add(backgroundPanel);
      add(overprintPanel);
      add(seamPanel);

      // The preview panel is given the document state as it stands at construction; this is the
      // only place previewPanel becomes non-null.
      if (settings.showToolbar) {
        previewPanel = new ModeSettingsPanel((AnnotationSource)documentState);
        add(previewPanel);
      }
    }
    
    // The field's own initializer runs before the constructor body, so this assignment is not
    // overwritten by the null initializer declared below.
    marginsListener = new MarginsItemListener(this);
  }

  private ActionListener marginsListener = null;
  
  /**
   * Enables the seam set button unless a selection is active and already equals the stored seam
   * rectangle, and enables reset only when a seam rectangle exists. With no document state it
   * returns without changing either button.
   */
  final void refreshSeamButtons()
  {
    if (documentState == null)
      return;
    boolean isSelectionActive = viewController.isSelectionActive();
    boolean isDocumentSeam = documentState.getSeamRect() != null;
    // Example: when a selection is active and equals the stored seam, set is disabled; when the
    // selection differs, or when no selection is active, set stays enabled. A null seam and a null
    // selection compare equal through equalsNullable.
    seamSetButton.setEnabled(!isSelectionActive || !DoubleRect.equalsNullable(viewController.findSelection(false), documentState.getSeamRect()));
    seamResetButton.setEnabled(isDocumentSeam);
  }
  
  /**
   * Copies every document state value this panel shows into its controls, then updates the preview
   * panel. It dereferences documentState at once, so callers must only call it when a document
   * state is present.
   */
  final void refreshFromModel() throws MessageException, IOException, InterruptedException, URISyntaxException
  {
    // This local shadows the field but refers to the same object.
    AnnotationSource documentState = this.documentState;
    updateRotateButton(((AnnotationSource)documentState).rotation);
    updateFlipButton(documentState.mirrored);
    updateViewBackButton(documentState.viewFromBack);
    updateInvertButton(documentState.inverted);
    // setBackgroundState bases backgroundPanel's visibility on viewPanel.isVisible(), which is
    // updated only further below, so that check sees viewPanel's visibility from before this
    // refresh.
    setBackgroundState(documentState.backgroundVisible, ((AnnotationSource)documentState).getBackgroundImageColor(), ((AnnotationSource)documentState).getBackgroundWindowColor());
    setOverprintState(((AnnotationSource)documentState).getOverprintColor());
    setSeamState(((AnnotationSource)documentState).seamless, ((AnnotationSource)documentState).seamOverlap, ((AnnotationSource)documentState).seamLines, ((AnnotationSource)documentState).getSeamColor());
    // Margins can be shown only when the page has a trim box or a non-null diffTrim result.
    // Otherwise the toggle is forced off and disabled, and its tooltip is left as it was.
    boolean showMargins = (((AnnotationSource)documentState).page.getTrimBox() != null || ((AnnotationSource)documentState).page.diffTrim() != null);
    if (showMargins) {
      updateMarginsButton(((AnnotationSource)documentState).showMargins);
    } else {
      marginsToggle.setSelected(false);
    }
    marginsToggle.setEnabled(showMargins);
    // Overprint can be toggled only when the document has more than one plate; with one plate or
    // none the toggle is disabled.
    overprintToggle.setEnabled(documentState.getPlateCount() > 1);
    // The invert button and the second background toggle are never visible together: invert
    // appears only with an approval page, and the toggle only without one.
    invertButton.setVisible(documentState.hasApprovalPage());
    backgroundColorToggle2.setVisible(!documentState.hasApprovalPage());
    // viewPanel shows when any of three conditions holds: an approval page, a loaded image or a
    // read-only page. optionsPanel needs an approval page, options not hidden and no loading in
    // progress.
    viewPanel.setVisible(documentState.hasApprovalPage() || documentState.isImageLoaded() || documentState.isReadOnlyPage());
    optionsPanel.setVisible(documentState.hasApprovalPage() && !documentState.isOptionsHidden() && !documentState.isLoading());
    updatePreview();
  }
  
  /**
   * Shows the preview panel only when the document has an approval page and preference 60 is set.
   * The preference defaults to true when no session is active. Hiding the panel also resets the
   * view transform's mode to 0.
   */
  final void updatePreview() throws MessageException, IOException, InterruptedException, URISyntaxException
  {
    if (previewPanel != null) {
      boolean visible = documentState.hasApprovalPage() && settings.getBoolSetting(60, !documentState.isSessionActive());
      previewPanel.setVisible(visible);
      // The mode is changed on the object that copy() returns, and that object is passed to
      // setViewTransform. The reset happens only when the mode is nonzero, so repeated calls make
      // no further changes.
      if (!visible && ((AnnotationSource)documentState).getViewTransform().mode != 0) {
        ViewTransform newTx = ((AnnotationSource)documentState).getViewTransform().copy();
        newTx.mode = 0;
        ((AnnotationSource)documentState).setViewTransform(newTx);
      }
    }
  }
  
  /**
   * Back is enabled when the canvas history has at least one entry, and forward when the redo
   * stack has at least one. Example: with history size 2 and redo size 0, only previous is
   * enabled.
   */
  void updateNavigationEnabled()
  {
    previousButton.setEnabled(viewController.history.size() > 0);
    nextButton.setEnabled(viewController.redoStack.size() > 0);
  }
  
  /**
   * The swatch icons and the reset button are updated only while the background is visible; the
   * toggles and panel visibility are updated in every case. The panel shows only when viewPanel is
   * visible and the background is on.
   */
  public final void setBackgroundState(boolean isVisible, Color imageColor, Color windowColor)
  {
    if (isVisible) {
      backgroundImageButton.setIcon(LayerItem.createSwatchIcon(null, imageColor, 20));
      backgroundWindowButton.setIcon(LayerItem.createSwatchIcon(windowColor, null, 20));
      backgroundBothButton.setIcon(LayerItem.createSwatchIcon(windowColor, imageColor, 20));
      // Reset is enabled as soon as either color differs from its default: the window color
      // against FontCatalog's window background, or the image color against white. A null image
      // color also enables it, because Color.white.equals(null) is false.
      backgroundResetButton.setEnabled(!FontCatalog.getWindowBackground().equals(windowColor) || !Color.white.equals(imageColor));
    }
    backgroundColorToggle.setSelected(isVisible);
    backgroundColorToggle2.setSelected(isVisible);
    backgroundPanel.setVisible(viewPanel.isVisible() && isVisible);
  }
  
  /**
   * White means overprint is off: the toggle shows its first icon and tooltip, and the section is
   * hidden. Any other color turns the toggle on, shows the section and repaints the color swatch
   * with that color. A null color throws NullPointerException at the equals call.
   */
  public final void setOverprintState(Color color)
  {
    boolean isVisible = !color.equals(Color.white);
    if (!isVisible) {
      overprintToggle.setIcon(UiUtils.loadIcon("OverprintA20.gif", this));
      overprintToggle.setToolTipText(Messages.getMessage("OverprintTT"));
    } else {
      overprintToggle.setIcon(UiUtils.loadIcon("OverprintB20.gif", this));
      overprintToggle.setToolTipText(Messages.getMessage("OverprintTT2"));
      overprintColorButton.setIcon(DiffModeBar.createSwatch(color, color));
    }
    overprintToggle.setSelected(isVisible);
    overprintPanel.setVisible(isVisible);
  }
  
  /**
   * Copies the seam flags and color into the controls. The lines and overlap toggles are enabled
   * only while seamless is on, and the seam section is visible only then.
   */
  final void setSeamState(boolean seamless, boolean useOverlap, boolean showLines, Color seamColor)
  {
    seamlessToggle.setSelected(seamless);
    seamLinesToggle.setSelected(showLines);
    seamLinesToggle.setEnabled(seamless);
    seamOverlapToggle.setSelected(useOverlap);
    seamOverlapToggle.setEnabled(seamless);
    seamColorButton.setIcon(DiffModeBar.createSwatch(seamColor, seamColor));
    if (seamless) {
      seamlessToggle.setToolTipText(Messages.getMessage("SeamTT2"));
    } else {
      seamlessToggle.setToolTipText(Messages.getMessage("SeamTT"));
    }
    if (showLines) {
      seamLinesToggle.setToolTipText(Messages.getMessage("SeamLinesTT2"));
    } else {
      seamLinesToggle.setToolTipText(Messages.getMessage("SeamLinesTT"));
    }
    if (useOverlap) {
      seamOverlapToggle.setToolTipText(Messages.getMessage("SeamOverlapTT2"));
    } else {
      seamOverlapToggle.setToolTipText(Messages.getMessage("SeamOverlapTT"));
    }
    seamPanel.setVisible(seamless);
    // Run last so the seam set and reset buttons follow the seam rectangle whenever the seam state
    // is redrawn.
    refreshSeamButtons();
  }
  
  /**
   * Picks the rotate icon and tooltip from the view rotation, taken relative to the page's own
   * rotation. Each result from 1 to 3 has its own icon and message; 0 and any other value use the
   * default case.
   */
  void updateRotateButton(int rotation)
  {
    if (documentState != null) {
      // Adding 4 before taking the remainder keeps the result non-negative when the page rotation
      // is larger. Example: rotation 1 with page rotation 3 gives (1 + 4 - 3) % 4 = 2, which
      // selects RotateC20 and the Rotate270TT message.
      rotation = (rotation + 4 - ((AnnotationSource)documentState).page.getPageRotation()) % 4;
    }
    String tip = "<br>&nbsp;" + TextNode.escape(Messages.getMessage("RotateCcwTT")) + "</html>";
    switch (rotation) {
      case 1:
        rotateButton.setIcon(UiUtils.loadIcon("RotateB20.gif", this));
        rotateButton.setToolTipText(
          "<html>&nbsp;"
          + TextNode.escape(Messages.getMessage("Rotate180TT"))
          + tip);
        break;
      case 2:
        rotateButton.setIcon(UiUtils.loadIcon("RotateC20.gif", this));
        rotateButton.setToolTipText(
          "<html>&nbsp;"
          + TextNode.escape(Messages.getMessage("Rotate270TT"))
          + tip);
        break;
      case 3:
        rotateButton.setIcon(UiUtils.loadIcon("RotateD20.gif", this));
        rotateButton.setToolTipText(
          "<html>&nbsp;"
          + TextNode.escape(Messages.getMessage("Rotate0TT"))
          + tip);
        break;
      default:
        rotateButton.setIcon(UiUtils.loadIcon("RotateA20.gif", this));
        rotateButton.setToolTipText(
          "<html>&nbsp;"
          + TextNode.escape(Messages.getMessage("Rotate90TT"))
          + tip);
        break;
    }
  }

  /**
   * Shows the flip state relative to the page's own mirroring, so the button is selected only when
   * the view mirroring and the page mirroring differ.
   */
  void updateFlipButton(boolean isFlipped)
  {
    if (documentState != null) {
      // Using != on booleans acts as exclusive-or. Example: a mirrored view of a page that is
      // already mirrored gives true != true, which is false, so the button shows unflipped.
      isFlipped = isFlipped != ((AnnotationSource)documentState).page.isPageMirrored();
    }
    if (isFlipped) {
      flipButton.setIcon(UiUtils.loadIcon("FlipB20.gif", this));
      flipButton.setToolTipText(Messages.getMessage("MirrorTT2"));
    } else {
      flipButton.setIcon(UiUtils.loadIcon("FlipA20.gif", this));
      flipButton.setToolTipText(Messages.getMessage("MirrorTT"));
    }
    flipButton.setSelected(isFlipped);
  }

  final void updateInvertButton(boolean isInverted)
  {
    if (isInverted) {
      invertButton.setIcon(UiUtils.loadIcon("InvertB20.gif", this));
      invertButton.setToolTipText(Messages.getMessage("ToolInvertTT2"));
    } else {
      invertButton.setIcon(UiUtils.loadIcon("InvertA20.gif", this));
      invertButton.setToolTipText(Messages.getMessage("ToolInvertTT"));
    }
    invertButton.setSelected(isInverted);
  }

  final void updateViewBackButton(boolean isViewingBack)
  {
    if (isViewingBack) {
      viewBackToggle.setToolTipText(Messages.getMessage("ToolBackTT2"));
    } else {
      viewBackToggle.setToolTipText(Messages.getMessage("ToolBackTT"));
    }
    viewBackToggle.setSelected(isViewingBack);
  }

  final void updateMarginsButton(boolean isViewingMargins)
  {
    // A two-line HTML tooltip: the escaped state message, then the shared right-click hint from
    // ComponentFactory, because a right click opens the margins menu.
    marginsToggle.setToolTipText("<html>&nbsp;" + TextNode.escape(Messages.getMessage(isViewingMargins ? "ToolMarginsTT2" : "ToolMarginsTT"))
      + "<br>&nbsp;" + ComponentFactory.rightClickTip + "</html>");
    marginsToggle.setSelected(isViewingMargins);
  }
  
  private void applyMarginState(boolean isViewingMargins)
  {
    viewController.setHighlighted(isViewingMargins, true, true);
  }

  /**
   * Toggles mirroring in the document state, then redraws the flip button from the new mirrored
   * value rather than from the button's own selection.
   */
  final void onFlipAction()
  {
    try {
      documentState.toggleMirror();
      updateFlipButton(documentState.mirrored);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("MirrorError"), error);
    }
  }

  final void onRotateAction(ActionEvent event)
  {
    try {
      // Holding Shift passes true to rotate, turning in the opposite direction; the button is then
      // redrawn from the new rotation.
      boolean isReversed = (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
      documentState.rotate(isReversed);
      updateRotateButton(documentState.rotation);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("RotateError"), error);
    }
  }

  final void onViewBackAction()
  {
    try {
      // Flips viewFromBack and redraws the toggle from the stored value; any failure is shown as a
      // dialog and leaves the toggle as it was.
      documentState.setViewFromBack(!documentState.viewFromBack);
      updateViewBackButton(documentState.viewFromBack);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("ToolBackError"), error);
    }
  }

  /**
   * A menu request opens a popup with three show modes, three clipping modes and four margin color
   * items. Otherwise the click only flips showMargins and leaves the toggle to be redrawn from the
   * model elsewhere.
   */
  final void onMarginsAction(AWTEvent event, boolean isMenu)
  {
    try {
      if (isMenu) {
        JPopupMenu menu;
        // The labels, icons, types and enabled arrays are parallel and indexed 0 to 11. A null
        // label at index 3 or 7 becomes a separator, so the -1 type at those indices is never used
        // as a command.
        String[] labels = new String[]{
          Messages.getMessage("ToolMarginsShowOff"),
          Messages.getMessage("ToolMarginsShowCurrent"),
          Messages.getMessage("ToolMarginsShowBoth"),
          null,
          Messages.getMessage("ToolMarginsClipOff"),
          Messages.getMessage("ToolMarginsClipSpread"),
          Messages.getMessage("ToolMarginsClipOn"),
          null,
          Messages.getMessage("ToolMarginsColorPrompt"),
          Messages.getMessage("ToolMarginsColorPromptDiff"),
          Messages.getMessage("ToolMarginsColorPromptBoth"),
          Messages.getMessage("ToolMarginsColorPromptReset")
        };
        Icon[] icons = new Icon[]{
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          DiffModeBar.createSwatch(documentState.getMarginColor(), null),
          DiffModeBar.createSwatch(documentState.getDiffMarginColor(), null),
          DiffModeBar.createSwatch(documentState.getMarginColor(), documentState.getDiffMarginColor()),
          UiUtils.loadIcon("Undo20.gif", this)
        };
        int[] types = new int[]{
          0,
          1,
          2,
          -1,
          4,
          5,
          6,
          -1,
          8,
          9,
          10,
          11
        };
        // While margins are locked, the show and clipping items and both separators (indices 0 to
        // 7) are left out; the four color items at 8 to 11 are always added.
        boolean showEnabled = !documentState.isMarginsLocked();
        boolean clipEnabled = !documentState.isMarginsLocked();
        boolean[] enabled = new boolean[]{
          showEnabled,
          showEnabled,
          showEnabled,
          showEnabled,
          clipEnabled,
          clipEnabled,
          clipEnabled,
          clipEnabled,
          true,
          true,
          true,
          true
        };

        // The document state's updates are locked while the menu is built and released in the
        // finally block, even when building or showing the menu throws.
        try {
          ((AnnotationSource)documentState).lockUpdates();
          menu = new JPopupMenu();
          AnnotationSource documentState = this.documentState;
          JMenuItem menuItem = null;
          // Clipping mode comes from preference 46, stored with default 1 when missing. Item 4 +
          // mode is pre-selected, so the default selects index 5.
          int clippingType = settings.getOrPutInt(46, 1);
          // Hidden margins map to 0; shown margins map to marginsShowMode + 1. Example: shown with
          // mode 1 gives 2, which pre-selects the third item.
          int currentType = ((AnnotationSource)documentState).showMargins ? ((AnnotationSource)documentState).marginsShowMode + 1 : 0;
          for (int i = 0; i < 12; i++) {
            if (enabled[i]) {
              if (labels[i] != null) {
                if (i < 4) {
                  menuItem = menu.add(new JRadioButtonMenuItem(labels[i], i == currentType));
                } else {
                  if (i < 8) {
                    menuItem = menu.add(new JRadioButtonMenuItem(labels[i], i == clippingType + 4));
                  } else {
                    menuItem = menu.add(new JMenuItem(labels[i]));
                  }
                }
                // Each item's action command is its type number as text, and one shared
                // marginsListener handles every item, telling them apart by that command.
                menuItem.setActionCommand(String.valueOf(types[i]));
                menuItem.addActionListener(marginsListener);
                menuItem.setIcon(icons[i]);
              } else {
                menu.addSeparator();
              }
            }
          }
          // The event source must be a JToggleButton, or the cast throws; the popup opens at the
          // button's right edge, level with its top.
          JToggleButton button = (JToggleButton)event.getSource();
          menu.show(button, button.getWidth(), 0);
        } finally {
          ((AnnotationSource)documentState).unlockUpdates();
        }
        // The click that opened the menu may have changed the toggle's own selection, so the
        // toggle is reset from the model's showMargins.
        updateMarginsButton(documentState.showMargins);
      } else {
        boolean isViewingMargins = documentState.showMargins;
        documentState.setShowMargins(!isViewingMargins);
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("ToolMarginsError"), error);
    }
  }

  /**
   * Builds the same twelve-entry margins popup as the menu branch of onMarginsAction, with the
   * same locking, pre-selection and shared listener. It does not redraw the margins toggle
   * afterwards, and because nothing here catches a failure, any exception reaches the caller.
   */
  private void showMarginsMenu(AWTEvent event)
  {
    JPopupMenu menu;
    String[] labels = new String[]{
      Messages.getMessage("ToolMarginsShowOff"),
      Messages.getMessage("ToolMarginsShowCurrent"),
      Messages.getMessage("ToolMarginsShowBoth"),
      null,
      Messages.getMessage("ToolMarginsClipOff"),
      Messages.getMessage("ToolMarginsClipSpread"),
      Messages.getMessage("ToolMarginsClipOn"),
      null,
      Messages.getMessage("ToolMarginsColorPrompt"),
      Messages.getMessage("ToolMarginsColorPromptDiff"),
      Messages.getMessage("ToolMarginsColorPromptBoth"),
      Messages.getMessage("ToolMarginsColorPromptReset")
    };
    Icon[] icons = new Icon[]{
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      DiffModeBar.createSwatch(documentState.getMarginColor(), null),
      DiffModeBar.createSwatch(documentState.getDiffMarginColor(), null),
      DiffModeBar.createSwatch(documentState.getMarginColor(), documentState.getDiffMarginColor()),
      UiUtils.loadIcon("Undo20.gif", this)
    };
    int[] types = new int[]{
      0,
      1,
      2,
      -1,
      4,
      5,
      6,
      -1,
      8,
      9,
      10,
      11
    };
    boolean showEnabled = !documentState.isMarginsLocked();
    boolean clipEnabled = !documentState.isMarginsLocked();
    boolean[] enabled = new boolean[]{
      showEnabled,
      showEnabled,
      showEnabled,
      showEnabled,
      clipEnabled,
      clipEnabled,
      clipEnabled,
      clipEnabled,
      true,
      true,
      true,
      true
    };

    try {
      // The lock is taken inside the try, so the finally block calls unlockUpdates whether or not
      // the menu was built.
      documentState.lockUpdates();
      menu = new JPopupMenu();
      AnnotationSource documentState = this.documentState;
      JMenuItem menuItem = null;
      int clippingType = settings.getOrPutInt(46, 1);
      int currentType = documentState.showMargins ? documentState.marginsShowMode + 1 : 0;
      for (int i = 0; i < 12; i++) {
        if (enabled[i]) {
          if (labels[i] != null) {
            if (i < 4) {
              menuItem = menu.add(new JRadioButtonMenuItem(labels[i], i == currentType));
            } else {
              if (i < 8) {
                menuItem = menu.add(new JRadioButtonMenuItem(labels[i], i == clippingType + 4));
              } else {
                menuItem = menu.add(new JMenuItem(labels[i]));
              }
            }
            menuItem.setActionCommand(String.valueOf(types[i]));
            menuItem.addActionListener(marginsListener);
            menuItem.setIcon(icons[i]);
          } else {
            menu.addSeparator();
          }
        }
      }
      JToggleButton button = (JToggleButton)event.getSource();
      menu.show(button, button.getWidth(), 0);
    } finally {
      documentState.unlockUpdates();
    }
  }

  /**
   * Toggles inversion and redraws the invert button from the stored inverted value.
   */
  final void onInvertAction()
  {
    try {
      documentState.toggleInvert();
      updateInvertButton(documentState.inverted);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("ToolInvertError"), error);
    }
  }

  final void onPrevAction(ActionEvent event)
  {
    try {
      // Shift goes back through the whole history in one step; a plain click goes back one step.
      if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        viewController.goBackAll();
      } else {
        viewController.goBack();
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("ViewPrevError"), error);
    }
  }

  final void onNextAction(ActionEvent event)
  {
    try {
      // Shift moves forward through the whole redo stack; a plain click moves forward one step.
      if ((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
        viewController.goForwardAll();
      } else {
        viewController.goForward();
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("ViewNextError"), error);
    }
  }
  
  /**
   * True opens the overprint color chooser and redraws the overprint controls at once. False only
   * toggles overprint in the document state and does not redraw the toolbar here.
   */
  final void onOverprintAction(boolean isViewingOverprint)
  {
    try {
      if (isViewingOverprint) {
        documentState.chooseOverprintColor();
        setOverprintState(documentState.getOverprintColor());
      } else {
        documentState.toggleOverprint();
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("OverprintColorError"), error);
    }
  }
  
  /**
   * Passes the hover state to the canvas highlight, with both extra flags always true.
   */
  final void onResetMouseOver(boolean highlighted)
  {
    viewController.setHighlighted(highlighted, true, true);
  }
  
  /**
   * True opens the seam color chooser and redraws every seam control from the document state.
   * False only toggles seamless mode in the document state.
   */
  final void onSeamAction(boolean isViewingSeams)
  {
    try {
      if (isViewingSeams) {
        documentState.chooseSeamColor();
        setSeamState(documentState.seamless, documentState.seamOverlap, documentState.seamLines, documentState.getSeamColor());
      } else {
        documentState.toggleSeamless();
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamError"), error);
    }
  }
  
  final void onSeamLinesAction()
  {
    try {
      // Only the document state is changed here; the toggle's tooltip and selection are redrawn
      // when setSeamState next runs.
      documentState.toggleSeamLines();
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamLinesError"), error);
    }
  }
  
  final void onSeamOverlapAction()
  {
    try {
      documentState.toggleSeamOverlap();
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamError"), error);
    }
  }
  
  /**
   * Unlike onSeamAction, the seam color button is not redrawn here after the chooser closes.
   */
  final void onSeamColorAction()
  {
    try {
      documentState.chooseSeamColor();
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamColorError"), error);
    }
  }
  
  /**
   * With an active selection, that selection becomes the seam rectangle. Otherwise the existing
   * seam is selected on the canvas for editing; with no seam stored, the page bounds converted to
   * view coordinates are selected instead.
   */
  final void onSeamSetAction()
  {
    DoubleRect newSeam = null;
    boolean isSelectionActive = viewController.isSelectionActive();
    try {
      if (isSelectionActive) {
        documentState.setSeamRect(viewController.findSelection(false));
      } else {
        newSeam = documentState.getSeamRect();
        if (newSeam == null)
          newSeam = documentState.toViewRect(documentState.getPageBounds());
        viewController.selectRegion(newSeam);
      }
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamError"), error);
    }
  }
  
  final void onSeamResetAction()
  {
    try {
      // The cast fixes the null argument's parameter type at compile time; passing null removes
      // the seam rectangle.
      documentState.setSeamRect((DoubleRect)null);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("SeamError"), error);
    }
  }
  
  /**
   * The click has already toggled the button's selection, so it is reset to the model's
   * backgroundVisible before the canvas popup menu opens at the button's right edge.
   */
  final void onBackgroundToggle(AWTEvent event)
  {
    JToggleButton button = (JToggleButton)event.getSource();
    button.setSelected(documentState.backgroundVisible);
    viewController.showPopupMenu(button, new Point(button.getWidth(), 0));
  }
  
  public final void onBackgroundAction()
  {
    try {
      // Flips background visibility and passes both current colors through unchanged.
      documentState.setBackground(!documentState.backgroundVisible, documentState.getBackgroundWindowColor(), documentState.getBackgroundImageColor());
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("BackgroundError") + " ", error);
    }
  }
  
  /**
   * Forwards the chosen index to the canvas applyTool call, and shows any failure as an error
   * dialog.
   */
  public final void onPageSelected(int index)
  {
    try {
      viewController.applyTool(index);
    } catch (Throwable error) {
      UiUtils.showError(this, Messages.getMessage("BackgroundError") + " ", error);
    }
  }

}
