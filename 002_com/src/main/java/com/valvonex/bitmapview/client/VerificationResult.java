/*
 * Holds the results of a barcode verification and answers BarcodeInfo's queries directly from
 * package-private fields.
 */
package com.valvonex.bitmapview.client;

public final class VerificationResult extends BarcodeInfo 
{  
	private static String OK_STATUS = "OK";
	private static String CHECKSUM_STATUS = "CHECKSUM";
	private static double MAX_SCORE = 999;
	
	String name;

	String status = null;
	boolean passed = false;
	boolean failed = false;

	boolean hasMagnification = false;
	boolean hasBwr = false;

	@Override
	public final boolean isPassed() 
	{
		return passed;
	}

	@Override
	public final boolean isFailed() 
	{
		return failed;
	}

	@Override
	public final boolean isChecksumValid() 
	{
		// Reports the checksum as invalid only when status is exactly "CHECKSUM"; a null or any
		// other status counts as valid.
		if (!"CHECKSUM".equals(status))
		{
			return true;
		}
		return false;
	}

	@Override
	public final boolean hasMagnification()
	{
		return hasMagnification;
	}

	@Override
	public final boolean hasBwr()
	{
		return hasBwr;
	}
}
