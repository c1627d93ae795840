package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/** Mirrors a closed dialpad: the handle shows the open icon and the keypad button its plain look. */
final class DialpadDrawerCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener
{
	final VideoCallFrameActivity activity;

	DialpadDrawerCloseListener(VideoCallFrameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDrawerClosed()
	{
		activity.drawerHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
		activity.keypadButton.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
	}
}
