package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.net.DatagramSocket;

/**
 * The engine. It holds the state that the screens read.
 */
public final class SIPProvider
{
	/** The operator's features, from the "MobileDialer" settings; all on until the engine starts. */
	public static final class Features
	{
		public boolean VOIP = true, CALLTHROUGH = true, IM = true, VIDEO = true, SMS = true, FILE_TRANSFER = true;
	}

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

	private static SIPProvider instance;
	private static Features features = new Features();
	private Context context;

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
		Context app = context.getApplicationContext();
		if (this.context == app)
		{
			return;
		}
		this.context = app;
		SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		Features loaded = new Features();
		loaded.VOIP = prefs.getBoolean("VOIP", app.getResources().getBoolean(R.bool.VOIP));
		loaded.CALLTHROUGH = prefs.getBoolean("CALLTHROUGH", app.getResources().getBoolean(R.bool.CALLTHROUGH));
		loaded.IM = prefs.getBoolean("IM", app.getResources().getBoolean(R.bool.IM));
		loaded.VIDEO = prefs.getBoolean("VIDEO", app.getResources().getBoolean(R.bool.VIDEO));
		loaded.SMS = prefs.getBoolean("SMS", app.getResources().getBoolean(R.bool.SMS));
		loaded.FILE_TRANSFER = prefs.getBoolean("FILE_TRANSFER", app.getResources().getBoolean(R.bool.FILE_TRANSFER));
		features = loaded;
		presenceEnabled = loaded.IM;
		callFreeEnabled = loaded.IM;
	}
}
