/*
 * Swaps the drawer handle's image back to the open icon when the dialpad drawer closes, writing
 * straight to the activity's handleImage view; DialpadOpenListener does the reverse.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * A closed dialpad: its handle shows the open icon again.
 */
final class DialpadCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener
{
	private final CallFrameGUIActivity activity;

	DialpadCloseListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDrawerClosed()
	{
		activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
	}
}
