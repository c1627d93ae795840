package com.elvalio.itelmobiledialer.util;

/**
 * The video bitrates a user can choose. The "MobileDialer" setting video_bitrate is an index into
 * these (default 2); the first two send 640x480, the others 320x240.
 */
public final class VideoBitrates
{
	public static final String[] names = { "1024 kbit/s", "512 kbit/s", "256 kbit/s", "128 kbit/s" };
	/** The encoder's bitrate for each name, in bit/s. */
	public static final int[] bitrates = { 1024000, 512000, 256000, 128000 };

	private VideoBitrates()
	{
	}
}
