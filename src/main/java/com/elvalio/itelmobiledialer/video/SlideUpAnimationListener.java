package com.elvalio.itelmobiledialer.video;

import android.view.animation.Animation;

/** Once the controls are back, they hide again 5 s after the last tap. */
final class SlideUpAnimationListener implements Animation.AnimationListener
{
	final VideoCallFrameActivity activity;

	SlideUpAnimationListener(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		activity.rescheduleHideTimer(activity.hideTimer, activity.hideTask);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
