package com.elvalio.itelmobiledialer.video;

import android.view.View;

import java.util.TimerTask;

/** Slides the controls and the call duration away once 5 s have passed since the last tap. */
final class HideControlsTask extends TimerTask
{
	final VideoCallFrameActivity activity;

	HideControlsTask(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.uiHandler.post(new Runnable()
		{
			public void run()
			{
				if (activity.controlsLayout.getVisibility() == View.VISIBLE
						&& System.currentTimeMillis() - activity.lastTapTime >= 5000)
				{
					activity.controlsLayout.startAnimation(activity.buttonsSlideDown);
					activity.durationLayout.startAnimation(activity.durationSlideUp);
				}
			}
		});
	}
}
