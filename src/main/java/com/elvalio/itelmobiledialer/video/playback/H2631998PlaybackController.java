package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.263 pictures from RFC 4629 (H263-1998) packets: the 2-byte payload header, the
 * optional VRC byte and extra picture header go, and a packet marked by P gets back the start
 * code's two zero bytes.
 */
public final class H2631998PlaybackController extends PlaybackController
{
	private static final byte[] ZEROS = { 0, 0 };

	public H2631998PlaybackController(VideoPlayer player)
	{
		super(player);
	}

	@Override
	protected void depacketize(byte[] p, int offset, int size)
	{
		boolean startCode = size >= 2 && (p[offset] & 0x04) != 0;
		int header = size < 2 ? size + 1
				: 2 + (p[offset] & 0x02) / 2 + ((p[offset] & 0x01) << 5 | (p[offset + 1] & 0xFF) >> 3);
		if (header > size || !startCode && length == 0)
		{
			// Unreadable, or a picture whose start was never seen.
			drop();
			return;
		}
		if (startCode)
		{
			append(ZEROS, 0, 2);
		}
		append(p, offset + header, size - header);
	}
}
