package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.VideoBitrates;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A video call's encoder: takes the camera's preview frames, encodes them with the device's
 * MediaCodec encoder and sends the result to the peer's video address (SIPProvider.getVideo()) as
 * RTP, packetized by the subclass's RFC. The frames stand upright in portrait, so the encoder's
 * frames are height wide and width high. The work runs on a thread of its own, one frame at a
 * time; a frame that comes while one is being encoded is skipped.
 */
public abstract class Encoder
{
	/** The largest RTP payload sent. */
	public static final int MTU = 1400;
	private static final int FRAME_RATE = 15;

	private final MediaCodec codec;
	private final boolean planar;
	private final byte[] input;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AtomicBoolean busy = new AtomicBoolean();
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private final int ssrc = new Random().nextInt();
	private int sequence;
	private long startTimeUs;

	protected Encoder(String mime, int width, int height, Context context) throws IOException
	{
		MediaCodecInfo found = findEncoder(mime);
		if (found == null)
		{
			throw new IOException("no " + mime + " encoder");
		}
		int color = 0;
		for (int format : found.getCapabilitiesForType(mime).colorFormats)
		{
			if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
					|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
			{
				color = format;
				break;
			}
		}
		if (color == 0)
		{
			throw new IOException(found.getName() + " takes no YUV 4:2:0 frames");
		}
		planar = color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		input = new byte[width * height * 3 / 2];
		int rate = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("video_bitrate", 2);
		MediaFormat format = MediaFormat.createVideoFormat(mime, height, width);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
		format.setInteger(MediaFormat.KEY_BIT_RATE, VideoBitrates.bitrates[rate]);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		codec = MediaCodec.createByCodecName(found.getName());
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/** The first encoder that the device lists for this type, or null. */
	public static MediaCodecInfo findEncoder(String mime)
	{
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
		{
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			for (String type : info.isEncoder() ? info.getSupportedTypes() : new String[0])
			{
				if (type.equalsIgnoreCase(mime))
				{
					return info;
				}
			}
		}
		return null;
	}

	public void setStartTimeUs(long startTimeUs)
	{
		this.startTimeUs = startTimeUs;
	}

	public void start()
	{
		codec.start();
	}

	/** Takes one preview frame (NV21), to be turned clockwise by degrees, encoded and sent. */
	public void encodeFrame(final byte[] nv21, final int degrees)
	{
		if (busy.getAndSet(true))
		{
			return;
		}
		final long timeUs = System.nanoTime() / 1000 - startTimeUs;
		worker.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					encode(nv21, degrees, timeUs);
				}
				catch (RuntimeException e)
				{
					Log.w("Encoder", "frame not encoded: " + e);
				}
				busy.set(false);
			}
		});
	}

	private void encode(byte[] nv21, int degrees, long timeUs)
	{
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0)
		{
			ColorFormatAndRotationHandler.convert(nv21, degrees, planar, input);
			ByteBuffer buffer = codec.getInputBuffers()[index];
			buffer.clear();
			buffer.put(input);
			codec.queueInputBuffer(index, 0, input.length, timeUs, 0);
		}
		ByteBuffer[] outputs = codec.getOutputBuffers();
		for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER;)
		{
			if (out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				outputs = codec.getOutputBuffers();
			}
			else if (out >= 0)
			{
				byte[] data = new byte[info.size];
				outputs[out].position(info.offset);
				outputs[out].get(data);
				long outTimeUs = info.presentationTimeUs;
				codec.releaseOutputBuffer(out, false);
				List<byte[]> payloads = packetize(data);
				for (int i = 0; i < payloads.size(); i++)
				{
					send(payloads.get(i), i == payloads.size() - 1, outTimeUs);
				}
			}
		}
	}

	/** The RTP payloads of one output buffer of the codec: a frame, or its codec configuration. */
	protected abstract List<byte[]> packetize(byte[] data);

	/** Sends one RTP packet; marker ends the frame, whose time goes out on the 90 kHz clock. */
	private void send(byte[] payload, boolean marker, long timeUs)
	{
		SIPProvider.Video video = SIPProvider.getVideo();
		if (video == null || video.remote == null)
		{
			return;
		}
		byte[] packet = new byte[12 + payload.length];
		ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | video.payloadType))
				.putShort((short) sequence++).putInt((int) (timeUs * 9 / 100)).putInt(ssrc).put(payload);
		try
		{
			video.socket.send(new DatagramPacket(packet, packet.length, video.remote));
		}
		catch (IOException e)
		{
			// The call ended.
		}
	}

	public void stop()
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				codec.stop();
			}
		});
	}

	public void release()
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				codec.release();
			}
		});
		worker.shutdown();
	}
}
