/*
 * Moves the highlight of a gain bar's level labels to the new progress value, unmarking the old
 * label before marking the new one, for user moves and programmatic changes alike.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

/**
 * A level bar of the gain panel, the microphone's (in_control) or the speaker's (out_control): marks
 * the label of the chosen level (in_control_N or out_control_N) and unmarks the last one.
 */
final class InControlSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private final CallFrameGUIActivity activity;

	InControlSeekListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Clearing comes first so that only one label stays marked.
		CallFrameGUIActivity.clearSelectedLevel(activity, bar);
		CallFrameGUIActivity.highlightLevel(activity, bar, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}
}
