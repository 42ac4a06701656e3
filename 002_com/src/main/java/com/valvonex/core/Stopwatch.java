/*
 * Holds a start time in milliseconds and the elapsed time last measured against it. The public
 * constructor leaves the start at zero, and the byte constructor starts at once.
 */
package com.valvonex.core;

public final class Stopwatch
{
	private long start;
	private long elapsedTime;

	private void restart()
	{
		this.start = System.currentTimeMillis();
	}

	private long updateElapsed()
	{
		return elapsedTime = System.currentTimeMillis() - start;
	}

	private long getElapsed()
	{
		return elapsedTime;
	}

	public Stopwatch()
	{
	}

	/**
	 * Creates a stopwatch that starts at once.
	 */
	private Stopwatch( byte ignored )
	{
		start = System.currentTimeMillis();
	}
}
