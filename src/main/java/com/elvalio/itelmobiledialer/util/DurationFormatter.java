package com.elvalio.itelmobiledialer.util;

import java.util.Locale;

/**
 * Formats call durations given in seconds as "mm:ss", or "h:mm:ss" from an hour up.
 */
public final class DurationFormatter
{
	private DurationFormatter()
	{
	}

	public static CharSequence format(long seconds)
	{
		if (seconds >= 3600)
		{
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** minInSec is stored beside each call but does not change how its duration reads. */
	public static CharSequence format(long seconds, int minInSec)
	{
		return format(seconds);
	}
}
