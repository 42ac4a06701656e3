/*
 * Configures and returns one JLabel for each cell of a BitmapPanel's table. Even rows are an
 * annotation's head row and odd rows its contents row, and the row's root annotation comes from
 * model column -1. Besides setting colour, tooltip and text, it sets the owner's overflowed flag
 * when a string in column 2 of a contents row is wider than textMaxWidth. It also raises row
 * heights to fit the label; BitmapPanel.fitColumns relies on both side effects.
 */
package com.valvonex.bitmapview.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import com.valvonex.core.Log;
import com.valvonex.core.Messages;
import com.valvonex.core.TextNode;

/**
 * Provides colours, tooltips and contents to the cells in an annotation list.
 */
public final class CellRenderer extends JLabel implements TableCellRenderer {

  public CellRenderer(BitmapPanel owner, boolean monospaced) {

    this.owner = owner;
    this.setOpaque(true);
    this.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
    this.setFont(new Font(monospaced ? "Monospaced" : "SansSerif", Font.PLAIN, owner.fontSize));
  }

  @Override
  public final Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {

    // Column -1 is asked of the model for the row's root annotation, which the code below uses
    // without a null check.
    Annotation rootAnn = (Annotation)table.getModel().getValueAt(row, -1); 
    boolean hasChanges = rootAnn.hasChanges(false);
    if (column < 2) {

      setHorizontalAlignment(SwingConstants.CENTER);
    } else {

      setHorizontalAlignment(SwingConstants.LEFT);
    }
    if (row % 2 == 0) {

      // Column 0 is a colour swatch only when Annotation.showColors is set; replies show the
      // changes colour or white instead of their own colour.
      if (column == 0 && Annotation.showColors) {

        if (rootAnn.inReplyTo != null) {

          setBackground(hasChanges ? altColor : Color.WHITE);
        } else {

          setBackground(rootAnn.color);
        }
        setForeground(rootAnn.computeContrastColor());
      } else {

        if (!rootAnn.isStatusAnnotation()) {

          // Head rows take their highlight from the source's selection, not from JTable's
          // isSelected.
          setBackground(owner.reviewer.isSelected(rootAnn) ? selectedColor : plainColor);
        } else {

          setBackground(owner.reviewer.isSelected(rootAnn) ? selectedColor : (hasChanges ? altColor : Color.WHITE));
        }
        setForeground(Color.BLACK);
      }
      setVerticalAlignment(SwingConstants.CENTER);
    } else {

      setVerticalAlignment(SwingConstants.TOP);
      if (column == 0 && Annotation.showColors) {

        setBackground(hasChanges ? altColor : Color.WHITE);
      } else if (hasChanges){

        // A changed annotation's contents row shows warnColor when selected and altColor
        // otherwise.
        setBackground(isSelected ? warnColor : altColor);
      } else {

        setBackground(isSelected ? lightSelectedColor : Color.WHITE);
      }
      setForeground(Color.BLACK);
    }
    // Set tooltip
    if (row % 2 == 0) {

      setToolTipText(rootAnn.getDescription(false));
    } else if (column == 0 && rootAnn.isOutdated()) {    // Add a tooltip for the outdated icon

      setToolTipText(Messages.getMessage("AnnOutdatedWarning"));
    } else if (rootAnn.contents != null) {

      try {

        setToolTipText(rootAnn.getPlainText());
      } catch (Exception ex) {

        Log.log("getHTMLText() failed - tooltip not set");
      }
    } else {

      setToolTipText(null);
    }
    // Set contents
    if (value instanceof Icon) {

      // Values that are neither Icon nor String clear both the icon and the text.
      setIcon((Icon)value);
    } else {

      setIcon(null);
    }
    if (value instanceof String) {

      // HTML strings with <html></html> tags are applied unchanged. Plain strings
      // will be displayed in bold.
      String label = (String)value;
      if (label.startsWith("<html>")) {

        setText(label);
      } else {

        // We bother to escape plain text in head cells so other label elements
        // markup don't get interpreted, or odd characters make problems.
        setText("<html><body><b>" + TextNode.escape(label) + "</b></body><html>");
      }
    } else {

      setText(null);
    }
    // For example, with textMaxWidth 352 a preferred width of 350 overflows, since 355 > 352. A
    // textMaxWidth of 0 or less turns the check off.
    if (value instanceof String && column == 2 && row % 2 != 0 && getPreferredSize().width + 5 > owner.textMaxWidth && owner.textMaxWidth > 0) {

      if (Log.enabled) Log.log("...............Text max width : " + owner.textMaxWidth);
      if (Log.enabled) Log.log("...............Table preferred width (r,c)=(" + row + ", " + column + ") : " + getPreferredSize().width);
      owner.overflowed = true;
    }
    // Head rows with a non-zero gvType are held at 20 pixels and skip the height growth below.
    if (rootAnn.gvType != 0 && row%2 == 0) {

      if (table.getRowHeight(row) > 20) {

        table.setRowHeight(row, 20);
      }
      return this;
    }
    // Heights only ever grow here; fitColumns resets them to 20 before each pass.
    if (getPreferredSize().height > table.getRowHeight(row)) {

      if (Log.enabled) Log.log("...............Table cell height (r,c)=(" + row + ", " + column + ") : " + table.getRowHeight(row));
      if (Log.enabled) Log.log("...............Table preferred size: " + table.getPreferredSize().width + ", " + table.getPreferredSize().height);
      table.setRowHeight(row, getPreferredSize().height);
    }
    return this;
  }

  private final Color plainColor = new Color(235, 235, 235);
  private final Color selectedColor = new Color(255, 255, 85);
  private final Color lightSelectedColor = new Color(255, 255, 192);
  private final Color warnColor = new Color(240, 240, 160);
  private final Color altColor = new Color(240, 240, 220);
  // Parent
  private BitmapPanel owner;
}
