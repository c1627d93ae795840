/*
 * Plays the encoders' packetizers against the playback controllers with no network. play() wraps
 * payloads in minimal RTP headers for a controller, and a stub VideoPlayer collects the finished
 * frames in frames. The sequence field runs on across play() calls, so a left-out packet shows as
 * a gap. A last test checks that ColorFormatAndRotationHandler turns an NV21 preview frame
 * upright.
 */
package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.video.VideoCallTest.annexB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.playback.H2631998PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H263PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H264PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.PlaybackController;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the video media rest on: packetizing and rebuilding frames by their RFCs, and the colour conversion. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest
{
	private final List<byte[]> frames = new ArrayList<>();
	/**
	 * Only decode does anything: it keeps each frame the controller hands on, in order.
	 */
	private final VideoPlayer player = new VideoPlayer()
	{
		public void setVideoSize(int width, int height)
		{
		}

		public void setSurface(RenderingSurface surface)
		{
		}

		public void decode(byte[] frame, long timeUs)
		{
			frames.add(frame);
		}

		public void stop()
		{
		}

		public void release()
		{
		}
	};
	/**
	 * The next RTP sequence number; it runs on across frames, and a test may set it to start
	 * elsewhere.
	 */
	private int sequence;

	/** Hands the payloads to the controller as the RTP packets of one frame, leaving out those at the lost indexes. */
	private void play(PlaybackController controller, List<byte[]> payloads, int timestamp, Integer... lost)
	{
		// The counter advances for a skipped packet too, so the controller sees a hole. The marker
		// goes only on the last payload, so leaving that one out also drops the frame's marker.
		for (int i = 0; i < payloads.size(); i++, sequence++)
		{
			if (Arrays.asList(lost).contains(i))
			{
				continue;
			}
			byte[] p = new byte[12 + payloads.get(i).length];
			p[0] = (byte) 0x80;
			// The payload type stays 0; only the marker bit is set.
			p[1] = (byte) (i == payloads.size() - 1 ? 0x80 : 0);
			p[3] = (byte) sequence;
			p[7] = (byte) timestamp;
			System.arraycopy(payloads.get(i), 0, p, 12, payloads.get(i).length);
			controller.receive(p, p.length);
		}
	}

	private static byte[] filled(int size, int... head)
	{
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
		{
			// Head bytes come first, then filler from 1 to 251 that is never zero, so no start
			// code or GOB start appears by chance.
			b[i] = (byte) (i < head.length ? head[i] : i % 251 + 1);
		}
		return b;
	}

	@Test
	public void h264AccessUnitsGoAsStapAAndFuAAndComeBackWhole()
	{
		byte[] sps = { 0x67, 1, 2 }, pps = { 0x68, 3 }, idr = filled(3000, 0x65), slice = filled(100, 0x41);
		H264ParameterSets sets = new H264ParameterSets();
		// Parameter sets alone give no packets; sets keeps them, and the next IDR leads with them
		// in a STAP-A.
		assertTrue("kept for the next IDR", H264Encoder.packetize(annexB(sps, pps), sets).isEmpty());
		List<byte[]> key = H264Encoder.packetize(annexB(idr), sets);
		// The 3000-byte IDR becomes a STAP-A plus three FU-A. 28 | 0x60 is the FU-A type with the
		// IDR's NRI bits.
		assertEquals(4, key.size());
		assertEquals(24, key.get(0)[0] & 0x1F);
		int[] flags = new int[3];
		for (int i = 1; i < 4; i++)
		{
			assertEquals(28 | 0x60, key.get(i)[0]);
			assertTrue(key.get(i).length <= Encoder.MTU);
			flags[i - 1] = key.get(i)[1] & 0xE0;
		}
		assertArrayEquals("start, middle, end", new int[] { 0x80, 0, 0x40 }, flags);
		List<byte[]> delta = H264Encoder.packetize(annexB(slice), sets);
		assertEquals(1, delta.size());
		// A 100-byte slice fits one packet and goes as the bare NAL unit.
		assertArrayEquals(slice, delta.get(0));

		H264PlaybackController controller = new H264PlaybackController(player);
		play(controller, key, 1);
		play(controller, delta, 2);
		// Start codes are put back, and the parameter sets come before the IDR.
		assertArrayEquals(annexB(sps, pps, idr), frames.get(0));
		assertArrayEquals(annexB(slice), frames.get(1));
	}

	@Test
	public void aFrameWithAPacketLostIsDroppedAndPlayingGoesOnAfterIt()
	{
		H264ParameterSets sets = new H264ParameterSets();
		H264Encoder.packetize(annexB(new byte[] { 0x67 }, new byte[] { 0x68 }), sets);
		List<byte[]> key = H264Encoder.packetize(annexB(filled(3000, 0x65)), sets);
		List<byte[]> delta = H264Encoder.packetize(annexB(filled(100, 0x41)), sets);
		H264PlaybackController controller = new H264PlaybackController(player);
		// The key at 1 loses its middle FU-A, and the key at 3 loses its end FU-A along with the
		// marker. The fresh controller at 40 gets the middle and end fragments with no start. None
		// of these may reach the player, yet at least two slices must still play.
		play(controller, key, 1, 2);
		play(controller, delta, 2);
		play(controller, key, 3, 3);
		play(controller, delta, 4);
		play(controller, delta, 5);
		sequence = 40;
		play(new H264PlaybackController(player), key.subList(2, 4), 6);
		assertTrue(frames.size() >= 2);
		for (byte[] frame : frames)
		{
			assertArrayEquals(annexB(filled(100, 0x41)), frame);
		}
	}

	@Test
	public void h263PicturesGoByRfc4629AndComeBackWhole()
	{
		byte[] picture = filled(3000, 0, 0, 0x80);
		List<byte[]> payloads = H263Encoder.packetize(picture, false);
		assertEquals(3, payloads.size());
		assertArrayEquals("P set, the two zeros left out", new byte[] { 4, 0, (byte) 0x80 },
				Arrays.copyOf(payloads.get(0), 3));
		// Later packets start mid-picture, so their P bit is clear.
		assertEquals(0, payloads.get(1)[0]);

		H2631998PlaybackController controller = new H2631998PlaybackController(player);
		play(controller, payloads, 1);
		// P, V (one VRC byte) and PLEN 2: five header bytes go.
		play(controller, Arrays.asList(new byte[] { 6, 2 << 3, 7, 9, 9, (byte) 0x80, 5 }), 2);
		assertArrayEquals(picture, frames.get(0));
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 5 }, frames.get(1));
	}

	@Test
	public void h263PicturesGoByRfc2190AtGobStartsAndBytesSplitBetweenPacketsAreJoined()
	{
		// Temporal reference 0x5A, CIF (3), inter-coded; GOB start codes at 1000 and 1800.
		byte[] picture = filled(2500, 0, 0, 0x81, 0x6A, 0x0E);
		// Packets split at each start code: bytes 0 to 999, 1000 to 1799 and 1800 to 2499.
		picture[1000] = picture[1001] = picture[1800] = picture[1801] = 0;
		picture[1802] = (byte) 0x82;
		List<byte[]> payloads = H263Encoder.packetize(picture, true);
		assertEquals(3, payloads.size());
		for (byte[] p : payloads)
		{
			assertArrayEquals("mode A: SRC, I and TR", new byte[] { 0, 3 << 5 | 1 << 4, 0, 0x5A, 0, 0 },
					Arrays.copyOf(p, 6));
			// Byte 6 is the third byte of a start code; its top bit is set at the picture start
			// and at both GOB starts.
			assertTrue((p[6] & 0x80) != 0);
		}
		H263PlaybackController controller = new H263PlaybackController(player);
		play(controller, payloads, 1);
		// Mode A's four header bytes are stripped and the three packets join back unchanged.
		assertArrayEquals(picture, frames.get(0));

		// Mode A with EBIT 3, then mode B (8 header bytes) with SBIT 5.
		byte[] first = { 3, 0, 0, 0, 0, 0, (byte) 0x80, (byte) 0b10101111 };
		byte[] second = { (byte) (0x80 | 5 << 3), 0, 0, 0, 0, 0, 0, 0, (byte) 0b11111011, 0x44 };
		play(controller, Arrays.asList(first, second), 2);
		// After EBIT 3 only the top five bits of 0b10101111 count, and after SBIT 5 only the low
		// three of 0b11111011. 10101 and 011 join into 0b10101011.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, (byte) 0b10101011, 0x44 }, frames.get(1));
	}

	@Test
	public void previewFramesAreTurnedUprightIntoTheEncodersLayout()
	{
		// 4x2 NV21 lying on its side, with one V-U pair for each 2x2 block.
		byte[] nv21 = { 0, 1, 2, 3, 4, 5, 6, 7, 'v', 'u', 'V', 'U' };
		ColorFormatAndRotationHandler.setFrameSize(2, 4);
		byte[] out = new byte[12];
		// Rotating by 90 turns the two rows of four luma samples into four rows of two: 4 0, 5 1,
		// 6 2, 7 3. The chroma blocks stack the same way. With true, the output holds a U plane
		// then a V plane; with false, U-V pairs. Both reverse NV21's V-U order.
		ColorFormatAndRotationHandler.convert(nv21, 90, true, out);
		assertArrayEquals(new byte[] { 4, 0, 5, 1, 6, 2, 7, 3, 'u', 'U', 'v', 'V' }, out);
		ColorFormatAndRotationHandler.convert(nv21, 90, false, out);
		assertArrayEquals(new byte[] { 4, 0, 5, 1, 6, 2, 7, 3, 'u', 'v', 'U', 'V' }, out);
	}
}
