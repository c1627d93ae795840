package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Closes the video screen when the engine ("com.elvalio.dialer.broadcastfromdialer") ends the call. */
final class DialerBroadcastReceiver extends BroadcastReceiver
{
	final VideoCallFrameActivity activity;

	DialerBroadcastReceiver(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String state = intent.getStringExtra("call_state");
		if ("ended".equals(state) || "busy".equals(state) || "failed".equals(state))
		{
			activity.releaseWifiLock();
			if (activity.playbackTask != null)
			{
				activity.playbackTask.stopPlayback();
			}
			activity.scheduleFinish();
		}
	}
}
