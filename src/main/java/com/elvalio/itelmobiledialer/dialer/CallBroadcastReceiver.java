/*
 * Reads the call_state extra of each broadcast and updates the activity's views. Timer broadcasts
 * refresh only the timer text and return early, while other states may also carry a status line. A
 * connected state starts a self-repeating quality check on this receiver's handler. The ending
 * states cancel that check before the activity closes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

/**
 * Applies the engine's call progress ("com.elvalio.dialer.broadcastfromdialer") to the call screen:
 * the status text, the end-call button and the link quality once connected, the timer, and the
 * close at the end.
 */
final class CallBroadcastReceiver extends BroadcastReceiver
{
	/** The link quality is read every 10 s: 500 packets of 20 ms, so missing / 5 is a percentage. */
	private static final int QUALITY_INTERVAL_MS = 10000;

	private final CallFrameGUIActivity activity;
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every interval until the activity is finishing, so the chain stops on its own
	 * even if the screen closes without an ending state.
	 */
	private final Runnable qualityCheck = new Runnable()
	{
		@Override
		public void run()
		{
			if (!activity.isFinishing())
			{
				CallFrameGUIActivity.updateLinkQuality(activity);
				handler.postDelayed(this, QUALITY_INTERVAL_MS);
			}
		}
	};

	CallBroadcastReceiver(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String state = intent.getStringExtra("call_state");
		if ("timer".equals(state))
		{
			activity.timerText.setText(intent.getStringExtra("timer"));
			return;
		}
		if (intent.hasExtra("status"))
		{
			activity.statusText.setText(intent.getStringExtra("status"));
		}
		if ("connected".equals(state))
		{
			activity.showCallingState();
			activity.qualityBar.setVisibility(View.VISIBLE);
			// Removing first keeps a repeated connected broadcast from starting a second chain of
			// checks.
			handler.removeCallbacks(qualityCheck);
			handler.postDelayed(qualityCheck, QUALITY_INTERVAL_MS);
		}
		else if ("ended".equals(state) || "busy".equals(state) || "failed".equals(state))
		{
			handler.removeCallbacks(qualityCheck);
			activity.finishAfterDelay();
		}
	}
}
