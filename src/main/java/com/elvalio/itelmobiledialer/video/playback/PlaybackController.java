package com.elvalio.itelmobiledialer.video.playback;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Plays the peer's video: receives its RTP on the call's video socket (SIPProvider.getVideo()),
 * rebuilds each frame from its packets by the subclass's RFC and hands the whole frame to the
 * player. A frame ends with the packet that carries the marker bit, or when the timestamp moves
 * on; a frame with a packet missing (a gap in the sequence numbers) is dropped.
 */
public abstract class PlaybackController
{
	private static final int MAX_FRAME = 1 << 20;

	private final VideoPlayer player;
	private volatile boolean running;
	private int lastSequence = -1;
	private long timestamp = -1;
	private boolean broken;
	byte[] frame = new byte[64 * 1024];
	int length;

	protected PlaybackController(VideoPlayer player)
	{
		this.player = player;
	}

	/** Starts receiving, on a thread of its own. */
	public void start() throws SocketException
	{
		SIPProvider.Video video = SIPProvider.getVideo();
		if (video == null)
		{
			throw new SocketException("the call has no video");
		}
		final DatagramSocket socket = video.socket;
		// Wakes the receiver now and then, so that it sees stopPlayback.
		socket.setSoTimeout(200);
		running = true;
		Thread receiver = new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[65535];
				while (running)
				{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try
					{
						socket.receive(packet);
					}
					catch (SocketTimeoutException e)
					{
						continue;
					}
					catch (IOException e)
					{
						return;
					}
					if (running)
					{
						receive(buffer, packet.getLength());
					}
				}
			}
		}, "video-playback");
		receiver.setDaemon(true);
		receiver.start();
	}

	public void stopPlayback()
	{
		running = false;
	}

	/** Takes one RTP packet of the peer's video. */
	public final void receive(byte[] p, int size)
	{
		if (size < 12 || (p[0] & 0xC0) != 0x80)
		{
			return;
		}
		int offset = 12 + 4 * (p[0] & 0x0F);
		if ((p[0] & 0x10) != 0 && size >= offset + 4)
		{
			offset += 4 + 4 * ((p[offset + 2] & 0xFF) << 8 | p[offset + 3] & 0xFF);
		}
		int end = (p[0] & 0x20) != 0 ? size - (p[size - 1] & 0xFF) : size;
		int sequence = (p[2] & 0xFF) << 8 | p[3] & 0xFF;
		long time = ((p[4] & 0xFFL) << 24) | (p[5] & 0xFF) << 16 | (p[6] & 0xFF) << 8 | p[7] & 0xFF;
		boolean gap = lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xFFFF);
		lastSequence = sequence;
		if (time != timestamp && (length > 0 || broken))
		{
			// The frame's last packet never came.
			broken = true;
			endFrame();
		}
		timestamp = time;
		broken |= gap || offset >= end;
		if (!broken)
		{
			depacketize(p, offset, end - offset);
		}
		if ((p[1] & 0x80) != 0)
		{
			endFrame();
		}
	}

	/** Adds the frame's part in this payload, by the RFC; drop() when it cannot be read. */
	protected abstract void depacketize(byte[] p, int offset, int size);

	/** Starts the next frame afresh. */
	protected void reset()
	{
	}

	protected final void drop()
	{
		broken = true;
	}

	protected final void append(byte[] data, int offset, int size)
	{
		if (length + size > frame.length)
		{
			if (length + size > MAX_FRAME)
			{
				drop();
				return;
			}
			frame = Arrays.copyOf(frame, Math.max(frame.length * 2, length + size));
		}
		System.arraycopy(data, offset, frame, length, size);
		length += size;
	}

	private void endFrame()
	{
		if (!broken && length > 0)
		{
			player.decode(Arrays.copyOf(frame, length), timestamp * 100 / 9);
		}
		length = 0;
		broken = false;
		reset();
	}
}
