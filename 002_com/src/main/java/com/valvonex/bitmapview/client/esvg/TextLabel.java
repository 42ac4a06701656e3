/*
 * Path element for one nick cut that carries its rotation as a text label. It is built from the
 * shape and the state PathParser leaves after each parsePath call. toTextBlock wraps the label in
 * a FontStyle with one TextPosition at the head point. The text is measured with bold 5-point
 * Arial metrics.
 */
package com.valvonex.bitmapview.client.esvg;

import com.valvonex.bitmapview.client.MeasureUnits;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Point2D;

/**
 * Path element for a nick cut, with its angle as a text label
 * 
 */

public final class TextLabel extends PathElement {
  public Point2D.Double position;
  private String text;
  private double fontSize;
  private Point2D.Double offset;
  private int alignment;
  private String fontFamily;
  private String fontStyle;
  private int fontWeight;
  private final Color highlight = Color.blue;

  /**
   * Copies rotation, arrowAngle, headPoint and tangent from the parser, so it must run before the
   * parser's next parsePath call.
   */
  TextLabel(Shape s, PathParser p) {
    strokeColor = Color.black;
    bridgeOption = 2;
    strokeWidth = 0.5;
    shape = s;
    computeBounds();

    double angle = p.rotation;
    angle = MeasureUnits.roundTo(angle, 2);
    String s1 = Double.toString( angle );

    // Trailing zeros and then a bare decimal point are trimmed, for example "90.0" becomes "90"
    // and "12.50" becomes "12.5".
    int decimal = s1.indexOf('.');
    while (s1.length() >= decimal && s1.charAt(s1.length() - 1) == '0') {
      s1 = s1.substring(0, s1.length()-1);
    }
    if (s1.charAt(s1.length() - 1) == '.') {
      s1 = s1.substring(0, s1.length()-1);
    }

    text = s1;

    // Holds the arrow angle, which toTextBlock passes on to FontStyle.
    fontSize = p.arrowAngle;

    // Text alignment point

    offset = p.headPoint;
    position = p.tangent;
  }
  
  private static String formatNumber(double angle, int precision)
  {
	  angle = MeasureUnits.roundTo(angle, 2);
	  
	  String strAngle = Double.toString(angle);

	  // Strip trailing zeros and a trailing decimal point
	  int decimal = strAngle.indexOf('.');
	  while (strAngle.length() >= decimal && strAngle.charAt(strAngle.length() - 1) == '0') 
	  {
		  strAngle = strAngle.substring(0, strAngle.length()-1);
	  }
	  if (strAngle.charAt(strAngle.length() - 1) == '.') 
	  {
		  strAngle = strAngle.substring(0, strAngle.length()-1);
	  }
	  
	  return strAngle;
  }

  /**
   * Width comes from the default toolkit's metrics for bold 5-point Arial, the same font the
   * FontStyle is given.
   */
  final FontStyle toTextBlock() {
    FontStyle t = new FontStyle(
      "Arial", "sans-serif", Font.BOLD, 5, null, highlight, fontSize,
      bridgeOption );

    Font font = new Font( "Arial", Font.BOLD, 5 );
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);

    double width = fm.stringWidth(text);
    t.addChild( new TextPosition(offset, width, text, t) );

    return t;
  }

}
