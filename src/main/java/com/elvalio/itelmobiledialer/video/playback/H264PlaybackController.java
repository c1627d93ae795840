package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

/**
 * Rebuilds H.264 access units from RFC 6184 packets (single NAL units, STAP-A, FU-A) as the
 * Annex-B stream the decoder takes.
 */
public final class H264PlaybackController extends PlaybackController
{
	private static final byte[] START_CODE = { 0, 0, 0, 1 };

	private boolean inFragment;

	public H264PlaybackController(VideoPlayer player)
	{
		super(player);
	}

	@Override
	protected void depacketize(byte[] p, int offset, int size)
	{
		int type = p[offset] & 0x1F;
		if (type >= 1 && type <= 23)
		{
			append(START_CODE, 0, 4);
			append(p, offset, size);
		}
		else if (type == 24)
		{
			for (int i = offset + 1; i < offset + size;)
			{
				int nal = i + 2 <= offset + size ? (p[i] & 0xFF) << 8 | p[i + 1] & 0xFF : size;
				if (i + 2 + nal > offset + size)
				{
					drop();
					return;
				}
				append(START_CODE, 0, 4);
				append(p, i + 2, nal);
				i += 2 + nal;
			}
		}
		else if (type == 28 && size > 2)
		{
			if ((p[offset + 1] & 0x80) != 0)
			{
				append(START_CODE, 0, 4);
				append(new byte[] { (byte) (p[offset] & 0xE0 | p[offset + 1] & 0x1F) }, 0, 1);
				inFragment = true;
			}
			else if (!inFragment)
			{
				// A fragment whose start was never seen.
				drop();
				return;
			}
			append(p, offset + 2, size - 2);
			inFragment = (p[offset + 1] & 0x40) == 0;
		}
		// STAP-B, MTAP and FU-B belong to the interleaved mode, which calls do not offer.
	}

	@Override
	protected void reset()
	{
		inFragment = false;
	}
}
