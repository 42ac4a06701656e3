package com.valvonex.core;

import java.awt.Component;

/**
 * A host that is refreshed after dialogs and supplies their default parent.
 */
public interface DialogHost {
  /**
   * UiUtils calls this after each blocking dialog it shows has closed.
   */
  void refresh();

  /**
   * Used as the error dialog parent when none is given.
   */
  Component getComponent();
}
