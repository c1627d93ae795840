package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.263 pictures from RFC 2190 packets: the payload header of mode A, B or C (4, 8 or
 * 12 bytes, told by F and P) goes, and where a packet starts inside a byte (SBIT), that byte is
 * joined with the previous packet's last, partly filled one (EBIT).
 */
public final class H263PlaybackController extends PlaybackController
{
	public H263PlaybackController(VideoPlayer player)
	{
		super(player);
	}

	@Override
	protected void depacketize(byte[] p, int offset, int size)
	{
		int header = (p[offset] & 0x80) == 0 ? 4 : (p[offset] & 0x40) == 0 ? 8 : 12;
		int start = offset + header;
		int sbit = (p[offset] >> 3) & 7;
		if (size <= header || sbit != 0 && length == 0)
		{
			drop();
			return;
		}
		if (sbit != 0)
		{
			frame[length - 1] |= (byte) (p[start++] & (0xFF >> sbit));
		}
		append(p, start, offset + size - start);
		int ebit = p[offset] & 7;
		if (ebit != 0 && length > 0)
		{
			frame[length - 1] &= (byte) (0xFF << ebit);
		}
	}
}
