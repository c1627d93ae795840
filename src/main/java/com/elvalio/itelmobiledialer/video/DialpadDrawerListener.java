/*
 * Reacts to the dialpad drawer opening. It switches the activity's drawer handle to the close icon
 * and gives the keypad button its pressed background, using the activity's package-visible views.
 */
package com.elvalio.itelmobiledialer.video;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.mobiledialer.apollo.max_tone.R;

final class DialpadDrawerListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {

	final VideoCallFrameActivity activity;

	DialpadDrawerListener(VideoCallFrameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDrawerOpened() {
		activity.drawerHandle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
		activity.keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
	}
}
