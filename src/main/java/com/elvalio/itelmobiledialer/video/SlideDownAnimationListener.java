package com.elvalio.itelmobiledialer.video;

import android.view.View;
import android.view.animation.Animation;

/** Once the controls and the call duration have slid away, they stay hidden until a tap. */
final class SlideDownAnimationListener implements Animation.AnimationListener
{
	final VideoCallFrameActivity activity;

	SlideDownAnimationListener(VideoCallFrameActivity activity)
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
		activity.controlsLayout.setVisibility(View.INVISIBLE);
		activity.durationLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
}
