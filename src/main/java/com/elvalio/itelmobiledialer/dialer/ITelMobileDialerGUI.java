/*
 * Shows a number field and sends the typed number to the engine over a local broadcast to start a
 * call. The engine writes the static status and info strings. This screen reads them on resume and
 * reads the status again whenever a registration update arrives. Shown as a tab, it also takes any
 * number another tab handed to the host.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * The dialer tab: a number, a call button, and the engine's status and info lines.
 */
public class ITelMobileDialerGUI extends Activity implements View.OnClickListener
{
	/** The registration line, kept by the engine. */
	public static String statusText = "";
	/** The info line (balance and the like), kept by the engine. */
	public static String infoText = "";

	private EditText numberField;

	/** Shows the engine's registration line as it changes. */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only broadcasts that carry the registration extra matter; the text shown comes from
			// the static field, not from the intent.
			if (intent.hasExtra(SIPProvider.UPDATE_REGISTRATION))
			{
				((TextView) findViewById(R.id.status_text)).setText(statusText);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		numberField = (EditText) findViewById(R.id.dialer_number);
		findViewById(R.id.call_button).setOnClickListener(this);
		// Registered in onCreate and unregistered in onDestroy, so updates keep arriving while
		// another tab is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
				new IntentFilter(SIPProvider.MESSAGE_INTENT));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (getParent() instanceof RootActivity)
		{
			// Taking the number clears it on the host, so it fills the field once and later
			// resumes keep what the user typed.
			String number = ((RootActivity) getParent()).takeSelectedNumber();
			if (number != null)
			{
				numberField.setText(number);
			}
		}
		((TextView) findViewById(R.id.status_text)).setText(statusText);
		((TextView) findViewById(R.id.info_text)).setText(infoText);
	}

	@Override
	public void onClick(View v)
	{
		String number = numberField.getText().toString().trim();
		// A blank or all-space entry is trimmed to nothing, and no broadcast is sent.
		if (number.length() > 0)
		{
			Intent intent = new Intent(SIPProvider.DIALER_GUI_INTENT);
			intent.putExtra("startcall", number);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
}
