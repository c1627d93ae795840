package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Closes the video screen on "kill_video_activity", telling why when video_crashed says. */
final class KillVideoReceiver extends BroadcastReceiver
{
	final VideoCallFrameActivity activity;

	KillVideoReceiver(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String crashed = intent.getStringExtra("video_crashed");
		if (crashed != null && crashed.length() > 0)
		{
			Toast.makeText(activity, crashed, Toast.LENGTH_LONG).show();
		}
		activity.releaseWifiLock();
		activity.scheduleFinish();
	}
}
