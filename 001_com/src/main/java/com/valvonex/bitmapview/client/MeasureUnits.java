package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Units used for measuring distance on pages (px, cm, mm, inch, points)
 * Provides unit names and formatting methods
 */
public final class MeasureUnits {

    // index values (within this class) for the units
    public static final int POINTS = 0, PIXELS = POINTS, MILLIMETRES = 1, CENTIMETRES = 2, INCHES = 3;

    public static final int INCHES_SHORT = 3;

    private static String[] pixelUnitNames = null;

    private static String[] pixelUnitNamesShort = null;

    private static String[] resolutionUnitNames = null;

    private static String[] screenUnitNames = null;

    private static String[] pointUnitNames = null;

    private static String[] pointUnitNamesShort = null;

    private static String[] areaUnitNamesShort = null;

    /**
     * Indexed by unit; values are per millimetre, so lengths are taken in mm (inch is 1/25.4, so
     * 25.4 mm gives 1.0). POINTS gets 0.0 because scaleFor never reads index 0.
     */
    private static double[] unitFactors = {0.0, 1.0, 1.0 / 10.0, 0.03937007874015748};
    /**
     * number of digits to round measurements to
     */
    private static int[] roundingDigits = {0, 2, 3, 4};

    /**
     * number of decimal places when displaying dpi or ppi
     */
    private static int[] displayDigits = {0, 2, 1, 1};

    /**
     * Static, so the pixel/point choice is shared by every instance.
     */
    private static boolean pixelMode = true;

    /**
     * The index for the actual unit
     */
    private int unitIndex = -1;

    /**
     * The index for the unit used for absolute resolution values.
     */
    private int resolutionIndex = -1;

    /**
     * The index for units used for screen resolution.
     */
    private int screenIndex = -1;

    private Settings settings = null;

    private Vector listeners = new Vector();

    /**
     * Sets the given unit for page, resolution and screen units
     *
     * @param unit the unit index
     */
    private MeasureUnits(int unit) {
        // Settings stays null here, so these values are held in memory only and never stored.
        setUnit(unit);
        setResolutionUnit(unit);
        setScreenUnit(unit);
    }

    public MeasureUnits(Settings s) {
        // Indices stay -1 until the first getter reads them from settings, so settings must not be
        // null then.
        settings = s;
    }

    public final Refreshable addListener(Refreshable l) {
        listeners.addElement(l);
        return l;
    }

    public final void removeListener(Refreshable l) {
        listeners.removeElement(l);
    }

    public final void clearListeners() {
        listeners.clear();
    }

    /**
     * @param mode if true, we are in Pixel mode. If false, we're in point mode.
     */
    public static void setPixelMode(boolean mode) {
        pixelMode = mode;
    }

    /**
     * Each array is built once on first use and then returned as the same shared instance. Pixel
     * and point sets differ only at index 0.
     */
    public static String[] getUnitNames(boolean longNames) {
        if (pixelMode) {
            if (longNames) {
                if (pixelUnitNames == null) {
                    pixelUnitNames = new String[]{
                            Messages.getString("UnitPixels"), Messages.getString("Unitmm"),
                            Messages.getString("Unitcm"), Messages.getString("UnitInch")
                    };
                }
                return pixelUnitNames;
            } else {
                if (pixelUnitNamesShort == null) {
                    pixelUnitNamesShort = new String[]{
                            Messages.getString("UnitPixels"), Messages.getString("Unitmm"),
                            Messages.getString("Unitcm"), Messages.getString("UnitInchShort")
                    };
                }
                return pixelUnitNamesShort;
            }
        } else {
            if (longNames) {
                if (pointUnitNames == null) {
                    pointUnitNames = new String[]{
                            Messages.getString("UnitPoint"), Messages.getString("Unitmm"),
                            Messages.getString("Unitcm"), Messages.getString("UnitInch")
                    };
                }
                return pointUnitNames;
            } else {
                if (pointUnitNamesShort == null) {
                    pointUnitNamesShort = new String[]{
                            Messages.getString("UnitPoint"), Messages.getString("Unitmm"),
                            Messages.getString("Unitcm"), Messages.getString("UnitInchShort")
                    };
                }
                return pointUnitNamesShort;
            }
        }
    }

    public static String[] getResolutionUnitNames() {
        if (resolutionUnitNames == null) {
            // No POINTS entry: three names for MILLIMETRES..INCHES, hence the "- 1" in the name
            // getters.
            resolutionUnitNames =
                    new String[]{
                            Messages.getString("UnitResmm"), Messages.getString("UnitRescm"),
                            Messages.getString("UnitResInch")
                    };
        }
        return resolutionUnitNames;
    }

    private static String[] getScreenUnitNames() {
        if (screenUnitNames == null) {
            screenUnitNames =
                    new String[]{
                            Messages.getString("UnitScreenmm"), Messages.getString("UnitScreencm"),
                            Messages.getString("UnitScreenInch")
                    };
        }
        return screenUnitNames;
    }

    private static String[] getAreaUnitNamesShort() {
        if (areaUnitNamesShort == null) {
            areaUnitNamesShort = new String[]{
                    Messages.getString("UnitPixelsShort"), Messages.getString("Unitmm2"),
                    Messages.getString("Unitcm2"), Messages.getString("UnitInch2Short")
            };
        }
        return areaUnitNamesShort;
    }

    /**
     * @return the short name for the measurement unit for page distances
     */
    public final String getUnitName() {
        return getUnitNames(false)[getUnit()];
    }

    /**
     * @return the short name fo the measurement unit for page areas, such as 'cm2'
     */
    public final String getAreaUnitName() {
        return getAreaUnitNamesShort()[getUnit()];
    }

    /**
     * @return the name of the unit used for the resolution value
     */
    public final String getResolutionUnitName() {
        // The resolution unit is kept in 1..3, so subtracting 1 maps it onto the three-entry name
        // array.
        return getResolutionUnitNames()[getResolutionUnit() - 1];
    }

    public final String getScreenUnitName() {
        return getScreenUnitNames()[getScreenUnit() - 1];
    }

    public final void setUnit(int u) {
        // Unlike the resolution and screen setters, 0 is accepted here because POINTS/PIXELS is a
        // valid page unit. An unchanged value skips both the store and the notification.
        if (unitIndex == u) {
            return;
        }
        unitIndex = u;
        if (settings != null) {
            // settings key 1: page unit
            settings.setInt(1, u);
        }
        // Listeners run synchronously on the caller's thread, after the value is stored.
        notifyListeners();
    }

    private void notifyListeners() {
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            Refreshable r = (Refreshable) e.nextElement();
            r.refresh();
        }
    }

    /**
     * Sets the unit used for the resolution value. If the value is 0 or unchanged, nothing changes.
     *
     * @param u the unit for the resolution value
     */
    public final void setResolutionUnit(int u) {
        // 0 (POINTS) has no resolution unit, so it is ignored rather than stored.
        if (u == 0 || u == resolutionIndex) {
            return;
        }

        resolutionIndex = u;
        if (settings != null) {
            // settings key 2: resolution unit
            settings.setInt(2, u);
        }
        notifyListeners();
    }

    // sets units to be used for screen resolution
    public final void setScreenUnit(int u) {
        if (u == 0 || u == screenIndex) {
            return;
        }

        screenIndex = u;
        if (settings != null) {
            // settings key 10: screen resolution unit
            settings.setInt(10, u);
        }
        notifyListeners();
    }

    /**
     * @return the measurement unit for page distances
     */
    public final int getUnit() {
        // Defaults to MILLIMETRES when nothing is stored. Out-of-range values fall back to POINTS
        // in memory only; the store keeps the bad value.
        if (unitIndex == -1) {
            // get from store
            unitIndex = settings.getInt(1, MILLIMETRES);
        }

        // force the index to be within the known range.
        if (unitIndex < POINTS || unitIndex > INCHES) {
            unitIndex = POINTS;
        }

        return unitIndex;
    }

    /**
     * @return the index of the unit used for the resolution value
     */
    public final int getResolutionUnit() {
        if (resolutionIndex == -1) {
            resolutionIndex = settings.getInt(2, MILLIMETRES);
        }
        // force into allowed range
        if (resolutionIndex < MILLIMETRES || resolutionIndex > INCHES) {
            resolutionIndex = MILLIMETRES;
        }

        return resolutionIndex;
    }

    private int getScreenUnit() {
        if (screenIndex == -1) {
            screenIndex = settings.getInt(10, MILLIMETRES);
        }
        // force into allowed range
        if (screenIndex < MILLIMETRES || screenIndex > INCHES) {
            screenIndex = MILLIMETRES;
        }

        return screenIndex;
    }

    private double scaleFor(double scaleFactor) {
        int unit = getUnit();
        // For POINTS the caller's factor is used; otherwise the argument is ignored and the unit's
        // own factor applies.
        if (unit == POINTS) {
            return scaleFactor;
        } else {
            return unitFactors[unit];
        }
    }

    /**
     * @param value  a double value
     * @param digits the number of digits to round value to
     * @return rounded value
     */
    public static double roundTo(double value, int digits) {
        // Rounds half up, e.g. roundTo(1.2345, 2): 123.45 rounds to 123, giving 1.23. Math.round
        // saturates at the long range for huge scaled values.
        return Math.round(value * Math.pow(10.0, digits)) / Math.pow(10.0, digits);
    }

    /**
     * @param value  -number to format
     * @param digits -number of fixed digits after the decimal point
     * @return [value as string]
     */
    static String formatFixed(double value, int digits) {
        double roundedValue = roundTo(value, digits);
        String s = Double.toString(roundedValue);
        int offset = s.indexOf('.');
        // add trailing zeros until correct decimal point
        while (s.length() <= offset + digits) {
            s += "0";
        }
        return s;
    }

    /**
     * @param value  -number to format
     * @param digits -number of floating-point digits after the decimal point
     * @return [value as string]
     */
    static String formatSigned(double value, int digits) {
        double roundedValue = roundTo(value, digits);
        String s = Double.toString(roundedValue);
        int offset = s.indexOf('.');
        // add trailing zeros until correct decimal point
        while (s.length() <= offset + digits) {
            s += "0";
        }
        // A nonzero value that rounds to zero keeps its sign as a prefix: -0.001 with 2 digits
        // gives "<0.00".
        if (roundedValue == 0) {
            if (value < 0) {
                s = "<" + s;
            } else if (value > 0) {
                s = ">" + s;
            }
        }
        return s;
    }

    /**
     * @param value -double value to convert to the selected unit
     * @return value in the selected unit
     */
    private double toPoints(double value) {
        // Passing 0.0 makes the result 0 for POINTS; convertLength and formatArea branch off
        // POINTS before reaching this.
        return value * scaleFor(0.0);
    }

    private double toSquarePoints(double value) {
        // The factor is applied twice for areas: 100 mm² in cm is 100 * 0.1 * 0.1 = 1 cm².
        return value * scaleFor(0.0) * scaleFor(0.0);
    }

    /**
     * @param value
     * @return value, converted to the selected unit and rounded.
     */
    private double roundedToPoints(double value) {
        double result = toPoints(value);
        // Precision follows the unit: 2 digits for mm, 3 for cm, 4 for inches.
        return roundTo(result, roundingDigits[getUnit()]);
    }

    private double roundedSquarePoints(double value) {
        double result = toSquarePoints(value);
        return roundTo(result, roundingDigits[getUnit()]);
    }

    /**
     * Returns the given length as a double value of length units
     */
    private double convertLength(double p, double pixelFactor) {
        if (getUnit() == POINTS) {
            if (!pixelMode) {
                // Outside pixel mode the caller's factor is replaced by points per mm (72 / 25.4).
                pixelFactor = 2.834645669291339; // points;
            }
            return p * pixelFactor;
        } else {
            return toPoints(p);
        }
    }

    /**
     * Returns the given length as a formatted string of length units
     * @return the given length as a formatted string of length units
     */
    public final String formatLength(double p, double pixelFactor, boolean useFraction) {
        return formatLengthIn(p, pixelFactor, useFraction, getUnit());
    }

    /**
     * used by formatLength
     *
     * @see formatLength
     */
    public final String formatLengthIn(double p, double pixelFactor, boolean useFraction, int unit) {
        switch (unit) {
            case PIXELS:
                if (!pixelMode) {
                    pixelFactor = 2.834645669291339; // points;
                }
                return Long.toString(Math.round(p * pixelFactor));
            // mm, cm and any unknown unit fall through to the decimal output below.
            default:
            case INCHES:
                if (unit != INCHES || !useFraction) {
                    return Double.toString(roundedToPoints(p));
                } else {
                    // try to simpify inches. Or, in other words, inches can be represented by
                    // numbers of 1/64.
                    double inches = p / 25.4; // convert from mm to inches
                    // Inches are shown as fractions only when the value lies within 0.01 of a
                    // whole 1/64.
                    int maximum = 64;
                    int numerator = (int) Math.round(inches * maximum);
                    // now we have the value as a number of 1/64 inches.

                    if (Math.abs(numerator - inches * maximum) < 0.01) {
                        // the number has now been simplified, so we can find the minimum
                        // denominator (32, etc), if possible
                        int denominator = maximum;
                        // Halves until the numerator is odd. 0.375 in is 24/64, then 12/32, then
                        // 6/16, giving "3/8". 1.5 in gives "1+1/2". -1.5 in gives "-1-1/2", since
                        // no "+" is added for negatives.
                        while (denominator != 1) {
                            if (numerator % 2 != 0) {
                                return ("" + ((numerator / denominator != 0)
                                        ? ("" + numerator / denominator +
                                          ((numerator > 0) ? "+" : ""))
                                        : "")) + numerator % denominator + "/" + denominator;
                            } else {
                                numerator = numerator / 2;
                                denominator = denominator / 2;
                            }
                        }
                        // Reached only for a whole number of inches, including 0.
                        return Integer.toString(numerator);
                    } else {
                        return Double.toString(roundedToPoints(p));
                    }
                }
        }
    }

    /**
     * Formats an area
     *
     * @param width       -width of the bitmap selection
     * @param height      -height of the bitmap selection
     * @param scaleWidth  -scale factor used for pixel measurements
     * @param scaleHeight -scale factor used for pixel measurements
     * @return the area as a formatted string
     */
    public final String formatArea(double width, double height,
                                   double scaleWidth, double scaleHeight) {
        // Point and pixel areas are rounded to a whole number.
        if (getUnit() == POINTS) {
            if (!pixelMode) {
                scaleWidth = scaleHeight = 2.834645669291339; // points;
            }
            return Long.toString(Math.round(width * height * scaleWidth *
                    scaleHeight));
        } else {
            return Double.toString(roundedSquarePoints(width * height));
        }
    }

    /**
     * @param res -resolution value
     * @return resolution converted to the current resolution unit
     */
    public final String formatResolution(double res) {
        // A resolution of 0 is shown as "-"; formatScreen has no such case and prints 0.0.
        if (res == 0) {
            return "-";
        } else {
            int unit = getResolutionUnit();
            double converted = (unit == POINTS) ? 1.0 : res / unitFactors[unit];
            // Converts per mm to the chosen unit: 10 per mm gives 100 per cm, or 254.0 per inch
            // with one digit.
            return Double.toString(roundTo(converted, displayDigits[unit]));
        }
    }

    public final String formatScreen(double s) {
        int unit = getScreenUnit();
        double converted = (unit == POINTS) ? 1.0 : s / unitFactors[unit];
        return Double.toString(roundTo(converted, displayDigits[unit]));
    }

    /**
     * @param drawRes -double length as a string (but in resolution units)
     * @return the value converted from the resolution unit
     */

    public final double parseLength(String drawRes) {
        // Inverse of formatResolution: "254" per inch becomes 10 per mm. A non-numeric string
        // throws NumberFormatException.
        return Double.parseDouble(drawRes) * unitFactors[getResolutionUnit()];

    }

    /**
     * @param s
     * @return s converted from the current unit
     */
    public final double parseLengthScaled(String s, double pixelFactor) {
        // In POINTS mode this divides by pixelFactor, so 0 yields Infinity or NaN.
        return Double.parseDouble(s) / scaleFor(pixelFactor);
    }
}
