/*
 * Turns milliseconds into minutes and seconds: 65432 gives 65 s, so "1:05"; a negative value gives
 * "0:00".
 */
package com.mivorio.musik.instrumental;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}
}
