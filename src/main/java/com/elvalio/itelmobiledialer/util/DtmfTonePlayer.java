package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the local tone of a dialpad key: 0-9, 10 for * and 11 for #, as ToneGenerator numbers
 * the DTMF tones.
 */
public final class DtmfTonePlayer
{
	private static final int TONE_MS = 150;
	private ToneGenerator generator;

	public DtmfTonePlayer()
	{
		try
		{
			generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		}
		catch (RuntimeException e)
		{
			// A device without a tone generator dials without local tones.
		}
	}

	public void playTone(int tone)
	{
		if (generator != null)
		{
			generator.startTone(tone, TONE_MS);
		}
	}
}
