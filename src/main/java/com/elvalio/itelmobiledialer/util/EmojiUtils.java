package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Texts that users write (messages, presence notes) as they are shown: each emoticon's shortcut
 * shows as its icon.
 */
public final class EmojiUtils
{
	/** The emoticons of the emoticon pad, in its order. */
	public static final ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();
	private static final Pattern shortcuts;

	static
	{
		emoticons.add(new Emoticon(":)", R.drawable.emo_smile));
		emoticons.add(new Emoticon(":(", R.drawable.emo_sad));
		emoticons.add(new Emoticon(";)", R.drawable.emo_wink));
		emoticons.add(new Emoticon(":D", R.drawable.emo_laugh));
		emoticons.add(new Emoticon(":P", R.drawable.emo_tongue));
		emoticons.add(new Emoticon(":O", R.drawable.emo_surprised));
		emoticons.add(new Emoticon("<3", R.drawable.emo_heart));
		emoticons.add(new Emoticon(":'(", R.drawable.emo_cry));
		ArrayList<String> alternatives = new ArrayList<String>();
		for (Emoticon emoticon : emoticons)
		{
			alternatives.add(Pattern.quote(emoticon.shortcut));
		}
		shortcuts = Pattern.compile(TextUtils.join("|", alternatives));
	}

	private EmojiUtils()
	{
	}

	/** The text to show, its emoticons as icons; null shows as empty. */
	public static CharSequence toDisplayText(Context context, String text)
	{
		if (text == null)
		{
			return "";
		}
		SpannableString shown = new SpannableString(text);
		Matcher matcher = shortcuts.matcher(text);
		while (matcher.find())
		{
			for (Emoticon emoticon : emoticons)
			{
				if (emoticon.shortcut.equals(matcher.group()))
				{
					shown.setSpan(new ImageSpan(context, emoticon.iconResId), matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return shown;
	}
}
