package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Formats call durations given in seconds as "mm:ss", or "h:mm:ss" from an hour up; and the
 * chat's lists and picture size.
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

	/** The texts with sep between them. */
	public static String join(String sep, String[] texts)
	{
		return TextUtils.join(sep, texts);
	}

	/** The side in pixels of the contact pictures beside chat messages (48dp). */
	public static int getContactImageSize(Context context)
	{
		return Math.round(48 * context.getResources().getDisplayMetrics().density);
	}
}
