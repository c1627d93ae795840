/*
 * Passes each change of the sound toggle to the activity's static setSoundOff, so a ticked toggle
 * means sound off and unticking turns it back on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The sound toggle of the call screen: sound off, or back on, through the engine.
 */
final class SoundCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	private final CallFrameGUIActivity activity;

	SoundCheckedListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		CallFrameGUIActivity.setSoundOff(activity, isChecked);
	}
}
