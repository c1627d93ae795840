/*
 * Runs a single-call SIP user agent whose state lives in one singleton and changes only on its
 * engine thread. A reader thread turns each datagram into a SipMessage and posts it there; screen
 * broadcasts are posted there too, and a fixed-delay task re-registers. start must run first,
 * since it loads the settings, opens the socket and schedules registration; stop undoes all of it
 * so a later start begins afresh. A call moves its Call record through CallState from placeCall or
 * incomingCall to connect and endCall, with AudioStream and Video carrying media on their own
 * sockets and threads. Chat, presence and group requests are matched to their answers by Call-ID,
 * while file bytes go over HTTP on a separate transfer thread whose results are posted back.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.ims.ContactImageLoader;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.CaptureCounter;
import com.elvalio.itelmobiledialer.media.PacketStatistics;
import com.elvalio.itelmobiledialer.media.PlaybackCounter;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The engine. It speaks SIP over UDP on sipSocket to the server in the "MobileDialer" settings
 * (sip_server, sip_port; account username), registers there, places and answers the one call, and
 * carries its audio as RTP (PCMU) to and from the addresses in the SDP.
 * <p>
 * The screens talk to it by local broadcasts. It receives "com.elvalio.itelmobiledialer.dialerguiintent"
 * with one of the extras startcall (number), startvideo (number), startsms (number), startims (number),
 * outgoingmessage ({number, text}), changestatus, from_call (accept, reject,
 * start_mute, stop_mute, start_speaker, stop_speaker, start_bluetooth, stop_bluetooth, stop_sound,
 * start_sound) or send_dtmf (0-9, *, #). It sends "com.elvalio.dialer.broadcastfromdialer" with
 * call_state = ringing | connected | timer | ended | busy | failed, the text to show in status,
 * and for timer the elapsed time in timer ("mm:ss"). Registration changes go out on
 * "com.elvalio.itelmobiledialer.messageintent" with the boolean extra
 * "com.elvalio.itelmobiledialer.message.update_registration_image", received texts with new_message
 * (the sender), and other users' presence with status_changed (1 online, 2 busy, 3 away, 4
 * offline) and number. Texts go as SIP MESSAGE; presence as PIDF in PUBLISH, SUBSCRIBE and NOTIFY
 * to the server's presence service (the user "presence"). Groups (creategroup, outgoinggroupmessage,
 * changegroupname, addgroupmember, removegroupmember, leavegroup) go to the server's group service
 * (the user "groups", see stubs/SipServer.java) and come back as group_created, update_group_info,
 * group_joined and group_left; files (outgoingfile) go over the server's HTTP side (the setting
 * http_server, also profilePictureBaseUrl) and come back with image_updated once downloaded.
 * <p>
 * All its work runs on one engine thread, so its state needs no other locking.
 */
public final class SIPProvider
{
	/** The operator's features, from the "MobileDialer" settings; all on until the engine starts. */
	public static final class Features
	{
		/**
		 * start replaces the whole object at once, so a reader that kept an older Features keeps
		 * the older flags.
		 */
		public boolean VOIP = true, CALLTHROUGH = true, IM = true, VIDEO = true, SMS = true, FILE_TRANSFER = true;
	}

	public static final String DIALER_GUI_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";
	public static final String CALL_BROADCAST = "com.elvalio.dialer.broadcastfromdialer";
	public static final String MESSAGE_INTENT = "com.elvalio.itelmobiledialer.messageintent";
	public static final String UPDATE_REGISTRATION = "com.elvalio.itelmobiledialer.message.update_registration_image";

	/** True while the server holds this user's registration. */
	public static volatile boolean registered;
	/** Presence of app users is shown; on with IM. */
	public static boolean presenceEnabled;
	/** App users are marked as reachable free of charge; on with IM. */
	public static boolean callFreeEnabled;
	/** The state of the one call; READY when there is none. */
	public static volatile CallState callState = CallState.READY;
	/** The SIP socket, open while the engine runs. */
	public static DatagramSocket sipSocket;

	/** Where profile pictures are uploaded to and fetched from, from the settings. */
	public String profilePictureBaseUrl = "";

	/**
	 * Seconds between REGISTERs; each asks for twice this as Expires, so a single lost refresh
	 * still leaves the requested binding time unexpired.
	 */
	private static final int REGISTER_INTERVAL_S = 60;
	/**
	 * How long a REGISTER may go without a final answer before the user is shown as unregistered;
	 * the next refresh tries again.
	 */
	private static final int REGISTER_TIMEOUT_MS = 3000;

	/**
	 * Created lazily under the class lock by getInstance, so there is only ever one engine.
	 */
	private static SIPProvider instance;
	private static Features features = new Features();

	private Context context;
	private ScheduledExecutorService engine;
	private Handler mainHandler;
	private BroadcastReceiver guiReceiver;
	private InetSocketAddress server;
	private String serverHost;
	private String username = "";
	/**
	 * Filled in by open and used in every Via, Contact, Call-ID suffix and SDP.
	 */
	private String localIp;
	private int localPort;
	/**
	 * One counter for every request sent, whatever its dialog, so CSeq numbers rise across all
	 * traffic; CANCEL and ACK copy their INVITE's number instead.
	 */
	private int cseq = 1;
	/**
	 * Chosen at the first REGISTER and kept, so every refresh belongs to the same registration and
	 * answers are matched against it.
	 */
	private String registerCallId;
	/**
	 * The pending no-answer check of the latest REGISTER; cancelled by its final answer or by the
	 * next REGISTER.
	 */
	private ScheduledFuture<?> registerTimeout;
	private final Random random = new Random();

	/**
	 * The one call, or null; placeCall and incomingCall set it, and endCall clears it before
	 * anything else, so later handlers find no call.
	 */
	private Call call;

	private SIPProvider()
	{
	}

	public static synchronized SIPProvider getInstance()
	{
		if (instance == null)
		{
			instance = new SIPProvider();
		}
		return instance;
	}

	public static Features getFeatures()
	{
		return features;
	}

	/** Starts the engine once for this application; later calls do nothing. */
	public synchronized void start(Context context)
	{
		// Keyed on the application context, so a second start from any screen of the same app
		// returns here; a different context restarts the engine through stop.
		Context app = context.getApplicationContext();
		if (this.context == app)
		{
			return;
		}
		stop();
		this.context = app;
		SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// Each flag comes from the settings, falling back to the build's resource value when the
		// setting is absent.
		Features loaded = new Features();
		loaded.VOIP = prefs.getBoolean("VOIP", app.getResources().getBoolean(R.bool.VOIP));
		loaded.CALLTHROUGH = prefs.getBoolean("CALLTHROUGH", app.getResources().getBoolean(R.bool.CALLTHROUGH));
		loaded.IM = prefs.getBoolean("IM", app.getResources().getBoolean(R.bool.IM));
		loaded.VIDEO = prefs.getBoolean("VIDEO", app.getResources().getBoolean(R.bool.VIDEO));
		loaded.SMS = prefs.getBoolean("SMS", app.getResources().getBoolean(R.bool.SMS));
		loaded.FILE_TRANSFER = prefs.getBoolean("FILE_TRANSFER", app.getResources().getBoolean(R.bool.FILE_TRANSFER));
		features = loaded;
		// IM alone switches both presence and free-call marking.
		presenceEnabled = loaded.IM;
		callFreeEnabled = loaded.IM;

		username = prefs.getString("username", "");
		serverHost = prefs.getString("sip_server", app.getString(R.string.sip_server));
		int port = prefs.getInt("sip_port", app.getResources().getInteger(R.integer.sip_port));
		profilePictureBaseUrl = prefs.getString("http_server", app.getString(R.string.http_server));
		// Screens must be started on the main thread; startScreen and startVideo post to this
		// handler.
		mainHandler = new Handler(Looper.getMainLooper());
		// One thread for all engine work: screen intents, SIP messages, timers and registration
		// all queue here, which is what lets the fields go unlocked.
		engine = Executors.newSingleThreadScheduledExecutor();
		guiReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, final Intent intent)
			{
				// The intent is handled on the engine thread, not here on the main thread, so it
				// sees the same state as SIP handling; once stop has shut the engine, post drops
				// it.
				post(new Runnable()
				{
					public void run()
					{
						onGuiIntent(intent);
					}
				});
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(guiReceiver, new IntentFilter(DIALER_GUI_INTENT));
		// Needs this.context, set above; the user shows as unregistered until the first REGISTER
		// gets a 2xx.
		setRegistered(false);
		final int serverPort = port;
		// The socket is opened on the engine thread: a name lookup is network work.
		engine.execute(new Runnable()
		{
			public void run()
			{
				open(serverPort);
			}
		});
	}

	/** Opens sipSocket towards the server, starts reading it, and registers now and then. */
	private void open(int port)
	{
		try
		{
			// getByName may block on a name lookup; an unknown host lands in the catch, leaving
			// the engine with no socket and no registration schedule.
			server = new InetSocketAddress(InetAddress.getByName(serverHost), port);
			final DatagramSocket socket = new DatagramSocket();
			// Connecting fixes the default destination, so send can build packets without an
			// address, and the socket then takes datagrams only from the server.
			socket.connect(server);
			// Read after connect, so the system has already chosen the local interface towards the
			// server rather than the wildcard address.
			localIp = socket.getLocalAddress().getHostAddress();
			localPort = socket.getLocalPort();
			// Published only once the socket is connected; until then send drops every message.
			sipSocket = socket;
			// The blocking receive needs its own thread; as a daemon it never keeps the process
			// alive.
			Thread receiver = new Thread(new Runnable()
			{
				public void run()
				{
					receive(socket);
				}
			}, "sip-receiver");
			receiver.setDaemon(true);
			receiver.start();
			// First REGISTER at once, then one every REGISTER_INTERVAL_S after the previous run
			// ends.
			engine.scheduleWithFixedDelay(new Runnable()
			{
				public void run()
				{
					register();
				}
			}, 0, REGISTER_INTERVAL_S, TimeUnit.SECONDS);
		}
		catch (IOException e)
		{
			Log.e("SIPProvider", "cannot reach the SIP server", e);
		}
	}

	/** Stops the engine: ends the call, closes the socket and drops the registration state. */
	public synchronized void stop()
	{
		if (context == null)
		{
			return;
		}
		// No more screen intents reach this engine once it is being taken down.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(guiReceiver);
		if (call != null)
		{
			// The call is dropped without a BYE or a call log row; only its media stops.
			call.audio.stop();
			call = null;
		}
		closeVideo();
		callState = CallState.READY;
		// shutdownNow cancels the registration schedule, timers and queued tasks; afterwards post
		// refuses new work.
		engine.shutdownNow();
		if (sipSocket != null)
		{
			// Closing the socket makes the reader's blocking receive throw; its loop then sees
			// isClosed and ends.
			sipSocket.close();
			sipSocket = null;
		}
		registered = false;
		// A null context marks the engine stopped, so stop returns early next time and start runs
		// in full.
		context = null;
	}

	private void post(Runnable task)
	{
		// Read once into a local, since stop may shut it down from another thread in between.
		ScheduledExecutorService e = engine;
		if (e != null && !e.isShutdown())
		{
			e.execute(task);
		}
	}

	private void receive(DatagramSocket socket)
	{
		// 65535 bytes holds any UDP datagram; the buffer is reused, which works because each
		// packet becomes a String before the next receive.
		byte[] buffer = new byte[65535];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Parsing happens here, off the engine thread; anything not shaped like SIP yields
				// null and is dropped.
				final SipMessage message = SipMessage.parse(
						new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				if (message != null)
				{
					post(new Runnable()
					{
						public void run()
						{
							onSipMessage(message);
						}
					});
				}
			}
			catch (IOException e)
			{
				// The socket was closed by stop().
			}
		}
	}

	private void send(SipMessage message)
	{
		// Read once, as stop may null it from another thread; a message sent while there is no
		// socket is silently dropped.
		DatagramSocket socket = sipSocket;
		if (socket == null)
		{
			return;
		}
		byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
		try
		{
			// No address given: the packet goes to the server the socket is connected to.
			socket.send(new DatagramPacket(data, data.length));
		}
		catch (IOException e)
		{
			Log.w("SIPProvider", "send failed: " + e.getMessage());
			// A REGISTER that cannot leave the device marks the user unregistered at once instead
			// of waiting for the timeout.
			if (message.isRequest() && "REGISTER".equals(message.method()))
			{
				setRegistered(false);
			}
		}
	}

	// ---- registration ----

	private void register()
	{
		// Without a username there is nothing to register: the user is shown unregistered and no
		// request goes out.
		if (username.length() == 0)
		{
			setRegistered(false);
			return;
		}
		if (registerCallId == null)
		{
			registerCallId = newId() + "@" + localIp;
		}
		// The Request-URI is the bare server domain; To and From both name this user.
		SipMessage request = newRequest("REGISTER", "sip:" + serverHost, username, null, null, registerCallId);
		request.set("To", "<sip:" + username + "@" + serverHost + ">");
		request.set("Expires", String.valueOf(REGISTER_INTERVAL_S * 2));
		// Only the newest REGISTER's timeout may fire; the previous one is cancelled whether or
		// not it has run.
		if (registerTimeout != null)
		{
			registerTimeout.cancel(false);
		}
		// Armed before sending, so a REGISTER lost in transit still ends in unregistered after
		// REGISTER_TIMEOUT_MS; onResponse cancels it on a final answer.
		registerTimeout = engine.schedule(new Runnable()
		{
			public void run()
			{
				setRegistered(false);
			}
		}, REGISTER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		send(request);
	}

	private void setRegistered(boolean on)
	{
		registered = on;
		// statusText is a static of the dialer screen, set here so a screen opened later shows the
		// current state.
		ITelMobileDialerGUI.statusText = on ? context.getString(R.string.registered_as, username)
				: context.getString(R.string.not_registered);
		Intent intent = new Intent(MESSAGE_INTENT);
		intent.putExtra(UPDATE_REGISTRATION, on);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// ---- screens ----

	private void onGuiIntent(Intent intent)
	{
		// Extras are checked in this order and only the first one present is acted on.
		if (intent.hasExtra("startcall"))
		{
			placeCall(digits(intent.getStringExtra("startcall")));
		}
		else if (intent.hasExtra("startvideo"))
		{
			placeVideoCall(digits(intent.getStringExtra("startvideo")));
		}
		else if (intent.hasExtra("startsms"))
		{
			// The SMS number goes to the system's messaging app as given, without digits().
			startScreen(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + intent.getStringExtra("startsms"))));
		}
		else if (intent.hasExtra("startims"))
		{
			Intent chat = new Intent(context, SendMessageActivity.class);
			chat.putExtra("number", digits(intent.getStringExtra("startims")));
			startScreen(chat);
		}
		else if (intent.hasExtra("outgoingmessage"))
		{
			String[] message = intent.getStringArrayExtra("outgoingmessage");
			// The array is {number, text}.
			sendMessage(digits(message[0]), message[1]);
		}
		else if (intent.hasExtra("outgoinggroupmessage"))
		{
			String[] message = intent.getStringArrayExtra("outgoinggroupmessage");
			// The array is {group id, text}.
			sendGroupMessage(message[0], message[1]);
		}
		else if (intent.hasExtra("outgoingfile"))
		{
			String[] file = intent.getStringArrayExtra("outgoingfile");
			// The array is {number, local file path}.
			sendFile(digits(file[0]), file[1]);
		}
		else if (intent.hasExtra("creategroup"))
		{
			String[] group = intent.getStringArrayExtra("creategroup");
			// The array is {members, name}; members go in X-Group-Members and the name in the
			// body.
			groupAction("create", null, group[0], group[1]);
		}
		else if (intent.hasExtra("changegroupname"))
		{
			String[] group = intent.getStringArrayExtra("changegroupname");
			// The array is {group id, new name}.
			groupAction("rename", group[0], null, group[1]);
		}
		else if (intent.hasExtra("addgroupmember"))
		{
			String[] group = intent.getStringArrayExtra("addgroupmember");
			// The array is {group id, members}; the body stays empty.
			groupAction("add", group[0], group[1], "");
		}
		else if (intent.hasExtra("removegroupmember"))
		{
			String[] group = intent.getStringArrayExtra("removegroupmember");
			groupAction("remove", group[0], group[1], "");
		}
		else if (intent.hasExtra("leavegroup"))
		{
			groupAction("leave", intent.getStringExtra("leavegroup"), null, "");
		}
		else if (intent.hasExtra("changestatus"))
		{
			// The extra's value is not read; status and note are reread from the settings.
			publishPresence();
		}
		else if (intent.hasExtra("from_call"))
		{
			onCallAction(intent.getStringExtra("from_call"));
		}
		else if (intent.hasExtra("send_dtmf"))
		{
			sendDtmf(intent.getStringExtra("send_dtmf"));
		}
	}

	private static String digits(String number)
	{
		// Keeps digits and + * #, dropping spaces, dashes and brackets: "+1 (555) 123-4567" gives
		// "+15551234567"; null gives "", which placeCall then ignores.
		return number == null ? "" : number.replaceAll("[^0-9+*#]", "");
	}

	private void onCallAction(String action)
	{
		// Mute, speaker, Bluetooth SCO and volume are device-wide AudioManager settings; only
		// accept and reject touch the call itself.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if ("accept".equals(action))
		{
			acceptCall();
		}
		else if ("reject".equals(action))
		{
			hangUp();
		}
		else if ("start_mute".equals(action) || "stop_mute".equals(action))
		{
			audio.setMicrophoneMute("start_mute".equals(action));
		}
		else if ("start_speaker".equals(action) || "stop_speaker".equals(action))
		{
			audio.setSpeakerphoneOn("start_speaker".equals(action));
		}
		else if ("start_bluetooth".equals(action))
		{
			// SCO is started before audio is routed to it; on stop the routing is turned off
			// before SCO is stopped.
			audio.startBluetoothSco();
			audio.setBluetoothScoOn(true);
		}
		else if ("stop_bluetooth".equals(action))
		{
			audio.setBluetoothScoOn(false);
			audio.stopBluetoothSco();
		}
		else if ("stop_sound".equals(action) || "start_sound".equals(action))
		{
			// Mutes or unmutes the voice-call stream; flags 0 asks for no volume UI.
			audio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
					"stop_sound".equals(action) ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
		}
	}

	/**
	 * The call screen's channel: call_state names the event and status is the text it shows.
	 */
	private void sendCallBroadcast(String state, String status)
	{
		Intent intent = new Intent(CALL_BROADCAST);
		intent.putExtra("call_state", state);
		intent.putExtra("status", status);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void showCallScreen(String direction, String number)
	{
		Intent screen = new Intent(context, CallFrameGUIActivity.class);
		screen.putExtra("from_dialer", direction);
		screen.putExtra("number", number);
		startScreen(screen);
	}

	/** Starts a screen from the engine, on the main thread. */
	private void startScreen(final Intent screen)
	{
		// Needed because the application context, not an activity, starts the screen.
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				context.startActivity(screen);
			}
		});
	}

	// ---- the call ----

	/** The one call: its dialog, its media, and when it started and connected. */
	private static final class Call
	{
		/**
		 * The other party's user part, as dialled or as taken from the caller's From.
		 */
		final String number;
		final boolean incoming;
		final String callId;
		/**
		 * Our tag: the From tag of our requests and the To tag of our answers.
		 */
		final String localTag;
		/**
		 * From the caller's From or the callee's To; null until known.
		 */
		String remoteTag;
		/** The INVITE that opened the call: ours, or the caller's that we answer. */
		SipMessage invite;
		final AudioStream audio;
		/**
		 * When the Call was made, which is the start time written to the call log.
		 */
		final long started = System.currentTimeMillis();
		/**
		 * 0 until connect; endCall logs no talk time for 0.
		 */
		long connected;
		/**
		 * The per-second timer broadcast, started by connect and cancelled by endCall.
		 */
		ScheduledFuture<?> timer;
		Ringtone ringtone;

		Call(String number, boolean incoming, String callId, String localTag, AudioStream audio)
		{
			this.number = number;
			this.incoming = incoming;
			this.callId = callId;
			this.localTag = localTag;
			this.audio = audio;
		}
	}

	private void placeCall(String number)
	{
		// One call at a time: a second start while one exists, or an empty number, is ignored.
		if (call != null || number.length() == 0)
		{
			return;
		}
		AudioStream audio;
		try
		{
			// The RTP socket is opened before the INVITE so its port can go into the SDP offer; if
			// it cannot open, no call starts.
			audio = new AudioStream(localIp);
		}
		catch (SocketException e)
		{
			Log.e("SIPProvider", "no RTP socket", e);
			return;
		}
		call = new Call(number, false, newId() + "@" + localIp, newId(), audio);
		// No To tag yet: the callee's tag arrives in its answer and is kept in remoteTag.
		SipMessage invite = newRequest("INVITE", "sip:" + number + "@" + serverHost, number, call.localTag, null,
				call.callId);
		invite.set("Content-Type", "application/sdp");
		// placeVideoCall sets video before calling here, so its offer rides along; a plain call
		// adds nothing.
		invite.body = sdp(audio.getLocalPort()) + (video == null ? "" : video.offer());
		// Kept so CANCEL and ACK can copy its Request-URI, Via and CSeq number.
		call.invite = invite;
		callState = CallState.CALLING;
		showCallScreen("outgoing", number);
		send(invite);
	}

	private void acceptCall()
	{
		// Only a ringing incoming call can be accepted; a stray accept is ignored.
		if (call == null || callState != CallState.INCOMING)
		{
			return;
		}
		stopRinging();
		// The same localTag as in the 180 Ringing, so the To tag the caller saw stays the dialog's
		// tag.
		SipMessage ok = call.invite.response(200, "OK", call.localTag);
		ok.set("Contact", "<sip:" + username + "@" + localIp + ":" + localPort + ">");
		ok.set("Content-Type", "application/sdp");
		// answerVideo runs first: it creates the Video that startVideo, reached through connect,
		// then uses.
		ok.body = sdp(call.audio.getLocalPort()) + answerVideo(call.invite.body);
		send(ok);
		// Media starts right after the 200 OK without waiting for the caller's ACK, which
		// onRequest ignores.
		connect(call.invite.body);
	}

	/** The screen's end: decline a ringing call, cancel one not yet answered, or end one that is up. */
	private void hangUp()
	{
		if (call == null)
		{
			return;
		}
		if (callState == CallState.INCOMING)
		{
			// 603 answers the caller's INVITE itself; an incoming call that never connected is
			// logged with type 2.
			send(call.invite.response(603, "Decline", call.localTag));
			endCall(2, "ended");
		}
		else if (callState == CallState.CONNECTED)
		{
			send(inDialog("BYE"));
			// Type 1 for an answered incoming call, 0 for one placed here.
			endCall(call.incoming ? 1 : 0, "ended");
		}
		else
		{
			// Otherwise the call is ours and not yet answered: CANCEL reuses the INVITE's
			// Request-URI, From tag and Call-ID.
			SipMessage cancel = newRequest("CANCEL", call.invite.requestUri(), call.number, call.localTag, null,
					call.callId);
			// CANCEL carries the INVITE's Via, branch included, and its CSeq number, which is how
			// RFC 3261 ties it to that INVITE transaction.
			cancel.set("Via", call.invite.header("Via"));
			cancel.set("CSeq", call.invite.cseqNumber() + " CANCEL");
			send(cancel);
			// The call ends locally at once; the 487 that follows finds no call in onResponse and
			// is ignored.
			endCall(0, "ended");
		}
	}

	private void sendDtmf(String digit)
	{
		if (call == null || callState != CallState.CONNECTED)
		{
			return;
		}
		// DTMF goes as SIP INFO within the dialog, not in the RTP stream.
		SipMessage info = inDialog("INFO");
		info.set("Content-Type", "application/dtmf-relay");
		info.body = "Signal=" + digit + "\r\nDuration=160\r\n";
		send(info);
	}

	/** Starts the media to the address in the peer's SDP and tells the screen. */
	private void connect(String remoteSdp)
	{
		// A body with no usable audio address, missing or with port 0, fails the call instead of
		// connecting it.
		InetSocketAddress remote = Sdp.audioAddress(remoteSdp);
		if (remote == null)
		{
			failCall("failed");
			return;
		}
		callState = CallState.CONNECTED;
		// Talk time counts from here, not from when the call was placed.
		call.connected = System.currentTimeMillis();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Communication mode lasts the whole call; endCall puts the device back in MODE_NORMAL.
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// The statistics and counters are static and shared, so they are zeroed for each call
		// before media starts.
		PacketStatistics.reset();
		CaptureCounter.count = 0;
		PlaybackCounter.count = 0;
		call.audio.start(remote);
		sendCallBroadcast("connected", context.getString(R.string.connected));
		startVideo(remoteSdp);
		// The timer holds this Call rather than the field, so it keeps timing the right call and
		// endCall cancels it through the same reference.
		final Call current = call;
		// First tick after one second, then every second; 75 s after connect it sends
		// DurationFormatter's form of 75.
		current.timer = engine.scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(CALL_BROADCAST);
				intent.putExtra("call_state", "timer");
				intent.putExtra("timer",
						DurationFormatter.format((System.currentTimeMillis() - current.connected) / 1000).toString());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	private void failCall(String state)
	{
		// Incoming calls are logged as type 2, ours as 0, as in hangUp.
		if (call.incoming)
		{
			endCall(2, state);
		}
		else
		{
			endCall(0, state);
		}
	}

	/** Ends the call: stops its media, writes its call log row and tells the screen. */
	private void endCall(int logType, String state)
	{
		// The field is cleared before any cleanup, so a handler running later on the engine thread
		// sees no call; the rest works on this local.
		Call ended = call;
		call = null;
		callState = CallState.READY;
		// The static overload takes the detached Call, because the field is already null.
		stopRinging(ended);
		if (ended.timer != null)
		{
			ended.timer.cancel(false);
		}
		ended.audio.stop();
		closeVideo();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_NORMAL);
		// Whole seconds, rounded down: connected 125900 ms ago logs 125; a call that never
		// connected logs 0.
		long seconds = ended.connected == 0 ? 0 : (System.currentTimeMillis() - ended.connected) / 1000;
		ContactManager.getInstance(context).addCallLog(ended.number, logType, ended.started, seconds, 0);
		// Only busy and failed have their own text; every other state shows the ended text.
		int text = "busy".equals(state) ? R.string.busy : "failed".equals(state) ? R.string.call_failed
				: R.string.call_ended;
		sendCallBroadcast(state, context.getString(text));
	}

	private void stopRinging()
	{
		stopRinging(call);
	}

	/**
	 * Handles both no call and a call whose ringtone was never set or is already stopped.
	 */
	private static void stopRinging(Call c)
	{
		if (c != null && c.ringtone != null)
		{
			c.ringtone.stop();
			c.ringtone = null;
		}
	}

	// ---- chat and presence ----

	/** Seconds a sent MESSAGE waits for its answer before it counts as failed. */
	private static final int MESSAGE_TIMEOUT_S = 10;

	/** The sent MESSAGEs waiting for their answer: Call-ID to the message's row. */
	private final Map<String, Long> pendingMessages = new HashMap<String, Long>();

	/** Stores a text to a user and sends it; its row's status follows the server's answer. */
	private void sendMessage(String number, String text)
	{
		// Stored first, so the row exists before its delivery status changes.
		long id = ContactManager.getInstance(context).addMessage(number, null, text, 0, -1, false);
		sendText(number, id, "text/plain;charset=UTF-8", text);
	}

	/** Stores a text to a group and sends it to the group's address at the server. */
	private void sendGroupMessage(String groupId, String text)
	{
		// Stored as sent by this user within the group; group 7, for example, is addressed as
		// sip:group-7 at the server.
		long id = ContactManager.getInstance(context).addMessage(username, groupId, text, 0, -1, false);
		sendText("group-" + groupId, id, "text/plain;charset=UTF-8", text);
	}

	/** Sends a MESSAGE for a stored row; the row's status follows the server's answer. */
	private void sendText(String to, long id, String contentType, String body)
	{
		final ContactManager db = ContactManager.getInstance(context);
		// Delivery statuses used here: 100 sent and waiting, 200 delivered, 404 failed; an
		// unregistered user fails at once with nothing sent.
		if (!registered)
		{
			db.updateDeliveryStatus(id, 404);
			return;
		}
		// A fresh Call-ID for each MESSAGE is what ties the answer to this row in onResponse.
		SipMessage message = newRequest("MESSAGE", "sip:" + to + "@" + serverHost, to, null, null, newId() + "@" + localIp);
		message.set("Content-Type", contentType);
		message.body = body;
		final String callId = message.header("Call-ID");
		// Entries leave the map by the first of the final answer or the timeout; both run on the
		// engine thread, so exactly one of them updates the row.
		pendingMessages.put(callId, id);
		send(message);
		// Marked waiting whatever send did; a send that failed is settled by the timeout.
		db.updateDeliveryStatus(id, 100);
		// After MESSAGE_TIMEOUT_S a still-pending row is marked failed; if the answer came first,
		// remove finds nothing.
		engine.schedule(new Runnable()
		{
			public void run()
			{
				Long stale = pendingMessages.remove(callId);
				if (stale != null)
				{
					db.updateDeliveryStatus(stale, 404);
				}
			}
		}, MESSAGE_TIMEOUT_S, TimeUnit.SECONDS);
	}

	/** The asked group creations waiting for the server's answer: Call-ID to {members, name}. */
	private final Map<String, String[]> pendingGroups = new HashMap<String, String[]>();

	/** Asks the server's group service for a change: create, rename, add, remove or leave. */
	private void groupAction(String action, String groupId, String members, String name)
	{
		// Every group change is a MESSAGE to the user "groups" at the server, with the change in
		// X-Group-* headers and the name as body.
		SipMessage request = newRequest("MESSAGE", "sip:groups@" + serverHost, "groups", null, null,
				newId() + "@" + localIp);
		request.set("X-Group-Action", action);
		if (groupId != null)
		{
			request.set("X-Group-Id", groupId);
		}
		if (members != null)
		{
			request.set("X-Group-Members", members);
		}
		request.set("Content-Type", "text/plain;charset=UTF-8");
		request.body = name;
		if ("create".equals(action))
		{
			// Only creation is tracked: its 2xx carries the new group id in X-Group-Id, which
			// onResponse needs to store the group.
			pendingGroups.put(request.header("Call-ID"), new String[] { members, name });
		}
		send(request);
	}

	/**
	 * A change to a group, from the server's group service: the group is stored as it now is, a
	 * system line tells of the change, and the chat screens hear of it.
	 */
	private void onGroupInfo(String groupId, String body)
	{
		Map<String, String> info = new HashMap<String, String>();
		// The body is key=value lines such as event=add, by=1001, who=1002;1003; a line without
		// '=' or starting with it is skipped, and a repeated key keeps its last value.
		for (String line : body.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
			{
				info.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		ContactManager db = ContactManager.getInstance(context);
		boolean active = "1".equals(info.get("active"));
		// Admin is true when the listed admin is this user; active is true only for "1".
		db.saveGroup(groupId, info.get("name"), info.get("members"), username.equals(info.get("admin")), active);
		String event = info.get("event");
		// Unknown or missing events fall through to the left text.
		int text = "created".equals(event) ? R.string.group_created : "rename".equals(event) ? R.string.group_renamed
				: "add".equals(event) ? R.string.group_added : "remove".equals(event) ? R.string.group_removed
				: R.string.group_left;
		boolean named = "created".equals(event) || "rename".equals(event);
		// Stored with type 2 and status 200; the text names the group for created and rename, the
		// affected members otherwise.
		db.addMessage(info.get("by"), groupId, context.getString(text, info.get("by"), named ? info.get("name")
				: info.get("who")), 2, 200, false);
		// Joined means a group created by someone else, or an add whose who list has this user:
		// "1002;1003" becomes "1002;1003;" and is searched for "1003;".
		boolean joined = ("created".equals(event) || "add".equals(event)) && ("created".equals(event)
				? !username.equals(info.get("by")) : ("" + info.get("who") + ";").contains(username + ";"));
		// Inactive groups go out as group_left; active ones as group_joined or update_group_info.
		tellChat(active ? (joined ? "group_joined" : "update_group_info") : "group_left", groupId);
	}

	/** Tells the chat screens one thing, on "com.elvalio.itelmobiledialer.messageintent". */
	private void tellChat(String key, String value)
	{
		Intent intent = new Intent(MESSAGE_INTENT);
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Files go over the server's HTTP side, away from the engine thread. */
	private final ExecutorService transfers = Executors.newSingleThreadExecutor();

	/** Stores a file sent to a user, uploads it, then tells the user where it is. */
	private void sendFile(final String number, final String path)
	{
		// Row text is "[file]:" plus the local path, with status 100 from the start.
		final long id = ContactManager.getInstance(context).addMessage(number, null, "[file]:" + path, 0, 100, false);
		// The transfer executor has one thread, so uploads and downloads run one at a time and in
		// order.
		transfers.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// The upload's answer, trimmed, is the file id the receiver will ask for.
					final String fileId = Http.post(profilePictureBaseUrl + "/file", null,
							Http.read(new FileInputStream(path))).trim();
					// sendText touches pendingMessages and the socket, so it runs back on the
					// engine thread.
					post(new Runnable()
					{
						public void run()
						{
							// A body such as "id=abc\r\nname=cat.jpg\r\n" is what onFile parses on
							// the other side.
							sendText(number, id, "application/x-file", "id=" + fileId + "\r\nname="
									+ new File(path).getName() + "\r\n");
						}
					});
				}
				catch (IOException | RuntimeException e)
				{
					Log.w("SIPProvider", "upload failed", e);
					// A failed read or upload marks the row failed from this thread; no MESSAGE is
					// sent.
					ContactManager.getInstance(context).updateDeliveryStatus(id, 404);
				}
			}
		});
	}

	/** A file someone sent: its row shows it in transfer until it is downloaded. */
	private void onFile(String from, String groupId, String body)
	{
		String fileId = null;
		String name = "file";
		// Only id= and name= lines count; the name keeps its last path element, so
		// "photos/cat.jpg" is saved as cat.jpg in the received folder, and no name gives "file".
		for (String line : body.split("\r?\n"))
		{
			if (line.startsWith("id="))
			{
				fileId = line.substring(3);
			}
			else if (line.startsWith("name="))
			{
				name = new File(line.substring(5)).getName();
			}
		}
		final File file = new File(context.getExternalFilesDir("received"), name);
		final ContactManager db = ContactManager.getInstance(context);
		// Status 1000 marks the transfer in progress; the row is unread unless that chat is on
		// screen.
		final long id = db.addMessage(from, groupId, "[file]:" + file.getPath(), 1, 1000, !chatOpen(from, groupId));
		final String url = profilePictureBaseUrl + "/file/" + fileId;
		transfers.execute(new Runnable()
		{
			public void run()
			{
				// The outcome moves the row to 200 or 404, and image_updated carries the row id so
				// the chat redraws it.
				boolean ok = Http.download(url, file);
				db.updateDeliveryStatus(id, ok ? 200 : 404);
				tellChat("image_updated", String.valueOf(id));
			}
		});
	}

	/** Fetches a user's new profile picture to where the chat screens look for it. */
	private void fetchPicture(final String number, final String hash)
	{
		transfers.execute(new Runnable()
		{
			public void run()
			{
				// The hash is stored only after a successful download, so a failed fetch leaves
				// the old hash.
				if (Http.download(profilePictureBaseUrl + "/picture/" + number,
						ContactImageLoader.getImageFile(context, number)))
				{
					ContactManager.getInstance(context).setImageHash(number, hash);
				}
			}
		});
	}

	/** The hash of this user's own profile picture, or "" without one. */
	private String ownPictureHash()
	{
		File own = ContactImageLoader.getImageFile(context, null);
		try
		{
			// MD5 over the whole file, as 32 lowercase hex digits (byte 0x0a is written "0a"); an
			// unreadable or missing file gives "".
			byte[] digest = MessageDigest.getInstance("MD5").digest(Http.read(new FileInputStream(own)));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			return "";
		}
	}

	/** The HTTP requests of file transfer. */
	static final class Http
	{
		private Http()
		{
		}

		static byte[] read(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Reads to the end of the stream, then closes it whatever happened.
				for (int n; (n = in.read(buffer)) > 0;)
				{
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			}
			finally
			{
				in.close();
			}
		}

		/** POSTs a body and returns the answer's text. */
		static String post(String url, String contentType, byte[] body) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			// Without a type the body goes as application/octet-stream.
			connection.setRequestProperty("Content-Type", contentType == null ? "application/octet-stream" : contentType);
			OutputStream out = connection.getOutputStream();
			try
			{
				out.write(body);
			}
			finally
			{
				out.close();
			}
			// Any status but 200, 201 included, is an IOException to the caller.
			if (connection.getResponseCode() != 200)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
		}

		/** GETs a file to this place; false when it cannot. */
		static boolean download(String url, File to)
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (connection.getResponseCode() != 200)
				{
					return false;
				}
				// The whole body is read before the file is opened, so a failed read leaves any
				// existing file untouched.
				byte[] data = read(connection.getInputStream());
				to.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(to);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}
	}

	/** A received text: stored, unread unless its chat is open, and announced to the chat screens. */
	private void onMessage(SipMessage request)
	{
		// The sender is the user part of From; groupId is null for a one-to-one text.
		String from = SipMessage.user(request.header("From"));
		String groupId = request.header("X-Group-Id");
		String type = request.header("Content-Type") == null ? "" : request.header("Content-Type");
		// onGroupInfo stores and announces group info itself, so this returns before new_message.
		if (type.startsWith("application/x-group-info"))
		{
			onGroupInfo(groupId, request.body);
			return;
		}
		if (type.startsWith("application/x-file"))
		{
			onFile(from, groupId, request.body);
		}
		else
		{
			// Plain text: type 1, status 200, unread unless that chat is on screen.
			ContactManager.getInstance(context).addMessage(from, groupId, request.body, 1, 200, !chatOpen(from, groupId));
		}
		tellChat("new_message", from);
	}

	/** Whether the chat with this user, or this group, is the one on the screen. */
	private static boolean chatOpen(String number, String groupId)
	{
		// The chat screen's statics say what is shown; a one-to-one chat matches only when no
		// group is open.
		return SendMessageActivity.isVisible && (groupId == null
				? SendMessageActivity.groupId == null && number.equals(SendMessageActivity.number)
				: groupId.equals(SendMessageActivity.groupId));
	}

	/** Asks the server's presence service for the presence of every user, now and as it changes. */
	private void subscribePresence()
	{
		SipMessage subscribe = newRequest("SUBSCRIBE", "sip:presence@" + serverHost, "presence", null, null,
				newId() + "@" + localIp);
		subscribe.set("Event", "presence");
		// Asked for one hour; it is sent again only when the user becomes registered anew.
		subscribe.set("Expires", "3600");
		send(subscribe);
	}

	/** Publishes this user's status ("presence_status") and note ("presence_note") from the settings. */
	private void publishPresence()
	{
		// Nothing is published while unregistered; onResponse publishes on becoming registered.
		if (!registered)
		{
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		SipMessage publish = newRequest("PUBLISH", "sip:presence@" + serverHost, "presence", null, null,
				newId() + "@" + localIp);
		publish.set("Event", "presence");
		publish.set("Content-Type", "application/pidf+xml");
		// The entity is this user's address; md:image carries the own picture's hash, and
		// receivers fetch the picture when it is non-empty.
		publish.body = Pidf.document("sip:" + username + "@" + serverHost,
				Pidf.state(prefs.getString("presence_status", "available")), prefs.getString("presence_note", ""),
				ownPictureHash());
		send(publish);
	}

	/** Another user's presence: stored with the app users and announced to the chat screens. */
	private void onPresence(String number, String document)
	{
		// A missing or non-open basic counts as offline.
		int state = Pidf.readState(document);
		ContactManager.getInstance(context).updateImsContact(number, null, state, Pidf.readNote(document));
		String image = Pidf.element(document, "md:image");
		// A non-empty hash starts a fetch of that user's picture; fetchPicture stores the hash
		// once it has downloaded.
		if (image != null && image.length() > 0)
		{
			fetchPicture(number, image);
		}
		Intent intent = new Intent(MESSAGE_INTENT);
		intent.putExtra("status_changed", state);
		intent.putExtra("number", number);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Presence documents (RFC 3863 PIDF): basic open or closed, the note, and the status as the
	 * settings name it (available, busy, away, closed) in an element of the app's own namespace.
	 * States as the screens number them: 1 online, 2 busy, 3 away, 4 offline.
	 */
	static final class Pidf
	{
		/**
		 * Index + 1 is the screens' state number: available 1, busy 2, away 3, closed 4.
		 */
		private static final String[] STATUS = { "available", "busy", "away", "closed" };

		private Pidf()
		{
		}

		/** The screens' state number for a status of the settings; an unknown one is offline. */
		static int state(String status)
		{
			// For example, "away" gives 3.
			for (int i = 0; i < STATUS.length; i++)
			{
				if (STATUS[i].equals(status))
				{
					return i + 1;
				}
			}
			return 4;
		}

		/**
		 * state must be 1 to 4, as state() returns; basic is closed only for 4.
		 */
		static String document(String entity, int state, String note, String imageHash)
		{
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:md=\"urn:x-mobiledialer:status\" entity=\""
					+ entity + "\">\r\n<tuple id=\"im\"><status><basic>" + (state == 4 ? "closed" : "open")
					+ "</basic><md:status>" + STATUS[state - 1] + "</md:status><md:image>" + imageHash
					+ "</md:image></status><note>" + escape(note) + "</note></tuple>\r\n</presence>\r\n";
		}

		static int readState(String document)
		{
			// Open with no md:status counts as online.
			if (!"open".equals(element(document, "basic")))
			{
				return 4;
			}
			String status = element(document, "md:status");
			return status == null ? 1 : state(status);
		}

		static String readNote(String document)
		{
			String note = element(document, "note");
			// Undoes escape with &amp; last, so "&amp;lt;" comes back as "&lt;" and not "<".
			return note == null ? "" : note.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&amp;", "&");
		}

		static String element(String document, String name)
		{
			// Finds the first plain start tag and the first end tag, so a start tag with
			// attributes is not found; in "<note>hi</note>" the text starts at 0 + 4 + 2 = 6,
			// giving "hi".
			int start = document.indexOf("<" + name + ">");
			int end = document.indexOf("</" + name + ">");
			return start < 0 || end < start ? null : document.substring(start + name.length() + 2, end).trim();
		}

		private static String escape(String text)
		{
			// & is replaced first, so the entities added after it are not escaped again: "a<b"
			// becomes "a&lt;b".
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	// ---- video ----

	/** The video of the call, or null; the video screen's encoder and playback use it. */
	private static volatile Video video;

	/**
	 * The field is volatile because the video screen's threads read it.
	 */
	public static Video getVideo()
	{
		return video;
	}

	/** A call as placeCall places it, whose SDP also offers video. */
	private void placeVideoCall(String number)
	{
		// Ignored like placeCall while a call exists or without a number.
		if (call != null || number.length() == 0)
		{
			return;
		}
		try
		{
			// Created before placeCall so its offer is in the INVITE; if its socket fails, the
			// call goes ahead as audio only.
			video = new Video(localIp);
		}
		catch (SocketException e)
		{
			Log.e("SIPProvider", "no video RTP socket", e);
		}
		placeCall(number);
		// placeCall may return without a call, for instance with no RTP socket; the video socket
		// is then closed.
		if (call == null)
		{
			closeVideo();
		}
	}

	/** The answer's video lines: the first format of the caller's offer known here, or its video refused. */
	private String answerVideo(String offer)
	{
		// No video in the offer: the answer has audio only.
		if (offer == null || !offer.contains("m=video "))
		{
			return "";
		}
		try
		{
			video = new Video(localIp);
			// agree also records the peer's address and payload type for the video screen.
			if (video.agree(offer))
			{
				return video.answer();
			}
		}
		catch (SocketException e)
		{
			Log.e("SIPProvider", "no video RTP socket", e);
		}
		closeVideo();
		// Refuses the video with port 0 and keeps the rest of the offer's video line: "m=video
		// 5004 RTP/AVP 31" becomes "m=video 0 RTP/AVP 31"; (?s) lets .* span the whole offer so
		// only that line is left.
		return offer.replaceAll("(?s).*\nm=video \\d+ ([^\r\n]*).*", "m=video 0 $1\r\n");
	}

	/** Once connected: the video screen for the format and address in the peer's SDP; without them the call stays audio. */
	private void startVideo(String remoteSdp)
	{
		if (video == null)
		{
			return;
		}
		// For our call this reads the callee's answer; for an incoming call, the same offer
		// answerVideo already agreed on.
		if (!video.agree(remoteSdp))
		{
			closeVideo();
			return;
		}
		final Intent screen = new Intent(context, VideoCallFrameActivity.class);
		screen.putExtra("codec_type", video.codecType);
		screen.putExtra("number", call.number);
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				context.startActivity(screen);
			}
		});
	}

	/**
	 * Static so stop can reach it; closing the socket releases its port.
	 */
	private static void closeVideo()
	{
		if (video != null)
		{
			video.socket.close();
			video = null;
		}
	}

	/**
	 * A call's video: an RTP socket of its own, the format agreed in the SDP (offered: H.264 first,
	 * H.263-1998 as the alternative; a caller's plain H.263 is taken too) and the peer's address.
	 * The video screen's encoder sends from this socket and its playback receives on it.
	 */
	public static final class Video
	{
		/** The encoding names known here, each with the codec_type the video screen takes for it. */
		private static final String[][] CODECS = { { "H264", "264" }, { "H263-1998", "2631998" }, { "H263", "263" } };

		/**
		 * Bound to the local IP on a free port, which offer and answer put in the SDP.
		 */
		public final DatagramSocket socket;
		/** The peer's video address; null until its SDP is read. */
		public volatile InetSocketAddress remote;
		/** The payload type that the peer's SDP gives the agreed format; the packets sent carry it. */
		public volatile int payloadType;
		/** The agreed format as the video screen's codec_type: "264", "263" or "2631998". */
		public volatile String codecType;
		/**
		 * The encoding name as the SDP writes it, echoed in answer's rtpmap.
		 */
		private String encoding;

		Video(String localIp) throws SocketException
		{
			socket = new DatagramSocket(new InetSocketAddress(localIp, 0));
		}

		String offer()
		{
			// 96 and 97 are dynamic payload types; H.264 is listed first, as the offer's preferred
			// format.
			return "m=video " + socket.getLocalPort() + " RTP/AVP 96 97\r\n" + "a=rtpmap:96 H264/90000\r\n"
					+ "a=fmtp:96 packetization-mode=1\r\n" + "a=rtpmap:97 H263-1998/90000\r\n";
		}

		String answer()
		{
			// Echoes the peer's payload type and encoding; only H.264 gets packetization-mode=1.
			return "m=video " + socket.getLocalPort() + " RTP/AVP " + payloadType + "\r\n" + "a=rtpmap:" + payloadType
					+ " " + encoding + "/90000\r\n"
					+ ("264".equals(codecType) ? "a=fmtp:" + payloadType + " packetization-mode=1\r\n" : "");
		}

		/** Takes the first format of the SDP's video stream that is known here, and its address; false without one. */
		boolean agree(String sdp)
		{
			String sessionHost = null, videoHost = null;
			String[] formats = new String[0];
			int port = 0;
			boolean inMedia = false, inVideo = false;
			// 34 is the static H.263 payload type, known without an rtpmap line.
			HashMap<String, String> names = new HashMap<String, String>();
			names.put("34", "H263");
			for (String line : (sdp == null ? "" : sdp).split("\r?\n"))
			{
				if (line.startsWith("m="))
				{
					inMedia = true;
					// Any later m= line ends the video section, so the c= and rtpmap lines of
					// other media are not taken.
					inVideo = line.startsWith("m=video ");
					if (inVideo)
					{
						String[] m = line.trim().split(" +");
						// "m=video 5004 RTP/AVP 97 96" gives port 5004 and formats [97, 96].
						port = Integer.parseInt(m[1]);
						formats = Arrays.copyOfRange(m, 3, m.length);
					}
				}
				else if (line.startsWith("c=IN IP4 ") && (inVideo || !inMedia))
				{
					// A c= before any m= is session-wide; one inside the video section overrides
					// it.
					if (inVideo)
					{
						videoHost = line.substring(9).trim();
					}
					else
					{
						sessionHost = line.substring(9).trim();
					}
				}
				else if (inVideo && line.startsWith("a=rtpmap:"))
				{
					// "96 H264/90000" splits into 96, H264 and 90000.
					String[] map = line.substring(9).split("[ /]");
					names.put(map[0], map[1].toUpperCase(Locale.US));
				}
			}
			String host = videoHost != null ? videoHost : sessionHost;
			// The peer's order decides: with formats [97, 96] and 97 mapped to H263-1998,
			// payloadType becomes 97 and codecType 2631998; port 0 or no address gives false.
			for (int i = 0; port > 0 && host != null && i < formats.length; i++)
			{
				for (String[] codec : CODECS)
				{
					if (codec[0].equals(names.get(formats[i])))
					{
						payloadType = Integer.parseInt(formats[i]);
						encoding = codec[0];
						codecType = codec[1];
						remote = new InetSocketAddress(host, port);
						return true;
					}
				}
			}
			return false;
		}
	}

	// ---- SIP ----

	private void onSipMessage(SipMessage message)
	{
		if (message.isRequest())
		{
			onRequest(message);
		}
		else
		{
			onResponse(message);
		}
	}

	private void onRequest(SipMessage request)
	{
		String method = request.method();
		// Whether the request belongs to the current call, judged by Call-ID alone.
		boolean ofCall = call != null && call.callId.equals(request.header("Call-ID"));
		if ("INVITE".equals(method))
		{
			// A resent INVITE of the current call needs nothing more.
			if (ofCall)
			{
				return;
			}
			if (call != null)
			{
				// Any other INVITE during a call is refused with 486 under a fresh tag; the
				// current call is untouched.
				send(request.response(486, "Busy Here", newId()));
				return;
			}
			incomingCall(request);
		}
		else if ("ACK".equals(method))
		{
			// The caller confirmed our 200 OK; the media already runs.
		}
		else if ("BYE".equals(method))
		{
			// BYE is always answered with 200, but only ends the current call when it is
			// connected.
			send(request.response(200, "OK", null));
			if (ofCall && callState == CallState.CONNECTED)
			{
				endCall(call.incoming ? 1 : 0, "ended");
			}
		}
		else if ("CANCEL".equals(method))
		{
			// The 200 answers the CANCEL itself; the cancelled INVITE then gets 487, so both
			// transactions end.
			send(request.response(200, "OK", null));
			if (ofCall && callState == CallState.INCOMING)
			{
				send(call.invite.response(487, "Request Terminated", call.localTag));
				endCall(2, "ended");
			}
		}
		else if ("INFO".equals(method))
		{
			// Peer DTMF and other INFO is acknowledged and otherwise ignored.
			send(request.response(200, "OK", null));
		}
		else if ("MESSAGE".equals(method))
		{
			// Answered with a fresh To tag before it is processed.
			send(request.response(200, "OK", newId()));
			onMessage(request);
		}
		else if ("NOTIFY".equals(method))
		{
			send(request.response(200, "OK", newId()));
			if ("presence".equals(request.header("Event")))
			{
				// The user whose presence changed is taken from the NOTIFY's From.
				onPresence(SipMessage.user(request.header("From")), request.body);
			}
		}
		else
		{
			// Every other method, OPTIONS and SUBSCRIBE included, gets 501.
			send(request.response(501, "Not Implemented", null));
		}
	}

	private void incomingCall(SipMessage invite)
	{
		AudioStream audio;
		try
		{
			// Without an RTP socket the INVITE is answered with 500 and no call is made.
			audio = new AudioStream(localIp);
		}
		catch (SocketException e)
		{
			send(invite.response(500, "Server Internal Error", newId()));
			return;
		}
		String number = SipMessage.user(invite.header("From"));
		// The Call-ID is the caller's; our tag is new and is used from the 180 on.
		call = new Call(number, true, invite.header("Call-ID"), newId(), audio);
		// The caller's From tag becomes the remote tag, put in the To of our BYE and INFO.
		call.remoteTag = SipMessage.tag(invite.header("From"));
		call.invite = invite;
		callState = CallState.INCOMING;
		send(invite.response(180, "Ringing", call.localTag));
		Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// With no default ringtone (a null Uri or Ringtone) the call rings silently; the screen
		// still opens.
		call.ringtone = tone == null ? null : RingtoneManager.getRingtone(context, tone);
		if (call.ringtone != null)
		{
			call.ringtone.play();
		}
		showCallScreen("incoming", number);
	}

	private void onResponse(SipMessage response)
	{
		int status = response.status();
		String method = response.cseqMethod();
		String callId = response.header("Call-ID");
		if ("REGISTER".equals(method))
		{
			// Provisional answers and answers to another Call-ID are ignored; the timeout stays
			// armed until a final one.
			if (status >= 200 && callId.equals(registerCallId))
			{
				registerTimeout.cancel(false);
				boolean wasRegistered = registered;
				// 2xx registers; 3xx and above unregister.
				setRegistered(status < 300);
				// Presence is subscribed and published only on the change from unregistered to
				// registered, not on each refresh.
				if (registered && !wasRegistered)
				{
					subscribePresence();
					publishPresence();
				}
			}
			return;
		}
		if ("MESSAGE".equals(method))
		{
			// A final answer settles the row: 2xx delivered, anything else failed; a 1xx leaves it
			// pending.
			Long id = status < 200 ? null : pendingMessages.remove(callId);
			if (id != null)
			{
				ContactManager.getInstance(context).updateDeliveryStatus(id, status < 300 ? 200 : 404);
			}
			// The same Call-ID is looked up for a pending group creation; a failed creation is
			// just forgotten.
			String[] created = status < 200 ? null : pendingGroups.remove(callId);
			if (created != null && status < 300)
			{
				String groupId = response.header("X-Group-Id");
				// The creator goes first in the members: user 1001 with members "1002;1003" gives
				// "1001;1002;1003", and is admin.
				ContactManager.getInstance(context).saveGroup(groupId, created[1], username + ";" + created[0], true, true);
				tellChat("com.elvalio.itelmobiledialer.message.group_created", groupId);
			}
			return;
		}
		// Only answers to our own current INVITE go further; those for an incoming call or a
		// finished one are ignored.
		if (call == null || !call.callId.equals(callId) || !"INVITE".equals(method) || call.incoming)
		{
			return;
		}
		if (status < 200)
		{
			// 180 and 183 show ringing; 100 Trying changes nothing.
			if (status == 180 || status == 183)
			{
				callState = CallState.RINGING;
				sendCallBroadcast("ringing", context.getString(R.string.ringing));
			}
			return;
		}
		// The callee's To tag completes the dialog used by ACK, BYE and INFO.
		call.remoteTag = SipMessage.tag(response.header("To"));
		SipMessage ack = newRequest("ACK", call.invite.requestUri(), call.number, call.localTag, call.remoteTag,
				call.callId);
		// ACK shares the INVITE's CSeq number.
		ack.set("CSeq", call.invite.cseqNumber() + " ACK");
		if (status >= 300)
		{
			// A failure's ACK reuses the INVITE's Via and branch, as part of the INVITE
			// transaction; a 2xx ACK keeps the fresh branch newRequest gave it.
			ack.set("Via", call.invite.header("Via"));
		}
		send(ack);
		// A resent 200 after connecting is ACKed again and nothing more.
		if (callState == CallState.CONNECTED)
		{
			return;
		}
		if (status < 300)
		{
			connect(response.body);
		}
		else
		{
			// 486 and 600 show busy; others, such as 404 or 503, show failed; logged as type 0.
			endCall(0, status == 486 || status == 600 ? "busy" : "failed");
		}
	}

	private SipMessage inDialog(String method)
	{
		// The Request-URI is the peer's number at the server, so in-dialog requests go through the
		// server like the INVITE.
		return newRequest(method, "sip:" + call.number + "@" + serverHost, call.number, call.localTag, call.remoteTag,
				call.callId);
	}

	/** A request from this user to toUser, through the server. */
	private SipMessage newRequest(String method, String requestUri, String toUser, String fromTag, String toTag,
			String callId)
	{
		SipMessage m = new SipMessage(method + " " + requestUri + " SIP/2.0");
		// Each request gets a new branch with RFC 3261's z9hG4bK prefix, and rport (RFC 3581) to
		// ask that answers go to the port the request came from.
		m.add("Via", "SIP/2.0/UDP " + localIp + ":" + localPort + ";branch=z9hG4bK" + newId() + ";rport");
		m.add("Max-Forwards", "70");
		// A request outside any dialog gets a fresh From tag.
		m.add("From", "<sip:" + username + "@" + serverHost + ">;tag=" + (fromTag == null ? newId() : fromTag));
		m.add("To", "<sip:" + toUser + "@" + serverHost + ">" + (toTag == null ? "" : ";tag=" + toTag));
		m.add("Call-ID", callId);
		// This request takes the current number; the next one gets one more.
		m.add("CSeq", (cseq++) + " " + method);
		m.add("Contact", "<sip:" + username + "@" + localIp + ":" + localPort + ">");
		m.add("User-Agent", "MobileDialer");
		return m;
	}

	private String newId()
	{
		// Clearing the sign bit keeps the hex free of a minus: at most 16 digits, e.g. -1 becomes
		// 7fffffffffffffff.
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private String sdp(int audioPort)
	{
		// Offers only payload type 0, PCMU at 8000 Hz, at localIp and the given port; the o=
		// session id is the current time in seconds.
		return "v=0\r\n"
				+ "o=- " + (System.currentTimeMillis() / 1000) + " 1 IN IP4 " + localIp + "\r\n"
				+ "s=-\r\n"
				+ "c=IN IP4 " + localIp + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + audioPort + " RTP/AVP 0\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\n";
	}

	/** Reads the parts of an SDP body that the calls use. */
	static final class Sdp
	{
		private Sdp()
		{
		}

		/** The address and port of the body's audio stream, or null without one. */
		static InetSocketAddress audioAddress(String sdp)
		{
			if (sdp == null)
			{
				return null;
			}
			String host = null;
			int port = -1;
			// The host is the last c= seen before the m=audio line; c= lines after it are skipped.
			for (String line : sdp.split("\r?\n"))
			{
				if (line.startsWith("c=IN IP4 ") && port < 0)
				{
					host = line.substring(9).trim();
				}
				else if (line.startsWith("m=audio "))
				{
					// "m=audio 4000 RTP/AVP 0" gives port 4000.
					port = Integer.parseInt(line.split(" ")[1]);
				}
			}
			// A refused audio stream (port 0) or a body with no c= gives null.
			if (host == null || port <= 0)
			{
				return null;
			}
			return new InetSocketAddress(host, port);
		}
	}

	/** One SIP message (RFC 3261 text form): its start line, headers in order, and body. */
	static final class SipMessage
	{
		final String startLine;
		private final ArrayList<String[]> headers = new ArrayList<String[]>();
		String body = "";

		SipMessage(String startLine)
		{
			this.startLine = startLine;
		}

		/** Parses a datagram, or returns null when it is not a SIP message. */
		static SipMessage parse(String text)
		{
			// Headers end at the first blank line; without one the whole text is head and the body
			// stays empty.
			int end = text.indexOf("\r\n\r\n");
			String head = end < 0 ? text : text.substring(0, end);
			String[] lines = head.split("\r\n");
			// The start line must be a status line such as "SIP/2.0 200 OK" or a request line
			// ending in SIP/2.0; anything else is not SIP.
			if (lines.length == 0 || !(lines[0].startsWith("SIP/2.0 ") || lines[0].endsWith(" SIP/2.0")))
			{
				return null;
			}
			SipMessage m = new SipMessage(lines[0]);
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				// Lines without a colon are skipped; names are expanded from compact form so
				// header lookups find them.
				if (colon > 0)
				{
					m.add(fullName(lines[i].substring(0, colon).trim()), lines[i].substring(colon + 1).trim());
				}
			}
			if (end >= 0)
			{
				m.body = text.substring(end + 4);
				String length = m.header("Content-Length");
				// The body is cut to Content-Length when the datagram carries more; length 10
				// keeps the first 10 characters.
				if (length != null && Integer.parseInt(length) < m.body.length())
				{
					m.body = m.body.substring(0, Integer.parseInt(length));
				}
			}
			return m;
		}

		private static String fullName(String name)
		{
			// RFC 3261 compact header names: "i: abc" is stored as Call-ID abc.
			switch (name.toLowerCase(Locale.US))
			{
				case "v": return "Via";
				case "f": return "From";
				case "t": return "To";
				case "i": return "Call-ID";
				case "m": return "Contact";
				case "l": return "Content-Length";
				case "c": return "Content-Type";
				default: return name;
			}
		}

		boolean isRequest()
		{
			// Responses start with "SIP/2.0 "; anything else that parsed is a request.
			return !startLine.startsWith("SIP/2.0 ");
		}

		String method()
		{
			// "INVITE sip:1001@host SIP/2.0" gives INVITE, and requestUri gives sip:1001@host.
			return startLine.substring(0, startLine.indexOf(' '));
		}

		String requestUri()
		{
			return startLine.split(" ")[1];
		}

		int status()
		{
			// "SIP/2.0 486 Busy Here" gives 486.
			return Integer.parseInt(startLine.split(" ")[1]);
		}

		/** The first header of this name, or null. */
		String header(String name)
		{
			for (String[] h : headers)
			{
				if (h[0].equalsIgnoreCase(name))
				{
					return h[1];
				}
			}
			return null;
		}

		void add(String name, String value)
		{
			headers.add(new String[] { name, value });
		}

		/** Replaces every header of this name by one with this value. */
		void set(String name, String value)
		{
			// The first match takes the value in its own place and later duplicates are removed,
			// so header order is kept; with no match the header is appended.
			for (int i = 0; i < headers.size(); i++)
			{
				if (headers.get(i)[0].equalsIgnoreCase(name))
				{
					headers.get(i)[1] = value;
					for (int j = headers.size() - 1; j > i; j--)
					{
						if (headers.get(j)[0].equalsIgnoreCase(name))
						{
							headers.remove(j);
						}
					}
					return;
				}
			}
			add(name, value);
		}

		int cseqNumber()
		{
			// "42 INVITE" gives 42; cseqMethod gives INVITE.
			return Integer.parseInt(header("CSeq").trim().split("\\s+")[0]);
		}

		String cseqMethod()
		{
			return header("CSeq").trim().split("\\s+")[1];
		}

		/** A response to this request, with its Vias, From, Call-ID and CSeq; toTag is added to To when it has none. */
		SipMessage response(int status, String reason, String toTag)
		{
			SipMessage r = new SipMessage("SIP/2.0 " + status + " " + reason);
			// All Vias in their order, so the answer travels the request's path back.
			for (String[] h : headers)
			{
				if (h[0].equalsIgnoreCase("Via"))
				{
					r.add("Via", h[1]);
				}
			}
			r.add("From", header("From"));
			String to = header("To");
			// To "<sip:1001@h>" with tag ab becomes "<sip:1001@h>;tag=ab"; a To that already has a
			// tag is kept.
			r.add("To", toTag != null && tag(to) == null ? to + ";tag=" + toTag : to);
			r.add("Call-ID", header("Call-ID"));
			r.add("CSeq", header("CSeq"));
			return r;
		}

		/** The user part of a From, To or request URI: "sip:1001@host" gives 1001. */
		static String user(String address)
		{
			// Stops at @, >, ; or :, so "\"Bob\" <sip:1002@h>;tag=x" gives 1002; text without sip:
			// is returned whole.
			int start = address.indexOf("sip:");
			if (start < 0)
			{
				return address;
			}
			start += 4;
			int end = start;
			while (end < address.length() && "@>;:".indexOf(address.charAt(end)) < 0)
			{
				end++;
			}
			return address.substring(start, end);
		}

		/** The tag parameter of a From or To header, or null. */
		static String tag(String address)
		{
			// "<sip:1@h>;tag=abc;x=1" gives abc.
			int i = address.indexOf(";tag=");
			if (i < 0)
			{
				return null;
			}
			int end = address.indexOf(';', i + 5);
			return address.substring(i + 5, end < 0 ? address.length() : end).trim();
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder(startLine).append("\r\n");
			for (String[] h : headers)
			{
				// Any stored Content-Length is skipped and rewritten from the body's UTF-8 bytes,
				// so "é" counts 2.
				if (!h[0].equalsIgnoreCase("Content-Length"))
				{
					s.append(h[0]).append(": ").append(h[1]).append("\r\n");
				}
			}
			s.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n");
			return s.append(body).toString();
		}
	}

	/**
	 * A call's audio: PCMU in RTP, 20 ms a packet, from the microphone to the peer and from the
	 * peer to the speaker. Every received packet is counted in PacketStatistics.
	 */
	static final class AudioStream
	{
		/**
		 * 8000 samples a second; 160 samples make one 20 ms frame.
		 */
		private static final int RATE = 8000, FRAME = 160;

		private final DatagramSocket socket;
		private volatile boolean running;
		private Thread receiver;
		private ScheduledExecutorService clock;
		private AudioRecord recorder;
		/**
		 * Used only by the clock thread; receive has its own array.
		 */
		private final short[] samples = new short[FRAME];
		/**
		 * A 12-byte RTP header plus one byte per sample, 172 bytes, reused for every frame.
		 */
		private final byte[] packet = new byte[12 + FRAME];
		/**
		 * Random per stream: the RTP source id of this call's packets.
		 */
		private final int ssrc = new Random().nextInt();
		private int sequence;

		AudioStream(String localIp) throws SocketException
		{
			// Port 0 lets the system pick a free port, which goes into the SDP.
			socket = new DatagramSocket(new InetSocketAddress(localIp, 0));
		}

		int getLocalPort()
		{
			return socket.getLocalPort();
		}

		void start(final InetSocketAddress remote)
		{
			running = true;
			// The recorder buffer is the system minimum or four frames (160 × 2 bytes × 4 = 1280
			// bytes), whichever is larger.
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(
							RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 2 * 4));
			recorder.startRecording();
			clock = Executors.newSingleThreadScheduledExecutor();
			// One frame every 20 ms from the start; each run reads one frame from the microphone.
			clock.scheduleAtFixedRate(new Runnable()
			{
				public void run()
				{
					sendFrame(remote);
				}
			}, 0, 20, TimeUnit.MILLISECONDS);
			receiver = new Thread(new Runnable()
			{
				public void run()
				{
					receive();
				}
			}, "rtp-receiver");
			receiver.setDaemon(true);
			receiver.start();
		}

		void stop()
		{
			running = false;
			// Closing the socket makes a blocked receive throw, ending the receive loop.
			socket.close();
			// Only start sets clock, so a call that never connected has no recorder to release.
			if (clock != null)
			{
				clock.shutdownNow();
				recorder.release();
			}
		}

		/** One 20 ms frame from the microphone to the peer, run by the clock. */
		private void sendFrame(InetSocketAddress remote)
		{
			// A short read or an error (negative) leaves the rest silent: reading 100 zeroes
			// samples 100 to 159.
			int read = recorder.read(samples, 0, FRAME);
			for (int i = Math.max(read, 0); i < FRAME; i++)
			{
				samples[i] = 0;
			}
			CaptureCounter.count++;
			// Payload type 0; the timestamp advances 160 per packet, one frame of samples.
			Rtp.header(packet, 0, sequence, sequence * FRAME, ssrc, false);
			sequence++;
			for (int i = 0; i < FRAME; i++)
			{
				packet[12 + i] = G711.encode(samples[i]);
			}
			try
			{
				socket.send(new DatagramPacket(packet, packet.length, remote));
			}
			catch (IOException e)
			{
				// The call ended.
			}
		}

		private void receive()
		{
			byte[] buffer = new byte[2048];
			short[] samples = new short[FRAME * 4];
			AudioTrack track = null;
			try
			{
				// A playback buffer of 160 × 2 × 8 = 2560 bytes, eight frames.
				track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, FRAME * 2 * 8, AudioTrack.MODE_STREAM);
				track.play();
				while (running)
				{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					// Skips packets too short for a header, not RTP version 2 or not payload type
					// 0 (PCMU); these are not counted.
					if (packet.getLength() < 12 || (buffer[0] & 0xC0) != 0x80 || (buffer[1] & 0x7F) != 0)
					{
						continue;
					}
					PacketStatistics.packetReceived(Rtp.sequence(buffer));
					// One sample per payload byte, at most 640: a 172-byte packet gives 160
					// samples.
					int count = Math.min(packet.getLength() - 12, samples.length);
					for (int i = 0; i < count; i++)
					{
						samples[i] = G711.decode(buffer[12 + i]);
					}
					track.write(samples, 0, count);
					PlaybackCounter.count++;
				}
			}
			catch (IOException | RuntimeException e)
			{
				// A closed socket from stop or an audio error ends playback; the track is released
				// either way.
				Log.i("SIPProvider", "audio stopped: " + e);
			}
			finally
			{
				if (track != null)
				{
					track.release();
				}
			}
		}
	}

	/** The fixed RTP header (RFC 3550) for payload type 0. */
	static final class Rtp
	{
		private Rtp()
		{
		}

		static void header(byte[] p, int payloadType, int sequence, int timestamp, int ssrc, boolean marker)
		{
			// 0x80 is version 2 with no padding, extension or CSRC.
			p[0] = (byte) 0x80;
			// Marker bit on top, payload type in the low seven bits.
			p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
			// Big-endian 16 bits; the casts drop higher bits, so 300 gives 0x01, 0x2C.
			p[2] = (byte) (sequence >> 8);
			p[3] = (byte) sequence;
			p[4] = (byte) (timestamp >> 24);
			p[5] = (byte) (timestamp >> 16);
			p[6] = (byte) (timestamp >> 8);
			p[7] = (byte) timestamp;
			p[8] = (byte) (ssrc >> 24);
			p[9] = (byte) (ssrc >> 16);
			p[10] = (byte) (ssrc >> 8);
			p[11] = (byte) ssrc;
		}

		static int sequence(byte[] p)
		{
			// Reads the same two bytes back unsigned: 0x01, 0x2C gives 300.
			return ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
		}
	}

	/** G.711 mu-law, the PCMU payload. */
	static final class G711
	{
		private G711()
		{
		}

		static byte encode(short sample)
		{
			int s = sample;
			// Bit 15 of the sample gives the sign: 0x80 for a negative one.
			int sign = (s >> 8) & 0x80;
			if (sign != 0)
			{
				s = -s;
			}
			// Clipped to 32635, then 0x84 is added as G.711's bias.
			s = Math.min(s, 32635) + 0x84;
			int exponent = 7;
			// The exponent is the highest set bit's position minus 7, searched from bit 14 down;
			// silence (0 + 0x84 = 132) reaches 0.
			for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1)
			{
				exponent--;
			}
			// The four bits below the leading one: silence gives mantissa 0 and, once inverted,
			// 0xFF.
			int mantissa = (s >> (exponent + 3)) & 0x0F;
			// All bits are inverted: 32767 clips to 32635, becomes 32767, exponent 7, mantissa 15,
			// and encodes as 0x80.
			return (byte) ~(sign | (exponent << 4) | mantissa);
		}

		static short decode(byte b)
		{
			int u = ~b & 0xFF;
			// Rebuilds the magnitude and removes the bias: 0xFF decodes to 0, and 0x80 to (15 × 8
			// + 132) × 128 − 132 = 32124.
			int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
			return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
		}
	}
}
