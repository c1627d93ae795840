package com.elvalio.itelmobiledialer.video;

import android.os.Build;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.player.RenderingSurface;

/** Plays the peer's video while the video view's surface exists, on the hardware decoder where there is MediaCodec. */
final class PlayerSurfaceCallback implements SurfaceHolder.Callback
{
	final VideoCallFrameActivity activity;

	PlayerSurfaceCallback(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		activity.startPlaying(new RenderingSurface(holder), Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (activity.playbackTask != null)
		{
			activity.playbackTask.stopPlayback();
		}
		if (activity.videoPlayer != null)
		{
			activity.videoPlayer.stop();
			activity.videoPlayer.release();
		}
	}
}
