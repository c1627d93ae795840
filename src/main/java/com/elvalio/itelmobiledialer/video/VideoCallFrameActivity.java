/*
 * Runs the full-screen video call screen. onCreate sizes the remote video surface from the screen
 * and the saved bitrate, then wires the views, surface callbacks, animations, local broadcast
 * receivers and audio route. It also starts the call duration timer and a five-second auto-hide of
 * the controls. Helper classes are handed this activity, and package-visible members such as
 * createEncoder, startPlaying, scheduleFinish and the preview sizers are the entry points they can
 * reach. Call actions such as mute, speaker and reject are sent to the dialer as local broadcasts,
 * and onDestroy undoes the receivers, timers, speaker route, volume stream and any music pause.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.customview.PreviewTouchListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.util.VideoBitrates;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H263Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264Encoder;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.playback.H2631998PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H263PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.H264PlaybackController;
import com.elvalio.itelmobiledialer.video.playback.PlaybackController;
import com.elvalio.itelmobiledialer.video.player.HardwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.SoftwareVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Suppresses lint's API-level warnings for newer calls such as setX and setY used below.
 */
@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {

	/**
	 * Filled from the default display in onCreate; the initial 1 keeps the height/width ratio
	 * finite if it is read before then.
	 */
	public static double screenWidth = 1;
	public static double screenHeight = 1;

	/**
	 * Pixel size of the remote video surface, recomputed in onCreate to fit the screen at the
	 * codec aspect ratio; these defaults only hold until then.
	 */
	public static double videoViewWidth = 240;
	public static double videoViewHeight = 320;
	static String TAG = "VideoCallFrameActivity";
	public static SurfaceView cameraPreview;

	SurfaceView videoPlayerView;

	
	/**
	 * Created in startPlaying for the negotiated codec and stopped by rejectCall; null until
	 * playback has started once.
	 */
	PlaybackController playbackTask;

	private String remoteNumber;
	
	/**
	 * Either "MEDIUM" or "SMALL", written by setPreviewMedium and setPreviewSmall to record the
	 * preview size last applied.
	 */
	public String previewSize = "MEDIUM";
    public static int previewState = 1;
    public static int orientation = 1;

	/**
	 * Posted to uiHandler by scheduleFinish, so it runs on the main thread. The finishing flag
	 * makes repeated requests finish the activity only once, and the 200 ms sleep blocks the main
	 * thread before finish().
	 */
	final private class FinishRunnable implements Runnable {
		@Override
		public final void run() {
			if (VideoCallFrameActivity.this.finishing == false) {
				finishing = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				VideoCallFrameActivity.this.finish();
			}
		}
	}

	private ImageView muteButton;
	private ImageView speakerButton;
	ImageView keypadButton;
	private ImageView holdButton;
	ImageView drawerHandle;
	private MultiDirectionSlidingDrawer dialpadDrawer;

	float density;
	/**
	 * Flipped by the hold button; being static, it keeps its value across activity instances.
	 */
	public static boolean onHold;
	private int savedVolumeStream;
	private WifiManager.WifiLock wifiLock;
	LinearLayout controlsLayout = null;
	LinearLayout durationLayout = null;

	/**
	 * Daemon timer that runs HideControlsTask. A cancelled Timer cannot schedule again, so
	 * rescheduleHideTimer replaces both the timer and the task.
	 */
	Timer hideTimer;
	TimerTask hideTask;

	GestureDetectorCompat gestureDetector;

	Animation buttonsSlideDown;
	Animation buttonsSlideUp;
	Animation durationSlideUp;
	Animation durationSlideDown;
	/**
	 * Wall-clock millis of the latest tap handled by toggleControls; 0 until the first tap.
	 */
	long lastTapTime;

	
	SurfaceHolder.Callback videoSurfaceCallback;
	SurfaceHolder.Callback previewSurfaceCallback;
	CameraController previewLayoutHelper;
	// touch listener for the camera preview
	PreviewTouchListener previewTouchListener;
	Animation.AnimationListener slideDownListener;
	Animation.AnimationListener slideUpListener;

	TextView nameView;
	TextView timerView;
	SharedPreferences preferences;

	/**
	 * Started in onCreate and cancelled in onDestroy; ticks once a second to refresh timerView.
	 */
	CallDurationTimer callTimer = new CallDurationTimer();
	String bitrateName = VideoBitrates.names[2];

	/**
	 * Frame size chosen in onCreate from bitrateName: 640x480 for the first two bitrate names,
	 * 320x240 for any other.
	 */
	int codecWidth;
	int codecHeight;

	VideoPlayer videoPlayer = null;
	private H264ParameterSets parameterSets = null;
	Encoder encoder = null;

	/**
	 * Volatile one-shot guard, read and set by FinishRunnable.
	 */
	private volatile boolean finishing = false;

	/**
	 * Parsed from the "codec_type" extra: 264 selects H.264, while 263 and 2631998 select the
	 * H.263 variants.
	 */
	int codecType = 264;

	
	/**
	 * Static, so it outlives this instance; createEncoder sets it true only when its try body
	 * completes without throwing.
	 */
	public static boolean encoderStarted = false;
	Handler uiHandler = null;

	

	/**
	 * Both receivers are registered with LocalBroadcastManager in onCreate and unregistered in
	 * onDestroy. Only broadcasts sent inside this process while the activity exists reach them.
	 */
	private BroadcastReceiver killReceiver = new KillVideoReceiver(this);

	private BroadcastReceiver openDecoderReceiver = new OpenDecoderReceiver(this);

	/**
	 * Sends the in-process "kill_video_activity" broadcast with the crash text under
	 * "video_crashed". It matches killReceiver's filter, so it is delivered only between onCreate
	 * and onDestroy of an instance.
	 */
	public static void sendKillVideoBroadcast(Context context, String crashMessage) {
		Intent intent = new Intent("kill_video_activity");
		intent.putExtra("video_crashed", crashMessage);

		LocalBroadcastManager.getInstance(context)
				.sendBroadcast(intent);

		return;
	}

	/**
	 * Same delivery rule as sendKillVideoBroadcast, using the "open_ffmpeg_decoder" action that
	 * openDecoderReceiver listens for, with no extras.
	 */
	public static void sendOpenDecoderBroadcast(Context context) {
		Intent intent = new Intent("open_ffmpeg_decoder");
		LocalBroadcastManager.getInstance(
				context).sendBroadcast(intent);
		return;
	}

	/**
	 * Registered near the end of onCreate for the "com.elvalio.dialer.broadcastfromdialer" action.
	 */
	BroadcastReceiver dialerReceiver = new DialerBroadcastReceiver(this);

	/**
	 * Toggled by the mute button; each change is also sent to the dialer as start_mute or
	 * stop_mute.
	 */
	private boolean muted = false;

	/**
	 * Mirrors the last route requested through setSpeakerOn.
	 */
	private boolean speakerOn = false;

	private SensorManager sensorManager;
	private Sensor proximitySensor;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.i("VideoCallFrameActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_main);
		uiHandler = new Handler(getMainLooper());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A failure to create or acquire the wifi lock is only logged; wifiLock may then stay
		// null, which releaseWifiLock tolerates.
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception e) {
			Log.e("MobileDialer", "WifiLock: ", e);
		}

		
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(killReceiver, new IntentFilter("kill_video_activity"));
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(openDecoderReceiver, new IntentFilter("open_ffmpeg_decoder"));

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The stored index picks an entry of VideoBitrates.names, defaulting to index 2.
		bitrateName = VideoBitrates.names[preferences.getInt("video_bitrate", 2)];

		if (bitrateName.equalsIgnoreCase(VideoBitrates.names[0])) {
			codecWidth = 640;
			codecHeight = 480;
		} else if (bitrateName.equalsIgnoreCase(VideoBitrates.names[1])) {
			codecWidth = 640;
			codecHeight = 480;
		} else {
			codecWidth = 320;
			codecHeight = 240;
		}

		// set screen size here
		WindowManager windowManager = getWindowManager();
		// Display.getSize needs API 13; older devices use the deprecated width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			windowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth(); // deprecated
			screenHeight = display.getHeight(); // deprecated
		}
		orientation = getResources().getConfiguration().orientation;

		density = getResources().getDisplayMetrics().density;

		// initializing views
		videoPlayerView = (SurfaceView) findViewById(R.id.videoPlayer);
		cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);
		
		controlsLayout = (LinearLayout) findViewById(R.id.view);
		durationLayout = (LinearLayout) findViewById(R.id.durationView);

		nameView = (TextView) findViewById(R.id.nametview);
		timerView = (TextView) findViewById(R.id.timertview);

		speakerButton = (ImageView) findViewById(R.id.speaker_button);
		keypadButton = (ImageView) findViewById(R.id.keypad_button);
		muteButton = (ImageView) findViewById(R.id.mute_button);
		holdButton = (ImageView) findViewById(R.id.hold_button);
		dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
		drawerHandle = (ImageView) findViewById(R.id.handle);

		dialpadDrawer.setOnDrawerOpenListener(new DialpadDrawerListener(this));

		dialpadDrawer.setOnDrawerCloseListener(new DialpadDrawerCloseListener(this));

		videoPlayerView.getParent();
		ViewGroup.LayoutParams surfaceParams = videoPlayerView.getLayoutParams();

		// Fits the video to the screen at the codec's aspect ratio, with codecWidth as the tall
		// side. For example, a 1080x1920 portrait screen at 320x240 gives 1920/1080 = 1.78 > 1.33,
		// so the view is 1080 wide and 1080*320/240 = 1440 tall. A relatively wider screen takes
		// the full height instead.
		if ((screenHeight / screenWidth) > ((double) codecWidth / codecHeight)) {
			videoViewWidth = screenWidth;

			videoViewHeight = (screenWidth * (double) codecWidth) / (double) codecHeight;
		} else {
			videoViewHeight = screenHeight;

			videoViewWidth = (screenHeight * (double) codecHeight) / (double) codecWidth;
		}
		surfaceParams.width = (int) videoViewWidth;
		surfaceParams.height = (int) videoViewHeight;

		videoPlayerView.setLayoutParams(surfaceParams);

		{
			// Places the preview at the video view's left edge and halfway down to the video
			// view's top; any exception here is only logged.
			try {
				float vx = videoPlayerView.getX();
				float vy = videoPlayerView.getY();
				cameraPreview.setY(vy / 2); // position preview on the upper part of the screen
				cameraPreview.setX(vx);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Bundle bundle = getIntent().getExtras();

		// Throws if the extra is missing or not an integer. The value later picks the encoder in
		// createEncoder and the player in startPlaying.
		codecType = Integer.parseInt(bundle.getString("codec_type"));

		remoteNumber = bundle.getString("number");
		// The raw number is shown first and is replaced by the contact name when a contact is
		// found.
		nameView.setText(remoteNumber);

		/**
		 * Get the contact name if exists.
		 */

		String contactName = ContactUtils.getContactName(this, remoteNumber);

		if (contactName == null) {
			contactName = remoteNumber;
		}

		nameView.setText(contactName);

		// Start the call timer
		callTimer.start();

		// The encoding callback goes on the camera preview surface and the player callback on the
		// remote video surface; each is given this activity.
		previewSurfaceCallback = new EncodingCallback(this);

		videoSurfaceCallback = new PlayerSurfaceCallback(this);

		// Add the callbacks to the surface holders.
		cameraPreview.getHolder().addCallback(previewSurfaceCallback);
		videoPlayerView.getHolder().addCallback(videoSurfaceCallback);

		// Listeners for the control animations
		slideDownListener = new SlideDownAnimationListener(this);
		slideUpListener = new SlideUpAnimationListener(this);

		// Load the animations for ui controls like buttons
		buttonsSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
		buttonsSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);
		buttonsSlideDown.setAnimationListener(slideDownListener);
		buttonsSlideUp.setAnimationListener(slideUpListener);

		// Load the animations for call duration timer
		durationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
		durationSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);
		// The duration animations share the button listeners: the show animations (buttonsSlideUp,
		// durationSlideDown) report to slideUpListener, and the hide ones report to
		// slideDownListener.
		durationSlideUp.setAnimationListener(slideDownListener);
		durationSlideDown.setAnimationListener(slideUpListener);

		lastTapTime = 0;
		// Setup timer and timertask to hide the ui controls if user does not
		// interact with screen
		hideTimer = new Timer(true);
		// The controls hide 5 seconds after launch unless toggleControls reschedules the task.
		hideTask = new HideControlsTask(this);
		hideTimer.schedule(hideTask, 5000);

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		String whereFrom = getIntent().getStringExtra("from_dialer");
		String number = getIntent().getStringExtra("number");

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		// Set touch listener on the camera preview.
		previewTouchListener = new PreviewTouchListener(this, this, cameraPreview, mainLayout);
		cameraPreview.setOnTouchListener(previewTouchListener);
		// Activity-level touches reach this detector through onTouchEvent; the camera preview has
		// its own touch listener.
		gestureDetector = new GestureDetectorCompat(this, new VideoGestureListener());
		// The previous stream is restored in onDestroy; until then the volume keys adjust the
		// voice call stream.
		savedVolumeStream = getVolumeControlStream();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Set the initial audio path to loudspeaker
		setSpeakerOn(true);

		// If music player is playing then pause it.
		if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			this.sendBroadcast(i);
			// The pause is recorded in preferences so that onDestroy knows to send the matching
			// play command.
			setMusicPauseFlag(preferences, true);
		}

		// If headset is connected then transfer the audio path to headset.
		if (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
			setSpeakerOn(false);
		} else {
			setSpeakerOn(true);
		}
		
	}

	private static void setMusicPauseFlag(SharedPreferences pref, boolean flag) {
		// commit writes synchronously, so the flag is stored before the caller continues.
		pref.edit().putBoolean("music_pause_request_flag", flag).commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; the return value comes from the default Activity
		// handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onResume() {
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		ForegroundTracker.activityResumed();
	    // A call state of READY is treated as no active call, so the screen closes at once and the
	    // proximity listener is not registered.
	    if (SIPProvider.callState == CallState.READY) {
			finish();
			return;
		}
		// Readings are delivered on uiHandler's main looper, so onSensorChanged can change the
		// window directly; onPause unregisters the listener.
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL, uiHandler);
       
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Passes the current display rotation and the codec size to the preview helper before the
		// default handling.
		previewLayoutHelper.onRotationChanged(getWindowManager()
				.getDefaultDisplay().getRotation(), codecWidth, codecHeight);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		Log.i("VideoCallFrameActivity", "onPause");
		ForegroundTracker.activityPaused();
		sensorManager.unregisterListener(this);
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		Log.i("VideoCallFrameActivity", "onDestroy");
		// Cancels both timers so that no tick or hide task touches the views after destruction.
		callTimer.cancel();
		hideTimer.cancel();

		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(killReceiver);

		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(openDecoderReceiver);

		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(dialerReceiver);

		// Turns the speaker off and returns the volume keys to the stream saved in onCreate.
		setSpeakerOn(false);
		setVolumeControlStream(savedVolumeStream);

		// Resumes music only if this screen paused it, then clears the flag so that a later screen
		// does not send play again.
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "play");
			this.sendBroadcast(i);
			setMusicPauseFlag(preferences, false);
		}

	    super.onDestroy();
	}

	/**
	 * Builds and starts an encoder for codecType at codecWidth x codecHeight, setting its start
	 * time in microseconds from System.nanoTime. The frame size is passed to
	 * ColorFormatAndRotationHandler with the height first. If construction or start throws, the
	 * error is logged and finish() is called. The returned encoder is then null if construction
	 * failed, or an instance whose start failed.
	 */
	protected final Encoder createEncoder() {
		Encoder encoder = null;
		try {

			if (this.codecType == 264) {
				Log.i(TAG, "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : "
						+ preferences.getString("video_selected_codec_for_next_run_for_h264",
								"video_codec_library_undefined"));
				encoder = new H264Encoder(codecWidth, codecHeight, this);

				ColorFormatAndRotationHandler.setFrameSize(codecHeight, codecWidth);

				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.start();

			} else if (codecType == 2631998 || codecType == 263) {
				encoder = new H263Encoder(codecWidth, codecHeight, this);
				ColorFormatAndRotationHandler.setFrameSize(codecHeight, codecWidth);
				encoder.setStartTimeUs(System.nanoTime() / 1000);
				encoder.start();
			}
			// Reached for any codec type. Codec types other than 264, 263 and 2631998 return a null
			// encoder.
			encoderStarted = true;
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

		return encoder;
	}

	// helper method to init audio path
	private void setSpeakerOn(boolean on) {
		// Only asks the dialer to switch the route; the local flag and the button highlight change
		// immediately, without waiting for a reply.
		if (on) {
			sendDialerGuiBroadcast("from_call", "start_speaker");
			speakerOn = true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		} else {
			sendDialerGuiBroadcast("from_call", "stop_speaker");
			speakerOn = false;
			speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * Can be called from any thread, since the finish runs on uiHandler's main looper; repeated
	 * calls still finish only once.
	 */
	final void scheduleFinish() {
		uiHandler.post(new FinishRunnable());
	}

	private void sendDialerGuiBroadcast(String where, String msg) {
		// Every call action reaches the dialer through this in-process broadcast, which carries
		// one extra with key where and value msg.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(where, msg);
		LocalBroadcastManager.getInstance(
				this).sendBroadcast(intent);
	}

	// handles clicks on the call control buttons

		
		public void onClick(View view) {
			// Dispatches on the clicked view's id; each toggle keeps its button's pressed
			// background in step with the state it sends.
			switch (view.getId()) {
			case R.id.endcall_button:

				rejectCall();

				break;
			case R.id.mute_button:

				if (muted == false) {

					Toast.makeText(this, getString(R.string.mute_on), Toast.LENGTH_SHORT).show();
					sendDialerGuiBroadcast("from_call", "start_mute");
					muted = true;
					muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				} else {
					Toast.makeText(this, getString(R.string.mute_off), Toast.LENGTH_SHORT).show();
					sendDialerGuiBroadcast("from_call", "stop_mute");
					muted = false;
					muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}

				break;
			case R.id.hold_button:
				// Only flips the static flag; this method sends nothing to the dialer for hold.
				onHold = !onHold;
				break;
			case R.id.speaker_button:
				setSpeakerOn(!speakerOn);
				break;
			case R.id.keypad_button:
				// The button highlight is set here at click time, while the drawer listeners also
				// restyle the handle when the drawer moves.
				if (dialpadDrawer.isOpened() == false) {
					dialpadDrawer.animateOpen();
					keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
				} else {
					dialpadDrawer.animateClose();
					keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}
				break;
			case R.id.cameraSwitchButton:

				Toast.makeText(getApplicationContext(), "Switching Camera", Toast.LENGTH_SHORT).show();

				// Passes the static orientation read in onCreate.
				previewLayoutHelper.switchCamera(codecWidth,
						codecHeight,orientation);
				break;
			}

		
    }

	
	/**
	 * Sizes the preview to 120x160 dp, rounded to pixels (density 2 gives 240x320). If the
	 * preview's left or top edge is at or before its parent's, it is shifted in by 45 dp or 60 dp.
	 */
	public final void setPreviewMedium(){
		View parentView = (View) cameraPreview.getParent();
		ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();
		lp.width = (int) (120 * density + 0.5f);
		lp.height = (int) (160 * density + 0.5f);
		cameraPreview.setLayoutParams(lp);

		try {
			float cx = parentView.getX();
			float cy = parentView.getY();

			float vx = cameraPreview.getX();
			float vy = cameraPreview.getY();

			if (vx <= cx) {
				cameraPreview.setX(cx + (45 * density + 0.5f));
			}

			if (vy <= cy) {
				cameraPreview.setY(cy + (60 * density + 0.5f));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		previewSize = "MEDIUM";
    }

	
    /**
     * Shrinks the preview to 75x100 dp without moving it, so it stays where it was.
     */
    public final void setPreviewSmall(){
		ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();
		lp.width = (int) (75 * density + 0.5f);
		lp.height = (int) (100 * density + 0.5f);
		cameraPreview.setLayoutParams(lp);
		
		
    	previewSize = "SMALL";
	 } 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Maps the key to its number character on the device's key map. Digits, #, * and delete
		// are consumed with no action, and every other key returns false without calling super.
		char keyPressed = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

		if ((keyPressed >= '0' && keyPressed <= '9') || keyPressed == '#' || keyPressed == '*' || keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		}
		return false; // return false for other irrelevant keys
	}

	final void rejectCall() {
		// Tells the dialer to reject, queues the finish, then stops playback if it was ever
		// started. When called on the main thread, the queued finish runs only after this method
		// returns.
		sendDialerGuiBroadcast("from_call", "reject");
		scheduleFinish();
		if (playbackTask != null)
			playbackTask.stopPlayback();
		DatagramSocket socket = SIPProvider.sipSocket;

	}

	public final void releaseWifiLock() {
		// Releases only a held lock, so repeat calls and a null lock from a failed acquire are
		// ignored.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	// hides the content while the proximity sensor reports an object nearby
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading above 0 is treated as far: the content's first child is shown and fullscreen
		// is cleared. A reading of 0 hides the child and sets fullscreen, and each event reapplies
		// the window attributes.
		Window window = this.getWindow();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		ViewGroup rootView = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content));
		View view = rootView.getChildAt(0);
		if (event.values[0] > 0) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.VISIBLE);
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.INVISIBLE);
		}
		window.setAttributes(layoutParams);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// helper method to set hide controls after 5 secs if no interaction with
	// screen
	public final void rescheduleHideTimer(Timer timer, TimerTask task) {
		// Cancels the given timer and task, then creates a new daemon Timer and HideControlsTask,
		// because a cancelled Timer or a used TimerTask cannot be scheduled again. The new pair is
		// stored in hideTimer and hideTask, so callers pass those fields.
		if (timer != null) {
			timer.cancel();
		}
		timer = hideTimer = new Timer(true);

		if (task != null) {
			task.cancel();
		}

		timer.schedule(hideTask = new HideControlsTask(this), 5000); // triggered after 5 seconds
	}

	// helper method for toggle visibility of control ui elements and duration
	// timer
	public final void toggleControls() {

		lastTapTime = System.currentTimeMillis();

		Log.w("SingleTap", "visilibility : " + controlsLayout.getVisibility());
		// When the controls are hidden, both bars are shown with their show animations and the
		// hide timer is not rescheduled here. Visible controls get a fresh 5-second countdown, and
		// any other visibility is left alone.
		if (controlsLayout.getVisibility() == View.INVISIBLE) {
			controlsLayout.setVisibility(View.VISIBLE);
			controlsLayout.startAnimation(buttonsSlideUp); // shows the control ui

			durationLayout.setVisibility(View.VISIBLE);
			durationLayout.startAnimation(durationSlideDown);
		} else if (controlsLayout.getVisibility() == View.VISIBLE) {
			rescheduleHideTimer(hideTimer, hideTask);
		}

	}

	// (re)creates the video player and starts the task that feeds it
	void startPlaying(RenderingSurface surface, boolean useHardwareDecoder) {
		// Stops and releases any previous player first, only logging failures so that a broken old
		// player does not block the new one. A codecType of 264 builds an H.264 player; any other
		// value builds an H.263 player, with the controller picked for 263 or 2631998. The flag
		// chooses the hardware or software player, and the caught checked exceptions are only
		// logged.
		Log.d("VideoCallFrameActivity", "startPlaying() function called");
		try {
			try {
				if (videoPlayer != null) {
					videoPlayer.stop();
					videoPlayer.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (codecType == 264) {
				Log.d(TAG, "H.264");
				if (useHardwareDecoder) {
					videoPlayer = new HardwareVideoPlayer(264, this);
				} else {
					videoPlayer = new SoftwareVideoPlayer(264, this);
				}
				videoPlayer.setVideoSize(codecWidth, codecHeight);
				videoPlayer.setSurface(surface);
				playbackTask = new H264PlaybackController(videoPlayer);
			} else {
				Log.d(TAG, "H.263");
				if (useHardwareDecoder) {
					videoPlayer = new HardwareVideoPlayer(263, this);
				} else {
					videoPlayer = new SoftwareVideoPlayer(263, this);
				}
				videoPlayer.setVideoSize(codecWidth, codecHeight);
				videoPlayer.setSurface(surface);
				if (codecType == 263) {
					playbackTask = new H263PlaybackController(videoPlayer);
				} else if (codecType == 2631998) {
					playbackTask = new H2631998PlaybackController(videoPlayer);
				}
			}
			playbackTask.start();
		} catch (NumberFormatException | SocketException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Ticks every 1000 ms and formats the time since construction, not since start(), as H:MM:SS,
	 * dropping the hour part below one hour. For example, 3,725,000 ms gives "1:", the 125,000 ms
	 * left gives "02:", and the 5 s left gives "05", shown as 1:02:05.
	 */
	final class CallDurationTimer extends CountDownTimer {

		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();

		public CallDurationTimer() {
			// Currently can work upto 24 days
			super(Integer.MAX_VALUE, 1000);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			sb.setLength(0);
			long time = (System.currentTimeMillis() - startTime);
			if (time > 3600000) {
				sb.append(time / 3600000);
				sb.append(':');
				time = time % 3600000;
			}

			if (time > 60000) {
				long min = (time / 60000);
				if (min < 10)

					sb.append('0');
				sb.append(min);
				sb.append(':');
				time = time % 60000;
			} else
				sb.append("00:");

			long sec = (time / 1000);
			if (sec < 10)
				sb.append('0');
			sb.append(sec);

			timerView.setText(sb.toString());

		}

		@Override
		public final void onFinish() {
		}
	}

	/**
	 * Every down event reveals the controls or restarts their hide countdown through
	 * toggleControls.
	 */
	final class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Called on every android input down event. Must always return true
		 * else the rest of the events won't be received.
		 */
		@Override
		public final boolean onDown(MotionEvent event) {
			Log.w(VideoCallFrameActivity.TAG, "onDown");

			// Reapplying the unchanged layout params requests a new layout pass for the preview
			// without changing its size.
			ViewGroup.LayoutParams lp = cameraPreview.getLayoutParams();

			cameraPreview.setLayoutParams(lp);

			toggleControls();

			return true;
		}
	}

	

}
