/*
 * Runs calls over loopback SIP: a stub server from StubProcess.shared, a SipPeer speaking as 2002
 * on that server's port, and the app registered as 1001. Outgoing calls start from the dialer's
 * number field and button, open CallFrameGUIActivity and reach the peer as an INVITE, which it
 * answers, rings or rejects; incoming calls are INVITEs the peer sends. Checks cover the screen's
 * status text and button spaces, the call log row written at the end, DTMF tones and INFO
 * messages, audio toggles, the gain panel, and the quality label driven by RTP packets built by
 * hand. SIPProvider's static registered and callState fields are read directly and polled with
 * AppHost.waitFor.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.SipPeer;
import com.elvalio.itelmobiledialer.StubProcess;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToneGenerator;

import java.net.DatagramPacket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallTest
{
	private final StubProcess server = StubProcess.shared("SipServer");
	private SipPeer peer;
	private AppHost host;

	@Before
	public void setUp() throws Exception
	{
		// The peer exists before the host is built, and setUp waits for SIPProvider.registered, so
		// no test starts a call unregistered.
		peer = new SipPeer("2002", server.port);
		AppHost.account("1001", server.port);
		host = new AppHost();
		AppHost.waitFor(() -> SIPProvider.registered);
	}

	@After
	public void tearDown()
	{
		// The app is closed before the peer's sockets.
		AppHost.closeAll();
		peer.close();
	}

	private TextView dialerStatus()
	{
		return (TextView) host.current().findViewById(R.id.status_text);
	}

	/** Dials 2002 from the dialer tab; returns the call screen and the INVITE the peer got. */
	private Object[] dial() throws Exception
	{
		// The dialer tab is the current screen right after setUp, so host.current() returns the
		// dialer.
		ITelMobileDialerGUI dialer = host.current();
		((TextView) dialer.findViewById(R.id.dialer_number)).setText("2002");
		dialer.findViewById(R.id.call_button).performClick();
		AppHost.idle();
		CallFrameGUIActivity screen = AppHost.started(CallFrameGUIActivity.class).get();
		// Index 0 is the call screen and index 1 the INVITE text; callers cast each one.
		return new Object[] { screen, peer.receive("INVITE sip:2002") };
	}

	private CallFrameGUIActivity connectedOutgoing() throws Exception
	{
		Object[] call = dial();
		// Answers the INVITE with 200 and an SDP body, then waits for the app's ACK before the
		// call counts as connected.
		peer.respond((String) call[1], 200, "OK", peer.sdp());
		peer.receive("ACK");
		CallFrameGUIActivity screen = (CallFrameGUIActivity) call[0];
		AppHost.waitFor(() -> screen.findViewById(R.id.endcall_button_space).getVisibility() == View.VISIBLE
				&& SIPProvider.callState == CallState.CONNECTED);
		return screen;
	}

	private Cursor log()
	{
		// Each test makes one call, so the first of these rows is that call.
		return ContactManager.getInstance(RuntimeEnvironment.getApplication()).getCallLogs(10, null);
	}

	@Test
	public void theDialerShowsRegistrationAndItsLossWhenTheServerIsDown() throws Exception
	{
		AppHost.waitFor(() -> dialerStatus().getText().toString().equals("Registered as 1001"));

		// Stops the provider and points the account at the peer's RTP socket instead of the
		// server, so the new host's registration fails, as the asserts expect.
		SIPProvider.getInstance().stop();
		AppHost.account("1001", peer.rtp.getLocalPort());
		host = new AppHost();
		AppHost.waitFor(() -> dialerStatus().getText().toString().equals("Not registered"));
		assertFalse(SIPProvider.registered);
	}

	@Test
	public void anOutgoingCallRingsConnectsCountsAndIsLoggedWhenTheCalleeHangsUp() throws Exception
	{
		Object[] call = dial();
		CallFrameGUIActivity screen = (CallFrameGUIActivity) call[0];
		String invite = (String) call[1];
		// Before any reply the screen reads Calling, and the INVITE carries an SDP audio line.
		assertEquals("Calling", screen.statusText.getText().toString());
		assertTrue(invite.contains("m=audio "));
		peer.respond(invite, 180, "Ringing", "");
		AppHost.waitFor(() -> screen.statusText.getText().toString().equals("Ringing"));

		String ok = peer.respond(invite, 200, "OK", peer.sdp());
		peer.receive("ACK sip:2002");
		AppHost.waitFor(() -> SIPProvider.callState == CallState.CONNECTED);
		// Moves the main looper's clock two seconds so the call timer reads 00:02 without a real
		// wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.waitFor(() -> screen.timerText.getText().toString().equals("00:02"));
		assertEquals("Connected", screen.statusText.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.endcall_button_space).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.accept_decline_button_space).getVisibility());

		// The BYE stays in the call's dialog: the INVITE's Call-ID, the tag the peer put in its
		// OK's To header, and the app's tag from the INVITE's From header.
		peer.request("BYE", "1001", SipPeer.header(invite, "Call-ID"), SipPeer.header(ok, "To").split("tag=")[1],
				SipPeer.header(invite, "From").split("tag=")[1], "", "");
		// The app answers the BYE with 200, then closes the screen and writes the log row.
		peer.receive("SIP/2.0 200");
		AppHost.waitFor(() -> screen.isFinishing());
		try (Cursor row = log())
		{
			assertTrue(row.moveToFirst());
			assertEquals("2002", row.getString(row.getColumnIndex("number")));
			// Type 0 marks an outgoing call here; the duration column is read as a string and
			// parsed, and must be at least the two seconds advanced above.
			assertEquals(0, row.getInt(row.getColumnIndex("type")));
			assertTrue(Long.parseLong(row.getString(row.getColumnIndex("duration"))) >= 2);
		}
	}

	private CallFrameGUIActivity ring(String callId) throws Exception
	{
		// The peer calls 1001 with an SDP body; the app answers 180 and opens the call screen in
		// its incoming state.
		peer.request("INVITE", "1001", callId, "c" + callId, null, "Content-Type: application/sdp\r\n", peer.sdp());
		peer.receive("SIP/2.0 180");
		CallFrameGUIActivity screen = AppHost.started(CallFrameGUIActivity.class).get();
		assertEquals("Incoming call", screen.statusText.getText().toString());
		assertEquals("2002", ((TextView) screen.findViewById(R.id.numtview)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.accept_decline_button_space).getVisibility());
		return screen;
	}

	@Test
	public void anIncomingCallIsAnsweredWithTheAcceptButton() throws Exception
	{
		CallFrameGUIActivity screen = ring("in-1");
		screen.findViewById(R.id.accept_button).performClick();
		AppHost.idle();
		String ok = peer.receive("SIP/2.0 200");
		// Accepting answers the INVITE with 200 and an SDP audio line.
		assertTrue(ok.contains("INVITE") && ok.contains("m=audio "));
		AppHost.waitFor(() -> screen.findViewById(R.id.endcall_button_space).getVisibility() == View.VISIBLE);

		screen.findViewById(R.id.endcall_button).performClick();
		AppHost.idle();
		// The end-call button hangs up with a BYE to the peer.
		peer.receive("BYE sip:2002");
		AppHost.waitFor(screen::isFinishing);
		try (Cursor row = log())
		{
			assertTrue(row.moveToFirst());
			// An answered incoming call is logged with type 1.
			assertEquals(1, row.getInt(row.getColumnIndex("type")));
		}
	}

	@Test
	public void aDeclinedCallIsRejectedClosedAndLoggedAsMissed() throws Exception
	{
		CallFrameGUIActivity screen = ring("in-2");
		screen.findViewById(R.id.decline_button).performClick();
		AppHost.idle();
		// Declining answers the INVITE with 603.
		peer.receive("SIP/2.0 603");
		// Advances the main looper 300 ms so the screen's delayed finish runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(screen.isFinishing());
		// The log row is written asynchronously, so the check waits for a type 2 row.
		AppHost.waitFor(() -> {
			try (Cursor row = log())
			{
				return row.moveToFirst() && row.getInt(row.getColumnIndex("type")) == 2;
			}
		});
	}

	@Test
	public void hangingUpBeforeTheAnswerCancels() throws Exception
	{
		Object[] call = dial();
		((CallFrameGUIActivity) call[0]).findViewById(R.id.endcall_button).performClick();
		AppHost.idle();
		// Hanging up before any answer sends a CANCEL with the INVITE's Call-ID.
		String cancel = peer.receive("CANCEL sip:2002");
		assertEquals(SipPeer.header((String) call[1], "Call-ID"), SipPeer.header(cancel, "Call-ID"));
	}

	@Test
	public void aBusyCalleeEndsTheCallWithBusy() throws Exception
	{
		Object[] call = dial();
		CallFrameGUIActivity screen = (CallFrameGUIActivity) call[0];
		// After a 486 the app must ACK before the screen shows Busy.
		peer.respond((String) call[1], 486, "Busy Here", "");
		peer.receive("ACK");
		AppHost.waitFor(() -> screen.statusText.getText().toString().equals("Busy"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(screen.isFinishing());
		// Once the screen finishes, the provider is back to READY.
		assertEquals(CallState.READY, SIPProvider.callState);
	}

	@Test
	public void dialpadKeysShowPlayAndReachTheOtherSide() throws Exception
	{
		CallFrameGUIActivity screen = connectedOutgoing();
		// The handle opens the dialpad drawer and switches to the close icon.
		screen.findViewById(R.id.handle).performClick();
		AppHost.waitFor(((android.widget.SlidingDrawer) screen.findViewById(R.id.dialpad_drawer))::isOpened);
		assertEquals(R.drawable.ic_callframe_dtmfpad_close,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.handle)).getDrawable()).getCreatedFromResId());

		screen.findViewById(R.id.cp_five).performClick();
		screen.findViewById(R.id.cp_hash).performClick();
		AppHost.idle();
		assertEquals("5#", ((TextView) screen.findViewById(R.id.enternumber)).getText().toString());
		// The keys play ToneGenerator.TONE_DTMF_5 and TONE_DTMF_P, and each is also sent to the
		// peer as an INFO with its Signal value.
		assertEquals(5, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(11, ShadowToneGenerator.getPlayedTones().get(1).type());
		assertTrue(peer.receive("INFO sip:2002").contains("Signal=5"));
		assertTrue(peer.receive("INFO sip:2002").contains("Signal=#"));
	}

	@Test
	public void toggleButtonsActOnTheAudioRoute() throws Exception
	{
		// Bluetooth is made unsupported before the call, so the bluetooth toggle cannot stay
		// ticked.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		CallFrameGUIActivity screen = connectedOutgoing();
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);

		screen.findViewById(R.id.mute_button).performClick();
		screen.findViewById(R.id.speaker_button).performClick();
		screen.findViewById(R.id.sound_button).performClick();
		// The three toggles set microphone mute, speakerphone and voice-stream mute; a second mute
		// tap clears only the microphone mute.
		AppHost.waitFor(() -> audio.isMicrophoneMute() && audio.isSpeakerphoneOn()
				&& audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
		screen.findViewById(R.id.mute_button).performClick();
		AppHost.waitFor(() -> !audio.isMicrophoneMute());

		CompoundButton bluetooth = (CompoundButton) screen.findViewById(R.id.bluetooth_button);
		bluetooth.performClick();
		assertFalse("no adapter: it unticks", bluetooth.isChecked());
	}

	@Test
	public void theGainPanelMarksTheChosenLevel() throws Exception
	{
		CallFrameGUIActivity screen = connectedOutgoing();
		screen.findViewById(R.id.sound_control_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.sound_control_panel).getVisibility());

		((SeekBar) screen.findViewById(R.id.in_control)).setProgress(3);
		assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.in_control_3)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.in_control_1)).getCurrentTextColor());
		screen.findViewById(R.id.close_button).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.sound_control_panel).getVisibility());
	}

	@Test
	public void theQualityLabelFollowsReceivedAndMissingPackets() throws Exception
	{
		CallFrameGUIActivity screen = connectedOutgoing();
		DatagramPacket in = new DatagramPacket(new byte[200], 200);
		// The first packet the app sends tells where its RTP socket is, so the test can send back
		// to it.
		peer.rtp.receive(in);
		java.net.SocketAddress app = in.getSocketAddress();
		sendRtp(app, 0);
		// Sequence 0 then 151 leaves 150 numbers unreceived, and the label is expected to read
		// Medium.
		sendRtp(app, 151);
		// The packets arrive on another thread, so a real pause comes before the main looper is
		// advanced ten seconds to let the label update.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TextView label = (TextView) screen.findViewById(R.id.link_quality);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.quality_bar).getVisibility());
		assertEquals("Medium", label.getText().toString());

		// Ten packets in order turn the label Good; ten more seconds with no packets turn it to
		// Network error.
		for (int seq = 152; seq < 162; seq++)
		{
			sendRtp(app, seq);
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Good", label.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Network error", label.getText().toString());
	}

	private void sendRtp(java.net.SocketAddress to, int sequence) throws Exception
	{
		// A zero-filled 172-byte packet; the sequence goes big-endian into bytes 2 and 3, cut to
		// 16 bits by the byte casts: 151 gives 0x00 and 0x97.
		byte[] p = new byte[172];
		p[0] = (byte) 0x80;
		p[2] = (byte) (sequence >> 8);
		p[3] = (byte) sequence;
		peer.rtp.send(new DatagramPacket(p, p.length, to));
	}
}
