package com.valvonex.bitmapview.client;

/**
 * A barcode found in a channel of the image: code type, the value read (and the value read in
 * the reverse direction, if any), magnification and bar width reduction.
 */
public class BarcodeInfo
{
	String codeType;
	String codeValue;
	String secondValue;
	double magnification = Double.NaN;
	double reduction = Double.NaN;

	/** A barcode passes when its value could be read. */
	public boolean isPassed()
	{
		return codeValue != null;
	}

	public boolean isFailed()
	{
		return codeValue == null;
	}

	/** Without a verification the checksum counts as valid when the value could be read. */
	public boolean isChecksumValid()
	{
		return codeValue != null;
	}

	public boolean hasMagnification()
	{
		return !Double.isNaN(magnification);
	}

	public boolean hasBwr()
	{
		return !Double.isNaN(reduction);
	}
}
