/*
 * Turns one arrow found by ArrowPathParser into a drawable element and a text label. The
 * constructor must run right after parsePath returns a shape and before the next call, because it
 * copies the parser's number, head angle, tip and anchor, and the next call overwrites them.
 * createLabel wraps the number text in a bold 5-point Arial TextStyle built with that angle, with
 * one TextRun at the tip.
 */
package com.valvonex.bitmapview.client.xml;

import com.valvonex.bitmapview.client.MeasureUnits;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.io.IOException;

public final class ArrowLabel extends PathElement
{
    /**
     * The point read right after the N command; the arrow line is placed around it.
     */
    public Point2D.Double anchor;

    String text;
    double angle;
    Point2D.Double tip;
    private int fontSize;
    private String fontFamily;
    private String fontStyle;
    private int fontWeight;
    private final Color defaultColor = Color.blue;

    ArrowLabel(Shape shape, ArrowPathParser pp) throws IOException {

        strokeColor = Color.black;
        bridgeOpt = 2;
        strokeWidth = 0.5;
        this.shape = shape;
        computeBounds();
        text = formatNumber(pp.startX, 2);
        angle = pp.headAngle;
        tip = pp.endPoint;
        anchor = pp.currentPoint;
    } // ArrowLabel

    private static String formatNumber(double value, int decimalDigits) {

        value = MeasureUnits.roundTo(value, decimalDigits);
        String s = Double.toString(value);
        int d = s.indexOf('.');
        // Trailing zeros are stripped up to the dot, so 10.0 becomes "10." and then "10", and the
        // zeros before the dot stay.
        while (s.length() >= d && s.charAt(s.length() - 1) == '0') {
            s = s.substring(0, s.length() - 1);
        }
        if (s.charAt(s.length() - 1) == '.') {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    } // formatNumber 

    final TextStyle createLabel() {

        TextStyle textStyle =
            new TextStyle("Arial", "sans-serif", Font.BOLD, 5.0, null, defaultColor, angle, bridgeOpt);
        Font font = new Font("Arial", Font.BOLD, 5);
        FontMetrics metrics;
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // The run width is measured with the same font and size given to the TextStyle.
        double textWidth = metrics.stringWidth(text);
        textStyle.addChild(new TextRun(tip, textWidth, text, textStyle));
        return textStyle;
    } // createLabel

} // class  ArrowLabel
