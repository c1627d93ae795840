/*
 * Runs the full-screen in-call screen for one incoming or outgoing call. It turns the launch
 * intent's extras into the initial status, number, contact name and photo. It turns button taps,
 * call keys, keypad digits and toggles into local broadcasts on a single action string, carrying
 * keys such as from_call or send_dtmf. Broadcasts coming back on another action go to a registered
 * receiver. While the activity lives it holds a wake lock, a Wi-Fi lock and a proximity listener
 * that blanks the content. It pauses music on start and resumes it on destroy. The static helpers
 * at the end act on a passed-in activity instance.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.media.CaptureCounter;
import com.elvalio.itelmobiledialer.media.PacketStatistics;
import com.elvalio.itelmobiledialer.media.PlaybackCounter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DtmfTonePlayer;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.apollo.max_tone.R;

@SuppressLint("NewApi")
public class CallFrameGUIActivity extends Activity implements SensorEventListener {
	LinearLayout qualityBar;
	TextView timerText;
	/**
	 * Tracks whether the gain panel is shown; each tap on the sound control or close button flips
	 * it and swaps the panel visibility and button image together.
	 */
	private boolean soundPanelOpen = false;
	private ImageView soundControlButton;
	private ViewGroup soundControlPanel;
	private TextView nameText;
	private TextView numberText;
	private MultiDirectionSlidingDrawer dialpadDrawer;
	private TextView enterNumberText;
	private ToggleButton muteButton;
	private ToggleButton speakerButton;
	/**
	 * Volume stream in effect before this screen changed it; onDestroy restores it, so it must be
	 * read before any setVolumeControlStream call in onCreate.
	 */
	private int savedVolumeStream;
	private ToggleButton soundButton;
	ToggleButton bluetoothButton;
	private SeekBar inControlBar, outControlBar;
	private LinearLayout endCallButtonSpace;
	private LinearLayout acceptDeclineButtonSpace;
	private LinearLayout muteButtonBack;
	private LinearLayout bluetoothButtonBack;
	private LinearLayout speakerButtonBack;
	private LinearLayout soundButtonBack;
	TextView statusText;
	DtmfTonePlayer dtmfPlayer;
	private ImageView contactImage;
	ImageView handleImage;

	TextView linkQualityText;
	ImageView linkQualityImage;

	private Handler handler;

	SharedPreferences preferences;
	private final boolean debugFlag = false;

	/**
	 * Static and volatile so that code outside this instance and on other threads reads the latest
	 * speaker state; setSpeaker updates it after sending the matching broadcast.
	 */
	public static volatile boolean speakerOn;
	/**
	 * One-shot flag read by onResume: when set, the next resume either asks for the headset proxy
	 * or unchecks the Bluetooth button, then clears it.
	 */
	boolean bluetoothRequested = false;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	BluetoothAdapter bluetoothAdapter = null;
	private BluetoothProfile.ServiceListener profileListener;
	BluetoothHeadset bluetoothHeadset;
	private BluetoothDevice connectedDevice = null;
	private final int maxRetries = 5;
	int tempCounter, tempIndex = 0, tempLimit;
	private int pendingState = 1;

	/**
	 * Resource entry names of the currently green level labels, one per seek bar; they start at
	 * level 1 and are replaced by highlightLevel.
	 */
	String inControlId = "in_control_1", outControlId = "out_control_1";
	int pendingAction = 0;

	/**
	 * Builds the screen and acquires its resources in a fixed order. It binds views and listeners,
	 * hides controls the API level can't support, registers the broadcast receiver before any
	 * action can be sent, and fills in the caller details. It may accept at once, then takes the
	 * sensor, wake and Wi-Fi locks and pauses music.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		speakerOn = false;
		pendingAction = 0;
		// Both media counters are reset so each call's screen starts counting from zero.
		PlaybackCounter.count = 0;
		CaptureCounter.count = 0;
		savedVolumeStream = getVolumeControlStream();

		setContentView(R.layout.callframe);

		handler = new Handler();

		qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
		// The bar keeps its layout space while hidden.
		qualityBar.setVisibility(View.INVISIBLE);

		linkQualityText = (TextView) findViewById(R.id.link_quality);
		linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);

		soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
		soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);

		dialpadDrawer = (MultiDirectionSlidingDrawer) this
				.findViewById(R.id.dialpad_drawer);

		handleImage = (ImageView) this
				.findViewById(R.id.handle);
		dialpadDrawer.setOnDrawerOpenListener(new DialpadOpenListener(this));
		dialpadDrawer.setOnDrawerCloseListener(new DialpadCloseListener(this));

		endCallButtonSpace = (LinearLayout) this
				.findViewById(R.id.endcall_button_space);
		acceptDeclineButtonSpace = (LinearLayout) this
				.findViewById(R.id.accept_decline_button_space);

		statusText = (TextView) findViewById(R.id.statustview);
		timerText = (TextView) findViewById(R.id.timertview);
		numberText = (TextView) findViewById(R.id.numtview);
		nameText = (TextView) findViewById(R.id.nametview);
		enterNumberText = (TextView) findViewById(R.id.enternumber);

		contactImage = (ImageView) findViewById(R.id.contact_image);

		muteButton = (ToggleButton) findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new MuteCheckedListener(this));

		bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
		bluetoothButton.setOnCheckedChangeListener(new BluetoothCheckedListener(this));

		speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		speakerButton.setOnCheckedChangeListener(new SpeakerCheckedListener(this));

		soundButton = (ToggleButton) findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new SoundCheckedListener(this));

		muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
		bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
		soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

		inControlBar = (SeekBar) findViewById(R.id.in_control);
		inControlBar.setOnSeekBarChangeListener(new InControlSeekListener(this));

		outControlBar = (SeekBar) findViewById(R.id.out_control);
		outControlBar.setOnSeekBarChangeListener(new InControlSeekListener(this));
		linkQualityText.setVisibility(View.GONE);
		linkQualityImage.setVisibility(View.GONE);

		// Below Gingerbread only mute and sound show. From Gingerbread up to Honeycomb, mute and
		// Bluetooth show. From Honeycomb on, mute, speaker and Bluetooth show. Each toggle and its
		// background view are switched together.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			muteButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.GONE);
			muteButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);
			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.GONE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);

		} else {
			muteButton.setVisibility(View.VISIBLE);
			speakerButton.setVisibility(View.VISIBLE);
			bluetoothButton.setVisibility(View.VISIBLE);
			soundButton.setVisibility(View.GONE);
			muteButtonBack.setVisibility(View.VISIBLE);
			speakerButtonBack.setVisibility(View.VISIBLE);
			bluetoothButtonBack.setVisibility(View.VISIBLE);
			soundButtonBack.setVisibility(View.GONE);
		}

		dtmfPlayer = new DtmfTonePlayer();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Defaults to the accept/decline row; the "from_dialer" extra below may switch it to the
		// end-call row for outgoing calls.
		acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
		endCallButtonSpace.setVisibility(View.GONE);

		LocalBroadcastManager.getInstance(this).registerReceiver(
				callReceiver,
				new IntentFilter(
						"com.elvalio.dialer.broadcastfromdialer"));

		// An "incoming" extra shows the incoming status and routes volume keys to the ring stream.
		// An "outgoing" extra shows the calling status and switches to the in-call layout. With no
		// extra, or any other value, the default layout stays.
		String dialogId = getIntent().getStringExtra("from_dialer");
		if (dialogId != null) {
			if (dialogId.compareTo("incoming") == 0) {
				statusText.setText(getString(R.string.incoming_call));
				setVolumeControlStream(AudioManager.STREAM_RING);
				findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
				findViewById(R.id.accept_decline_button_space)
						.setVisibility(View.VISIBLE);
			} else if (dialogId.compareTo("outgoing") == 0) {
				statusText.setText(getString(R.string.calling));
				showCallingState();
			}
		}
		String number = getIntent().getStringExtra("number");
		numberText.setText(number);
		// Contact lookup by number; a null name falls back to the unknown-caller string.
		String name = ContactUtils.getContactName(this, number);
		if (name == null) {
			name = getString(R.string.unknown);
		}
		nameText.setText(name);
		// A decoded photo bitmap is preferred. Failing that, the photo URI is tried, and if both
		// are null the layout's default image stays.
		Bitmap contactImg = ContactUtils.getContactPhoto(this, number);
		if (contactImg == null) {
			Uri imgUri = ContactUtils.getContactPhotoUri(this, number);
			if (imgUri != null)
				contactImage.setImageURI(imgUri);
		} else {
			contactImage.setImageBitmap(contactImg);
		}

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			// The dim wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. If
			// creation throws, wakeLock stays null, and both the acquire below and the release in
			// onDestroy check for that.
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"MobileDialer");
		} catch (Exception e) {
			// do nothing
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// A true "fromDialogue" extra accepts the call straight away. It runs after the receiver
		// is registered, so replies to the accept broadcast can be received.
		if (getIntent().getBooleanExtra("fromDialogue", false) == true)
			acceptCall();
		// Passing the handler delivers sensor events on the main thread, which onSensorChanged
		// needs because it changes views.
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL, handler);
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		// These window flags let the call screen show over the lock screen, dismiss the keyguard,
		// and turn the screen on and keep it on while shown.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			// A full-mode Wi-Fi lock is held for the activity's life. A failure is only logged,
			// which leaves wifiLock null or unheld, and onDestroy checks both.
			WifiManager wifi = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"MobileDialer");

			wifiLock.acquire();
		} catch (Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Music playing now is paused by broadcast, and the flag is stored in preferences so
		// onDestroy knows to resume it.
		if (am.isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			sendBroadcast(i);
			setMusicPauseFlag(preferences, true);
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before the method returns.
	 */
	private static void setMusicPauseFlag(SharedPreferences sp, boolean flag) {
		sp.edit().putBoolean("music_pause_request_flag", flag).commit();
	}

	/**
	 * Routes every clickable control wired to this method. Keypad digits each send the digit as
	 * DTMF, append it to the entered-number text and play a local tone. Accept, decline and
	 * end-call map to acceptCall or rejectCall.
	 */
	public void onClick(View button) {
		int buttonId = button.getId();
		if(buttonId == R.id.accept_button) {
			acceptCall();
		} else if(buttonId == R.id.cp_one) {
			sendCallAction("send_dtmf", "1");
			enterNumberText.setText(enterNumberText.getText().toString() + "1");
			dtmfPlayer.playTone(1);
		} else if(buttonId == R.id.cp_two) {
			sendCallAction("send_dtmf", "2");
			enterNumberText.setText(enterNumberText.getText().toString() + "2");
			dtmfPlayer.playTone(2);
		} else if(buttonId == R.id.cp_three) {
			sendCallAction("send_dtmf", "3");
			enterNumberText.setText(enterNumberText.getText().toString() + "3");
			dtmfPlayer.playTone(3);
		} else if(buttonId == R.id.cp_four) {
			sendCallAction("send_dtmf", "4");
			enterNumberText.setText(enterNumberText.getText().toString() + "4");
			dtmfPlayer.playTone(4);
		} else if(buttonId == R.id.cp_five) {
			sendCallAction("send_dtmf", "5");
			enterNumberText.setText(enterNumberText.getText().toString() + "5");
			dtmfPlayer.playTone(5);
		} else if(buttonId == R.id.cp_six) {
			sendCallAction("send_dtmf", "6");
			enterNumberText.setText(enterNumberText.getText().toString() + "6");
			dtmfPlayer.playTone(6);
		} else if(buttonId == R.id.cp_seven) {
			sendCallAction("send_dtmf", "7");
			enterNumberText.setText(enterNumberText.getText().toString() + "7");
			dtmfPlayer.playTone(7);
		} else if(buttonId == R.id.cp_eight) {
			sendCallAction("send_dtmf", "8");
			enterNumberText.setText(enterNumberText.getText().toString() + "8");
			dtmfPlayer.playTone(8);
		} else if(buttonId == R.id.cp_nine) {
			sendCallAction("send_dtmf", "9");
			enterNumberText.setText(enterNumberText.getText().toString() + "9");
			dtmfPlayer.playTone(9);
		} else if(buttonId == R.id.cp_star) {
			sendCallAction("send_dtmf", "*");
			enterNumberText.setText(enterNumberText.getText().toString() + "*");
			// Star and hash use tone indices 10 and 11, while digits pass their own value; for
			// example, pressing 7 sends "7" and plays tone 7.
			dtmfPlayer.playTone(10);
		} else if(buttonId == R.id.cp_zero) {
			sendCallAction("send_dtmf", "0");
			enterNumberText.setText(enterNumberText.getText().toString() + "0");
			dtmfPlayer.playTone(0);
		} else if(buttonId == R.id.cp_hash) {
			sendCallAction("send_dtmf", "#");
			enterNumberText.setText(enterNumberText.getText().toString() + "#");
			dtmfPlayer.playTone(11);
		} else if(buttonId == R.id.close_button || buttonId == R.id.sound_control_button) {
			if(!soundPanelOpen) {
				soundControlButton.setImageResource(R.drawable.gain_on);
				soundControlPanel.setVisibility(View.VISIBLE);
			}else {
				soundControlButton.setImageResource(R.drawable.gain_off);
				soundControlPanel.setVisibility(View.GONE);
			}
			soundPanelOpen = !soundPanelOpen;
		} else if(buttonId == R.id.decline_button || buttonId == R.id.endcall_button) {
			rejectCall();
		}
	}

	/**
	 * If the call state is already READY, the screen finishes on resume without processing any
	 * pending Bluetooth request.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ForegroundTracker.activityResumed();

		if (SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}
		// The headset profile proxy is asked for only from Honeycomb on and only with the adapter
		// enabled. If Bluetooth was requested but the adapter is still off, the toggle is
		// unchecked.
		if (bluetoothRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter.isEnabled()) {
			profileListener = new HeadsetServiceListener(this);
			bluetoothAdapter
					.getProfileProxy(
							this,
							profileListener,
							BluetoothProfile.HEADSET);
		} else if (bluetoothRequested && !bluetoothAdapter.isEnabled()) {
			bluetoothButton.setChecked(false);
		}
		bluetoothRequested = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ForegroundTracker.activityPaused();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it receives the activity so it can
	 * update this screen.
	 */
	private BroadcastReceiver callReceiver = new CallBroadcastReceiver(
			this);

	/**
	 * Undoes what onCreate set up. It restores the volume stream and unregisters the receiver.
	 * Each still-checked toggle sends its stop action, so speaker, mute or Bluetooth routing does
	 * not outlive the screen. It then drops the sensor listener and locks and resumes any music it
	 * paused.
	 */
	@Override
	protected void onDestroy() {
		setVolumeControlStream(savedVolumeStream);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);

		if (speakerButton.isChecked()) {
			sendCallAction("from_call", "stop_speaker");
		}
		if (muteButton.isChecked()) {
			sendCallAction("from_call", "stop_mute");
		}
		if (bluetoothButton.isChecked()) {
			sendCallAction("from_call", "stop_bluetooth");
		}
		sensorManager.unregisterListener(this);
		// Each lock is released only if it exists and is held, since releasing an unheld wake lock
		// throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		// Resumes music only when onCreate stored the pause flag, then clears it so a later screen
		// does not resume music it never paused.
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "play");
			sendBroadcast(i);
			setMusicPauseFlag(preferences, false);
		}
		super.onDestroy();
	}

	/**
	 * Hides the quality bar at once and finishes 200 ms later on the main handler, which leaves
	 * time for the reject broadcast to go out first.
	 */
	final void finishAfterDelay() {
		qualityBar.setVisibility(View.INVISIBLE);
		handler.postDelayed(new FinishRunnable(), 200);
	}

	/**
	 * Sends one local broadcast with a single extra whose key is actionFrom and whose value is
	 * actionString; for example, ("send_dtmf", "5") gives send_dtmf=5. Local broadcasts stay
	 * inside this app's process.
	 */
	void sendCallAction(final String actionFrom,
			final String actionString) {
		final Intent in = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		in.putExtra(actionFrom, actionString);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}

	/**
	 * Hardware keys mapping to a digit, # or *, and the delete key, are consumed and do nothing.
	 * The call key accepts and the end-call key rejects, both returning true. Every other key
	 * returns false so the system handles it.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		final char keyPressed = KeyCharacterMap.load(event.getDeviceId())
				.getNumber(keyCode);
		if ((keyPressed >= '0' && keyPressed <= '9') || keyPressed == '#'
				|| keyPressed == '*' || keyCode == KeyEvent.KEYCODE_DEL)
			return true;
		else if(keyCode == KeyEvent.KEYCODE_CALL)
			acceptCall();
		else if(keyCode == KeyEvent.KEYCODE_ENDCALL)
			rejectCall();
		else
			return false;
		return true;
	}

	/**
	 * Only sends the accept request; any layout change for the answered call is left to whatever
	 * handles the broadcast.
	 */
	private void acceptCall() {
		sendCallAction("from_call", "accept");
	}

	/**
	 * Unlike accepting, rejecting also schedules this screen to close.
	 */
	private void rejectCall() {
		sendCallAction("from_call", "reject");
		finishAfterDelay();
	}

	/**
	 * Finishes the outer activity; posted by finishAfterDelay.
	 */
	private final class FinishRunnable implements Runnable {
		@Override
		public final void run() {
			CallFrameGUIActivity.this.finish();
		}
	}

	final void showCallingState() {
		// Volume keys move to the voice-call stream, and accept/decline is swapped for end-call.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Reads the first proximity value. A reading above 0.0 clears FULLSCREEN and shows the
	 * content's root view; a reading of 0.0 sets FULLSCREEN and hides it. The window attributes
	 * are then reapplied on every event.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = getWindow()
				.getAttributes();

		float distance = event.values[0];
		final ViewGroup decor = (ViewGroup) window.getDecorView();
		View contentView = decor.findViewById(android.R.id.content);
		View contentChild = ((ViewGroup) contentView).getChildAt(0);

		// Hide the content while the proximity sensor is covered.
		if (distance > 0.0) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentChild.setVisibility(View.VISIBLE);
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentChild.setVisibility(View.INVISIBLE);
		}
		window.setAttributes(layoutParams);
	}

	/**
	 * Enabling with the adapter off asks the system to turn Bluetooth on, and the answer arrives
	 * in onActivityResult. With the adapter on, Honeycomb and later request the headset profile
	 * proxy, while older versions show a toast and send start_bluetooth directly. Disabling always
	 * shows a toast and sends stop_bluetooth.
	 */
	final void setBluetoothEnabled(boolean enable) {
		if (enable) {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 100 is what onActivityResult matches to recognise this request.
				startActivityForResult(enableIntent, 100);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					profileListener = new HeadsetServiceListener(this);
					bluetoothAdapter.getProfileProxy(this, profileListener,
							BluetoothProfile.HEADSET);
				} else {
					Toast.makeText(this, getString(R.string.bluetooth_on),
							Toast.LENGTH_LONG).show();
					sendCallAction("from_call", "start_bluetooth");
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.bluetooth_off),
					Toast.LENGTH_SHORT).show();
			sendCallAction("from_call", "stop_bluetooth");
		}
	}

	/**
	 * When the user approves the enable request, this calls setBluetoothEnabled(true) again, which
	 * now takes the adapter-enabled path. Any other result unchecks the Bluetooth toggle.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				setBluetoothEnabled(true);
			} else
				bluetoothButton.setChecked(false);
		}
	}

	/**
	 * Static helper taking the activity explicitly: true sends start_mute and false sends
	 * stop_mute.
	 */
	static void setMute(CallFrameGUIActivity activity, boolean mute) {
		if (mute) {
			activity.sendCallAction("from_call", "start_mute");
			return;
		}
		activity.sendCallAction("from_call", "stop_mute");
	}

	/**
	 * The static speakerOn flag is updated right after each broadcast, so it follows the last
	 * request sent rather than any confirmed state.
	 */
	static void setSpeaker(CallFrameGUIActivity activity, boolean on) {
		if (on) {
			activity.sendCallAction("from_call", "start_speaker");
			speakerOn = true;
			return;
		}
		activity.sendCallAction("from_call", "stop_speaker");
		speakerOn = false;
	}

	/**
	 * The flag is inverted relative to the action: off=true sends stop_sound and off=false sends
	 * start_sound.
	 */
	static void setSoundOff(CallFrameGUIActivity activity, boolean off) {
		if (off) {
			activity.sendCallAction("from_call", "stop_sound");
			return;
		}
		activity.sendCallAction("from_call", "start_sound");
	}

	// Resets the label of the currently selected level back to white.
	static void clearSelectedLevel(CallFrameGUIActivity activity, SeekBar bar) {
		// This reads the stored label name that highlightLevel overwrites, so it must run before
		// highlightLevel for the previous label to be reset to white.
		String selectedId;
		if (bar.getId() == R.id.in_control) {
			selectedId = activity.inControlId;
		} else {
			selectedId = activity.outControlId;
		}
		if (selectedId != null) {
			((TextView) activity.findViewById(activity.getResources().getIdentifier(selectedId, "id", activity.getPackageName())))
					.setTextColor(Color.WHITE);
		}
	}

	// Marks the label matching the new level in green.
	static void highlightLevel(CallFrameGUIActivity activity, SeekBar bar, int progress) {
		// Builds the label's resource name from the bar and level, stores it, and colors it green;
		// for example, level 3 on the in bar gives "in_control_3". The name is resolved at runtime
		// with getIdentifier.
		String selectedId;
		if (bar.getId() == R.id.in_control) {
			selectedId = "in_control_".concat(String.valueOf(progress));
			activity.inControlId = selectedId;
		} else {
			selectedId = "out_control_".concat(String.valueOf(progress));
			activity.outControlId = selectedId;
		}
		((TextView) activity.findViewById(activity.getResources().getIdentifier(selectedId, "id", activity.getPackageName())))
				.setTextColor(Color.GREEN);
	}

	/**
	 * Shows the quality text and icon and sets them from the packet counters gathered since the
	 * last reset.
	 */
	static void updateLinkQuality(CallFrameGUIActivity activity) {
		activity.linkQualityText.setVisibility(View.VISIBLE);
		activity.linkQualityImage.setVisibility(View.VISIBLE);
		// With zero packets received, it shows the network-error label and returns before the
		// resets, so the counters keep accumulating until packets arrive.
		if (PacketStatistics.getReceivedPacketCount() == 0) {
			activity.linkQualityText.setText(activity.getString(R.string.quality_network_error));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
			return;
		}
		// Integer division by 5 and then the thresholds below: 100 missing gives 20, which is
		// good; 104 also gives 20; 150 gives 30, which is medium; 205 gives 41, which is poor.
		// Both counters are then reset, so each call measures only the interval since the previous
		// one.
		int missingPercent = PacketStatistics.getMissingPacketCount() / 5;
		PacketStatistics.resetMissingPacketCount();
		PacketStatistics.resetReceivedPacketCount();
		Log.i("CallQuality", "missing % is ".concat(String.valueOf(missingPercent)));
		// The missing-packet percentage decides the quality label.
		if (missingPercent <= 20) {
			activity.linkQualityText.setText(activity.getString(R.string.quality_good));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
		} else if (missingPercent <= 40) {
			activity.linkQualityText.setText(activity.getString(R.string.quality_medium));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
		} else {
			activity.linkQualityText.setText(activity.getString(R.string.quality_poor));
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		}
	}
}
