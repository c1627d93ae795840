/*
 * Decodes each incoming frame with a MediaCodec decoder that renders straight onto the set
 * surface. The decoder is created lazily on the first decode call from the size given to
 * setVideoSize and the surface given to setSurface, so both must be set before that call. Any IO
 * or runtime error sets failed, releases the codec and calls failed(), after which every decode
 * returns at once. Subclasses change only which decoder is created and what happens on failure.
 * decode, stop and release are synchronized, so they never use the codec at the same time.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the peer's video with the device's MediaCodec decoder straight onto the surface. When
 * the decoder cannot be had or fails, it stops and asks the screen for the software player
 * (VideoCallFrameActivity.sendOpenDecoderBroadcast).
 */
public class HardwareVideoPlayer extends VideoPlayer
{
	private final String mime;
	private final Context context;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	/**
	 * Used if setVideoSize is never called before the first frame; once the codec is configured,
	 * later size changes have no effect on it.
	 */
	private int width = 320, height = 240;
	private RenderingSurface surface;
	private MediaCodec codec;
	/**
	 * Set on the first error and never cleared, so a failed player drops every later frame instead
	 * of retrying the decoder.
	 */
	private boolean failed;

	/** codecType: 264 for H.264, 263 for H.263. */
	public HardwareVideoPlayer(int codecType, Context context)
	{
		// Any codec type other than 264 falls back to the H.263 MIME type.
		mime = codecType == 264 ? "video/avc" : "video/3gpp";
		this.context = context;
	}

	@Override
	public void setVideoSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	@Override
	public void setSurface(RenderingSurface surface)
	{
		this.surface = surface;
	}

	/**
	 * Hook that SoftwareVideoPlayer overrides to pick a software decoder by name instead of by
	 * type.
	 */
	protected MediaCodec createDecoder(String mime) throws IOException
	{
		return MediaCodec.createDecoderByType(mime);
	}

	/** The decoder failed. */
	protected void failed()
	{
		VideoCallFrameActivity.sendOpenDecoderBroadcast(context);
	}

	@Override
	public synchronized void decode(byte[] frame, long timeUs)
	{
		if (failed)
		{
			return;
		}
		try
		{
			if (codec == null)
			{
				codec = createDecoder(mime);
				// With no surface set, surface.getSurface() throws a NullPointerException, which
				// the catch below treats as decoder failure.
				codec.configure(MediaFormat.createVideoFormat(mime, width, height), surface.getSurface(), null, 0);
				codec.start();
			}
			// Waits up to 10 ms (the timeout is in microseconds) for a free input buffer; if none
			// is free, this frame is dropped.
			int index = codec.dequeueInputBuffer(10000);
			if (index >= 0)
			{
				ByteBuffer input = codec.getInputBuffers()[index];
				input.clear();
				// A frame larger than the buffer throws BufferOverflowException, which also ends
				// in the failure path.
				input.put(frame);
				codec.queueInputBuffer(index, 0, frame.length, timeUs, 0);
			}
			// Drains every ready output without waiting; negative codes such as format or buffer
			// changes are skipped, and true renders each buffer onto the surface.
			for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER;)
			{
				if (out >= 0)
				{
					codec.releaseOutputBuffer(out, true);
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			Log.w("VideoPlayer", mime + " decoder failed", e);
			failed = true;
			// The codec is freed before failed() asks for another player, so the two decoders are
			// not held at once.
			release();
			failed();
		}
	}

	@Override
	public synchronized void stop()
	{
		try
		{
			if (codec != null)
			{
				codec.stop();
			}
		}
		catch (IllegalStateException e)
		{
			// Never started.
		}
	}

	@Override
	public synchronized void release()
	{
		if (codec != null)
		{
			codec.release();
			codec = null;
		}
	}
}
