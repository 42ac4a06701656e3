package com.valvonex.bitmapview.client;

import java.util.Vector;

/**
 * Pass/fail outcome together with its entries
 */
public final class TestResult
{ 
	Vector entries;
	String result;
	
	private static String FAIL_VALUE = "Fail";
	private static String PASS_VALUE = "Pass";
	
	// Clears the entries and the result
	private void reset()
	{
		entries = null;
		result = null;
	}
	
	private boolean hasOutcome()
	{
		return (isPass() || isFail());
	}

	public final boolean isPass()
	{
		// Case-insensitive: "PASS" and "pass" both match. A null result is neither a pass nor a
		// fail.
		return ("Pass".equalsIgnoreCase(result));
	}
	
	public final boolean isFail()
	{
		return ("Fail".equalsIgnoreCase(result));
	}
	
    static String toCamelCase(String camelCase)
    {
		StringBuffer result = new StringBuffer();
		boolean lastWasCaseChar = false;
		
		for (int i = 0; i < camelCase.length(); i++)
		{
			char one = camelCase.charAt(i);
			
			// Remove camel case markers, capitalize the next char
			if (one == '\u2191')
			{
				lastWasCaseChar = true;
				continue;
			}
			else
			if (lastWasCaseChar)
			{
				lastWasCaseChar = false;
				// Now capitalize the char
				result.append(Character.toUpperCase(one));
			}
			else
			{
				result.append(one);
			}
			
		}
		
		return result.toString();
    }
}
