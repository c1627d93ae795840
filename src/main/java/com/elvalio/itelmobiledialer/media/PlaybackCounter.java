/*
 * A static volatile counter with no instances; writers and readers use count directly.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * The number of audio frames played in the current call.
 */
public final class PlaybackCounter
{
	public static volatile int count;

	private PlaybackCounter()
	{
	}
}
