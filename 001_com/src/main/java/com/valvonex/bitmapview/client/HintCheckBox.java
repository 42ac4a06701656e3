package com.valvonex.bitmapview.client;

import com.valvonex.libndy.HintSupport;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * JCheckBox with a hint icon - clicking on it displays a help dialog. 
 */
final class HintCheckBox extends JCheckBox {
  static Cursor hintCursor;

  /**
   * Create new hint checkbox.
   *
   * @param text       The label text
   * @param imageFirst Place the icon before the text if true
   * @param owner      The component owning the hint dialog
   * @param hint       The hint content
   * @param title      The hint dialog title
   */
  HintCheckBox(String text, boolean imageFirst, final Component owner, final Object hint, final String title) {
    super(text);
    // The negative left inset pulls the hint icon 2 pixels toward the edge.
    setMargin(new Insets(0, -2, 0, 0));

    // With imageFirst true the text sits right of the icon, otherwise left of it.
    setHorizontalTextPosition(imageFirst ? SwingConstants.RIGHT : SwingConstants.LEFT);
    setFont(PPMetalTheme.createPlainFont());
    setIconTextGap(1);
    setIcon(HintSupport.loadIcon("hint.png", this));
    setRolloverIcon(HintSupport.loadIcon("hint-rollover.png", this));
    setRolloverEnabled(true);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        HintSupport.showHint(owner, hint, title, 1);
        // The box is unchecked after each click, so it acts as a button and a click never leaves
        // it checked.
        setSelected(false);
      }
    });
  }
}
