package com.elvalio.itelmobiledialer.util;

/** An emoticon: the text a user types for it and the icon shown in its place. */
public final class Emoticon
{
	public final String shortcut;
	public final int iconResId;

	Emoticon(String shortcut, int iconResId)
	{
		this.shortcut = shortcut;
		this.iconResId = iconResId;
	}
}
