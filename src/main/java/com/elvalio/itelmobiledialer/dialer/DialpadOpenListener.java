/*
 * Swaps the drawer handle's image to the close icon when the dialpad drawer opens, writing
 * straight to the activity's handleImage view; DialpadCloseListener restores the open icon.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * An opened dialpad: its handle shows the close icon.
 */
final class DialpadOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener
{
	private final CallFrameGUIActivity activity;

	DialpadOpenListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDrawerOpened()
	{
		activity.handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
	}
}
