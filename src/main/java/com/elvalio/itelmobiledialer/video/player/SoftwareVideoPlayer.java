/*
 * Reuses the hardware player's whole decode path but creates its decoder by scanning the
 * platform's codec list for a software decoder. On failure it only logs, so this player is the end
 * of the fallback chain.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for the software video player, which is named after FFmpeg: the FFmpeg decoder library
 * it wraps has no native build here. It decodes with the platform's own software decoder instead
 * (OMX.google.* or c2.android.*); when that fails too, the video stays dark.
 */
public final class SoftwareVideoPlayer extends HardwareVideoPlayer
{
	public SoftwareVideoPlayer(int codecType, Context context)
	{
		super(codecType, context);
	}

	@Override
	protected MediaCodec createDecoder(String mime) throws IOException
	{
		// Takes the first decoder in list order whose supported types match the MIME type
		// case-insensitively and whose name has one of the software prefixes; encoders get an
		// empty type list and are skipped.
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
		{
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			String name = info.getName();
			for (String type : info.isEncoder() ? new String[0] : info.getSupportedTypes())
			{
				if (type.equalsIgnoreCase(mime) && (name.startsWith("OMX.google.") || name.startsWith("c2.android.")))
				{
					return MediaCodec.createByCodecName(name);
				}
			}
		}
		// The IOException reaches decode's catch, which marks the player failed.
		throw new IOException("no software decoder for " + mime);
	}

	@Override
	protected void failed()
	{
		// Sends no broadcast, so a failing software decoder never asks for itself again.
		Log.w("VideoPlayer", "no video: the software decoder failed too");
	}
}
