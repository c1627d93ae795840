package com.elvalio.itelmobiledialer.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/** On "open_ffmpeg_decoder" (the hardware decoder failed) plays on with the software player. */
final class OpenDecoderReceiver extends BroadcastReceiver
{
	final VideoCallFrameActivity activity;

	OpenDecoderReceiver(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (activity.playbackTask != null)
		{
			activity.playbackTask.stopPlayback();
		}
		activity.startPlaying(new RenderingSurface(activity.videoPlayerView.getHolder()), false);
	}
}
