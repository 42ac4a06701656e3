package com.valvonex.bitmapview.client;

import java.util.Enumeration;
import java.util.Vector;

import com.valvonex.core.Messages;

/**
 * Stores the units (mm, inch...) of the user interface.
 */
public final class MeasureUnits {

	/**
	 * Unit indices: 0 pixels (or points), 1 mm, 2 cm, 3 inch. The scale, precision and label
	 * arrays are indexed by them.
	 */
	private static int minMode = 0;
	private static int pixelsMode = 0;
	private static int mmMode = 1;
	private static int cmMode = 2;
	private static int inchMode = 3;
	private static int maxMode = 3;

	private static String[] unitLabelsLong = null;
	private static String[] unitLabelsShort = null;
	private static String[] resolutionUnitLabels = null;
	private static String[] screenUnitLabels = null;
	private static String[] pointUnitLabelsLong = null;
	private static String[] pointUnitLabelsShort = null;
	private static String[] areaUnitLabels = null;
	/**
	 * Factors from millimetres: cm 0.1 and inch 1/25.4, so 25.4 mm gives 1.0 inch. Index 0 is
	 * unused because pixels depend on a resolution.
	 */
	private static double[] unitScales = { 0.0, 1.0, 0.1, 0.03937007874015748 };
	/**
	 * Decimals for lengths per unit; precisionsForUnit gives the decimals for resolutions and
	 * screen sizes.
	 */
	private static int[] precisionsForMode = { 0, 2, 3, 4 };
	private static int[] precisionsForUnit = { 0, 2, 1, 1 };
	/**
	 * Static, so switching between pixels and points affects every instance and every label
	 * lookup.
	 */
	private static boolean pixelUnits = true;

	/**
	 * -1 means the value is read from the preferences on first access.
	 */
	private int unitIndex = -1;
	private int resolutionIndex = -1;
	private int screenIndex = -1;
	private PreferenceStore preferences = null;

	private Vector listeners = new Vector();

	/**
	 * Adds the specified listener to the list of listeners interested in
   * changes of these units.
   * When the units change, the callback
   * method {@link UnitsChangeListener#onChange() onChange} will be called for every
   * listener.
	 * @param listener a listener which will receive all change notifications
	 * @return that listener, to be able to call it in chain
	 */
	public final UnitsChangeListener addListener(UnitsChangeListener listener) {
		// Duplicates are kept, so a listener added twice is notified twice, and one removeListener
		// call drops only one copy.
		listeners.addElement(listener);

    // for chained calls
		return listener;
	}

	/**
   * Removes the specified listener.
   * @param listener the listener which shouldn't receive the change
   *                  notifications any more
   * @see #addListener(UnitsChangeListener)
   * @see #clearListeners()
	 */
	public final void removeListener(UnitsChangeListener listener) {
		listeners.removeElement(listener);
	}

	/**
   * Unregisters ALL listeners from these units.
   * @see #addListener(UnitsChangeListener)
   * @see #removeListener(UnitsChangeListener)
	 */
	public final void clearListeners() {
		listeners.clear();
	}

	/**
   * Creates a new MeasureUnits object which is not stored
   * in the storage and keeps the changes in memory.
   * To keep the changes there
   * use {@link #MeasureUnits(PreferenceStore)} constructor.
   * @param unit the initial unit index used for lengths, resolutions
   *          and screen sizes
   * @see #getUnitIndex()
	 */
	private MeasureUnits(int unit) {
		// Without preferences, changes stay in memory only.
		setUnitIndex(unit);
		setResolutionIndex(unit);
		setScreenIndex(unit);
	}

	/**
   * Creates a new MeasureUnits object which expects to get the
   * saved units from the preferences.
   * And it will save every change to the preferences.
   * @param preferences the place for storage the units.
   *          This object will call
   *          {@link PreferenceStore#getOrPutInt(int, int)} to get the values
   *          of units from the preferences.
   *          And to put there the changes it will call
   *          {@link PreferenceStore#setIntSetting(int, int)}.
	 */
	public MeasureUnits(PreferenceStore preferences) {
		// Nothing is read here; each index loads lazily in its getter.
		this.preferences = preferences;
	}

	public static void setPixelUnits(boolean isPixels) {
		pixelUnits = isPixels;
	}
  
	/**
	 * Returns the cached set of unit labels.
	 * To get a specific unit label use the following command:
   * {@link #getUnitLabels(boolean) getUnitLabels()}[{@link #getUnitIndex()}].
	 * @param longForm true when long labels demanded
	 * @return the labels for pixels (or points), mm, cm and inch
	 */
	public static String[] getUnitLabels(boolean longForm) {
		// Each label set is built once and the same array is returned afterwards, so changing an
		// element changes it for every caller.
		if (pixelUnits) {
			if (longForm) {
				if (unitLabelsLong == null) {
					unitLabelsLong = new String[] {
						Messages.getMessage("UnitPixels"), Messages.getMessage("Unitmm"), Messages.getMessage("Unitcm"),
						Messages.getMessage("UnitInch")
					};
				}
				return unitLabelsLong;
			} else {
				if (unitLabelsShort == null) {
					unitLabelsShort = new String[] {
						Messages.getMessage("UnitPixels"), Messages.getMessage("Unitmm"), Messages.getMessage("Unitcm"),
						Messages.getMessage("UnitInchShort")
					};
				}
				return unitLabelsShort;
			}
		} else {
			if (longForm) {
				if (pointUnitLabelsLong == null) {
					pointUnitLabelsLong = new String[] {
						Messages.getMessage("UnitPoint"), Messages.getMessage("Unitmm"), Messages.getMessage("Unitcm"),
						Messages.getMessage("UnitInch")
					};
				}
				return pointUnitLabelsLong;
			} else {
				if (pointUnitLabelsShort == null) {
					pointUnitLabelsShort = new String[] {
						Messages.getMessage("UnitPoint"), Messages.getMessage("Unitmm"), Messages.getMessage("Unitcm"),
						Messages.getMessage("UnitInchShort")
					};
				}
				return pointUnitLabelsShort;
			}
		}
	}

	/**
	 * Returns the cached set of resolution unit labels.
	 * @return the labels for resolutions per mm, per cm and per inch
	 */
	public static String[] getResolutionUnitLabels() {
		if (resolutionUnitLabels == null) {
			resolutionUnitLabels = new String[] {
				Messages.getMessage("UnitResmm"), Messages.getMessage("UnitRescm"), Messages.getMessage("UnitResInch")
			};
		}
		return resolutionUnitLabels;
	}

	/**
	 * Returns the cached set of screen unit labels.
	 * @return the labels for screen sizes in mm, cm and inch
	 */
	private static String[] getScreenUnitLabels() {
		if (screenUnitLabels == null) {
			screenUnitLabels = new String[] {
				Messages.getMessage("UnitScreenmm"), Messages.getMessage("UnitScreencm"), Messages.getMessage("UnitScreenInch")
			};
		}
		return screenUnitLabels;
	}

	/**
	 * Returns the cached set of area unit labels.
	 * @return the labels for areas in pixels, mm², cm² and inch²
	 */
	public static String[] getAreaUnitLabels() {
		if (areaUnitLabels == null) {
			areaUnitLabels = new String[] {
				Messages.getMessage("UnitPixelsShort"), Messages.getMessage("Unitmm2"), Messages.getMessage("Unitcm2"),
				Messages.getMessage("UnitInch2Short")
			};
		}
		return areaUnitLabels;
	}
	

	/**
	 * Returns the active unit label for distances.
	 * @return "mm" or "inch" or any other depending on the set unit mode for distances,
   *          according to the unit in
   *          {@link #getUnitLabels(boolean) getUnitLabels(false)}[{@link #getUnitIndex()}]
	 */
	public final String getUnitLabel() {
		return getUnitLabels(false)[getUnitIndex()];
	}

	/**
	 * Returns the active unit label for areas.
	 * @return the area label depending on the set unit mode
	 */
	public final String getAreaUnitLabel() {
		return getAreaUnitLabels()[getUnitIndex()];
	}

	/**
	 * Returns the active unit label for resolutions.
	 */
	public final String getResolutionUnitLabel() {
		// Resolution indices run 1 to 3 while the label array starts at 0, so index 1 (mm) maps to
		// label 0.
		return getResolutionUnitLabels()[getResolutionIndex() - 1];
	}

	/**
	 * Returns the active unit label for screen sizes.
	 */
	public final String getScreenUnitLabel() {
		return getScreenUnitLabels()[getScreenIndex() - 1];
	}
	
	/**
	 * Changes the unit for lengths to mm, cm, inch or whatever.
   * Fires the {@link UnitsChangeListener#onChange() change event} and saves this to the
   * {@link #MeasureUnits(PreferenceStore) preference storage}.
	 * @param id new index for unit, must not be over {@link #maxMode}
   *          or under {@link #minMode}
	 */
	public final void setUnitIndex(int id) {
		// Setting the current value neither saves nor notifies. The range is not checked here;
		// getUnitIndex resets out-of-range values.
		if (unitIndex == id) {
			return;
		}

		unitIndex = id;

		if (preferences != null) {
			// Saved under key 1, the key getUnitIndex reads.
			preferences.setIntSetting(1, id);
		}
		notifyListeners();
	}

	/**
	 * Changes the unit for resolutions to mm, cm or inch.
   * Fires the {@link UnitsChangeListener#onChange() change event} and saves this to the
   * {@link #MeasureUnits(PreferenceStore) preference storage}.
	 * @param id new index for unit; 0 is ignored
	 */
	public final void setResolutionIndex(int id) {
		// 0 (pixels) has no resolution unit, so it is ignored.
		if (id == 0 || id == resolutionIndex) {
			return;
		}

		resolutionIndex = id;

		if (preferences != null) {
			preferences.setIntSetting(2, id);
		}
		notifyListeners();
	}

	/**
	 * Changes the unit for screen resolutions to mm, cm or inch.
   * Fires the {@link UnitsChangeListener#onChange() change event} and saves this to the
   * {@link #MeasureUnits(PreferenceStore) preference storage}.
	 * @param id new index for unit; 0 is ignored
	 */
	public final void setScreenIndex(int id) {
		if (id == 0 || id == screenIndex) {
			return;
		}

		screenIndex = id;

		if (preferences != null) {
			preferences.setIntSetting(10, id);
		}
		notifyListeners();
	}

	private void notifyListeners() {
		// Listeners run in the order they were added, on the calling thread.
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			((UnitsChangeListener) e.nextElement()).onChange();
		}
	}

  /**
   * Returns the unit index for lengths.
   * If the unit was not {@link #setUnitIndex(int) set} before then loads
   * its last value from the {@link #MeasureUnits(PreferenceStore) storage}.
   * @see #setUnitIndex(int)
   * @see #MeasureUnits(PreferenceStore)
   */
	public final int getUnitIndex() {
		// Recover preference from persistent memory
		if (unitIndex == -1) {
			// Needs preferences when no value has been set yet. A missing entry is stored as 1
			// (mm).
			unitIndex = preferences.getOrPutInt(1, 1); // 1 = mm
		}

		// An out-of-range length unit falls back to pixels (0), whereas resolution and screen
		// units fall back to mm (1).
		if (unitIndex < 0 || unitIndex > 3) {
			unitIndex = 0;
		}

		return unitIndex;
	}

  /**
   * Returns the unit index for resolutions.
   * If the unit was not {@link #setResolutionIndex(int) set} before then loads
   * its last value from the {@link #MeasureUnits(PreferenceStore) storage}.
   * @see #setResolutionIndex(int)
   * @see #MeasureUnits(PreferenceStore)
   */
	public final int getResolutionIndex() {
		// Recover preference from persistent memory
		if (resolutionIndex == -1) {
			resolutionIndex = preferences.getOrPutInt(2, 1); // 1 = mm
		}

		if (resolutionIndex <= 0 || resolutionIndex > 3) {
			resolutionIndex = 1;
		}

		return resolutionIndex;
	}

  /**
   * Returns the unit index for screen sizes.
   * If the unit was not {@link #setScreenIndex(int) set} before then loads
   * its last value from the {@link #MeasureUnits(PreferenceStore) storage}.
   * @see #setScreenIndex(int)
   * @see #MeasureUnits(PreferenceStore)
   */
	private int getScreenIndex() {
		// Recover preference from persistent memory
		if (screenIndex == -1) {
			screenIndex = preferences.getOrPutInt(10, 1); // 1 = mm
		}

		if (screenIndex <= 0 || screenIndex > 3) {
			screenIndex = 1;
		}

		return screenIndex;
	}

	/**
	 * Returns the conversion factor from millimetres to the active unit.
	 * @param pixelScale the factor returned when the active unit is pixels
	 * @return the scale for the active unit
	 */
	private double getScale(double pixelScale) {
		int index = getUnitIndex();
		// A pixel scale needs a resolution, so the caller supplies it.
		if (index == 0) {
			return pixelScale;
		}			
		return unitScales[index];
	}

	/**
	 * Rounds the specified value with specified precision.
	 * @param value the value to be rounded
	 * @param precision how much digits left after decimal point,
   *           0 means make it integer
	 * @return this number rounded to the precision
	 */
	public static double roundTo(double value, int precision) {
		// Rounds half up, for example roundTo(1.23456, 2) = 1.23. Precision 0 divides by 1.
		return Math.round(value * Math.pow(10, precision)) / Math.pow(10, precision);
	}

	/**
	 * Rounds the value to the precision and pads it with zeros to that
   * many decimals.
	 */
	static String formatDecimal(double value, int precision) {
		// Format the value
		value = roundTo(value, precision);

		// Double.toString always has a decimal point, so precision 0 still yields "3.0". Values of
		// 10^7 or more come out in exponent form and get no padding.
		String strValue = Double.toString(value);

		// After the decimal point there must be exact precision digits,
    // otherwise add zeroes
		for (int i = strValue.indexOf('.'); strValue.length() <= i + precision;) {
			strValue += "0";
		}

		return strValue;
	}

	/**
	 * Formats the specified value with two decimals; a nonzero value which
   * rounds to zero gets a &lt; or &gt; sign in front.
	 * @param value the value to be formatted
	 * @param precision not used, two decimals are always shown
	 */
	static String formatWithSign(double value, int precision) {
		double rv = value;

		// Format the value
		rv = roundTo(rv, 2);

		String strVal = Double.toString(rv);

		for (int i = strVal.indexOf('.'); strVal.length() <= i + 2;) {
			strVal += "0";
		}

		// Add a sign if the value is zero
		if (rv == 0) {
			if (value < 0) {
				strVal = "<" + strVal;
			} else if (value > 0) {
				strVal = ">" + strVal;
			}
		}

		return strVal;
	}

	/**
	 * Multiplies the given length by the scale of the active unit,
   * without rounding.
	 */
	private double scaleByUnit(double x) {
		return x * getScale(0.0);
	}

	/**
	 * Multiplies the given area by the squared scale of the active unit,
   * without rounding.
	 */
	private double scaleByUnitSquared(double a) {
		return a * getScale(0.0) * getScale(0.0);
	}

	/**
	 * Converts the given length into the active unit and rounds it to the
   * precision of that unit.
	 * @param unscaled length in millimetres
	 */
	private double convertPrecise(double unscaled) {
		return roundTo(unscaled * getScale(0), precisionsForMode[getUnitIndex()]);
	}

	/**
	 * Converts the given area into the active unit and rounds it to the
   * precision of that unit.
	 */
	private double convertSquared(double unscaled) {
		return roundTo(unscaled * getScale(0) * getScale(0), precisionsForMode[getUnitIndex()]);
	}

	/**
	 * Converts the given length into the active unit; in pixel mode it is
   * multiplied by the resolution, or by points per millimetre when
   * points are used.
	 */
	private double convertValue(double x, double resolution) {
		if (getUnitIndex() == 0) {
			// Points per millimetre are 72/25.4, so 10 mm gives about 28.35 points.
			return x * (pixelUnits ? resolution : 2.834645669291339);
		}
		return x * getScale(0);
	}

	/**
	 * Formats a value according to the active measurement unit.
	 */
	public final String formatValue(double unscaled, double resolution, boolean nicefrac) {
		return formatValueForUnit(unscaled, resolution, false, getUnitIndex());
	}
	
	/**
	 * Formats a value according to a measurement unit.
	 * @param nicefrac Whether to use fractions of an inch (down to 1/64)
   *	       when converting to inches
	 */
	public final String formatValueForUnit(double unscaled, double resolution, boolean nicefrac, int units) {

		switch (units) {
			case 0:
			// Pixels are millimetres times the resolution: 10 mm at resolution 4 gives "40".
			return Long.toString(Math.round(unscaled * (pixelUnits ? resolution : 2.834645669291339)));
			case 3:
				if (nicefrac) {
				// Express the value in 64ths of an inch and reduce the fraction
				int n = 64;
				// Measured in 64ths of an inch: 6.35 mm is 0.25 inch, so d = 16.
				double d = unscaled / 25.4 * ((double) n);
				int val = (int) Math.round(d);
				// If the value is not within 0.01 of a 64th, the decimal inch form below is used.
				if (Math.abs(val - d) < .01) {
					// fraction is close enough to make fractions
					while (n != 1) {
						// Halves until the numerator is odd: 16/64 reduces to 1/4.
						if (val % 2 != 0) {

							// No whole part
							if (val / n == 0) {
								return val + "/" + n;
							}
							// Mixed number: 1.5 inch is 96/64, which reduces to 3/2 and prints
							// "1+1/2". The negative -3/2 prints "-1-1/2".
							return val / n + ((val > 0) ? "+" : "") + val % n + "/" + n;
						}

						val /= 2;
						n /= 2;
					}

					// Whole inches reduce to a denominator of 1: 50.8 mm is 128/64 and prints "2".
					// Zero prints "0".
					return Integer.toString(val);
				}
			}

			return Double.toString(roundTo(unscaled * unitScales[units], precisionsForMode[units]));

			default:
			// Covers mm and cm. An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
			return Double.toString(roundTo(unscaled * unitScales[units], precisionsForMode[units]));
		}
	}

	/**
	 * Formats the area of the given width and height according to the
   * active measurement unit; in pixel mode the two resolutions are applied.
	 */
	public final String formatArea(double unscaledx1, double unscaledx2, double unscaledy1, double unscaledy2) {
		// In pixel mode the area is width times height times both resolutions. With points, both
		// become 72/25.4, so 10x10 mm gives "804".
		if (getUnitIndex() == 0) {
			if (!pixelUnits) {
				unscaledy2 = unscaledy1 = 2.834645669291339;
			}
			return Long.toString(Math.round(unscaledx1 * unscaledx2 * unscaledy1 * unscaledy2));
		}
		return Double.toString(roundTo(
			unscaledx1 * unscaledx2 *
			getScale(0) * getScale(0), 
			precisionsForMode[getUnitIndex()])
		);
	}

	/**
	 * Formats a resolution value according to a measurement system.
	 */
	public final String formatResolutionValue(double dpi) {
		String answer;
		// A zero resolution is shown as "-".
		if (dpi == 0.0) {
			answer = "-";
		} else {
			answer = Double.toString(roundTo(
				getResolutionIndex() == 0 ? 1.0 : dpi / unitScales[getResolutionIndex()],
				precisionsForUnit[getResolutionIndex()]));
		}
		return answer;
	}

	/**
	 * Formats a screen size value according to a measurement system.
	 */
	public final String formatScreenValue(double inches) {
		return Double.toString(roundTo(
			getScreenIndex() == 0 ? 1.0 : inches / unitScales[getScreenIndex()],
			precisionsForUnit[getScreenIndex()]));
	}
	/**
	 * Parses a resolution value and converts it by the active resolution unit.
	 */
	public final double parseValue(String dpi) {
		double result = Double.parseDouble(dpi);
		// The inverse of formatResolutionValue: 300 per inch gives about 11.81 per mm. Text that
		// is not a number throws NumberFormatException.
		return result * unitScales[getResolutionIndex()];
	}

	/**
	 * Parses a length in the active unit and divides it by the scale of
   * that unit.
	 */
	public final double parseValueWithScale(String unscaledSize, double resolution) {
		// In pixel mode this divides by the resolution: 40 at resolution 4 gives 10 mm. One inch
		// gives 25.4 mm.
		return Double.parseDouble(unscaledSize) / getScale(resolution);		
	}
}
