package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Texts that users write (messages, presence notes) as they are shown.
 */
public final class EmojiUtils
{
	private EmojiUtils()
	{
	}

	/** The text to show; null shows as empty. */
	public static CharSequence toDisplayText(Context context, String text)
	{
		return text == null ? "" : text;
	}
}
