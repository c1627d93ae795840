/*
 * Passes each change of the mute toggle straight to the activity's static setMute, with the ticked
 * state as the mute value, whether the user or code changed it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The mute toggle of the call screen: mute on, or off, through the engine.
 */
final class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	private final CallFrameGUIActivity activity;

	MuteCheckedListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		CallFrameGUIActivity.setMute(activity, isChecked);
	}
}
