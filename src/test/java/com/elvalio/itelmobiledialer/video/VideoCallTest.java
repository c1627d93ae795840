/*
 * Runs video calls end to end under Robolectric. setUp fakes two cameras and AVC codecs whose
 * callbacks record every buffer. It also starts the app registered as 1001 with the shared SIP
 * server, and gives the peer 2002 a SipPeer for signalling and a bare UDP socket for video. Each
 * test drives a call through call() or a peer INVITE, acts on the screen or sends hand-built RTP
 * with sendAccessUnit, and checks what reached the peer, the recording lists or the views.
 */
package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.StubProcess;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video calls from the engine's start to the screen, the other user being a plain SIP and RTP
 * socket. The host's part of each run: the cameras, the codecs, and the surfaces being created.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest
{
	/** What the fake encoder gives for any frame: SPS, PPS and an IDR picture too large for one packet. */
	private static final byte[] ACCESS_UNIT = annexB(new byte[] { 0x67, 1, 2 }, new byte[] { 0x68, 3 }, idr(2000));

	/**
	 * One SIP server process shared by all tests; both the app's account and the peer point at its
	 * port.
	 */
	private final StubProcess server = StubProcess.shared("SipServer");
	private SipPeer peer;
	/**
	 * Stands in for the peer's video media. Its port goes into the answer's m=video line, so the
	 * app's RTP lands here, and sendAccessUnit sends from it. The 10 s timeout set in setUp makes
	 * a missing packet fail the receive instead of hanging.
	 */
	private DatagramSocket peerVideo;
	/**
	 * Every input buffer given to the fake encoder, the by-type AVC decoder and the named software
	 * decoder, in order. Codec callbacks fill these while tests poll them through AppHost.waitFor,
	 * hence concurrent lists.
	 */
	private final List<byte[]> encoded = new CopyOnWriteArrayList<>();
	private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
	private final List<byte[]> softwareDecoded = new CopyOnWriteArrayList<>();
	/**
	 * The raw INVITE and 200 OK the peer saw and sent, kept for the Call-ID, the dialog tags and
	 * the app's video port.
	 */
	private String invite;
	private String answer;

	@Before
	public void setUp() throws Exception
	{
		// The back camera is id 0 and the front is id 1; tests expect the front one first and the
		// back one after a switch.
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// Listing the encoder and the named decoder lets the app find them by capability;
		// addEncoder and addDecoder below decide what each does with a buffer.
		codec("test.avc.encoder", true, "video/avc");
		codec("c2.android.avc.decoder", false, "video/avc");
		// Input buffers hold one 320x240 YUV 4:2:0 frame, 320*240*3/2 = 115200 bytes. The
		// 4096-byte output fits ACCESS_UNIT's 4+3+4+2+4+2000 = 2017 bytes. Each frame is recorded
		// and answered with that same access unit.
		ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 4096,
				(in, out) -> {
					encoded.add(bytes(in));
					out.put(ACCESS_UNIT);
				}));
		// Decoders picked by type record into decoded and the one picked by name into
		// softwareDecoded, so a test can tell which path played a frame.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8192, 16, (in, out) -> decoded.add(bytes(in))));
		ShadowMediaCodec.addDecoder("c2.android.avc.decoder",
				new ShadowMediaCodec.CodecConfig(8192, 16, (in, out) -> softwareDecoded.add(bytes(in))));
		peer = new SipPeer("2002", server.port);
		peerVideo = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		peerVideo.setSoTimeout(10000);
		AppHost.account("1001", server.port);
		// Creating AppHost starts the app; the wait keeps every test from beginning before
		// registration with the server is done.
		new AppHost();
		AppHost.waitFor(() -> SIPProvider.registered);
	}

	@After
	public void tearDown()
	{
		AppHost.closeAll();
		peer.close();
		peerVideo.close();
	}

	private static void camera(int id, int facing, int orientation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private static void codec(String name, boolean encoder, String type)
	{
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(type, 320, 240)).setIsEncoder(encoder)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar })
						.build())
				.build());
	}

	/**
	 * The formats text is the payload type list followed by its a= lines, as callers pass it, e.g.
	 * "96\r\na=rtpmap:96 H264/90000\r\n".
	 */
	private String videoSdp(String formats)
	{
		return peer.sdp() + "m=video " + peerVideo.getLocalPort() + " RTP/AVP " + formats;
	}

	/** Starts a video call to 2002 as the contact details screen does; the peer answers with H.264. */
	private VideoCallFrameActivity call() throws Exception
	{
		// The "startvideo" extra names the number the app is to call.
		Intent start = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		start.putExtra("startvideo", "2002");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(start);
		// Runs the app's pending work so the INVITE is sent before the peer waits for it.
		AppHost.idle();
		invite = peer.receive("INVITE sip:2002");
		// The answer offers only H.264 on payload type 96, which fixes the call's video codec.
		answer = peer.respond(invite, 200, "OK", videoSdp("96\r\na=rtpmap:96 H264/90000\r\n"));
		peer.receive("ACK sip:2002");
		// Returns only after the ACK, so the dialog is complete when the test gets the screen.
		return AppHost.started(VideoCallFrameActivity.class).get();
	}

	/** Has the system create the view's surface, as it does when the window shows. */
	private static void create(SurfaceView view)
	{
		// Robolectric never creates surfaces by itself, so each callback the app registered on the
		// holder is called as the window would call it.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(view.getHolder());
		}
	}

	private static Camera camera(VideoCallFrameActivity screen)
	{
		// The camera sits in a private field of previewLayoutHelper and is read by reflection.
		return ReflectionHelpers.getField(screen.previewLayoutHelper, "camera");
	}

	@Test
	@Config(qualifiers = "w400dp-h480dp")
	public void aVideoCallOpensWithNameTimerAndSpeakerAndClosesWhenThePeerHangsUp() throws Exception
	{
		VideoCallFrameActivity screen = call();
		// A 4:3 picture on a 400x480 screen fills the height: 360x480.
		assertEquals(360, screen.videoPlayerView.getLayoutParams().width);
		assertEquals(480, screen.videoPlayerView.getLayoutParams().height);
		// The INVITE offers H.264 on 96 and H.263-1998 on 97; the answer picked 96, which the
		// screen receives as codec_type "264".
		assertTrue(invite.contains("a=rtpmap:96 H264/90000") && invite.contains("a=rtpmap:97 H263-1998/90000"));
		assertEquals("264", screen.getIntent().getStringExtra("codec_type"));
		assertEquals("2002", ((TextView) screen.findViewById(R.id.nametview)).getText().toString());
		// The timer reads the real clock and ticks with the main looper.
		Thread.sleep(1000);
		// The sleep moves the real clock and idleFor runs the looper's tick; the pattern takes any
		// of 1 to 9 seconds, not exactly one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((TextView) screen.findViewById(R.id.timertview)).getText().toString().matches("00:0[1-9]"));
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// The speakerphone turns on for a video call without any tap.
		AppHost.waitFor(audio::isSpeakerphoneOn);

		// The peer hangs up from its side of the dialog. It uses the Call-ID from the INVITE, its
		// own tag from the answer's To and the app's tag from the INVITE's From.
		peer.request("BYE", "1001", SipPeer.header(invite, "Call-ID"), SipPeer.header(answer, "To").split("tag=")[1],
				SipPeer.header(invite, "From").split("tag=")[1], "", "");
		AppHost.waitFor(screen::isFinishing);
	}

	@Test
	public void theProximitySensorHidesTheScreenWhileCoveredUntilTheScreenCloses() throws Exception
	{
		// The sensor is added before the call starts, so it already exists when the screen looks
		// for sensors.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(proximity);
		VideoCallFrameActivity screen = call();
		View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// A distance of 0 means covered and hides the whole content view; 5 uncovers it.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		assertEquals(View.INVISIBLE, content.getVisibility());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
		assertEquals(View.VISIBLE, content.getVisibility());
		AppHost.closeAll();
		// Closing the screens must also take the screen off the sensor's listeners.
		assertFalse(sensors.hasListener(screen));
	}

	@Test
	public void anIncomingVideoCallIsAnsweredWithTheFirstFormatItOffersThatIsKnown() throws Exception
	{
		// An incoming INVITE with no To tag yet, offering VP8 on 100 before H.263-1998 on 97.
		peer.request("INVITE", "1001", "in-v", "cin-v", null, "Content-Type: application/sdp\r\n",
				videoSdp("100 97\r\na=rtpmap:100 VP8/90000\r\na=rtpmap:97 H263-1998/90000\r\n"));
		AppHost.started(CallFrameGUIActivity.class).get().findViewById(R.id.accept_button).performClick();
		AppHost.idle();
		String ok = peer.receive("SIP/2.0 200");
		// VP8 is passed over as unknown, so the 200 OK answers with 97 alone and carries its
		// rtpmap over.
		assertTrue(ok.contains(" RTP/AVP 97\r\na=rtpmap:97 H263-1998/90000"));
		VideoCallFrameActivity screen = AppHost.started(VideoCallFrameActivity.class).get();
		assertEquals("2631998", screen.getIntent().getStringExtra("codec_type"));
	}

	@Test
	public void cameraFramesAreEncodedAndReachThePeerAsRtp() throws Exception
	{
		VideoCallFrameActivity screen = call();
		create(VideoCallFrameActivity.cameraPreview);
		// With no switch, the front camera, id 1, opens once the preview surface exists.
		assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());
		// One preview frame goes in; the fake encoder turns it into ACCESS_UNIT, which must leave
		// as three RTP packets.
		shadowOf(camera(screen)).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);

		int[] types = new int[3];
		byte[] last = null;
		for (int i = 0; i < 3; i++)
		{
			// A fresh buffer each time, so last keeps the final packet's bytes.
			DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
			peerVideo.receive(packet);
			last = packet.getData();
			// The low seven bits of byte 1 are the RTP payload type, the 96 from the answer.
			assertEquals(96, last[1] & 0x7F);
			// Byte 12 is the first payload byte, and its low five bits give the packet type. Byte
			// 13's top two bits are the FU start and end flags; for STAP-A it is the high size
			// byte, 0. So STAP-A gives 24*1000 + 0 = 24000, FU-A start gives 28000 + 0x80 = 28128
			// and FU-A end gives 28000 + 0x40 = 28064.
			types[i] = (last[12] & 0x1F) * 1000 + (last[13] & 0xC0);
		}
		assertArrayEquals("STAP-A, FU-A start, FU-A end", new int[] { 24000, 28128, 28064 }, types);
		assertTrue("marker", (last[1] & 0x80) != 0);
		// The encoder got the frame at its full size, 320*240*3/2 bytes.
		assertEquals(320 * 240 * 3 / 2, encoded.get(0).length);
	}

	/** Sends the access unit as the peer would: STAP-A with SPS and PPS, then the IDR in two FU-A. */
	private void sendAccessUnit(int sequence, int timestamp) throws Exception
	{
		// The app's own video port, read from the m=video line of its INVITE.
		int port = Integer.parseInt(invite.split("m=video ")[1].split(" ")[0]);
		byte[] idr = idr(2000);
		// The STAP-A (type 24) carries each NAL behind a 2-byte size: 3 for the SPS and 2 for the
		// PPS. The two FU-A split the 2000-byte IDR after its header byte: 1000 bytes with the
		// start flag, then 999 with the end flag.
		byte[][] payloads = { { 24, 0, 3, 0x67, 1, 2, 0, 2, 0x68, 3 }, fu(idr, 1, 1000, 0x80), fu(idr, 1001, 999, 0x40) };
		for (int i = 0; i < 3; i++)
		{
			byte[] p = new byte[12 + payloads[i].length];
			// 0x80 marks RTP version 2. Only the low bytes of sequence and timestamp are written,
			// so both must stay under 256. The marker goes on the last of the three packets.
			p[0] = (byte) 0x80;
			p[1] = (byte) (96 | (i == 2 ? 0x80 : 0));
			p[3] = (byte) (sequence + i);
			p[7] = (byte) timestamp;
			System.arraycopy(payloads[i], 0, p, 12, payloads[i].length);
			peerVideo.send(new DatagramPacket(p, p.length, new InetSocketAddress("127.0.0.1", port)));
		}
	}

	@Test
	public void rtpFromThePeerIsRebuiltIntoFramesForTheDecoder() throws Exception
	{
		VideoCallFrameActivity screen = call();
		create(screen.videoPlayerView);
		sendAccessUnit(0, 0);
		// The receiving side turns the three packets back into start-code form, which must equal
		// what the fake encoder produced.
		AppHost.waitFor(() -> decoded.size() == 1);
		assertArrayEquals(ACCESS_UNIT, decoded.get(0));
	}

	@Test
	public void whenTheHardwareDecoderFailsTheSoftwarePlayerTakesOver() throws Exception
	{
		// Replaces the by-type decoder with one whose 16-byte input buffers can't hold the
		// 2017-byte access unit; that is the failure this test arranges.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(16, 16, (in, out) -> {
		}));
		VideoCallFrameActivity screen = call();
		create(screen.videoPlayerView);
		sendAccessUnit(0, 0);
		AppHost.waitFor(() -> screen.videoPlayer instanceof com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer);
		// The old player's receiver stops within 200 ms.
		Thread.sleep(300);
		// The next access unit carries on the sequence at 3 with a new timestamp, and must now
		// reach the named software decoder.
		sendAccessUnit(3, 1);
		AppHost.waitFor(() -> softwareDecoded.size() == 1);
		assertArrayEquals(ACCESS_UNIT, softwareDecoded.get(0));
	}

	@Test
	public void controlsHideFiveSecondsAfterTheLastTapAndComeBackOnATap() throws Exception
	{
		VideoCallFrameActivity screen = call();
		View controls = screen.findViewById(R.id.view);
		// The hide timer runs on the real clock.
		AppHost.waitFor(() -> controls.getVisibility() == View.INVISIBLE
				&& screen.findViewById(R.id.durationView).getVisibility() == View.INVISIBLE);

		// A tap on the screen itself, not on a control, shows both the controls and the duration
		// again.
		screen.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.durationView).getVisibility());
	}

	/** A touch at x, y on the view, ms after now. */
	private static void touch(View view, int action, float x, float y, int ms)
	{
		// Every event gets now as its down time; ms sets only its event time.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + ms, action, x, y, 0));
	}

	@Test
	public void theCameraSwitchesThePreviewMovesAndADoubleTapResizesIt() throws Exception
	{
		VideoCallFrameActivity screen = call();
		SurfaceView preview = VideoCallFrameActivity.cameraPreview;
		create(preview);
		// Switching opens the back camera, id 0, and restarts the preview; a frame from it still
		// reaches the encoder.
		screen.findViewById(R.id.cameraSwitchButton).performClick();
		assertEquals("the back camera", 0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(screen)).isPreviewing());
		shadowOf(camera(screen)).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		AppHost.waitFor(() -> encoded.size() == 1);

		float x = preview.getX(), y = preview.getY();
		// A drag from (10,10) to (40,60) moves the preview by the same 30 and 50 pixels.
		touch(preview, MotionEvent.ACTION_DOWN, 10, 10, 0);
		touch(preview, MotionEvent.ACTION_MOVE, 40, 60, 10);
		touch(preview, MotionEvent.ACTION_UP, 40, 60, 20);
		assertEquals(x + 30, preview.getX(), 0.1);
		assertEquals(y + 50, preview.getY(), 0.1);

		// A second passes before the taps, keeping them apart from the drag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Down, up 50 ms later and down again at 150 ms make a double tap. It sets the preview to
		// SMALL, 75 dp wide: 75 px at density 1, (int) (150 + 0.5) = 150 px at density 2.
		touch(preview, MotionEvent.ACTION_DOWN, 40, 60, 0);
		touch(preview, MotionEvent.ACTION_UP, 40, 60, 50);
		touch(preview, MotionEvent.ACTION_DOWN, 40, 60, 150);
		assertEquals("SMALL", screen.previewSize);
		assertEquals((int) (75 * screen.density + 0.5f), preview.getLayoutParams().width);

		// The surface goes away, the camera list is cut to the back camera alone, and the surface
		// comes back; with one camera the switch button is hidden.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceDestroyed(preview.getHolder());
		}
		ShadowCamera.clearCameraInfo();
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		create(preview);
		assertEquals(View.GONE, screen.findViewById(R.id.cameraSwitchButton).getVisibility());
	}

	@Test
	public void muteSpeakerAndKeypadActAndShowItAndEndCallHangsUp() throws Exception
	{
		VideoCallFrameActivity screen = call();
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		AppHost.waitFor(audio::isSpeakerphoneOn);
		screen.findViewById(R.id.mute_button).performClick();
		screen.findViewById(R.id.speaker_button).performClick();
		screen.findViewById(R.id.keypad_button).performClick();
		assertEquals("Microphone muted", ShadowToast.getTextOfLatestToast());
		// The speaker was on, so its click turns it off, while mute and the dialpad drawer turn
		// on.
		AppHost.waitFor(() -> audio.isMicrophoneMute() && !audio.isSpeakerphoneOn()
				&& ((SlidingDrawer) screen.findViewById(R.id.dialpad_drawer)).isOpened());
		assertEquals(R.drawable.btn_rec_pressed, pressed(screen, R.id.mute_button));
		assertEquals(R.drawable.btn_rec_pressed, pressed(screen, R.id.keypad_button));
		assertNotEquals(R.drawable.btn_rec_pressed, pressed(screen, R.id.speaker_button));

		screen.findViewById(R.id.endcall_button).performClick();
		AppHost.idle();
		// End call sends a BYE to the peer, and the engine goes back to READY.
		peer.receive("BYE sip:2002");
		AppHost.waitFor(screen::isFinishing);
		assertEquals(CallState.READY, SIPProvider.callState);
	}

	private static int pressed(VideoCallFrameActivity screen, int id)
	{
		android.graphics.drawable.Drawable background = screen.findViewById(id).getBackground();
		// Gives the resource the background was made from, or 0 when there is none.
		return background == null ? 0 : shadowOf(background).getCreatedFromResId();
	}

	private static byte[] idr(int size)
	{
		byte[] nal = new byte[size];
		// 0x65 is a NAL header with NRI bits 0x60 and type 5, an IDR slice.
		nal[0] = 0x65;
		for (int i = 1; i < size; i++)
		{
			// The filler runs from 1 to 251 and is never zero, so it can't form a start code
			// inside the NAL.
			nal[i] = (byte) (i % 251 + 1);
		}
		return nal;
	}

	private static byte[] fu(byte[] nal, int from, int size, int flags)
	{
		byte[] fu = new byte[size + 2];
		// The FU indicator keeps the NAL's F and NRI bits with type 28; the FU header holds the
		// start or end flag with the NAL's own type. The NAL header byte is never copied, so
		// callers begin at from = 1.
		fu[0] = (byte) (nal[0] & 0xE0 | 28);
		fu[1] = (byte) (flags | nal[0] & 0x1F);
		System.arraycopy(nal, from, fu, 2, size);
		return fu;
	}

	static byte[] annexB(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			// Each NAL is prefixed with the four-byte start code 00 00 00 01.
			out.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	private static byte[] bytes(java.nio.ByteBuffer in)
	{
		// Takes every byte from position to limit, leaving the buffer's position at its limit.
		byte[] b = new byte[in.remaining()];
		in.get(b);
		return b;
	}
}
