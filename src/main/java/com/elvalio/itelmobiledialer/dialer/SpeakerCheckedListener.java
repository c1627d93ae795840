/*
 * Passes each change of the speaker toggle to the activity's static setSpeaker with the ticked
 * state, for user taps and programmatic changes alike.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The speaker toggle of the call screen: speaker on, or off, through the engine.
 */
final class SpeakerCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	private final CallFrameGUIActivity activity;

	SpeakerCheckedListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		CallFrameGUIActivity.setSpeaker(activity, isChecked);
	}
}
