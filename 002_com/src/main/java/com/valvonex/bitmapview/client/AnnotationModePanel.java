/*
 * A horizontal strip of three toggle buttons that select annotation display mode 0, 1 or 2 on an
 * AnnotationSource. The constructor copies the source's current mode and tool-mode flags into the
 * fields and registers a listener on the source. setMode and setHideFlags accept later values.
 * refreshSelection is the single place where the button states and the panel's visibility are
 * synchronised with those fields.
 */
package com.valvonex.bitmapview.client;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.valvonex.core.Messages;
import com.valvonex.core.UiUtils;

public final class AnnotationModePanel
  extends JPanel
{
  public AnnotationModePanel(AnnotationSource annotations)
  {
    this.annotations = annotations;
    ComponentFactory.styleButton(
      showNoneButton, this, "annotations-do-not-show.png",
      null, "AnnShowNoneTT", null, new ShowNoneListener(this), null, null);
    ComponentFactory.styleButton(
      showCurrentButton, this, "annotations-show-current.png",
      null, "AnnShowCurrentTT", null, new PrimaryActionListener(this), null,
      null);
    ComponentFactory.styleButton(
      showPreviousButton, this, "annotations-show-previous.png",
      null, "AnnShowPreviousTT", null,
      new SecondaryActionListener(this), null, null);
    // Left alignment and transparency let the strip sit flush inside a parent toolbar; the buttons
    // are laid out in a single row.
    setAlignmentX(0);
    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    this.setOpaque(false);
    addButtons(this);
    // With a null source the fields keep their defaults (mode 0, flags 0), so only the show-none
    // button starts selected.
    if (annotations != null)
    {
      hideFlags = annotations.getToolMode();
      this.mode = annotations.getAnnotMode();
      annotations.addModeListener(new ViewportChangeListener(this));
    }
    refreshSelection();
  }

  private void addButtons(JPanel container)
  {
    container.add(showNoneButton,null);
    container.add(ComponentFactory.createSpacer());
    container.add(showCurrentButton,null);
    container.add(ComponentFactory.createSpacer());
    container.add(showPreviousButton,null);
    container.add(ComponentFactory.createSpacer());
  }

  /**
   * Exactly one button is selected when mode is 0, 1 or 2; any other value leaves all three
   * unselected. The whole panel is hidden when ComponentUtils.isHidden reports the flags as
   * hidden.
   */
  final void refreshSelection()
  {
    showNoneButton.setSelected(mode == 0);
    showCurrentButton.setSelected(mode == 1);
    showPreviousButton.setSelected(mode == 2);
    this.setVisible(!ComponentUtils.isHidden(hideFlags));
  }

  /**
   * Refreshes only on an actual change, so repeated notifications with the same flags do no UI
   * work.
   */
  void setHideFlags(int flags)
  {
    if (flags != hideFlags)
    {
      this.hideFlags = flags;
      refreshSelection();
    }
  }

  void setMode(int mode)
  {
    if (mode != this.mode)
    {
      this.mode = mode;
      refreshSelection();
    }
  }

  /**
   * refreshSelection reads this.mode, which this method does not change; the field moves only
   * through setMode. Any Throwable from the source is reported as a localized error dialog
   * parented on the source's component.
   */
  void applyMode(int mode)
  {
    try
    {
      annotations.setAnnotMode(mode, true);
      refreshSelection();
    }
    catch (Throwable err)
    {
      UiUtils.showError(
         annotations.getParentComponent(),
         Messages.getMessage("AnnModeError"), err);
    }
  }

  private JToggleButton showNoneButton = new JToggleButton();
  private JToggleButton showCurrentButton = new JToggleButton();
  private JToggleButton showPreviousButton = new JToggleButton();

  AnnotationSource annotations = null;
  int mode = 0; 
  int hideFlags = 0;
}
